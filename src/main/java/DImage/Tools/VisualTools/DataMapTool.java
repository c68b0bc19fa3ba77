/*
 * For each frame, counts how many labeled objects from one binary stack have mass centers near
 * each foreground pixel of a second binary stack, and returns those counts as a float stack.
 * Objects come from TwoPassLabelingMT as one list per frame.
 */
package DImage.Tools.VisualTools;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class DataMapTool {
	private final UtilityFunction aUF=new UtilityFunction();
	private final DImageMeasurement ameas=new DImageMeasurement();
	
	 
	public DataMapTool(){
		
	}
	
	public ImagePlus MAinCB (ImagePlus mabinIPlus, ImagePlus cbbinIPlus, int binsize) throws Exception{
		int width=cbbinIPlus.getWidth();
		int height=cbbinIPlus.getHeight();
		int ss=cbbinIPlus.getStackSize();
		ImagePlus cbcIPlus=aUF.DuplicateImagePlus(cbbinIPlus);
		IJ.run(cbcIPlus, "Outline", "stack");
		
		TwoPassLabelingMT tplmt=new TwoPassLabelingMT();
		ArrayList<LabeledObject>[] allmas=tplmt.scan(mabinIPlus, mabinIPlus, new IFObjectFilter[0]);
		
		ImageStack countStack=new ImageStack(width, height);
		ImageStack sizeStack=new ImageStack(width, height);
		for (int i=0; i< allmas.length; i++){
			IJ.showStatus((i+1)+"/"+ss);
			// map holds 1 plus the object index at the pixel where the truncated mass center
			// falls, and 0 elsewhere; a later object whose center lands on the same pixel
			// overwrites an earlier one.
			int[][]	map=new int[width][height];		
			for(int j=0; j<allmas[i].size();j++){
				int cx=(int) ameas.MassCenterX(allmas[i].get(j));
				int cy=(int) ameas.MassCenterY(allmas[i].get(j));
				map[cx][cy]=j+1;
			}
			ImageProcessor parIP=cbbinIPlus.getStack().getProcessor(i+1);
			
			FloatProcessor countIP=new FloatProcessor(width,height);
			FloatProcessor sizeIP=new FloatProcessor(width,height);
			
			for (int x=0; x<width; x++){
				for (int y=0; y<height; y++){
					if (parIP.get(x,y) >0 ){
						float count=0;
						float avgsize=0;
						
						// Scans the square of side 2*binsize+1 around (x,y) but keeps only points
						// within Euclidean distance binsize; e.g. binsize 2 drops the four corners
						// at distance about 2.83.
						for (int m= x -binsize ; m<= x +binsize; m++){
							for (int n= y -binsize ; n<= y +binsize; n++){
								if( !(m<0 || m>=width || n<0 || n>=height)  ){
									double curdist=Math.sqrt(Math.pow(m-x, 2)+Math.pow(n-y, 2));
									if (curdist<=binsize ){
										int malab=map[m][n];
										if (malab > 0){
											count ++;
											// Adds the pixel count of each object whose center
											// lies in range.
											avgsize +=allmas[i].get(malab-1).binary.length;
										}
									}
								}
							}// end of n
						}// end of m
						
						countIP.setf(x, y, count);
						// With no centers in range, count is 0 and 0/0 stores NaN.
						sizeIP.setf(x, y, avgsize/count);
					}// end of if parIP
				}// end of y
			}// end of x
			
			countStack.addSlice(countIP );
			sizeStack.addSlice(sizeIP );
		}// end of i
		
		return new ImagePlus("count data", countStack);
	}// end of MAinCB
	
}
