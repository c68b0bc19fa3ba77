/*
 * ImageJ filter that asks for minimum and maximum sizes in a dialog and then visits each pixel of
 * each slice. ImageJ calls setup first, then showDialog, and then run once for each slice.
 */
package samplecode;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

public class SampleExtendedPlugInFilter implements ExtendedPlugInFilter {
 
	/**
	 * Accepts 8-bit grey and 16-bit images, processes whole stacks, and lets slices be handled in
	 * parallel.
	 */
	private final int flags = PlugInFilter.DOES_8G | PlugInFilter.DOES_16 | 
			PlugInFilter.DOES_STACKS | PlugInFilter.PARALLELIZE_STACKS;

	private double minSize;
	private double maxSize;

    public void run( final ImageProcessor aIP ) {
    	
    	// Both values stay at zero if run is reached without showDialog having set them.
    	IJ.log (minSize + " " + maxSize);
    	
    	int imgWidth = aIP.getWidth();
    	int imgHeight = aIP.getHeight();

    	for (int x=0; x<imgWidth; x++) {
    		for (int y=0; y<imgHeight; y++) {
        		int curInt = aIP.get(x, y);
        	}
    	}
    }
    
    @Override
    public int setup( final String arg, final ImagePlus imp ) {
        return flags;
    }
    
    @Override
    public void setNPasses ( int nPasses) {
    }
    
    @Override
    public int showDialog (final ImagePlus imp, final String command, final PlugInFilterRunner pfr){
    	GenericDialog gd = new GenericDialog("Parameters");
    	gd.addNumericField("min_size", 16, 0);
    	gd.addNumericField("max_size", 256, 0);
    	gd.showDialog();
    	// Returning DONE on cancel stops the filter before run is ever called.
    	if (gd.wasCanceled()) 
    		return DONE;
    	// getNextNumber returns the fields in the order they were added, so minimum comes before
    	// maximum.
    	minSize = gd.getNextNumber();
    	maxSize = gd.getNextNumber();
    	return flags;
    }
}
