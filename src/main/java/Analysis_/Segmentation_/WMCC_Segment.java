/*
 * Masks with WMCCMaskingMT using three open images named by title (a seed, an eng and a gray
 * image) plus parameters typed into one dialog. Titles and parameters are read in dialog order, a
 * new masker is built on each run, and the binary result is shown in a new window.
 */
package Analysis_.Segmentation_;

import DImage.Masking.WMCCMaskingMT;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.util.concurrent.ExecutionException;

public class WMCC_Segment implements PlugIn{	
	private WMCCMaskingMT seg;
	/**
	 * These are the dialog defaults. Each run overwrites them with what the user entered, so a
	 * later run starts from the previous values.
	 */
	private double noise = 10, lseed = 10, hseed = 50, lowbound=0.6, highbound = 0.8, gsize=2, rsize = 256;
    private double minstd = 0.2;
    private boolean paraboloid = false, equalize = false;

	@Override
	public void run(String arg) {
		GenericDialog gd = new GenericDialog("params");
		// The text fields start empty, so an image title must be typed for each.
		gd.addStringField("seed_img", "");
		gd.addStringField("eng_img", "");
		gd.addStringField("gray_img", "");
		
		gd.addNumericField("gsize", gsize, 2);
		gd.addNumericField("rsize", rsize, 2);
		gd.addNumericField("noise", noise, 2);
		gd.addNumericField("low_seed", lseed, 2);
		gd.addNumericField("high_seed", hseed, 2);
		gd.addNumericField("lowbound", lowbound, 2);
		gd.addNumericField("highbound", highbound, 2);
		gd.addNumericField("minstd", minstd, 2);
		gd.addCheckbox("paraboloid", paraboloid);
		gd.addCheckbox("equalize", equalize);
		
		gd.showDialog();
		
		if (gd.wasCanceled())
			return;
		String strseedimg = gd.getNextString();
		String strengimg = gd.getNextString();
		String strgrayimg = gd.getNextString();
		gsize = gd.getNextNumber();
		rsize = gd.getNextNumber();
		noise = gd.getNextNumber();
		lseed = gd.getNextNumber();
		hseed = gd.getNextNumber();
		lowbound = gd.getNextNumber();
		highbound = gd.getNextNumber();
		minstd = gd.getNextNumber();
		// The checkbox order here is paraboloid then equalize, matching how they were added.
		paraboloid = gd.getNextBoolean();
		equalize = gd.getNextBoolean();
		
		// Titles must match open windows exactly. getImage returns null for an unmatched title,
		// which is reported instead of masked.
		ImagePlus seedIPlus = WindowManager.getImage(strseedimg);
		ImagePlus engIPlus = WindowManager.getImage(strengimg);
		ImagePlus grayIPlus = WindowManager.getImage(strgrayimg);
		if (seedIPlus == null || engIPlus == null || grayIPlus == null) {
			IJ.error("WMCC Segment", "No open image has one of the titles given.");
			return;
		}
		
		seg = new WMCCMaskingMT();
		seg.gsize = gsize;
		seg.rsize = rsize;
		seg.noise = noise;
		seg.lseed = lseed;
		seg.hseed = hseed;
		seg.lowbound = lowbound;
		seg.highbound = highbound;
		seg.minstd = minstd;
		seg.paraboloid = paraboloid;
		seg.equalize = equalize;		
		
		try {
			ImagePlus binIPlus = seg.masking(seedIPlus, engIPlus, grayIPlus);
			binIPlus.show();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} 
	}
}
