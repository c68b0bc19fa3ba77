/*
 * Segments each slice of an RGB image into a cytoplasm-and-nucleus mask and writes that mask back
 * into the slice, white on black. ImageJ calls setup, then showDialog, which loads the parameter
 * fields, then run once per slice, possibly on several threads at once for a stack. run splits the
 * slice into channels and hands channel 1 as the cytoplasm image and channel 2 as the nuclear
 * image to CytoNucleiMaskingMT, together with every dialog value. It then paints the returned
 * binary mask over the slice.
 */
package Analysis_.Segmentation_;

import DImage.Masking.CytoNucleiMaskingMT;
import DImage.Utility.ChannelFilter;
import DImage.Utility.UtilityFunction;

import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.ImageCalculator;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.MaximumFinder;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

import java.awt.Color;

public class Cyto_Segment_RGB_Img implements ExtendedPlugInFilter {
	/***
	 * input is RGB image
	 * decompose into MT cytoplasm and nuclear
	 * segment cytoplasm and nuclear separately
	 */
	private final int flags = DOES_RGB|DOES_STACKS|PARALLELIZE_STACKS;
	private ImagePlus imp;
	private final ChannelFilter cf=new ChannelFilter();
	private final UtilityFunction uf=new UtilityFunction();
	private final ImageCalculator imgcal=new ImageCalculator();
	private final MaximumFinder aMaxFinder=new MaximumFinder();
	
	//nuclear segmentation
	private double ncmsize=4;
	private double ncgsize=2;
	private double ncrsize=256;
	private double nclowseed=10;
	private double nchighseed=50;
	private double ncnoise=50;
	
	//cytoplasm segmentation
	private double cytogsize=2;
	private double cytorsize=256;
	private double cytolowseed=10;
	private double cytohighseed=50;
	private double cytonoise=20;
	
	//the distance to dilate from nuclear
	private double cytodilate=0;
	
	private boolean isncequalize;
	private boolean iscytoequalize;
	
	
	public void run(ImageProcessor aIP) {
		// Works on a copy so the channel split sees the original colors, because aIP itself is
		// blanked and redrawn below.
		ImagePlus rgbIPlus=new ImagePlus("", aIP.duplicate());		
		ImagePlus[] channelIPlus=cf.getChannelImagePlus(rgbIPlus);
		// Index 1 is taken as the cytoplasm channel and index 2 as the nuclear channel; index 0
		// goes unused.
		ImagePlus mtIPlus=channelIPlus[1];
		ImagePlus ncIPlus=channelIPlus[2];
		//segment nuclear
		CytoNucleiMaskingMT masker=new CytoNucleiMaskingMT();
		try {
			//set parameters
			masker.isncequalize=this.isncequalize;
			masker.ncmsize=this.ncmsize;
			masker.ncgsize=this.ncgsize;
			masker.ncrsize=this.ncrsize;
			masker.nclowseed=this.nclowseed;
			masker.nchighseed=this.nchighseed;
			masker.ncnoise=this.ncnoise;
		
			masker.iscytoequalize=this.iscytoequalize;
			masker.cytogsize=this.cytogsize;
			masker.cytorsize=this.cytorsize;
			masker.cytolowseed=this.cytolowseed;
			masker.cytohighseed=this.cytohighseed;
			masker.cytonoise=this.cytonoise;
			
			masker.cytodilate=this.cytodilate;
			
			ImagePlus binIPlus=masker.masking(ncIPlus, mtIPlus);
		
			//draw the segmentation into the input image
			int w=binIPlus.getWidth();
			int h=binIPlus.getHeight();			
			// A zero-filled w by h array blanks the whole slice to black before mask pixels are
			// drawn; the mask's width and height drive both the clear and the loop, so the mask is
			// expected to match the slice size.
			aIP.setIntArray(new int[w][h]);
			aIP.setColor(Color.white);
			for(int x=0;x<w;x++){
				for(int y=0;y<h;y++){
					// Any nonzero mask value counts as foreground and becomes a white pixel, while
					// zero stays black.
					if(binIPlus.getProcessor().get(x, y)>0)
						aIP.drawDot(x,y);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}		

	/* (non-Javadoc)
	 * @see ij.plugin.filter.ExtendedPlugInFilter#setup(java.lang.String, ij.ImagePlus)
	 */
	public int setup(String arg, ImagePlus imp) {
		this.imp=imp;
		return this.flags;
	}

	/* (non-Javadoc)
	 * @see ij.plugin.filter.ExtendedPlugInFilter#setNPasses(int)
	 */
	public void setNPasses(int nPasses) {
		
	}

	/* (non-Javadoc)
	 * @see ij.plugin.filter.ExtendedPlugInFilter#showDialog(ij.ImagePlus, java.lang.String, ij.plugin.filter.PlugInFilterRunner)
	 */
	public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {
		GenericDialog gd=new GenericDialog("params");
		
		// Booleans and numbers are read back in the order they were added, so adding, removing or
		// moving a field here needs the matching change in the getNext calls below.
		gd.addCheckbox("nc_equalize", isncequalize);
		gd.addNumericField("nc_m_size", ncmsize, 2);
		gd.addNumericField("nc_g_size", ncgsize, 2);
		gd.addNumericField("nc_r_size", ncrsize, 2);
		gd.addNumericField("nc_low_seed", nclowseed, 2);
		gd.addNumericField("nc_high_seed", nchighseed, 2);		
		gd.addNumericField("nc_noise", ncnoise, 2);
		
		
		gd.addCheckbox("cyto_equalize", iscytoequalize);
		gd.addNumericField("cyto_g_size", cytogsize, 2);
		gd.addNumericField("cyto_r_size", cytorsize, 2);
		gd.addNumericField("cyto_low_seed", cytolowseed, 2);
		gd.addNumericField("cyto_high_seed", cytohighseed, 2);
		gd.addNumericField("cyto_noise", cytonoise, 2);
		
		gd.addNumericField("dilate_distance", cytodilate, 2);
		
		gd.showDialog();
		// Returning DONE on cancel stops ImageJ before run is ever called.
		if(gd.wasCanceled()){
			return DONE;		
		}		
		
		isncequalize=gd.getNextBoolean();
		ncmsize=gd.getNextNumber();
		ncgsize=gd.getNextNumber();
		ncrsize=gd.getNextNumber();
		nclowseed=gd.getNextNumber();
		nchighseed=gd.getNextNumber();		
		ncnoise=gd.getNextNumber();
			
		iscytoequalize=gd.getNextBoolean();
		cytogsize=gd.getNextNumber();
		cytorsize=gd.getNextNumber();
		cytolowseed=gd.getNextNumber();
		cytohighseed=gd.getNextNumber();
		cytonoise=gd.getNextNumber();
		
		cytodilate=gd.getNextNumber();
		
		return this.flags;
	}

}
