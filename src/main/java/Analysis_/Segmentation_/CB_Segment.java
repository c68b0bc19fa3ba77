/*
 * Segments each slice of an 8- or 16-bit stack in place into a white-on-black mask. setup first
 * measures each slice's mean and standard deviation of pixel values, and showDialog then reads the
 * filter parameters. run is called once per slice. It finds watershed regions in a
 * contrast-enhanced, bandpass-filtered copy and labels those regions against a second copy that is
 * also background-subtracted. It then splits each region's pixels into two intensity clusters with
 * weighted k-means and paints cluster-1 pixels white. The seeds and weights for each region scale
 * with that region's mean and spread relative to the other regions of the same slice.
 */
package Analysis_.Segmentation_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Maths.PRTool.KMeanClustering;
import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.MaximumFinder;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

public class CB_Segment implements ExtendedPlugInFilter {

	/**
	 * PARALLELIZE_STACKS lets ImageJ run several slices at once. run therefore creates its own
	 * clustering and maxima-finding objects on each call.
	 */
	private final int flags = DOES_8G | DOES_16 | DOES_STACKS | PARALLELIZE_STACKS;

	private int width;

	private int height;

	private int ss;

	/**
	 * Per-slice population standard deviation and mean, indexed by slice number minus one. Both
	 * are filled in setup before any run call.
	 */
	private double allipstd[];

	private double allipmean[];

	/**
	 * Sorted copies, used only to pick the largest and smallest values.
	 */
	private double sallipstd[];

	private double sallipmean[];

	private double maxipstd;

	private double minipstd;

	private double maxipmean;

	private double minipmean;

	private double meanipstd;

	private ImagePlus imp;

	public double lseed = 10;

	public double hseed = 50;

	public double gSize = 2;

	public double rSize = 128;

	public double noiseLevel = 10;

	public boolean isEqualize = false;

	public boolean displayInterResult = false;

	/**
	 * A region is clustered only if both its std and its mean reach minstd times the slice's std
	 * and mean. With 0.2, a slice of mean 100 skips regions whose mean is below 20.
	 */
	public double minstd = 0.2;

	public double lowbound = 0.5;

	public double highbound = 0.85;

	public boolean stdadapt = true;

	public boolean combine = false;

	private final TwoPassLabeling tpl = new TwoPassLabeling();

	/**
	 * Population standard deviation: the square root of the mean squared deviation from ipavgint.
	 * Example: pixels 0 and 2 have mean 1, giving sqrt((1 + 1) / 2) = 1.
	 */
	public double ipavgstd(ImageProcessor aIP) {
		int width = aIP.getWidth();
		int height = aIP.getHeight();
		double avgint = ipavgint(aIP);
		double result = 0d;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				result += Math.pow((aIP.get(i, j) - avgint), 2);
			}
		}
		return Math.sqrt((result / (width * height)));
	}

	public double ipavgint(ImageProcessor aIP) {
		int width = aIP.getWidth();
		int height = aIP.getHeight();
		double result = 0d;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				result += aIP.get(i, j);
			}
		}
		return (result / (width * height));
	}

	@Override
	public void run(ImageProcessor orgIP) {
		KMeanClustering aKMean = new KMeanClustering();
		MaximumFinder aMaxFinder = new MaximumFinder();

		// find the i
		int i = orgIP.getSliceNumber();

		// One copy yields the watershed lines. The other, after background subtraction, supplies
		// the intensities clustered in each region.
		ImagePlus waterIPlus = new ImagePlus("waterIP", orgIP.duplicate());
		ImagePlus supIPlus = new ImagePlus("waterIP", orgIP.duplicate());

		if (isEqualize) {
			IJ.run(waterIPlus, "Enhance Contrast...",
					"saturated=0.5 normalize process_all equalize");
		} else {
			IJ.run(waterIPlus, "Enhance Contrast...",
					"saturated=0.5 normalize process_all");
		}
		// The bandpass sizes are twice the parameters. The defaults gSize 2 and rSize 128 give
		// filter_small=4.0 and filter_large=256.0.
		IJ.run(waterIPlus, "Bandpass Filter...", "filter_large=" + rSize * 2
				+ " filter_small=" + gSize * 2
				+ " suppress=None tolerance=5 autoscale process");

		IJ.run(waterIPlus, "Enhance Contrast",
				"saturated=0.5 normalize normalize_all");
		// No lower threshold applies. SEGMENTED returns the watershed-segmented binary image.
		ByteProcessor bIP = aMaxFinder.findMaxima(waterIPlus.getProcessor(),
				noiseLevel, ImageProcessor.NO_THRESHOLD, MaximumFinder.SEGMENTED, false, false);

		if (isEqualize) {
			IJ.run(supIPlus, "Enhance Contrast...",
					"saturated=0.5 normalize process_all equalize");
		} else {
			IJ.run(supIPlus, "Enhance Contrast...",
					"saturated=0.5 normalize process_all");
		}

		IJ.run(supIPlus, "Bandpass Filter...", "filter_large=" + rSize * 2
				+ " filter_small=" + gSize * 2
				+ " suppress=None tolerance=5 autoscale process");

		IJ.run(supIPlus, "Subtract Background...", "rolling=" + rSize
				+ " stack");

		IJ.run(supIPlus, "Enhance Contrast...",
				"saturated=0.5 normalize process_all");

		// Regions come from the watershed mask bIP, and each region's intensity values come from
		// supIPlus.
		ArrayList<LabeledObject> allCurObj = tpl.scan(bIP,
				supIPlus.getProcessor(), 0, 0, new IFObjectFilter[0], true);

		double[] allobjstd = new double[allCurObj.size()];
		double[] allobjmean = new double[allCurObj.size()];

		for (int z = 0; z < allCurObj.size(); z++) {

			LabeledObject curObj = allCurObj.get(z);

			allobjstd[z] = curObj.getStdInt();
			allobjmean[z] = curObj.getMeanInt();
		}

		// A slice with no region (blank or dim) is left with no object.
		if (allCurObj.isEmpty()) {
			// Clearing the slice before returning leaves an all-black mask rather than the input
			// image.
			orgIP.setIntArray(new int[width][height]);
			imp.updateAndDraw();
			return;
		}

		double[] sallobjstd = allobjstd.clone();
		double[] sallobjmean = allobjmean.clone();

		Arrays.sort(sallobjstd);

		// Taken from sorted copies, so the original arrays keep their region order for index z
		// below. For an even count the middle index is the upper one: with 4 values, index 2.
		double maxobjstd = sallobjstd[allobjstd.length - 1];
		double minobjstd = sallobjstd[0];
		double medobjstd = sallobjstd[sallobjstd.length / 2];

		Arrays.sort(sallobjmean);

		double maxobjmean = sallobjmean[allobjmean.length - 1];
		double minobjmean = sallobjmean[0];
		double medobjmean = sallobjmean[sallobjmean.length / 2];

		// look up the current image std & mean
		double ipmean = allipmean[i - 1];
		double ipstd = allipstd[i - 1];
		// clear the output image
		orgIP.setIntArray(new int[width][height]);

		// With one region, the max and min of the region means are equal, so the normalised seed
		// formula below would divide 0 by 0. Fixed seeds and weights are used instead.
		if (allCurObj.size() == 1) {
			LabeledObject curObj = allCurObj.get(0);
			double[][] seeds = new double[2][1];
			seeds[0][0] = lseed;
			seeds[1][0] = hseed;

			double[] weights = { lowbound, (1 - highbound) };

			double[][] dataset = new double[curObj.intensity.length][1];
			for (int mc = 0; mc < curObj.intensity.length; mc++) {
				dataset[mc][0] = curObj.intensity[mc];
			}

			aKMean.weights = weights;

			aKMean.KMeanClust(dataset, seeds);

			int[] labels = aKMean.label;

			for (int lc = 0; lc < labels.length; lc++) {
				if (labels[lc] == 1) {
					orgIP.setColor(Color.WHITE);
					// binary[lc] holds the x, y position of the pixel whose intensity is
					// dataset[lc].
					orgIP.drawDot(curObj.binary[lc][0], curObj.binary[lc][1]);
				}
			}
		} else {

			for (int z = 0; z < allCurObj.size(); z++) {

				LabeledObject curObj = allCurObj.get(z);

				double objstd = allobjstd[z];
				double objmean = allobjmean[z];

				double[][] seeds = new double[2][1];

				if (!(objstd >= ipstd * minstd && objmean >= ipmean * minstd))
					continue;

				double ipweight = (ipmean - minipstd) / (maxipstd - minipstd);

				// The seeds scale with the region's mean position r (0 to 1) between the slice's
				// dimmest and brightest region: seed = lseed * (0.5 + r). With lseed 10, the
				// dimmest region gets 5, the brightest 15 and a midway region 10. With hseed 50
				// the range is 25 to 75.
				seeds[0][0] = lseed
						+ lseed
						* ((objmean - minobjmean) / (maxobjmean - minobjmean) - 0.5);
				seeds[1][0] = hseed
						+ hseed
						* ((objmean - minobjmean) / (maxobjmean - minobjmean) - 0.5);
				double nweight = lowbound;
				// Moves the weight linearly from lowbound to highbound with the region's std rank.
				// With 0.5 and 0.85, a region halfway between the smallest and largest std gets
				// 0.675, so weights {0.675, 0.325}.
				if (stdadapt)
					nweight = lowbound + (highbound - lowbound)
							* (objstd - minobjstd) / (maxobjstd - minobjstd);

				double weights[] = { nweight, (1 - nweight) };

				double[][] dataset = new double[curObj.intensity.length][1];
				for (int mc = 0; mc < curObj.intensity.length; mc++) {
					dataset[mc][0] = curObj.intensity[mc];
				}

				aKMean.weights = weights;

				aKMean.KMeanClust(dataset, seeds);

				int[] labels = aKMean.label;

				for (int lc = 0; lc < labels.length; lc++) {
					if (labels[lc] == 1) {
						orgIP.setColor(Color.WHITE);
						orgIP.drawDot(curObj.binary[lc][0],
								curObj.binary[lc][1]);
					}
				}
			}
		}
		// Redraws the image so the painted mask shows while slices are processed.
		imp.updateAndDraw();
	}

	@Override
	public int setup(String arg, ImagePlus orgIPlus) {
		imp = orgIPlus;
		width = orgIPlus.getWidth();
		height = orgIPlus.getHeight();
		ss = orgIPlus.getStackSize();

		allipstd = new double[ss];
		allipmean = new double[ss];

		// calculate the max and min of ipstd
		meanipstd = 0d;

		// Stack slices are 1-based, so slice i is stored at index i - 1.
		for (int i = 1; i <= ss; i++) {
			allipstd[i - 1] = ipavgstd(orgIPlus.getStack().getProcessor(i));
			allipmean[i - 1] = ipavgint(orgIPlus.getStack().getProcessor(i));
			meanipstd += allipstd[i - 1];
		}

		sallipstd = allipstd.clone();
		sallipmean = allipmean.clone();

		Arrays.sort(sallipstd);
		maxipstd = sallipstd[allipstd.length - 1];
		minipstd = sallipstd[0];

		Arrays.sort(sallipmean);
		maxipmean = sallipmean[allipmean.length - 1];
		minipmean = sallipmean[0];

		meanipstd = meanipstd / ss;

		return flags;
	}

	@Override
	public void setNPasses(int nPasses) {
	}

	@Override
	public int showDialog(ImagePlus imagePlus, String command,
			PlugInFilterRunner pfr) {
		GenericDialog gd = new GenericDialog("CB Segment Parameters");

		gd.addNumericField("g_size", 2, 2);
		gd.addNumericField("r_size", 128, 2);
		gd.addNumericField("low_seed", 10, 2);
		gd.addNumericField("high_Seed", 50, 2);
		gd.addNumericField("noise", 10, 2);
		gd.addNumericField("minstd", 0.2, 2);
		gd.addNumericField("low_bound", 0.5, 2);
		gd.addNumericField("high_bound", 0.8, 2);

		gd.showDialog();
		// Returning DONE stops the filter, so run is never called.
		if (gd.wasCanceled())
			return DONE;

		// getNextNumber returns values in the order the fields were added, so these assignments
		// must follow that order.
		gSize = gd.getNextNumber();
		rSize = gd.getNextNumber();
		lseed = gd.getNextNumber();
		hseed = gd.getNextNumber();
		noiseLevel = gd.getNextNumber();
		minstd = gd.getNextNumber();
		lowbound = gd.getNextNumber();
		highbound = gd.getNextNumber();

		return flags;
	}
}
