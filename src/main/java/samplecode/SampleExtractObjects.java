/*
 * Takes the active image, builds a minimum-size filter of 16 and a maximum-size filter of 256, and
 * passes the image, given as both arguments, together with those filters to TwoPassLabeling.scan.
 */
package samplecode;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MaxSizeFilter;
import DImage.Labeling.MinSizeFilter;
import DImage.Labeling.TwoPassLabeling;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

public class SampleExtractObjects implements PlugIn {
	
	public void run (String arg) {
		
		ImagePlus binaryIPlus = IJ.getImage();
		
		
		TwoPassLabeling tpl = new TwoPassLabeling();
		
		IFObjectFilter[] filters = new IFObjectFilter[2];
		
		filters[0] = new MinSizeFilter (16.0);
		filters[1] = new MaxSizeFilter (256.0);
		
		tpl.scan (binaryIPlus, binaryIPlus, filters);
		
	}  
    
}
