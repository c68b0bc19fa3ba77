/*
 * Builds a binary mask stack by running one Masker task per slice on a thread pool, pairing each
 * child slice with the parent slice of the same number. The outer object first computes each child
 * slice's mean and spread. Every task reads these from fields, along with the public tuning
 * values. Each task normalizes its child slice and derives a smoothed region image and a filtered
 * intensity image from it. It then splits the slice into regions with SeededWatershed and the
 * parent slice, and clusters each region's intensities into a fresh mask. masking() waits for all
 * tasks and stacks the masks in slice order.
 */
package DImage.Masking;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Maths.PRTool.KMeanClustering;
import DImage.MetaType.LabeledObject;
import DImage.Utility.UtilityFunction;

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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PropagationMaskingMT {
	/**
	 * One slice's job; it owns its clustering, labeling and image helpers so concurrent tasks do
	 * not share that state, while tuning values and slice statistics come from the outer object.
	 */
	private class Masker implements Callable<ImageProcessor> {
		private final KMeanClustering aKMean = new KMeanClustering();
		private final UtilityFunction aUF = new UtilityFunction();
		private final MaximumFinder aMaxFinder = new MaximumFinder();
		private final ImageCalculator acal = new ImageCalculator();
		private final TwoPassLabeling tpl = new TwoPassLabeling();
		private IFObjectFilter[] filters = new IFObjectFilter[0];
		final ImageProcessor childIP, parIP;
		/**
		 * Slice number from 1; the statistics are read at seqnr - 1 and the labeling scan gets
		 * seqnr - 1.
		 */
		final int seqnr;

		public Masker(int seqnr, ImageProcessor childIP, ImageProcessor parIP) {
			// A global ImageJ preference, set again by every task and shared by all code in the
			// process.
			Prefs.blackBackground = true;

			this.seqnr = seqnr;
			this.childIP = childIP;
			this.parIP = parIP;
		}

		@Override
		public ImageProcessor call() throws Exception {
			int z, lc, mc;
			int width = childIP.getWidth();
			int height = childIP.getHeight();

			// Duplicates keep the inputs unchanged; only the child copy is normalized, and the
			// parent copy goes to the watershed as it is.
			ImagePlus cbIPlus = new ImagePlus("cbIPlus", childIP.duplicate());
			ImagePlus nkIPlus = new ImagePlus("nkIPlus", parIP.duplicate());

			IJ.run(cbIPlus, "Enhance Contrast...", "saturated=0 normalize");

			// The region image comes from the child alone: equalized if equalize is set, blurred
			// with sigma gsize and normalized again.
			ImagePlus waterIPlus = aUF.DuplicateImagePlus(cbIPlus);
			if (equalize)
				IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0 normalize equalize process_all");
			else
				IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0 normalize process_all");
			IJ.run(waterIPlus, "Gaussian Blur...", "sigma=" + gsize + " stack");
			IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0 normalize process_all");

			ImagePlus supIPlus = aUF.DuplicateImagePlus(cbIPlus);
			if (equalize)
				IJ.run(supIPlus, "Enhance Contrast...", "saturated=0 normalize equalize process_all");
			else
				IJ.run(supIPlus, "Enhance Contrast...", "saturated=0 normalize process_all");
			// The bandpass keeps structures between gsize * 2 and rsize * 2 pixels, 4 to 256 with
			// the defaults, before background subtraction with rolling radius rsize.
			IJ.run(supIPlus, "Bandpass Filter...", "filter_large=" + rsize * 2 + " filter_small=" + gsize * 2
					+ " suppress=None tolerance=5 autoscale process");
			IJ.run(supIPlus, "Subtract Background...", "rolling=" + rsize + " stack");
			IJ.run(supIPlus, "Enhance Contrast...", "saturated=0.5 normalize process_all");

			// The processor of the watershed result gives the region shapes for labeling, and the
			// intensity image gives their values.
			SeededWatershed swater = new SeededWatershed(nkIPlus, waterIPlus);
			swater.noise = noise;
			ImagePlus waterregIPlus = swater.masking();

			@SuppressWarnings("unchecked")
			ArrayList<LabeledObject> allCurObj = tpl.scan(waterregIPlus.getProcessor(), supIPlus.getProcessor(), seqnr-1, 0, filters, true);

			// Finding color distribution among objects
			double[] allobjstd = new double[allCurObj.size()];
			double[] allobjmean = new double[allCurObj.size()];
			
			for (z = 0; z < allCurObj.size(); z++) {
				LabeledObject curObj = allCurObj.get(z);
				
				allobjstd[z] = curObj.getStdInt();
				allobjmean[z] = curObj.getMeanInt();
			}

			// A slice with no region gives an empty mask.
			if (allCurObj.isEmpty())
				return new ByteProcessor(width, height);
			// Extremes come from sorted copies so the per-region arrays keep the order of
			// allCurObj; medians take index length / 2.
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
			
			// Indexed by seqnr, so the statistics must come from the stack the tasks were built
			// from.
			double ipmean = allipmean[seqnr - 1];
			double ipstd = allipstd[seqnr - 1];

			// empty mask filled with background color
			ByteProcessor bIP = new ByteProcessor(width, height);

			LabeledObject curObj;
			double[] weights;
			
			// A lone region has no range of means or spreads, so fixed seeds and weights are used.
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
				// The label at index lc belongs to intensity[lc] and is drawn at the x and y
				// stored in binary[lc].
				aKMean.KMeanClust(dataset, seeds);

				int[] labels = aKMean.label;
				for (lc = 0; lc < labels.length; lc++)
					// accept only the object pixels
					if (labels[lc] == 1){ 
						bIP.setColor(Color.WHITE);
						bIP.drawDot(curObj.binary[lc][0], curObj.binary[lc][1]);
					}
			} else {
				for (z = 0; z < allCurObj.size(); z++) {
					curObj = allCurObj.get(z);
					double objstd = allobjstd[z];
					double objmean = allobjmean[z];
					double[][] seeds = new double[2][1];

					// Regions failing this mean and spread test against the slice values stay
					// background.
					if (objstd >= ipstd * minstd && objmean >= ipmean * minstd) {
						double ipweight = (ipmean - minipstd) / (maxipstd - minipstd);

						// A region's place between the least and greatest region mean, minus 0.5,
						// scales each base seed; with defaults a region at the midpoint keeps 10
						// and 50, and the brightest gets 15 and 75.
						seeds[0][0] = lseed + lseed * ((objmean - minobjmean) / (maxobjmean - minobjmean) - 0.5);
						seeds[1][0] = hseed + hseed * ((objmean - minobjmean) / (maxobjmean - minobjmean) - 0.5);
						
						// weights of D function
						double nweight = lowbound;
						if (stdadapt) // The weight is increasing if the objstd is increasing
							nweight = lowbound + (highbound - lowbound) * (objstd - minobjstd) / (maxobjstd - minobjstd);
						// objects of equal std give 0/0: the low bound is used
						if (Double.isNaN(nweight)) nweight = lowbound;
						// With defaults, a region halfway between the least and greatest spread
						// gets 0.675 and weights {0.675, 0.325}.
						weights = new double[]{nweight, 1-nweight};

						double[][] dataset = new double[curObj.intensity.length][1];
						for (mc = 0; mc < curObj.intensity.length; mc++)
							dataset[mc][0] = curObj.intensity[mc];

						aKMean.weights = weights;
						// The task's k-means object is reused per region: weights are set before
						// each run and labels read after it.
						aKMean.KMeanClust(dataset, seeds);

						int[] labels = aKMean.label;
						for (lc = 0; lc < labels.length; lc++)
							// accept only the object pixels
							if (labels[lc] == 1){ 
								bIP.setColor(Color.WHITE);
								bIP.drawDot(curObj.binary[lc][0], curObj.binary[lc][1]);
							}
					}
				}
			}
			
			return bIP;
		}
	}

	private double[] allipstd, allipmean, sallipstd, sallipmean;
	private double maxipstd, minipstd, maxipmean, minipmean, meanipstd;

	public ImagePlus parIPlus;
	public ImagePlus childIPlus;
	public double lseed = 10, hseed = 50, gsize = 2, rsize = 128, noise = 10;
	public boolean equalize = false;
	public double minstd = 20, lowbound = 0.5, highbound = 0.85;
	public boolean stdadapt = true;

	public PropagationMaskingMT(ImagePlus parIPlus, ImagePlus childIPlus) {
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
	 * Population standard deviation, dividing the summed squared deviations by the pixel count.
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

	public ImagePlus masking() throws Exception {
		// Setting up the needed variance parameters
		int i, ss;
		// Recomputed here, so a childIPlus assigned after construction is the one measured.
		constpriorinfo();

		ImageStack aStack;
		ImageProcessor aIP;

		final int width = childIPlus.getWidth();
		final int height = childIPlus.getHeight();
		// One thread per available processor, with one task per slice.
		final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

		ss = childIPlus.getStackSize();
		aStack = new ImageStack(width, height);

		List<Future<ImageProcessor>> results;
		ArrayList<Masker> allmaskers = new ArrayList<Masker>();
		
		for (i = 1; i <= ss; i++) {
			aIP = childIPlus.getStack().getProcessor(i);
			ImageProcessor bIP = parIPlus.getStack().getProcessor(i);
			Masker amasker = new Masker(i, aIP, bIP);
			
			allmaskers.add(amasker);
		}
		
		// invokeAll blocks until every task has finished and returns futures in the order of
		// allmaskers, so slice i is at index i - 1.
		results = executor.invokeAll(allmaskers);
		// All tasks have already finished here; shutdown only stops the pool from taking new ones.
		executor.shutdown();

		for (i = 1; i <= ss; i++) {
			// get() rethrows a task's failure wrapped in an ExecutionException, which masking()
			// passes to its caller.
			aStack.addSlice(results.get(i-1).get());
		}
		
		return new ImagePlus("binary mask", aStack);
	}
}
