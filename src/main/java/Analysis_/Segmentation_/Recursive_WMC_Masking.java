/*
 * Replaces each 8-bit grayscale slice with a region image built in two stages. First, a blurred,
 * background-subtracted and equalized copy is split into regions by MaximaWatershed. Then
 * RecursiveWMCMaskingMT refines those regions against an unprocessed copy of the slice.
 * showDialog, which ImageJ calls after setup and before any run, copies the parameters into the
 * shared watershed and masker instances.
 */
package Analysis_.Segmentation_;

import DImage.Masking.MaximaWatershed;
import DImage.Masking.RecursiveWMCMaskingMT;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Recursive_WMC_Masking implements ExtendedPlugInFilter {
		
	private MaximaWatershed watershed = new MaximaWatershed();
	private RecursiveWMCMaskingMT masker = new RecursiveWMCMaskingMT();
	private UtilityFunction uf = new UtilityFunction();
	
	private ImagePlus imp;	
	private final int flags = DOES_8G | DOES_STACKS | PARALLELIZE_STACKS;
	/**
	 * initGsize and initRSize are used only in run, as the blur sigma and the rolling-ball radius,
	 * while initNoise goes to the watershed instead.
	 */
	private double initGsize=2, initRSize = 256, initNoise = 5;
	
	private double gsize=2, rsize=32, lowbound=0.5, highbound = 0.6, lowseed = 10, highseed = 50;	
	private boolean parabolic = false, equalize = true;
	private int nrIter = 3;
    
    public void run(ImageProcessor aIP) {
    	try{
	    	// Two copies are needed: orgIPlus stays raw for the second stage, while engIPlus is
	    	// altered by the three commands below.
	    	ImagePlus orgIPlus = new ImagePlus("", aIP.duplicate());
	    	ImagePlus engIPlus = new ImagePlus("",aIP.duplicate());
	    	IJ.run(engIPlus, "Gaussian Blur...", "sigma="+initGsize);
	    	IJ.run(engIPlus, "Subtract Background...","rolling="+initRSize);
	    	IJ.run(engIPlus, "Enhance Contrast...", "saturated=0 normalize equalize");
	    	 	    			
			ImagePlus regionIPlus = uf.DuplicateImagePlus(engIPlus);		
			regionIPlus = watershed.masking(regionIPlus);			
			
			regionIPlus = masker.masking(orgIPlus,regionIPlus);		
			
			// Writes the result back into the slice, which requires the region image to have the
			// slice's dimensions.
			aIP.setIntArray(regionIPlus.getProcessor().getIntArray());
			
	    	imp.updateAndDraw();
		} catch (Exception e) {			
			// The stack trace is rendered to a string and sent to the ImageJ log, so a failing
			// slice is recorded and run still returns normally.
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter( writer );
			e.printStackTrace( printWriter );
			IJ.log(writer.toString());					
		}
    }
    
    public int setup(String options, ImagePlus imp) {
        this.imp = imp; 
        return flags;
    }

	@Override
	public void setNPasses(int nPasses) {

	}
	
	@Override
	public int showDialog(ImagePlus image, String command,PlugInFilterRunner pfr) {
		GenericDialog gd = new GenericDialog("Recursive WMC Parameters");
		gd.addNumericField("init_g_size", 2, 2);
		gd.addNumericField("init_r_size", 256, 2);
		gd.addNumericField("init_noise_size", 5, 2);
		gd.addNumericField("wmc_g_size", 2, 2);
		gd.addNumericField("wmc_r_size", 32, 2);
		gd.addNumericField("wmc_low_seed",10, 0);
		gd.addNumericField("wmc_high_seed", 50, 0);
		gd.addNumericField("wmc_low_bound", 0.5, 2);
		gd.addNumericField("wmc_high_bound", 0.8, 2);
		gd.addNumericField("nr_iter", 3, 2);
		gd.addCheckbox("is_equalize", equalize);		
		gd.addCheckbox("use_paraboloid", parabolic);
		
		gd.showDialog();
		if (gd.wasCanceled())
			return DONE;
		initGsize = gd.getNextNumber();
		initRSize = gd.getNextNumber();
		initNoise = gd.getNextNumber();
		gsize = gd.getNextNumber();
		rsize = gd.getNextNumber();
		lowseed = gd.getNextNumber();
		highseed = gd.getNextNumber();
		lowbound = gd.getNextNumber();
		highbound = gd.getNextNumber();
		// The cast truncates toward zero, so 3.9 becomes 3 iterations.
		nrIter = (int)gd.getNextNumber();
		equalize = gd.getNextBoolean();
		parabolic = gd.getNextBoolean();
		
		// With PARALLELIZE_STACKS these single instances serve every slice thread, so their
		// settings are fixed here before any run.
		masker.gsize = gsize;
		masker.rsize = rsize;		
		masker.lowbound = lowbound;
		masker.highbound = highbound;
		masker.lowseed = lowseed;
		masker.highseed = highseed;
		masker.parabolic = parabolic;
		masker.equalize = equalize;
		masker.nrIter = nrIter;
		watershed.noise = initNoise;
		
		return flags;
	}
}
