/*
 * Computes Pearson's correlation coefficient between two integer pixel grids, indexed [x][y]. It
 * returns 2 when either grid has zero variance, because the coefficient is undefined there.
 */
package DImage.Maths.PearsonCC;

public class PearsonCrossCorrelation {
	private int nrDec;

	public PearsonCrossCorrelation(int nrDec) {
		this.nrDec = nrDec;
	}
//	cor=sigma(Xu-m1)*(Xv-m2)/sqrt(sigma(Xu-m1)^2*sigma(Xv-m2)^2)
	public double getPCC(int[][] orgA, int[][] orgB) {
		// orgB is walked with orgA's dimensions, so it must be at least as large.
		int width = orgA.length;
		int height = orgA[0].length;
		double result = 0;
		double topsum = 0;
		double bottomleft = 0;
		double bottomright = 0;
		
		
		double meanA = 0;
		double meanB = 0;
		// Only values in 0..255 are added, yet the sum is divided by every pixel, so other values
		// weigh as 0 in the means.
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (orgA[i][j] >= 0 && orgA[i][j] <= 255)
					meanA += orgA[i][j];
				if (orgB[i][j] >= 0 && orgB[i][j] <= 255)
					meanB += orgB[i][j];
			}
		}
		meanA /= width * height;
		meanB /= width * height;

		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				topsum+=(orgA[i][j] - meanA) * (orgB[i][j] - meanB);  
				bottomleft += Math.pow(orgA[i][j] - meanA, 2);
				bottomright += Math.pow(orgB[i][j] - meanB,2);
			}
		}
		// 2 lies outside the -1..1 range of a real coefficient, so callers can tell the
		// constant-image case apart.
		if (bottomleft==0 || bottomright==0)
			return 2;
		result = topsum/Math.sqrt(bottomleft * bottomright);

		return result;
	}

}
