/*
 * Thresholds each 8- or 16-bit slice with HysteresisMasking, using the size, edge, noise and
 * equalize values read from the dialog. showDialog must run before run, because the masker is
 * created only there, and a cancel returns DONE so run is never reached.
 */
package Analysis_.Segmentation_;

import DImage.Masking.HysteresisMasking;

import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

public class Hysteresis_Segment implements ExtendedPlugInFilter {
	private final int flags=DOES_8G+DOES_16+DOES_STACKS+PARALLELIZE_STACKS;
	private ImagePlus imp;
	
	private double gsize=2.0;
	private double rsize=64;
	private double lowedge=10.0;
	private double highedge=50.0;
	private double noise=10.0;
	private boolean equalize=false;
	
	private HysteresisMasking hyst;
	
	public void run(ImageProcessor aIP) {
		//threshold
		aIP=hyst.masking(aIP);
		// Redraws the image so the processed slice appears on screen.
		imp.updateAndDraw();
	}

	public int setup(String arg, ImagePlus orgIPlus) {
		imp=orgIPlus;
		return this.flags;
	}

	public void setNPasses(int nPasses) {
		
	}

	public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {
		GenericDialog gd=new GenericDialog("Hysteresis Parameters");
		gd.addNumericField("g_size", gsize, 2);
		gd.addNumericField("r_size", rsize, 2);
		gd.addNumericField("low_edge", lowedge, 2);
		gd.addNumericField("high_edge", highedge, 2);
		gd.addNumericField("noise", noise, 2);
		gd.addCheckbox("equalize", equalize);
		
		gd.showDialog();
		if(gd.wasCanceled()){
			return DONE;
		}
		gsize=gd.getNextNumber();
		rsize=gd.getNextNumber();
		lowedge=gd.getNextNumber();
		highedge=gd.getNextNumber();
		noise=gd.getNextNumber();
		equalize=gd.getNextBoolean();		
		
		// A single masker is built per dialog and shared by every run call, including slices
		// processed in parallel.
		hyst=new HysteresisMasking();
		hyst.gsize=gsize;
		hyst.rsize=rsize;
		hyst.lowedge=lowedge;
		hyst.highedge=highedge;
		hyst.noise=noise;
		hyst.equalize=equalize;
		
		return this.flags;
	}
}
