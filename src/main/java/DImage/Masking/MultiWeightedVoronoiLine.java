/*
 * Draws dividing lines between objects by averaging a blurred binary mask with an inverted,
 * background-subtracted weight channel and running ImageJ's segmented maxima search on each slice
 * of that average. The blur, contrast and rolling-ball sizes come from the public fields, which
 * must be set before segment is called. When weightMaskRestriction is on, the lines are clipped to
 * a hysteresis mask of the weight channel and every slice gets a white frame.
 */
package DImage.Masking;

import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ImageCalculator;
import ij.plugin.filter.MaximumFinder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class MultiWeightedVoronoiLine {
	
	private UtilityFunction aUF = new UtilityFunction();
	private ImageCalculator aCal = new ImageCalculator();
	private MaximumFinder aMaxFinder = new MaximumFinder();
	
	public int noiseLevel = 50;
	public double maximaGSize = 4;
	public double weightGSize = 1;
	public double weightRSize = 16;
	public boolean weightMaskRestriction = false;
	
	public ImagePlus segment(ImagePlus binaryMaskIPlus, ImagePlus weightChannelIPlus){
		int width = binaryMaskIPlus.getWidth();
		int height = binaryMaskIPlus.getHeight();
		
		// 1. Do Gaussian blur on the bin Iplus
		ImagePlus binDistIPlus = aUF.DuplicateImagePlus(binaryMaskIPlus);
		ImagePlus intIPlus = aUF.DuplicateImagePlus(weightChannelIPlus);
		
		IJ.run(binDistIPlus, "Gaussian Blur...", "sigma="+this.maximaGSize+" stack");
		IJ.run(binDistIPlus, "Enhance Contrast", "saturated=0.5 normalize equalize normalize_all");

		
		// Do gaussian Blur on the weighted channel image IP plus
		IJ.run(intIPlus, "Gaussian Blur...", "sigma="+this.weightGSize+" stack");
		IJ.run(intIPlus, "Enhance Contrast", "saturated=0.5 normalize equalize normalize_all");
		// Do the background subtraction
		IJ.run(intIPlus, "Subtract Background...", "rolling="+this.weightRSize+" stack");
		IJ.run(intIPlus, "Enhance Contrast", "saturated=0.5 normalize equalize normalize_all");
		// Inverting turns bright weight-channel signal into valleys of the average, where the
		// watershed lines tend to run.
		IJ.run(intIPlus, "Invert", "stack");
		// Average this two Iplus to form the weighted Voronoi line
		this.aCal.calculate("Average stack", binDistIPlus, intIPlus);
		
		// Conduct find maxima to find the objects in the image
		ImageStack resultStack = new ImageStack(width,height);
		// The calculator was given no create option, so the average was written back into
		// binDistIPlus and each slice searched here is the combined image.
		for(int i= 1; i<=binDistIPlus.getStackSize(); i++){
			ByteProcessor bIP = this.aMaxFinder.findMaxima(binDistIPlus.getStack().getProcessor(i), this.noiseLevel, ImageProcessor.NO_THRESHOLD, MaximumFinder.SEGMENTED, false, false);
			resultStack.addSlice(i+"", bIP);
		}
		binDistIPlus = null;
		intIPlus = null;
		Runtime.getRuntime().gc();

		ImagePlus resultIPlus =  new ImagePlus("Multi-weighted Voronoi Line", resultStack);
		// Segmented output marks regions white and the lines between them black; inverting leaves
		// the lines white.
		IJ.run(resultIPlus, "Invert", "stack");
		// Do masking restriction;
		if (this.weightMaskRestriction) {
			
			ImagePlus egfrOutlineIPlus = aUF.DuplicateImagePlus(weightChannelIPlus);
			HysteresisMasking aHESeg = new HysteresisMasking();
			aHESeg.gsize = this.weightGSize;
			aHESeg.rsize = 256;
			aHESeg.lowedge = 10;
			aHESeg.highedge = 50;
			aHESeg.equalize = true;
			egfrOutlineIPlus = aHESeg.masking(egfrOutlineIPlus);
			IJ.run(egfrOutlineIPlus, "Close-", "stack");
			IJ.run(egfrOutlineIPlus, "Fill Holes", "stack");
			ImagePlus outlineIPlus = aUF.DuplicateImagePlus(egfrOutlineIPlus);
			IJ.run(outlineIPlus, "Outline", "stack");
			
			// With 0/255 masks, the first Add merges lines with the outline, the second merges the
			// outline with the filled region, and the And keeps only line and outline pixels lying
			// on that filled region.
			aCal.run("Add", resultIPlus, outlineIPlus);
			aCal.run("Add", outlineIPlus, egfrOutlineIPlus);
			aCal.run("And", resultIPlus, outlineIPlus);
				
			// Setting every border pixel to 255 frames each slice, so regions touching the image
			// edge are closed off too.
			for(int z=1; z<=resultIPlus.getStackSize(); z++){
				for(int i = 0; i<width; i++){
					resultIPlus.getStack().getProcessor(z).set(i, 0, 255);
					resultIPlus.getStack().getProcessor(z).set(i, height-1, 255);
				}
				for(int j=0; j<height; j++){
					resultIPlus.getStack().getProcessor(z).set(0, j, 255);
					resultIPlus.getStack().getProcessor(z).set(width-1, j, 255);
				}
			}
			
			return resultIPlus;
		}
		return resultIPlus;
		
	}
}
