/*
 * Builds a binary mask stack for a child image stack, one slice at a time, using the parent slice
 * with the same number. constpriorinfo first gathers each child slice's intensity mean and spread
 * into fields, and the per-slice pass reads them by slice number, so they must come from the stack
 * being masked. Each slice is normalized with its parent slice and split into watershed regions.
 * The pixels of each region are then clustered by intensity with k-means, and pixels labelled 1
 * are drawn white on a zeroed background. The stack overload sets each processor's slice number
 * before calling the processor overload, which depends on it.
 */
package DImage.Masking;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Maths.PRTool.KMeanClustering;
import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.ImageCalculator;
import ij.plugin.filter.MaximumFinder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

public class PropagationMasking implements IFObjectMasker {
	/**
	 * Per-slice standard deviation and mean of the child stack, in slice order, plus sorted copies
	 * from which the minima and maxima are read.
	 */
	private double[] allipstd, allipmean, sallipstd, sallipmean;
	private double maxipstd, minipstd, maxipmean, minipmean, meanipstd;

	/**
	 * Helpers reused for every slice; the k-means object keeps state, since its weights are set
	 * before each run and its labels are read after it.
	 */
	private final KMeanClustering aKMean = new KMeanClustering();
	private final MaximumFinder aMaxFinder = new MaximumFinder();
	private final ImageCalculator acal = new ImageCalculator();
	private final TwoPassLabeling tpl = new TwoPassLabeling();
	private IFObjectFilter[] filters = new IFObjectFilter[0];

	public ImagePlus parIPlus;
	public ImagePlus childIPlus;
	public double lseed = 10, hseed = 50, gsize = 2, rsize = 128, noise = 10;
	public boolean equalize = true;
	public double minstd = 20, lowbound = 0.5, highbound = 0.85;
	public boolean stdadapt = true;

	public PropagationMasking(ImagePlus parIPlus, ImagePlus childIPlus) {
		// Sets a global ImageJ preference that is shared by all code in the same process.
		Prefs.blackBackground = true;
		this.parIPlus = parIPlus;
		this.childIPlus = childIPlus;
		constpriorinfo();
	}

	private void constpriorinfo() {
		int i;
		int ss = this.childIPlus.getStackSize();

		this.allipstd = new double[ss];
		this.allipmean = new double[ss];
		this.meanipstd = 0.0;
		// ImageStack slices are numbered from 1 while the arrays start at 0, hence i - 1.
		for (i = 1; i <= ss; i++) {
			this.allipstd[i - 1] = ipavgstd(this.childIPlus.getStack().getProcessor(i));
			this.allipmean[i - 1] = ipavgint(this.childIPlus.getStack().getProcessor(i));
			this.meanipstd += this.allipstd[i - 1];
		}

		this.sallipstd = this.allipstd.clone();
		this.sallipmean = this.allipmean.clone();

		Arrays.sort(sallipstd);
		this.maxipstd = sallipstd[this.allipstd.length - 1];
		this.minipstd = sallipstd[0];

		Arrays.sort(sallipmean);
		this.maxipmean = sallipmean[this.allipmean.length - 1];
		this.minipmean = sallipmean[0];

		this.meanipstd /= ss;
	}

	/**
	 * Population standard deviation: the squared deviations are divided by the pixel count, so
	 * pixels 0 and 10 give mean 5, (25 + 25) / 2 = 25 and result 5.
	 */
	private double ipavgstd(ImageProcessor aIP) {
		int i, j;
		int width = aIP.getWidth();
		int height = aIP.getHeight();

		double avgint = ipavgint(aIP);
		double result = 0;

		for (i = 0; i < width; i++)
			for (j = 0; j < height; j++)
				result += Math.pow(aIP.get(i, j) - avgint, 2.0);

		return Math.sqrt(result / (width * height));
	}

	private double ipavgint(ImageProcessor aIP) {
		int i, j;
		int width = aIP.getWidth();
		int height = aIP.getHeight();

		double result = 0;
		for (i = 0; i < width; i++)
			for (j = 0; j < height; j++)
				result += aIP.get(i, j);

		return (result / (width * height));
	}

	@Override
	public ImagePlus masking(ImagePlus... imgs) {
		// Setting up the needed variance parameters
		int i, ss;
		// Only the first image is used; it replaces the stored child stack and the statistics are
		// recomputed from it, while the parent stack stays the one given to the constructor.
		ImagePlus childIPlus = imgs[0];
		this.childIPlus = childIPlus;
		constpriorinfo();

		ImageStack aStack;
		ImageProcessor aIP;

		int width = childIPlus.getWidth();
		int height = childIPlus.getHeight();

		ss = childIPlus.getStackSize();
		aStack = new ImageStack(width, height);

		for (i = 1; i <= ss; i++) {
			aIP = childIPlus.getStack().getProcessor(i);
			// The processor overload reads this number to pick the parent slice and the slice
			// statistics.
			aIP.setSliceNumber(i);
			aStack.addSlice(masking(aIP));
		}
		return new ImagePlus("binary mask", aStack);
	}

	@Override
	public ImageProcessor masking(ImageProcessor... imgs) {
		ImageProcessor childIP = imgs[0];
		int slicenr = childIP.getSliceNumber();

		// The parent stack needs at least as many slices as the child, since the same number is
		// looked up here.
		ImageProcessor parIP = this.parIPlus.getStack().getProcessor(slicenr);
		
		int z, lc, mc;

		int width = childIP.getWidth();
		int height = childIP.getHeight();

		// Both slices are duplicated before normalizing, so the contrast steps leave the inputs
		// unchanged.
		ImagePlus cbIPlus = new ImagePlus("cbIPlus", childIP.duplicate());
		ImagePlus nkIPlus = new ImagePlus("nkIPlus", parIP.duplicate());

		IJ.run(cbIPlus, "Enhance Contrast...", "saturated=0 normalize");
		IJ.run(nkIPlus, "Enhance Contrast...", "saturated=0 normalize");

		// The averaged, optionally equalized and blurred image only shapes the regions; the second
		// average below, background-subtracted with rolling radius rsize, supplies the intensities
		// being clustered.
		ImagePlus waterIPlus = acal.run("Average create stack", cbIPlus, nkIPlus);
		if (equalize)
			IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0.5 normalize equalize");
		else
			IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0.5 normalize");
		IJ.run(waterIPlus, "Gaussian Blur...", "sigma=" + gsize + " stack");
		IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0.5 normalize");

		ImagePlus supIPlus = acal.run("Average create", cbIPlus, nkIPlus);
		if (equalize)
			IJ.run(supIPlus, "Enhance Contrast...", "saturated=0.5 normalize equalize");
		else
			IJ.run(supIPlus, "Enhance Contrast...", "saturated=0.5 normalize");
		IJ.run(supIPlus, "Gaussian Blur...", "sigma=" + gsize + " stack");
		IJ.run(supIPlus, "Subtract Background...", "rolling=" + rsize + " stack");
		IJ.run(supIPlus, "Enhance Contrast...", "saturated=0.5 normalize normalize_all");

		// findMaxima for waterIPlus
		ByteProcessor bIP = aMaxFinder.findMaxima(waterIPlus.getProcessor(), noise, ImageProcessor.NO_THRESHOLD,
				MaximumFinder.SEGMENTED, false, false);
		// bIP is a watershed segmentation of waterIPlus. Objects take their shape from bIP and
		// their intensities from supIPlus.
		ArrayList<LabeledObject> allCurObj = tpl.scan(bIP, supIPlus.getProcessor(), slicenr - 1, 0, filters , true);

		// Finding color distribution among objects
		double[] allobjstd = new double[allCurObj.size()];
		double[] allobjmean = new double[allCurObj.size()];
		
		for (z = 0; z < allCurObj.size(); z++) {
			LabeledObject curObj = allCurObj.get(z);
			
			allobjstd[z] = curObj.getStdInt();
			allobjmean[z] = curObj.getMeanInt();
		}

		// A slice with no object gives an empty mask.
		if (allCurObj.isEmpty()) {
			childIP.setIntArray(new int[width][height]);
			return childIP;
		}
		// Extremes come from sorted copies, so the per-region arrays keep the order of allCurObj;
		// the medians take index length / 2, the upper middle value for an even count, e.g. index
		// 2 of 4.
		double[] sallobjstd = allobjstd.clone();
		double[] sallobjmean = allobjmean.clone();

		Arrays.sort(sallobjstd);
		double maxobjstd = sallobjstd[allobjstd.length - 1];
		double minobjstd = sallobjstd[0];
		double medobjstd = sallobjstd[sallobjstd.length / 2];
		
		Arrays.sort(sallobjmean);
		double maxobjmean = sallobjmean[allobjmean.length - 1];
		double minobjmean = sallobjmean[0];
		double medobjmean = sallobjmean[sallobjmean.length / 2];
		
		// Looked up by slice number, so constpriorinfo must have run on the stack that holds this
		// slice.
		double ipmean = allipmean[slicenr - 1];
		double ipstd = allipstd[slicenr - 1];

		// filling the childIP with background color
		int[][] bgcolorT = new int[width][height];
		// The mask is drawn into childIP itself: its pixels are zeroed here and set white dot by
		// dot below, so the input slice is overwritten.
		childIP.setIntArray(bgcolorT);

		LabeledObject curObj;
		double[] weights;
		
		// A lone region gives no range of means or spreads to scale by, so the fixed seeds lseed
		// and hseed and weights from lowbound and highbound are used.
		if (allCurObj.size() == 1) {
			curObj = allCurObj.get(0);
			
			//Seeds need to be a structured data as the seeds used for Seeded Region Growing
			double[][] seeds = new double[2][1];
			seeds[0][0] = lseed;
			seeds[1][0] = hseed;
			
			// weights of D function
			weights = new double[]{lowbound, 1-highbound};
			double[][] dataset = new double[curObj.intensity.length][1];
			
			for (mc = 0; mc < curObj.intensity.length; mc++) {
				dataset[mc][0] = curObj.intensity[mc];
			}

			aKMean.weights = weights;
			// The label at index lc belongs to intensity[lc] and is drawn at the x and y held in
			// binary[lc].
			aKMean.KMeanClust(dataset, seeds);

			int[] labels = aKMean.label;
			for (lc = 0; lc < labels.length; lc++)
				// accept only the object pixels
				if (labels[lc] == 1){ 
					childIP.setColor(Color.WHITE);
					childIP.drawDot(curObj.binary[lc][0], curObj.binary[lc][1]);
				}
		} else {
			for (z = 0; z < allCurObj.size(); z++) {
				curObj = allCurObj.get(z);
				double objstd = allobjstd[z];
				double objmean = allobjmean[z];
				double[][] seeds = new double[2][1];

				// Regions failing this mean and spread test against the slice values are skipped
				// and stay background.
				if (objstd >= ipstd * minstd && objmean >= ipmean * minstd) {
					double ipweight = (ipmean - minipstd) / (maxipstd - minipstd);

					// Seeds shift with the region's mean between the least and greatest region
					// mean: that fraction minus 0.5 scales each base, so with lseed 10 and hseed
					// 50 the darkest region gets 5 and 25, the brightest 15 and 75.
					seeds[0][0] = lseed + lseed * ((objmean - minobjmean) / (maxobjmean - minobjmean) - 0.5);
					seeds[1][0] = hseed + hseed * ((objmean - minobjmean) / (maxobjmean - minobjmean) - 0.5);
					
					// weights of D function
					double nweight = lowbound;
					if (stdadapt) // The weight is increasing if the objstd is increasing
						nweight = lowbound + (highbound - lowbound) * (objstd - minobjstd) / (maxobjstd - minobjstd);
					// objects of equal std give 0/0: the low bound is used
					if (Double.isNaN(nweight)) nweight = lowbound;
					// With lowbound 0.5 and highbound 0.85, the region of greatest spread gets
					// weights {0.85, 0.15} and the least {0.5, 0.5}.
					weights = new double[]{nweight, 1-nweight};

					double[][] dataset = new double[curObj.intensity.length][1];
					for (mc = 0; mc < curObj.intensity.length; mc++)
						dataset[mc][0] = curObj.intensity[mc];

					aKMean.weights = weights;
					// Weights are set right before each run and the labels are read before the
					// next region's run overwrites them.
					aKMean.KMeanClust(dataset, seeds);

					int[] labels = aKMean.label;
					for (lc = 0; lc < labels.length; lc++)
						// accept only the object pixels
						if (labels[lc] == 1){ 
							childIP.setColor(Color.WHITE);
							childIP.drawDot(curObj.binary[lc][0], curObj.binary[lc][1]);
						}
				}
			}
		}
		
		// Returns the same processor it was given, now holding the mask.
		return childIP;
	}
}
