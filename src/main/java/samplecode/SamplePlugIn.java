/*
 * Reads every pixel of every slice of the active image, one slice after another. Width and height
 * are taken once from the image and used for every slice.
 */
package samplecode;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

public class SamplePlugIn implements PlugIn {
	
	public void run( final String args ) {
		
		final ImagePlus imgIPlus = IJ.getImage();
		int stackSize = imgIPlus.getStackSize();
		
		int imgWidth = imgIPlus.getWidth();
    	int imgHeight = imgIPlus.getHeight();
		
		// Stack slice indices start at one, so the loop runs from 1 through stackSize inclusive.
		for (int i=1; i<=stackSize; i++) {
			
			final ImageProcessor curIP = imgIPlus.getStack().getProcessor(i);
			
			for (int x=0; x<imgWidth; x++) {
				for (int y=0; y<imgHeight; y++) {
					int curInt = curIP.get(x, y);
				}
			}
		}
	}     
}
