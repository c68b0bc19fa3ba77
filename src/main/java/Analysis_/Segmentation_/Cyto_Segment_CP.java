/*
 * Masks cells from two open images chosen by title, one with nuclei and one with cytoplasm. run
 * shows one dialog for the titles and for the nuclei and cytoplasm masking parameters. It passes
 * both images through DuplicateImagePlus and copies every parameter onto a CytoNucleiMaskingMT. It
 * then shows the mask image that the masker returns. If masking throws, the stack trace is printed
 * and no image is shown.
 */
package Analysis_.Segmentation_;

import DImage.Masking.CytoNucleiMaskingMT;
import DImage.Utility.UtilityFunction;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.ImageCalculator;
import ij.plugin.PlugIn;
import ij.plugin.filter.MaximumFinder;

public class Cyto_Segment_CP implements PlugIn {

	private final UtilityFunction uf = new UtilityFunction();

	private final ImageCalculator imgcal = new ImageCalculator();

	private final MaximumFinder aMaxFinder = new MaximumFinder();

	private ImagePlus imp;

	// parameters for masking nuclei
	private double ncmsize = 4d;

	private double ncgsize = 2d;

	private double ncrsize = 256d;

	private double nclowseed = 10d;

	private double nchighseed = 50d;

	private double ncnoise = 50d;

	// parameters for masking cyto

	private double cytogsize = 2d;

	private double cytorsize = 256d;

	private double cytolowseed = 10d;

	private double cytohighseed = 50d;

	private double cytonoise = 20d;

	private double cytodilate = 0d;

	private boolean isncequalize;

	private boolean iscytoequalize;

	private String ncCPImgName;

	private String cytoCPImgName;

	@Override
	public void run(String command) {
		GenericDialog gd = new GenericDialog("params");
		// Each title must match an open image. WindowManager.getImage returns null for a title it
		// cannot find, and both fields default to empty.
		gd.addStringField("nc_cpimg_name", "");
		gd.addStringField("cyto_cpimg_name", "");

		gd.addCheckbox("nc_equalize", isncequalize);
		gd.addNumericField("nc_m_size", ncmsize, 2);
		gd.addNumericField("nc_g_size", ncgsize, 2);
		gd.addNumericField("nc_r_size", ncrsize, 2);
		gd.addNumericField("nc_low_seed", nclowseed, 2);
		gd.addNumericField("nc_high_seed", nchighseed, 2);
		gd.addNumericField("nc_noise", ncnoise, 2);

		gd.addCheckbox("cyto_equalize", iscytoequalize);
		gd.addNumericField("cyto_g_size", cytogsize, 2);
		gd.addNumericField("cyto_r_size", cytorsize, 2);
		gd.addNumericField("cyto_low_seed", cytolowseed, 2);
		gd.addNumericField("cyto_high_seed", cytohighseed, 2);
		gd.addNumericField("cyto_noise", cytonoise, 2);
		gd.addNumericField("dilate_distance", cytodilate, 2);

		gd.showDialog();
		if (gd.wasCanceled())
			return;

		// GenericDialog keeps a separate counter for strings, checkboxes and numbers. The reads of
		// each type must follow the order in which that type was added, and the checkbox read
		// between the number groups does not shift the numeric order.
		ncCPImgName = gd.getNextString();
		cytoCPImgName = gd.getNextString();

		isncequalize = gd.getNextBoolean();
		ncmsize = gd.getNextNumber();
		ncgsize = gd.getNextNumber();
		ncrsize = gd.getNextNumber();
		nclowseed = gd.getNextNumber();
		nchighseed = gd.getNextNumber();
		ncnoise = gd.getNextNumber();

		iscytoequalize = gd.getNextBoolean();
		cytogsize = gd.getNextNumber();
		cytorsize = gd.getNextNumber();
		cytolowseed = gd.getNextNumber();
		cytohighseed = gd.getNextNumber();
		cytonoise = gd.getNextNumber();
		cytodilate = gd.getNextNumber();

		ImagePlus ncIPlus = uf.DuplicateImagePlus(WindowManager
				.getImage(ncCPImgName));
		ImagePlus cytoIPlus = uf.DuplicateImagePlus(WindowManager
				.getImage(cytoCPImgName));

		// Every dialog value is copied onto the masker before masking, since masking takes only
		// the two images as arguments.
		CytoNucleiMaskingMT masker = new CytoNucleiMaskingMT();
		masker.isncequalize = isncequalize;
		masker.ncmsize = ncmsize;
		masker.ncgsize = ncgsize;
		masker.ncrsize = ncrsize;
		masker.nclowseed = nclowseed;
		masker.nchighseed = nchighseed;
		masker.ncnoise = ncnoise;
		masker.iscytoequalize = iscytoequalize;
		masker.cytogsize = cytogsize;
		masker.cytorsize = cytorsize;
		masker.cytolowseed = cytolowseed;
		masker.cytohighseed = cytohighseed;
		masker.cytonoise = cytonoise;
		masker.cytodilate = cytodilate;

		try {
			// The nuclei image is the first argument and the cytoplasm image the second.
			ImagePlus cytoMaskIPlus = masker.masking(ncIPlus, cytoIPlus);
			cytoMaskIPlus.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
