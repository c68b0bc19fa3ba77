/*
 * Builds two density maps from a pair of open mask images. Objects in the MA mask are labeled
 * slice by slice, and each object's mass center is marked in a grid. For every nonzero pixel of
 * the matching CB slice, the centers within a 10-pixel radius are counted and the sizes of their
 * objects are averaged. The counts and the average sizes go into two float stacks, which are shown
 * as new windows.
 */
package Analysis_.Image_Tool;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class Data_Visual {
	private DImageMeasurement ameas;
	private UtilityFunction aUF;
	public Data_Visual()throws Exception {
		ameas=new DImageMeasurement();
		aUF=new UtilityFunction();
		int[] allids=WindowManager.getIDList();
		String[] allnames=new String[allids.length];
		for(int i=0;i<allids.length;i++){
			allnames[i]=WindowManager.getImage(allids[i]).getTitle();
		}
		// At least two windows must be open, but both choices default to the first image and may
		// name the same image.
		if(allnames.length<2){
			IJ.showMessage("Must have two images opened.");
			return;
		}
		GenericDialog gd=new GenericDialog("Select Paired Image");
		gd.addChoice("MA Mask", allnames, allnames[0]);
		gd.addChoice("CB Mask", allnames, allnames[0]);
		gd.showDialog();
		if(gd.wasCanceled()){
			return;
		}
		int lind=gd.getNextChoiceIndex();
		int rind=gd.getNextChoiceIndex();
		// binsize is the radius, in pixels, of the disc searched around each CB pixel.
		int binsize=10;
		ImagePlus maIPlus=aUF.DuplicateImagePlus(WindowManager.getImage(allids[lind]));
		ImagePlus cbIPlus=aUF.DuplicateImagePlus(WindowManager.getImage(allids[rind]));
		int width=cbIPlus.getWidth();
		int height=cbIPlus.getHeight();
		int ss=cbIPlus.getStackSize();
		
		ImagePlus cbcIPlus=aUF.DuplicateImagePlus(cbIPlus);
		IJ.run(cbcIPlus, "Outline", "stack");
		TwoPassLabelingMT tplmt=new TwoPassLabelingMT();
		ArrayList[] allmas=tplmt.scan(maIPlus, maIPlus, new IFObjectFilter[0]);
		ImageStack countStack=new ImageStack(width,height);
		ImageStack sizeStack=new ImageStack(width,height);
		// allmas[i] holds the objects of slice i+1, which is why the CB slice read below is i+1.
		for(int i=0;i<allmas.length;i++){
			IJ.showStatus(""+(i+1)+"/"+ss);
			int[][] map=new int[width][height];
			for(int j=0;j<allmas[i].size();j++){
				int cx=(int)ameas.MassCenterX((LabeledObject)allmas[i].get(j));
				int cy=(int)ameas.MassCenterY((LabeledObject)allmas[i].get(j));
				// A cell value of j+1 points back to object j, and 0 means no center. A later
				// center that truncates to the same pixel overwrites an earlier one.
				map[cx][cy]=j+1;
			}
			ImageProcessor parIP=cbIPlus.getStack().getProcessor(i+1);
			FloatProcessor countIP=new FloatProcessor(width,height);
			FloatProcessor sizeIP=new FloatProcessor(width,height);
			FloatProcessor maskIP=new FloatProcessor(width,height);
			for(int x=0;x<width;x++){
				for(int y=0;y<height;y++){
					if(parIP.get(x, y)>0){
						float count=0f;
						float avgsize=0f;
						float avgpos=0f;
						for(int m=x-binsize;m<=x+binsize;m++){
							for(int n=y-binsize;n<=y+binsize;n++){
								if(m>=0&&m<width&&n>=0&&n<height){
									double curdist=Math.sqrt(Math.pow((m-x),2)+Math.pow((n-y),2));
									// The square window is cut down to a disc. An offset of (7,7)
									// lies at about 9.9 and counts; an offset of (8,7) lies at
									// about 10.6 and does not.
									if(curdist<=binsize){
										int malab=map[m][n];
										if(malab>0){
											count=count+1;	
											avgsize=avgsize+((LabeledObject)allmas[i].get(malab-1)).binary.length;
										}
									}
								}
							}
						}
						countIP.setf(x, y, count);
						// Example: three centers in reach whose objects have 20, 30 and 40 entries
						// in binary give a count of 3 and a size of 30.
						sizeIP.setf(x, y, avgsize/count);
					}
				}
			}
			countStack.addSlice(""+i,countIP);
			sizeStack.addSlice(""+i, sizeIP);
		}
		ImagePlus countIPlus=new ImagePlus("count data",countStack);
		countIPlus.show();
		ImagePlus sizeIPlus=new ImagePlus("size data",sizeStack);
		sizeIPlus.show();
	}
}
