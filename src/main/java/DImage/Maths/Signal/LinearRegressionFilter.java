/*
 * Smooths a signal by fitting a least-squares line to each sample's window of neighbours and
 * replacing the sample with that line's value at its own position. The two-dimensional form treats
 * each column as its own signal and filters the columns one by one.
 */
package DImage.Maths.Signal;

public class LinearRegressionFilter implements IFSignalFilter {
	private int kernelSize;

	public LinearRegressionFilter(int kernelSize) {
		this.kernelSize = kernelSize;
	}

	@Override
	public double[] filter(double[] signal) {
		int signlen = signal.length;
		double[] result = new double[signlen];
		for (int i = 0; i < signlen; i++) {
			double meanX = 0;
			double meanY = 0;
			double counter = 0;
			// The window reaches kernelSize samples to each side, but indices outside the signal
			// are skipped, so windows near either end are shorter and lopsided.
			for (int j = (i - this.kernelSize); j <= (i + this.kernelSize); j++) {
				if ((j < 0) || (j >= signlen))
					continue;
				meanX += j;
				meanY += signal[j];
				counter++;
			}
			meanX /= counter;
			meanY /= counter;

			double top = 0;
			double bottom = 0;
			for (int j = (i - this.kernelSize); j <= (i + this.kernelSize); j++) {
				if ((j < 0) || (j >= signlen))
					continue;
				top += (j - meanX) * (signal[j] - meanY);
				bottom += Math.pow(j - meanX, 2);
			}
			double b1 = top / bottom;
			double b0 = meanY - meanX * b1;

			// Example with signal {1,2,6} and kernelSize 1: at i=1 the means are 1 and 3, top=5
			// and bottom=2, so b1=2.5, b0=0.5 and the result is 3.
			double newValue = b1 * i + b0;
			result[i] = newValue;
		}
		return result;
	}

	@Override
	public double[][] filter(double[][] signal) {
		int signlen = signal.length;
		// Rows are samples and columns are features; the column count is taken from the first row,
		// so an empty outer array throws.
		int featNr = signal[0].length;
		double[][] result = new double[signlen][featNr];
		for (int j = 0; j < featNr; ++j) {
			double[] curSignal = new double[signlen];
			for (int i = 0; i < signlen; ++i) {
				curSignal[i] = signal[i][j];
			}
			double[] curResult = filter(curSignal);
			for (int k = 0; k < signlen; ++k) {
				result[k][j] = curResult[k];
			}
		}
		return result;
	}
}
