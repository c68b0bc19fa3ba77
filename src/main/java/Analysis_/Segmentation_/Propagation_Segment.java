/*
 * Asks the user to pick a parent and a child image from the open windows and to set masking
 * parameters. It then masks copies of both with PropagationMasking and shows the binary result for
 * the child. The originals stay unchanged because only duplicates are handed to the masker.
 */
package Analysis_.Segmentation_;

import DImage.Masking.PropagationMasking;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class Propagation_Segment implements PlugIn {
	private final UtilityFunction aUF = new UtilityFunction();
	
	private double lseed = 10, hseed = 50, gsize=2, rsize=128, noise=10;
	private boolean equalize = true;
	private double minstd = 0.2;
	private double lowbound = 0.5;
	private double highbound = 0.85;
	private boolean stdadapt = true;

	private ImagePlus parIPlus, childIPlus;
	
	public void run(String command) {
		// With no image open, getIDList returns null, and the plug-in reports that no image is open.
		int[] allids = WindowManager.getIDList();
		if (allids == null) {
			IJ.noImage();
			return;
		}
		// Titles are collected in the same order as allids, so a choice index picks its image ID
		// directly even when two windows share a title.
		String[] allnames = new String[allids.length];
		for (int i=0;i<allids.length;i++){
			allnames[i] = WindowManager.getImage(allids[i]).getTitle();
		}
		
		GenericDialog gd = new GenericDialog("Select Paired Image");
		// Both choices default to the first open image, and choosing the same one for parent and
		// child is not rejected.
		gd.addChoice("parent_image", allnames, allnames[0]);
		gd.addChoice("child_image", allnames, allnames[0]);		

		gd.addNumericField("g_size", gsize, 2);
		gd.addNumericField("r_size", rsize, 2);
		gd.addNumericField("noise", noise, 2);
		gd.addNumericField("low_seed", lseed, 2);
		gd.addNumericField("high_seed", hseed, 2);
		gd.addNumericField("low_bound", lowbound, 2);
		gd.addNumericField("high_bound", highbound, 2);
		gd.addNumericField("minstd", minstd, 2);
		gd.addCheckbox("equalize", equalize);
		gd.addCheckbox("stdadapt", stdadapt);
		
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		int parind = gd.getNextChoiceIndex();
		int childind = gd.getNextChoiceIndex();
		
		// The read order must follow the order the fields were added above.
		gsize = gd.getNextNumber();
		rsize = gd.getNextNumber();
		noise = gd.getNextNumber();
		lseed = gd.getNextNumber();
		hseed = gd.getNextNumber();
		lowbound = gd.getNextNumber();
		highbound = gd.getNextNumber();
		minstd = gd.getNextNumber();
		equalize = gd.getNextBoolean();
		stdadapt = gd.getNextBoolean();
		
		parIPlus = aUF.DuplicateImagePlus(WindowManager.getImage(allids[parind]));
		childIPlus = aUF.DuplicateImagePlus(WindowManager.getImage(allids[childind]));
		
		// The parent and child copies are given to the constructor, and the child copy is passed
		// again to masking.
		PropagationMasking pg = new PropagationMasking(parIPlus, childIPlus);
		
		pg.gsize = gsize;
		pg.rsize = rsize;
		pg.noise = noise;
		pg.lseed = lseed;
		pg.hseed = hseed;
		pg.lowbound = lowbound;
		pg.highbound = highbound;
		pg.minstd = minstd;
		pg.equalize = equalize;
		pg.stdadapt = stdadapt;
		
		ImagePlus binIPlus = pg.masking(childIPlus);		
		binIPlus.show();
	}
}
