package DImage.Masking;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.filter.MaximumFinder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/**
 * Hysteresis thresholding. The image is smoothed (Gaussian of sigma gsize), its background
 * removed (rolling ball of radius rsize) and normalised to 0..255, optionally equalised, as the
 * other maskers do. Pixels at or above highedge seed objects, which grow over the connected pixels
 * at or above lowedge. A noise of 0 or more splits touching objects along the watershed lines of
 * the maxima of that prominence; a negative noise leaves objects unsplit. The mask is 0/255.
 */
public class HysteresisMasking {
	public double gsize = 2;
	public double rsize = 64;
	public double lowedge = 10;
	public double highedge = 50;
	public double noise = 10;
	public boolean equalize = false;

	public HysteresisMasking() {
		Prefs.blackBackground = true;
	}

	/** Each slice's mask, as a new 8-bit stack. */
	public ImagePlus masking(ImagePlus aIPlus) {
		ImageStack stack = new ImageStack(aIPlus.getWidth(), aIPlus.getHeight());
		for (int z = 1; z <= aIPlus.getStackSize(); z++) {
			stack.addSlice(z + "", mask(aIPlus.getStack().getProcessor(z)));
		}
		return new ImagePlus("hysteresis mask", stack);
	}

	/** Writes the mask into aIP and returns it. */
	public ImageProcessor masking(ImageProcessor aIP) {
		ByteProcessor bIP = mask(aIP);
		for (int i = 0; i < bIP.getPixelCount(); i++) aIP.set(i, bIP.get(i));
		return aIP;
	}

	private ByteProcessor mask(ImageProcessor aIP) {
		int width = aIP.getWidth(), height = aIP.getHeight();
		ImagePlus engIPlus = new ImagePlus("engIPlus", aIP.duplicate().convertToByte(true));
		IJ.run(engIPlus, "Gaussian Blur...", "sigma=" + gsize);
		IJ.run(engIPlus, "Subtract Background...", "rolling=" + rsize);
		IJ.run(engIPlus, "Enhance Contrast...", "saturated=0 normalize" + (equalize ? " equalize" : ""));
		ImageProcessor engIP = engIPlus.getProcessor();

		ByteProcessor bIP = new ByteProcessor(width, height);
		int[] queue = new int[width * height];
		int head = 0, tail = 0;
		for (int i = 0; i < queue.length; i++) {
			if (engIP.get(i) >= highedge) {
				bIP.set(i, 255);
				queue[tail++] = i;
			}
		}
		while (head < tail) {
			int p = queue[head++];
			int x = p % width, y = p / width;
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) {
					int nx = x + dx, ny = y + dy;
					if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
					int q = ny * width + nx;
					if (bIP.get(q) == 0 && engIP.get(q) >= lowedge) {
						bIP.set(q, 255);
						queue[tail++] = q;
					}
				}
		}
		if (noise >= 0) {
			ByteProcessor regions = new MaximumFinder().findMaxima(engIP, noise, ImageProcessor.NO_THRESHOLD,
					MaximumFinder.SEGMENTED, false, false);
			for (int i = 0; i < queue.length; i++) if (regions.get(i) == 0) bIP.set(i, 0);
		}
		return bIP;
	}
}
