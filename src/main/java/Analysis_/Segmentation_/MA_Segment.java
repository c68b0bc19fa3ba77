/*
 * Applies MAMasking to each 8- or 16-bit slice with values taken from the dialog. The masker is
 * built in showDialog, so that call has to come before run, and run then passes every slice
 * through that one shared masker.
 */
package Analysis_.Segmentation_;

import DImage.Masking.MAMasking;

import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

public class MA_Segment implements ExtendedPlugInFilter {
	private final int flags=DOES_8G+DOES_16+DOES_STACKS+PARALLELIZE_STACKS;
	private ImagePlus imp;
	
	private double gsize=0.5;
	private double rsize=2.0;
	private double noise=10.0;
	private double lseed=50.0;
	private double hseed=100.0;
	private double lowbound=0.60;
	private double minstd=0.20;
	private double highbound=0.80;
	private double flut=0.10;
	private boolean stdadapt=true;
	
	private MAMasking ma;
	
	public void run(ImageProcessor aIP) {
		aIP=ma.masking(aIP);
		imp.updateAndDraw();
	}

	public int setup(String arg, ImagePlus orgIPlus) {
		imp=orgIPlus;
		return this.flags;
	}

	public void setNPasses(int nPasses) {
		
	}

	public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {
		GenericDialog gd=new GenericDialog("MA Segment Parameters");
		// The dialog starts from these fixed values rather than from the fields, so it shows the
		// same defaults each time it opens.
		gd.addNumericField("g_size", 0.5, 2);
		gd.addNumericField("r_size", 2.0, 2);
		gd.addNumericField("noise", 10.0, 2);
		gd.addNumericField("l_seed", 50.0, 2);
		gd.addNumericField("h_seed", 100.0, 2);
		gd.addNumericField("weight", 0.5, 2);
		gd.addNumericField("minstd", 0.0, 2);
		gd.addNumericField("flut", 0.2, 2);
		gd.addCheckbox("std_adapt", true);
		
		gd.showDialog();
		if(gd.wasCanceled()){
			return DONE;
		}
		// Numbers come back in the order they were added: g_size, r_size, noise, l_seed, h_seed,
		// weight, minstd, flut.
		gsize=gd.getNextNumber();
		rsize=gd.getNextNumber();
		noise=gd.getNextNumber();
		lseed=gd.getNextNumber();
		hseed=gd.getNextNumber();
		lowbound=gd.getNextNumber();
		minstd=gd.getNextNumber();
		// The single weight entry becomes both bounds; entering 0.5, for example, sets lowbound
		// and highbound to 0.5.
		highbound=lowbound;
		flut=gd.getNextNumber();
		
		stdadapt=gd.getNextBoolean();
		
		ma=new MAMasking(imp);
		ma.gsize=gsize;
		ma.rsize=rsize;
		ma.noise=noise;
		ma.lseed=lseed;
		ma.hseed=hseed;
		ma.lowbound=lowbound;
		ma.highbound=highbound;
		ma.minstd=minstd;
		ma.flut=flut;
		ma.stdadapt=stdadapt;
		
		return this.flags;
	}
}
