/*
 * Stacks the chosen TIFF files, in the order the opener returns them, into one new image. The
 * image is shown as a window titled with the folder path plus combined.tif, and nothing is written
 * to disk.
 */
package Analysis_.Image_Tool;

import DImage.StandardGUI.MultiImageOpener;
import DImage.Utility.TiffFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

public class Multilayer_Tiff_Constructor {
	public Multilayer_Tiff_Constructor(){
		MultiImageOpener aFileOpenDG=new MultiImageOpener("Choose Images: (Tiff)",new TiffFilter());
		if(aFileOpenDG.isCanceled){
			return;
		}
		String dir=aFileOpenDG.directory;
		String[] filenames=aFileOpenDG.filenames;
		ImagePlus aIPlus;
		ImagePlus tempIPlus=IJ.openImage(dir+filenames[0]);
		int width=tempIPlus.getWidth();
		int height=tempIPlus.getHeight();
		ImageStack aStack=new ImageStack(width,height);
		// The first file sets the stack's width and height. Only the current slice of each file is
		// taken.
		aStack.addSlice("0",tempIPlus.getProcessor().duplicate());
		for(int i=1;i<filenames.length;i++){
			aIPlus=IJ.openImage(dir+filenames[i]);
			aStack.addSlice(""+i,aIPlus.getProcessor().duplicate());
		}
		ImagePlus resultIPlus=new ImagePlus(dir+"combined.tif",aStack);
		resultIPlus.show();
		
	}
}
