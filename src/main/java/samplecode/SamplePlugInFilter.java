/*
 * ImageJ filter that halves every pixel value in place on 8-bit grey or 16-bit images. ImageJ
 * calls run once per slice and may spread the slices across threads.
 */
package samplecode;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class SamplePlugInFilter implements PlugInFilter {
	
	private final int flags = PlugInFilter.DOES_8G | PlugInFilter.DOES_16 | 
			PlugInFilter.DOES_STACKS | PlugInFilter.PARALLELIZE_STACKS;
	
private ImagePlus imgIPlus; 
	
	public void run( final ImageProcessor aIP ) {
		
		int imgWidth = aIP.getWidth();
    	int imgHeight = aIP.getHeight();

    	for (int x=0; x<imgWidth; x++) {
    		for (int y=0; y<imgHeight; y++) {
        		int curInt = aIP.get(x, y);
        		// Integer division truncates, so 255 becomes 127 and 1 becomes 0.
        		curInt /= 2;
        		aIP.set(x, y, curInt); 
        	}
    	}
    }
     
	public int setup( final String arg, final ImagePlus aIPlus ) {
		this.imgIPlus = aIPlus;
		return flags;
	}
}
