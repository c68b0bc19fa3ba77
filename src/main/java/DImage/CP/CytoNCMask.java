package DImage.CP;

import DImage.Masking.IFObjectMasker;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ImageCalculator;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

/**
 * <p>
 * Title: CytoNCMask
 * </p>
 * 
 * <p>
 * Description:This class generates the mask of cyto plasm and nucleus greedily.
 * 
 * </p>
 */
public class CytoNCMask implements IFObjectMasker {

	/**
	 * These settings are static and shared by every instance. Each slice reads them when it is
	 * masked, so changing one affects later calls. cytogsize serves as both the hysteresis g_size
	 * and the Gaussian sigma.
	 */
	public static double cytogsize = 3.0;
	public static double cytorsize = 256;
	public static double cytolowseed = 10.0;
	public static double cytohighseed = 30;
	public static double cytonoise = 5.0;
	public static double cytodilate = 0.0;

	public static boolean iscytoequalize = false;

	/**
	 * Masking a cellprofiler stack
	 * 
	 * @param ncmask
	 *            ImagePlus
	 * @param ncgray
	 *            ImagePlus
	 * @param cytogray
	 *            ImagePlus
	 * @return ImagePlus
	 */
	public ImagePlus cpmasking(ImagePlus ncmask, ImagePlus ncgray, ImagePlus cytogray) {
		// The argument order here is the order masking expects: nucleus mask, nucleus gray, then
		// cyto gray.
		return this.masking(ncmask, ncgray, cytogray);
	}

	/**
	 * Masking a cellprofiler stack
	 */
	public ImagePlus masking(ImagePlus... imgs) {
		// Exactly this order is required. Fewer than three images throws
		// ArrayIndexOutOfBoundsException.
		ImagePlus ncMask = imgs[0];
		ImagePlus ncGray = imgs[1];
		ImagePlus cytoGray = imgs[2];

		// ---- Create a new stack
		int width = cytoGray.getWidth();
		int height = cytoGray.getHeight();
		ImageStack aStack = new ImageStack(width, height);

		// ---- Stop at the first slice that fails
		try {
			// Slices are 1-based. The count comes from the cyto image, so both nucleus stacks need
			// at least as many slices.
			for (int i = 1; i <= cytoGray.getStackSize(); i++) {
				ImageProcessor aIP = masking(ncMask.getStack().getProcessor(i), ncGray.getStack().getProcessor(i), cytoGray.getStack().getProcessor(i));

				aStack.addSlice(aIP);
			}
		} catch (Exception e) {
			// An exception ends the loop, and no partial stack is returned as if masking succeeded.
			e.printStackTrace();
			return null;
		}

		return new ImagePlus("cyto_mask", aStack);
	}

	/**
	 * Masking a single slice from the nucleus mask, the nucleus gray image and
	 * the cyto gray image
	 */
	public ImageProcessor masking(ImageProcessor... imgs) throws Exception {
		ImageProcessor ncMask = imgs[0];
		ImageProcessor ncGray = imgs[1];
		ImageProcessor cytoGray = imgs[2];

		ImageCalculator imgcal = new ImageCalculator();
		UtilityFunction uf = new UtilityFunction();
		MaximumFinder aMaxFinder = new MaximumFinder();

		// ---- 0. Make copied image
		ImagePlus mtIPlus = new ImagePlus("mt", cytoGray.duplicate());
		ImagePlus ncIPlus = new ImagePlus("nc", ncGray.duplicate());
		ImagePlus ncMaskDistIPlus = new ImagePlus("nc_binary", ncMask.duplicate());
		IJ.run(ncMaskDistIPlus, "Distance Map", "");
		// After normalizing, the distance map is largest at nucleus centres, so adding it raises
		// pixels deep inside nuclei the most.
		IJ.run(ncMaskDistIPlus, "Enhance Contrast...", "saturated=0 normalize");

		// gray_nc, gray_cytop
		ImagePlus mtEHIPlus = uf.DuplicateImagePlus(mtIPlus);
		IJ.run(mtEHIPlus, "Enhance Contrast...", "saturated=0 normalize");
		ImagePlus ncEHIPlus = uf.DuplicateImagePlus(ncIPlus);
		IJ.run(ncEHIPlus, "Enhance Contrast...", "saturated=0 normalize");
		// "create" makes a new image, so both normalized inputs stay as they are.
		ImagePlus engIPlus = imgcal.run("Average create", mtEHIPlus, ncEHIPlus);

		// Without "create", the sum is written into engIPlus in place.
		imgcal.run("Add", engIPlus, ncMaskDistIPlus);

		// ---- Segmentation
		ImagePlus cytoMaskIPlus = uf.DuplicateImagePlus(engIPlus);

		// --- gsize Gaussian Smooth size
		/**
		 * Perform a seeded one-dimensional region growing based on van der
		 * Weijer and de Boer, IEEE Image Processing 7(7) p. 1040 (July 1998).
		 * Hysteresis connection is by assuming everything above and relatively
		 * near to an edge (relative brightness < r) can be traced back to an
		 * original seed. Background is identified by the lowest value, removed,
		 * and then assumed to be zero after the EDM transforms.
		 */
		if (iscytoequalize) {
			IJ.run(cytoMaskIPlus, "Hysteresis Segment", "g_size=" + cytogsize + " r_size=" + cytorsize + " low_edge=" + cytolowseed
					+ " high_edge=" + cytohighseed + " noise=-1" + " equalize");
		} else {
			IJ.run(cytoMaskIPlus, "Hysteresis Segment", "g_size=" + cytogsize + " r_size=" + cytorsize + " low_edge=" + cytolowseed
					+ " high_edge=" + cytohighseed + " noise=-1");
		}

		// The blur runs after the segmentation copy was taken, so only the watershed input is
		// smoothed.
		IJ.run(engIPlus, "Gaussian Blur...", "sigma=" + cytogsize);

		/**
		 * Creates image with extended maxima, represented by the peak or slope
		 * boundary. Using the segmentation analog to Vincent’s watershed, the
		 * resulting maxima can then be used to seed watershed particle-finding.
		 */
		ImagePlus waterIPlus = new ImagePlus("watershed", aMaxFinder.findMaxima(engIPlus.getProcessor().duplicate(), cytonoise, ImageProcessor.NO_THRESHOLD,
				MaximumFinder.SEGMENTED, false, false));
		// The segmented output has lines at 0. Inverting it makes those lines bright, so
		// subtracting cuts them out of the mask and splits touching cells.
		IJ.run(waterIPlus, "Invert", "");
		imgcal.run("Subtract", cytoMaskIPlus, waterIPlus);

		// ---- dilate
		IJ.run(cytoMaskIPlus, "8-bit", "");
		IJ.run(cytoMaskIPlus, "Distance Dilation", "distance=" + cytodilate);

		// A duplicate is returned so the result does not share pixels with the temporary
		// ImagePlus.
		return cytoMaskIPlus.getProcessor().duplicate();
	}
}
