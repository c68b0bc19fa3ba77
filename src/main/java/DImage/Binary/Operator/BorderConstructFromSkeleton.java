/*
 * Turns a binary skeleton map into a segmented region map. The line network is re-skeletonized,
 * dilated and inverted, then given a distance map. A segmented maxima search then splits the
 * result into watershed basins. The ImagePlus overload runs the ImageProcessor overload once per
 * slice and stacks the outputs.
 */
package DImage.Binary.Operator;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

public class BorderConstructFromSkeleton implements IFBinaryOperator{
	private final MaximumFinder aMaxFinder = new MaximumFinder();
	@Override
	public ImagePlus run(ImagePlus... imgs) throws Exception {
		ImagePlus orgIPlus = imgs[0];
		int width = orgIPlus.getWidth();
		int height = orgIPlus.getHeight();
		ImageStack aStack = new ImageStack(width, height);

		// ImageJ slices are 1-based, so the loop runs from 1 to the stack size inclusive.
		for (int i = 1; i <= orgIPlus.getStackSize(); i++) {
			aStack.addSlice(run(orgIPlus.getStack().getProcessor(i)));
		}
		return new ImagePlus("border_constructed", aStack);

	}
	/*
	 * extract border from skeleton map
	 * In: skeleton map
	 * out: result map
	 */
	@Override
	public ImageProcessor run(ImageProcessor... ips) throws Exception {
		//Step1: Dilation
		Prefs.blackBackground = true;
		// Blackbackground is set first so the binary commands treat white as foreground. The input
		// is duplicated so the in-place IJ.run commands leave the caller's processor untouched.
		ImagePlus aIP = new ImagePlus("org image", ips[0].duplicate());
		// The line network is re-thinned to one pixel and then thickened, so borders have a
		// uniform width before inversion.
		IJ.run(aIP, "Skeletonize", "stack");
		IJ.run(aIP, "Dilate", "stack");

		//Step2: Invert
		IJ.run(aIP, "Invert", "stack");
		
		//Step3: distance map
		IJ.run(aIP, "Distance Map", "stack");
		
		//Step4: find maximas
		ImageProcessor waterIP = aMaxFinder.findMaxima(aIP.getProcessor(),
				1d, ImageProcessor.NO_THRESHOLD,MaximumFinder.SEGMENTED, false, false);
		// The result comes from findMaxima with tolerance 1 in SEGMENTED mode. Each basin around a
		// distance-map maximum becomes a region, and watershed lines separate neighbouring
		// regions.
		return waterIP;
	}

}
