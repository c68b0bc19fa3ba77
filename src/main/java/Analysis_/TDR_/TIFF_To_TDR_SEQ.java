/*
 * Splits a multi-slice TIFF into one BMP file per slice. The user picks TIFF files and then enters
 * a base name. The first chosen file is opened, and a folder with that name is created beside it.
 * Each stack slice is written into that folder, named by the base name plus a suffix built from
 * the slice index.
 */
package Analysis_.TDR_;

import DImage.StandardGUI.MultiImageOpener;
import DImage.Utility.TiffFilter;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;

import java.io.File;

public class TIFF_To_TDR_SEQ {
	private UtilityFunction aUF = new UtilityFunction();
	public TIFF_To_TDR_SEQ(){
		MultiImageOpener aFileOpenDG = new MultiImageOpener("Choose Cell Movies: (Tiff)", new TiffFilter());
		if (aFileOpenDG.isCanceled)
			return;
		// Only the first selected file is opened; any other selected names are ignored.
		ImagePlus orgIPlus = IJ.openImage(aFileOpenDG.directory+File.separator+aFileOpenDG.filenames[0]);
		
		//User Set Detail:
		GenericDialog gd = new GenericDialog("Paramters");
		gd.addStringField("New Name", "Image");
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		String newName =gd.getNextString();
		
		
		// The output folder lies inside the directory the files were chosen from, so a base name
		// of "Image" gives a sibling folder named "Image".
		String output = aFileOpenDG.directory +File.separator + newName;
		File outputFile = new File(output);
		outputFile.mkdirs();
		int size = orgIPlus.getStackSize();
		int maxDec = 3;
		for (int i = 1; i <= size; i++) {
			// The suffix is built from the 1-based slice index i and a width of 3, so file names
			// follow stack order.
			String prefix = aUF.convertNumberWithZero(i, maxDec);
			String newfile = newName + prefix;
			// Each slice is wrapped in its own single-image ImagePlus so that saveAs writes only
			// that slice.
			ImagePlus tempIPlus = new ImagePlus("",orgIPlus.getStack().getProcessor(i));
			
			
			IJ.saveAs(tempIPlus, "BMP", output + File.separator + newfile + ".bmp");
		}
	}
}
