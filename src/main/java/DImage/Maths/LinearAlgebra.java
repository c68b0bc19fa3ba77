package DImage.Maths;

/**
 * Element-wise and matrix operations on plain arrays. Every method returns a new array and leaves
 * its arguments as they are.
 */
public class LinearAlgebra {

	public double[] inner_minus(double[] a, double[] b) {
		double[] result = new double[a.length];
		for (int i = 0; i < a.length; i++) result[i] = a[i] - b[i];
		return result;
	}

	public double[] inner_plus(double[] a, double[] b) {
		double[] result = new double[a.length];
		for (int i = 0; i < a.length; i++) result[i] = a[i] + b[i];
		return result;
	}

	public double[] inner_division(double[] a, double b) {
		double[] result = new double[a.length];
		for (int i = 0; i < a.length; i++) result[i] = a[i] / b;
		return result;
	}

	public double[] inner_multiple(double[] a, double b) {
		double[] result = new double[a.length];
		for (int i = 0; i < a.length; i++) result[i] = a[i] * b;
		return result;
	}

	/** The vector subtracted from each row. */
	public double[][] inner_minus(double[][] a, double[] b) {
		double[][] result = new double[a.length][];
		for (int i = 0; i < a.length; i++) result[i] = inner_minus(a[i], b);
		return result;
	}

	public double[][] inner_minus(double[][] a, double[][] b) {
		double[][] result = new double[a.length][];
		for (int i = 0; i < a.length; i++) result[i] = inner_minus(a[i], b[i]);
		return result;
	}

	public int[][] inner_minus(int[][] a, int b) {
		int[][] result = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			result[i] = new int[a[i].length];
			for (int j = 0; j < a[i].length; j++) result[i][j] = a[i][j] - b;
		}
		return result;
	}

	/** Matrix product a (n x k) times b (k x m). */
	public double[][] product(double[][] a, double[][] b) {
		int m = b[0].length;
		double[][] result = new double[a.length][m];
		for (int i = 0; i < a.length; i++)
			for (int k = 0; k < b.length; k++)
				for (int j = 0; j < m; j++) result[i][j] += a[i][k] * b[k][j];
		return result;
	}

	public int[][] product(int[][] a, int[][] b) {
		int m = b[0].length;
		int[][] result = new int[a.length][m];
		for (int i = 0; i < a.length; i++)
			for (int k = 0; k < b.length; k++)
				for (int j = 0; j < m; j++) result[i][j] += a[i][k] * b[k][j];
		return result;
	}

	/** The transpose: Statistics turns centred n x m data into m x n before the product. */
	public double[][] inverse(double[][] a) {
		double[][] result = new double[a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[i].length; j++) result[j][i] = a[i][j];
		return result;
	}

	public int[][] inverse(int[][] a) {
		int[][] result = new int[a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[i].length; j++) result[j][i] = a[i][j];
		return result;
	}

	/** A 1 x m matrix as a vector. */
	public double[] matrixToVector(double[][] a) {
		return a[0].clone();
	}

	/** Fills sorted in ascending order and index with each value's original position. */
	public void insertSorting(double[] data, double[] sorted, double[] index) {
		for (int i = 0; i < data.length; i++) {
			int j = i - 1;
			while (j >= 0 && sorted[j] > data[i]) {
				sorted[j + 1] = sorted[j];
				index[j + 1] = index[j];
				j--;
			}
			sorted[j + 1] = data[i];
			index[j + 1] = i;
		}
	}
}
