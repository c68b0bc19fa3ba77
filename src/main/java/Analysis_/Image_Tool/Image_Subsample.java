/*
 * Builds a new stack from every step-th slice of the active image between start and end, both
 * included, and shows it as a new window with "_subsampled" added to the title. For example, start
 * 1, end 10 and step 3 take slices 1, 4, 7 and 10.
 */
package Analysis_.Image_Tool;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class Image_Subsample implements PlugIn {
	public void run(String arg){
		ImagePlus orgIPlus=IJ.getImage();
		int width=orgIPlus.getWidth();
		int height=orgIPlus.getHeight();
		int ss=orgIPlus.getStackSize();
		GenericDialog gd=new GenericDialog("Params");
		gd.addNumericField("start", 1, 0);
		gd.addNumericField("end", ss, 0);
		gd.addNumericField("step", 1, 0);
		gd.showDialog();
		if(gd.wasCanceled()){
			return;
		}
		int start=(int)gd.getNextNumber();
		int end=(int)gd.getNextNumber();
		int step=(int)gd.getNextNumber();
		ImageStack astack=new ImageStack(width,height);
		for(int i=start;i<=end;i=i+step){
			astack.addSlice(orgIPlus.getStack().getProcessor(i));
		}
		ImagePlus aIPlus=new ImagePlus(orgIPlus.getTitle()+"_subsampled",astack);
		aIPlus.show();
	}
}
