/*
 * Turns each slice into a mask from ImageJ's maxima finder: a copy of the slice is searched with
 * the configured noise tolerance and output type, the slice is cleared, and every nonzero pixel of
 * the result is drawn white onto it. The stack method feeds it duplicated slices, so only direct
 * calls with a processor overwrite the caller's pixels.
 */
package DImage.Masking;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

import java.awt.Color;

public class MaximaWatershed implements IFObjectMasker {
	private final MaximumFinder aMaxFinder = new MaximumFinder();
	public final int SEGMENTED = MaximumFinder.SEGMENTED;
	public double noise = 10;
	public int optype = SEGMENTED;
	public boolean excludeOnEdge = false;
	public boolean isEDM = false;

	public MaximaWatershed() {
	}

	@Override
	public ImagePlus masking(ImagePlus... imgs) {
		ImagePlus aIPlus = imgs[0];
		int width = aIPlus.getWidth();
		int height = aIPlus.getHeight();
		int ss = aIPlus.getStackSize();
		ImageStack astack = new ImageStack(width, height);
		for (int i = 1; i <= ss; i++) {
			ImageProcessor aIP = aIPlus.getStack().getProcessor(i).duplicate();
			astack.addSlice(i+"", masking(aIP));
		}

		return new ImagePlus("watershed output", astack);
	}

	@Override
	public ImageProcessor masking(ImageProcessor... imgs) {
		ImageProcessor aIP = imgs[0];
		Prefs.blackBackground = true;

		ImageProcessor waterIP = aMaxFinder.findMaxima(aIP.duplicate(), noise, ImageProcessor.NO_THRESHOLD, optype, excludeOnEdge, isEDM);

		int width = aIP.getWidth();
		int height = aIP.getHeight();

		// Reset the ip
		int[][] blank = new int[width][height];
		// Zeroing in place keeps the input's type and size for the output, so the processor
		// returned is the caller's own, now overwritten.
		aIP.setIntArray(blank);

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (waterIP.get(x, y) > 0) {
					aIP.setColor(Color.WHITE);
					aIP.drawDot(x, y);
				}
			}
		}

		return aIP;
	}

}
