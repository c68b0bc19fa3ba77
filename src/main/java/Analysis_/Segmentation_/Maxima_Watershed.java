/*
 * Runs a maxima-based watershed on each 8- or 16-bit slice, using a noise tolerance and two
 * switches taken from the dialog. One MaximaWatershed is created with the plugin, and it receives
 * the current dialog values at the start of every run call.
 */
package Analysis_.Segmentation_;

import DImage.Masking.MaximaWatershed;

import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

public class Maxima_Watershed implements ExtendedPlugInFilter {
	private final int flags=DOES_8G+DOES_16+DOES_STACKS+PARALLELIZE_STACKS;
	private ImagePlus imp;
	private double noise=10.0;
	private boolean excludeOnEdge=false;
	private boolean isEDM=false;
	private MaximaWatershed water;
	public Maxima_Watershed(){
		water=new MaximaWatershed();
	}
	public void run(ImageProcessor aIP) {
		//threshold
		water.noise=noise;
		water.excludeOnEdge=excludeOnEdge;
		water.isEDM=isEDM;
		aIP=water.masking(aIP);
		imp.updateAndDraw();
	}

	public int setup(String arg, ImagePlus imp) {
		this.imp=imp;
		return this.flags;
	}

	public void setNPasses(int nPasses) {
		
	}

	public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {
		GenericDialog gd=new GenericDialog("Parameters");
		gd.addNumericField("noise", noise, 2);
		gd.addCheckbox("exclude_on_edge", excludeOnEdge);
		gd.addCheckbox("is_EDM", isEDM);
		gd.showDialog();
		if(gd.wasCanceled()){
			return DONE;
		}
		noise=gd.getNextNumber();
		excludeOnEdge=gd.getNextBoolean();
		isEDM=gd.getNextBoolean();
		return this.flags;
	}
}
