/*
 * Converts a chosen set of AVI files into TIFF stacks that hold a user-set frame range, saved in a
 * folder named after that range inside the input folder. The constructor runs the whole job: it
 * asks for the files, shows a Start/End/Filter dialog, then reads each file through
 * WrappedAVIReader, makes one pass over its frames and saves the result. During that pass
 * isFrameFilter flags an inner frame whose mean or standard deviation, measured against its own,
 * jumps past the Filter threshold compared with both of its neighbors. imgmean and imgstd supply
 * those statistics. A flagged frame is replaced by repeating the last kept slice, so the output
 * keeps one slice per frame in the range.
 */
package Analysis_.Image_Tool;

import DImage.StandardGUI.MultiImageOpener;
import DImage.Utility.AllFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;

public class AVI_to_TIFF {
	public AVI_to_TIFF()throws IOException, Exception {
		MultiImageOpener aFileOpenDG=new MultiImageOpener("Choose Files",new AllFilter());
		if(aFileOpenDG.isCanceled){
			return;
		}
		GenericDialog gd=new GenericDialog("Subset");
		gd.addNumericField("Start",1,0);
		gd.addNumericField("End",100,0);
		gd.addNumericField("Filter",0.5,2);
		gd.showDialog();
		if(gd.wasCanceled()){
			return;
		}
		int start=(int)gd.getNextNumber();
		int end=(int)gd.getNextNumber();
		double threshold=gd.getNextNumber();
		String[] filenames=aFileOpenDG.filenames;
		String directory=aFileOpenDG.directory;
		// The output folder is named after the range. For example, start 1 and end 100 give
		// "tiff(1_100)" inside the input directory.
		String outputDir=directory+"tiff("+start+"_"+end+")"+File.separator;
		File outputFile=new File(outputDir);
		outputFile.mkdirs();
		ImagePlus curIPlus;
		// use Wrapped AVI reader
		WrappedAVIReader newReader=new WrappedAVIReader();
		for(int i=0;i<filenames.length;i++){
			String path=directory+filenames[i];
			curIPlus=new ImagePlus(filenames[i],newReader.readAVI(path));
			// clamp the requested end to this file's frame count
			int fileEnd=end;
			if(curIPlus.getStackSize()<fileEnd){
				fileEnd=curIPlus.getStackSize();
			}
			int width=curIPlus.getWidth();
			int height=curIPlus.getHeight();
			ImageStack tempStack=new ImageStack(width,height);
			boolean isDiscard;
			for(int z=start;z<=fileEnd;z++){
				isDiscard=false;
				// Only frames with a neighbor on both sides are tested, so z-1 and z+1 stay inside
				// the stack. Frame 1 and the last frame of the range are always kept.
				if(z>1 && z< fileEnd){
					isDiscard=isFrameFilter(curIPlus.getStack().getProcessor(z-1),
							curIPlus.getStack().getProcessor(z),
							curIPlus.getStack().getProcessor(z+1),
							threshold);
				}
				// If the first frame of the range is flagged, there is no earlier slice to repeat
				// yet, so it is kept as it is.
				if(isDiscard==false || tempStack.getSize()==0){
					tempStack.addSlice(""+i,curIPlus.getStack().getProcessor(z));
				}
				else{
					// replace a discarded frame with the last kept one
					tempStack.addSlice(""+i,tempStack.getProcessor(tempStack.getSize()));
				}
			}
			curIPlus=new ImagePlus(curIPlus.getTitle(),tempStack);
			// The saved name keeps the original extension, so clip.avi is saved as clip.avi.tif.
			IJ.saveAs(curIPlus, "TIFF", outputDir+filenames[i]+".tif");
			curIPlus=null;
			Runtime.getRuntime().gc();
		}
	}

	private boolean isFrameFilter(ImageProcessor pIP, ImageProcessor cIP,
			ImageProcessor nIP, double threshold) {
		double pm=imgmean(pIP);
		double cm=imgmean(cIP);
		double nm=imgmean(nIP);
		double ps=imgstd(pIP);
		double cs=imgstd(cIP);
		double ns=imgstd(nIP);
		
		// Each test is a relative change measured against the middle frame. With threshold 0.5, a
		// current mean of 100 and a previous mean of 40 give 60/100 = 0.6, so t1 holds.
		boolean t1=Math.abs(ps-cs)/cs>=threshold || Math.abs(pm-cm)/cm>=threshold ;
		boolean t2=Math.abs(ns-cs)/cs>=threshold || Math.abs(nm-cm)/cm>=threshold ;
		
		// Both neighbors must differ, so a one-frame spike is dropped. A lasting change, where
		// only t1 holds, is kept.
		if(t1==true && t2==true){
			return true;
		}
		
		return false;
	}
	
	private double imgmean(ImageProcessor aIP){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		double mean=0;
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				mean=mean+aIP.get(i, j);
			}
		}
		
		return mean/(width*height);
	}
	
	/**
	 * Gives the population standard deviation: the summed squared deviations are divided by the
	 * pixel count, not by the count minus one.
	 */
	private double imgstd(ImageProcessor aIP){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		double mean=imgmean(aIP);
		double std=0;
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				std=std+Math.pow((aIP.get(i,j)-mean), 2);
			}
		}
		return Math.sqrt(std/(width*height));
	}

	
}
