/*
 * Opens an image without a user interface, prints an error and stops if loading fails, and
 * otherwise reads the image's width, height and slice count.
 */
package samplecode;

import ij.IJ;
import ij.ImagePlus;

public class SampleOpenImageHeadless {
	
	public static void main(String[] args) {
	
	ImagePlus orgIPlus = IJ.openImage("e:/test.tif");
	if (orgIPlus == null) {
		System.err.println("Cannot open e:/test.tif");
		return;
	}
	
	int imgWidth = orgIPlus.getWidth();
	int imgHeight = orgIPlus.getHeight();
	int stackSize = orgIPlus.getStackSize();  
	
	}
}
