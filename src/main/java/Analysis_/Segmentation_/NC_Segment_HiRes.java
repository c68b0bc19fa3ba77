/*
 * Runs as an ImageJ filter on each 8- or 16-bit grayscale slice and replaces the slice with a
 * binary mask computed by NCMaskHiResMasking. showDialog collects nine parameters. Both
 * dialogItemChanged and showDialog read them in the order they were added and build a fresh seg
 * from them, so seg is set before ImageJ reaches run. run masks a copy of the slice, then rewrites
 * the slice as black with white foreground.
 */
package Analysis_.Segmentation_;

import DImage.Masking.NCMaskHiResMasking;

import ij.ImagePlus;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Color;

public class NC_Segment_HiRes implements ExtendedPlugInFilter, DialogListener{
	/**
	 * DOES_STACKS makes ImageJ call run once per slice, and PARALLELIZE_STACKS lets those calls
	 * run on several threads, all using the same seg.
	 */
	private final int flags = DOES_8G | DOES_16 | DOES_STACKS | PARALLELIZE_STACKS;
    private double noise=10, lseed = 10, hseed = 50, lowbound=0.6, highbound = 0.8, gsize=2, rsize = 256;
    private boolean paraboloid = false, equalize = false;
    private double minstd = 0.2;
    private ImagePlus imp;
    private NCMaskHiResMasking seg;
    
    public void run(ImageProcessor ip) {
    	try {
    		// Masking gets a copy, so the slice keeps its pixels until the mask is complete.
    		ImagePlus engIPlus = new ImagePlus("",ip.duplicate());
			ImagePlus binIPlus = seg.masking(engIPlus);	
			ImageProcessor bip = binIPlus.getProcessor();
			// Width and height come from the mask, and setIntArray needs them to equal the slice's
			// size.
			int w = bip.getWidth(), h = bip.getHeight();
			// clear the image, then draw every foreground pixel of the mask in white
			ip.setIntArray(new int[w][h]);
			for (int i=0;i<w;i++)
				for (int j=0;j<h;j++){
					if (bip.get(i, j)>0){
						ip.setColor(Color.WHITE);
						ip.drawDot(i,j);
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // This runs even when masking throws, so the display shows whatever the slice holds at
        // that point.
        imp.updateAndDraw();
    }
    
    public int setup(String options, ImagePlus imp) {
        this.imp = imp; 
        return flags;
    }

	@Override
	public void setNPasses(int nPasses) {
	}

	@Override
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent evt) {
		// GenericDialog returns values by position, so they must be read in the same order the
		// fields were added in showDialog.
		gsize = gd.getNextNumber();
		rsize = gd.getNextNumber();
		noise = gd.getNextNumber();
		lseed = gd.getNextNumber();
		hseed = gd.getNextNumber();
		lowbound = gd.getNextNumber();
		highbound = gd.getNextNumber();
		equalize = gd.getNextBoolean();		
		paraboloid = gd.getNextBoolean();
		seg = new NCMaskHiResMasking();
		seg.gsize = gsize;
		seg.rsize = rsize;
		seg.noise = noise;
		seg.lowseed = lseed;
		seg.highseed = hseed;
		seg.lowbound = lowbound;
		seg.highbound = highbound;
		seg.isequalize = equalize;
		seg.isparabolic = paraboloid;
		return true;
	}

	@Override
	public int showDialog(ImagePlus image, String command, PlugInFilterRunner pfr) {
		GenericDialog gd = new GenericDialog("WMC Parameters");
		gd.addNumericField("g_size", 2, 2);
		gd.addNumericField("r_size", 256, 2);
		gd.addNumericField("noise", 10, 0);
		gd.addNumericField("low_seed",10, 0);
		gd.addNumericField("high_seed", 50, 0);
		gd.addNumericField("low_bound", 0.6, 2);
		gd.addNumericField("high_bound", 0.8, 2);
		gd.addCheckbox("is_equalize", equalize);
		gd.addCheckbox("use_paraboloid", paraboloid);
		gd.addPreviewCheckbox(pfr);
		gd.addDialogListener(this);
		gd.showDialog();
		if (gd.wasCanceled())
			return DONE;
		gsize = gd.getNextNumber();
		rsize = gd.getNextNumber();
		noise = gd.getNextNumber();
		lseed = gd.getNextNumber();
		hseed = gd.getNextNumber();
		lowbound = gd.getNextNumber();
		highbound = gd.getNextNumber();
		equalize = gd.getNextBoolean();		
		paraboloid = gd.getNextBoolean();
		seg = new NCMaskHiResMasking();
		seg.gsize = gsize;
		seg.rsize = rsize;
		seg.noise = noise;
		seg.lowseed = lseed;
		seg.highseed = hseed;
		seg.lowbound = lowbound;
		seg.highbound = highbound;
		seg.isequalize = equalize;
		seg.isparabolic = paraboloid;
		return flags;
	}
}
