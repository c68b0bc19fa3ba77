package DImage.Maths;

import Jama.Matrix;

/**
 * This class calculate the Gaussian distribution
 *
 */
public class MultivarGaussDist {

	/**
	 * Calcualte the probability of each row of the input given the mean vector and covariance matrix
	 * It output a -1 if there are error such as matrix dimension unmatched
	 * @param mat: input vectors, one per row
	 * @param mu: mean Matrix, row matrix
	 * @param sigma: covariance matrix, square matrix
	 * @return result array
	 */
	public double[] solve(Matrix mat, Matrix mu, Matrix sigma){
		int nrrow = mat.getRowDimension();
		int nrcol = mat.getColumnDimension();
		
		double[] result = new double[nrrow];
		for (int i = 0; i < nrrow; i ++){
			Matrix vec = mat.getMatrix(i, i, 0, nrcol - 1);
			// -1 flags a dimension mismatch or failure, which cannot be confused with a result
			// because real densities are never negative.
			if (vec.getColumnDimension() == mu.getColumnDimension()){
				try{
					// Exceptions, such as from inverting a singular sigma, are caught and give -1.
					Matrix t = vec.minus(mu).times(sigma.inverse()).times(vec.minus(mu).transpose()).times(-0.5);
					// Dividing by 2.0 keeps odd dimensions exact: nrcol 3 gives exponent 1.5.
					double f = Math.exp(t.get(0,0)) / (Math.sqrt(sigma.det()) * Math.pow(2 * Math.PI, (nrcol / 2.0)));
					result[i] = f;
				}catch(Exception e){
					result[i] = -1;
				}
			}
			else{
				result[i] = -1;
			}
		}
		return result;
	}
	
}
