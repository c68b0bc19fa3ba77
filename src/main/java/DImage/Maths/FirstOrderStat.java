package DImage.Maths;

import Jama.Matrix;

/**
 * This class calculate stats for matrix including mean and covariance, etc
 *
 */
public class FirstOrderStat {
	
	/**
	 * Returns the column means as a 1 x ncol row matrix. For example, rows {1, 2} and {3, 6} give
	 * {2, 4}. No rows gives NaN.
	 */
	public Matrix mean(Matrix mat){
		double[][] result = new double[1][mat.getColumnDimension()];
		
		for (int i = 0; i < mat.getRowDimension(); i ++){
			for (int j = 0; j < mat.getColumnDimension(); j ++){
				result[0][j] += mat.get(i, j);
			}
		}
		for (int j = 0; j < mat.getColumnDimension(); j ++){
			result[0][j] = result[0][j] / mat.getRowDimension();
		}
		return new Matrix(result);
	}
	
	/**
	 * Calculate the covariance matrix of matrix
	 * @param mat, the input matrix
	 * @return covariance matrix array
	 */
	public double[][] cov(int[][] mat){
		// Needs at least one row, and every row is read with the length of row 0.
		double[][] val = new double[mat.length][mat[0].length]; 
		for (int i = 0; i < mat.length; i ++){
			for (int j = 0; j < mat[0].length; j ++){
				val[i][j] = mat[i][j];
			}
		}
		return cov(val);
	}

	/**
	 * Calculate the covariance matrix
	 * @param mat, the input matrix
	 * @return Covariance matrix
	 */
	public double[][] cov(double[][] mat){
		Matrix result = cov(new Matrix(mat));
		return result.getArray();
	}

	/**
	 * Calculate the covariance matrix
	 * @param mat, the input matrix
	 * @return Covariance matrix
	 */
	public Matrix cov(Matrix mat){
		int nrrow = mat.getRowDimension();
		int nrcol = mat.getColumnDimension();

		// Same sample covariance as CovarianceMatrix.cov: columns are variables and the divisor is
		// nrrow - 1, so a single row yields NaN.
		double[][] result = new double[nrcol][nrcol];
		for (int i = 0; i < nrcol; i ++){
			double[] col1 = new double[nrrow];
			
			double m1 = 0;
			for (int mc = 0; mc < nrrow; mc ++){
				col1[mc] = mat.get(mc, i);
				m1 += mat.get(mc, i);
			}
			m1 /= nrrow;

			for (int j = 0; j < nrcol; j ++){
				double[] col2 = new double[nrrow];
				

				double m2 = 0;
				for (int mc = 0; mc < nrrow; mc ++){
					col2[mc] = mat.get(mc, j);
					m2 += mat.get(mc, j);
				}
				m2 /= nrrow;

				double v = 0;
				for (int tt = 0; tt < nrrow; tt ++){
					v = v + ((col1[tt] - m1) * (col2[tt] - m2));
				}
				
				result[i][j] = v / (nrrow - 1);
			}
		}
		return new Matrix(result);
	}
	
}
