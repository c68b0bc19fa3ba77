/*
 * Measures how much a binary TIFF series changes between consecutive kept sections. After the file
 * chooser and the subsample dialog, every kept image is opened and each adjacent pair is combined
 * with XOR and OR. The ratio of changed pixels to the union of foreground is shown for each pair
 * in a results table.
 */
package Analysis_.Image_Study;

import DImage.StandardGUI.MultiImageOpener;
import DImage.Utility.TiffFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.ImageCalculator;
import ij.plugin.PlugIn;

import java.util.ArrayList;

/**Calculate Change Detection Rate (CDR)
 */

public class TP_CDR_Measure implements PlugIn{

	public TP_CDR_Measure() throws Exception{
	}
	
	public void run(String arg) {
		ImageCalculator aCal = new ImageCalculator();
		String sep = System.getProperty("file.separator");
		MultiImageOpener aFileOpenDG = new MultiImageOpener("Choose Binary Sections (single-layer TIFF)",new TiffFilter());
		if(aFileOpenDG.isCanceled){
			return;
		}
		
		GenericDialog gd = new GenericDialog("Sample Rate");
		gd.addNumericField("Subsample Rate 1-", 2, 0);
		gd.showDialog();
		if(gd.wasCanceled()){
			return;
		}
		
		double sr = gd.getNextNumber();
		
		String indir = aFileOpenDG.directory;
		String[] fnames = aFileOpenDG.filenames;
		ArrayList<ImagePlus> allip = new ArrayList<ImagePlus>();
		String imgpath = null;
		for(int i = 0;i<fnames.length;i++){
			// Keeps files whose zero-based index is a multiple of the rate; with rate 2, files 0,
			// 2, 4 and so on are kept.
			if(i%sr==0){
				imgpath = indir+sep+fnames[i];
				allip.add(IJ.openImage(imgpath));
			}
		}
		
		ImagePlus orgIPlus1 = null;
		ImagePlus orgIPlus2 = null;
		ImagePlus xorIPlus = null;
		ImagePlus orIPlus = null;
		int width = 0;
		int height = 0;
		int xorint = 0;
		int orint = 0;
		double xorcount = 0;
		double orcount = 0;
		ResultsTable rt = new ResultsTable();
		for(int i = 1;i<allip.size();i++){
			orgIPlus1 = allip.get(i-1);
			orgIPlus2 = allip.get(i);

			width = orgIPlus1.getWidth();
			height = orgIPlus1.getHeight();
			xorIPlus = aCal.run("XOR create", orgIPlus1, orgIPlus2);
			orIPlus = aCal.run("OR create", orgIPlus1, orgIPlus2);
			xorcount = 0;
			orcount = 0;
			for(int x = 0;x<width;x++){
				for(int y = 0;y<height;y++){
					xorint = xorIPlus.getProcessor().get(x, y);
					orint = orIPlus.getProcessor().get(x, y);
					// Only pixels at 255 in the union count, so CDR is the share of the union that
					// differs. For example, 30 differing pixels among 120 union pixels give 0.25,
					// and a pair with no 255 pixels gives 0/0, which is NaN.
					if(orint == 255){
						orcount += 1;
						if(xorint == orint){
							xorcount += 1;
						}
					}
				}
			}
			rt.incrementCounter();
			rt.addValue("xorcount",xorcount);
			rt.addValue("orcount",orcount);
			rt.addValue("CDR",xorcount/orcount);
		}
		rt.show("CDR result");
	}
}
