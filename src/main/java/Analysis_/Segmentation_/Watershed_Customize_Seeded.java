package Analysis_.Segmentation_;

import DImage.Masking.SeededWatershed;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;

/** 
 * This ImageJ plugin filter offers a user-customized seeded watershed algorithm.
 * The seed image is considered as a master image which contains an arbitary number of
 * the object seeds in different regions. An energy image is used to project the seed
 * points traveling through and find out the text regions.
 */
public class Watershed_Customize_Seeded 
{
	private UtilityFunction aUF = new UtilityFunction();
	/**
	 * All the work happens in the constructor, and each early return leaves nothing shown.
	 */
	public Watershed_Customize_Seeded() 
	throws Exception
	{
		// get list of all image windows
		int[] allids = WindowManager.getIDList();
		// getIDList gives null when no image window is open.
		if (allids == null)
		{
			IJ.showMessage("Must have two images opened.");
			return;
		}
		
		String[] allnames = new String[allids.length]; // all string names
		for (int i=0 ; i < allids.length ; i++)
		{
			allnames[i] = WindowManager.getImage(allids[i]).getTitle();
		}
		// A single open image also stops here.
		if (allnames.length < 2) 
		{
			IJ.showMessage("Must have two images opened.");
			return;
		}
		
		GenericDialog gd = new GenericDialog("Select Paired Image");
		gd.addChoice("Seed Image", allnames, allnames[0]);
		// Both choices start on the first image and may name the same one.
		gd.addChoice("Energy Image", allnames, allnames[0]);
		gd.addNumericField("noise", 10, 2);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		
		int lind = gd.getNextChoiceIndex();
		int rind = gd.getNextChoiceIndex();
		double noise = gd.getNextNumber();
		// The choice indices map back through allids because allnames was filled in the same
		// order.
		ImagePlus seedIPlus = aUF.DuplicateImagePlus(WindowManager.getImage(allids[lind])) ;
		ImagePlus engIPlus = aUF.DuplicateImagePlus(WindowManager.getImage(allids[rind]));

		// watershed 
		SeededWatershed watershed = new SeededWatershed(seedIPlus, engIPlus);
		watershed.noise = noise;
		ImagePlus waterIPlus = watershed.masking();
		waterIPlus.show();
	}	
	

	
}
