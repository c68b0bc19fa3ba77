/*
 * Stand-in for the third-party ImageJ command "CLAHE " (contrast-limited adaptive histogram
 * equalisation), which no registry serves. The image is cut into blocks of blocksize pixels; each
 * block's histogram of the given number of bins is clipped at maximum times the mean bin count,
 * the clipped counts are spread over all bins, and each pixel takes the value of the cumulative
 * histograms of the four nearest blocks, interpolated by its position. Works in place on 8- and
 * 16-bit images, within the image's own range.
 */
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class CLAHE_ implements PlugInFilter {
	private int blocksize = 127, bins = 256;
	private double maximum = 3;

	public int setup(String arg, ImagePlus imp) {
		GenericDialog gd = new GenericDialog("CLAHE");
		gd.addNumericField("blocksize", blocksize, 0);
		gd.addNumericField("histogram", bins, 0);
		gd.addNumericField("maximum", maximum, 2);
		gd.showDialog();
		if (gd.wasCanceled()) return DONE;
		blocksize = Math.max(2, (int) gd.getNextNumber());
		bins = Math.max(2, (int) gd.getNextNumber());
		maximum = gd.getNextNumber();
		return DOES_8G + DOES_16 + DOES_STACKS;
	}

	public void run(ImageProcessor ip) {
		int width = ip.getWidth(), height = ip.getHeight();
		ip.resetMinAndMax();
		double min = ip.getMin(), max = ip.getMax();
		if (max <= min) return;
		int nx = (width + blocksize - 1) / blocksize, ny = (height + blocksize - 1) / blocksize;
		int[] bin = new int[width * height];
		for (int i = 0; i < bin.length; i++) bin[i] = (int) Math.min(bins - 1, (ip.get(i) - min) * bins / (max - min));
		// cdf[by][bx][b]: where bin b of block (bx, by) maps to, in 0..1
		double[][][] cdf = new double[ny][nx][];
		for (int by = 0; by < ny; by++)
			for (int bx = 0; bx < nx; bx++) cdf[by][bx] = mapping(bin, width, bx * blocksize, by * blocksize,
					Math.min(width, (bx + 1) * blocksize), Math.min(height, (by + 1) * blocksize));
		for (int y = 0; y < height; y++) {
			double fy = Math.max(0, Math.min(ny - 1, (y + 0.5) / blocksize - 0.5));
			int y0 = (int) fy, y1 = Math.min(ny - 1, y0 + 1);
			double wy = fy - y0;
			for (int x = 0; x < width; x++) {
				double fx = Math.max(0, Math.min(nx - 1, (x + 0.5) / blocksize - 0.5));
				int x0 = (int) fx, x1 = Math.min(nx - 1, x0 + 1);
				double wx = fx - x0;
				int b = bin[y * width + x];
				double v = (1 - wy) * ((1 - wx) * cdf[y0][x0][b] + wx * cdf[y0][x1][b])
						+ wy * ((1 - wx) * cdf[y1][x0][b] + wx * cdf[y1][x1][b]);
				ip.set(x, y, (int) Math.round(min + v * (max - min)));
			}
		}
	}

	/** The clipped, redistributed cumulative histogram of one block, scaled to 0..1. */
	private double[] mapping(int[] bin, int width, int x0, int y0, int x1, int y1) {
		double[] hist = new double[bins];
		int count = (x1 - x0) * (y1 - y0);
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) hist[bin[y * width + x]]++;
		double limit = Math.max(1, maximum * count / bins), excess = 0;
		for (int b = 0; b < bins; b++) {
			if (hist[b] > limit) {
				excess += hist[b] - limit;
				hist[b] = limit;
			}
		}
		double[] cdf = new double[bins];
		double sum = 0;
		for (int b = 0; b < bins; b++) {
			sum += hist[b] + excess / bins;
			cdf[b] = sum / count;
		}
		return cdf;
	}
}
