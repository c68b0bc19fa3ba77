/*
 * Makes a new stack from the active binary image: an inverted copy minus an inverted, closed copy,
 * keeping pixels set in the first but not in the second.
 */
package Analysis_.Segmentation_;

import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.ImageCalculator;

public class Share_Border {
	UtilityFunction aUF = new UtilityFunction();
	ImageCalculator aCal = new ImageCalculator();
	
	public Share_Border(){
		ImagePlus binIPlus = aUF.DuplicateImagePlus(IJ.getImage());
		ImagePlus invIPlus = aUF.DuplicateImagePlus(binIPlus);
		IJ.run(invIPlus, "Close-", "stack");
		IJ.run(invIPlus,"Invert","stack");
		IJ.run(binIPlus,"Invert","stack");
		
		ImagePlus borderIPlus = aCal.run("Subtract create stack", binIPlus, invIPlus);
		borderIPlus.show();
	}
}
