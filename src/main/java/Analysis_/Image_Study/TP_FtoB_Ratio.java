/*
 * Compares foreground and background intensity in a gray stack, using a binary mask stack chosen
 * from the open images. The constructor does all the work: it asks for the mask and the gray image
 * and duplicates both. For each slice it labels the mask objects to log their intensity mean and
 * standard deviation, and it sums gray values under mask pixels of 255 and 0. Two tables are
 * shown, one per object and one per slice with the foreground mean divided by the background
 * standard deviation.
 */
package Analysis_.Image_Study;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.MetaType.LabeledObject;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class TP_FtoB_Ratio{
	private UtilityFunction aUF;
	private TwoPassLabeling tpl;
	
	public TP_FtoB_Ratio(){
		this.aUF = new UtilityFunction();
		this.tpl = new TwoPassLabeling();
		
		int[] allids = WindowManager.getIDList();
		if (allids == null) {
			IJ.noImage();
			return;
		}
		String[] allnames = new String[allids.length];
		
		for(int i = 0;i<allids.length;i++){
			allnames[i] = WindowManager.getImage(allids[i]).getTitle();
		}
		
		GenericDialog gd = new GenericDialog("Select Paired Image");
		// Both default to the second image, or to the only one when a single image is open.
		gd.addChoice("Binary Mask", allnames, allnames[Math.min(1, allnames.length - 1)]);
		gd.addChoice("Gray Image", allnames, allnames[Math.min(1, allnames.length - 1)]);
		gd.showDialog();
		if(gd.wasCanceled()){
			return;
		}
		
		// Choice indexes line up with allids because the name array was built in the same order.
		int bind = gd.getNextChoiceIndex();
		int gind = gd.getNextChoiceIndex();

		ImagePlus binIPlus = this.aUF.DuplicateImagePlus(WindowManager.getImage(allids[bind]));
		ImagePlus orgIPlus = this.aUF.DuplicateImagePlus(WindowManager.getImage(allids[gind]));
		
		int width = orgIPlus.getWidth();
		int height = orgIPlus.getHeight();
		
		ImageProcessor binIP = null;
		ImageProcessor orgIP = null;
		int intbin = 0;
		int intorg = 0;
		
		double fc = 0;
		double bc = 0;
		double fint = 0;
		double bint = 0;
		
		double bstd = 0;
		double bavg = 0;
		
		ResultsTable rt = new ResultsTable();
		ResultsTable objrt = new ResultsTable();
		ArrayList<LabeledObject> objs = null;
		LabeledObject obj = null;
		double meanint = 0;
		double stdint = 0;
		for(int i = 1;i<=binIPlus.getStackSize();i++){
			binIP = binIPlus.getStack().getProcessor(i);
			orgIP = orgIPlus.getStack().getProcessor(i);
			
			objs = tpl.scan(binIP,orgIP,i-1,0,new IFObjectFilter[]{},true);
			for(int mcc = 0;mcc<objs.size();mcc++){
				obj = objs.get(mcc);
				meanint = obj.getMeanInt();
				stdint = obj.getStdInt();
				objrt.incrementCounter();
				objrt.addValue("seq#", i-1);
				objrt.addValue("obj#", obj.objIndex);
				objrt.addValue("mean_int", meanint);
				objrt.addValue("std_int", stdint);
			}
			
			fc = 0;
			bc = 0;
			fint = 0;
			bint = 0;
			
			for(int x = 0;x<width;x++){
				for(int y = 0;y<height;y++){
					intbin = binIP.get(x, y);
					intorg = orgIP.get(x, y);
					
					// Mask values other than 255 and 0 fall into neither sum.
					switch(intbin){
					case 255:
						fc += 1;
						fint += intorg;
						break;
					case 0:
						bc += 1;
						bint += intorg;
						break;
					}
				}
			}

			bavg = bint/bc;
			bstd = 0;
			for(int x = 0;x<width;x++){
				for(int y = 0;y<height;y++){
					intbin = binIP.get(x, y);
					intorg = orgIP.get(x, y);
					switch(intbin){
					case 0:
						bstd += Math.pow(intorg-bavg,2);
						break;
					}
				}
			}
			// This is the population standard deviation over the background pixels only; a slice
			// with no 0 pixels gives 0/0 and so NaN.
			bstd = Math.sqrt(bstd/bc);
			
			rt.incrementCounter();
			rt.addValue("seqnr",i-1);
			rt.addValue("fint",fint);
			rt.addValue("fc",fc);
			rt.addValue("bint",bint);
			rt.addValue("bc",bc);
			rt.addValue("fint/fc",fint/fc);
			rt.addValue("bint/bc",bint/bc);
			// For example, fint 2000 over fc 10 gives a mean of 200, and with bstd 20 the FBR is
			// 10.
			rt.addValue("FBR",(fint/fc)/bstd);
		}
		rt.show("FtoB Ratio");
		objrt.show("object_analysis");
	}
	
}
