/*
 * Applies contrast enhancement to the active image, saturating half a percent of pixels and
 * normalising the values.
 */
package samplecode;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

public class SampleRunCommand implements PlugIn {
	

	public void run (String arg) {
		ImagePlus aIPlus = IJ.getImage();
		
		IJ.run(aIPlus, "Enhance Contrast...", "saturated=0.5 normalize");
	}  
     
}
