package DImage.Masking;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Maths.PRTool.KMeanClustering;
import DImage.MetaType.LabeledObject;
import DImage.Utility.NotGrayScaleImageException;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.filter.MaximumFinder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Watershed based masking with weighted k-means classification of each region, with Multi-Threading
 * The lSeed and hSeed are the initial cluster centres, which classify each region to two classes
 * The lowBound and highBound set the range of the weight of the first class; the weight of each region
 * is interpolated between them according to its intensity std
 * The proper parameter settings for each images should be determined empirically
 * 
 */

public class WMCMaskingMT implements IFObjectMasker {

	/**
	 * Internal class to evaluate each slice
	 */
	private class Masker implements Callable<ImageProcessor> {
		/**
		 * Internal class to assign label with multithreading
		 */
		private class Labeler implements Callable<int[]>{
			/**
			 * Each Labeler has its own KMeanClustering because call() sets weights on it and reads
			 * label back. One instance shared across pool threads would mix results.
			 */
			private KMeanClustering aKMean = new KMeanClustering();
			private final LabeledObject waterregion;
			private final double objstd;
			private final double minobjstd;
			private final double maxobjstd;
			
			public Labeler(LabeledObject waterregion, double objstd, double minobjstd, double maxobjstd){
				this.waterregion = waterregion;
				this.objstd = objstd;
				this.minobjstd = minobjstd;
				this.maxobjstd = maxobjstd;
			}

			@Override
			public int[] call() throws Exception {
				// Two one-dimensional cluster centres: row 0 starts at lseed, row 1 at hseed.
				final double seeds[][] = new double[2][1];
				seeds[0][0] = lseed;
				seeds[1][0] = hseed;
				// The region std is mapped linearly into [lowbound, highbound]. For example, min
				// 5, max 15, objstd 10 and bounds 0.6 and 0.8 give 0.7, so the weights are {0.7,
				// 0.3}.
				double weight = (lowbound + (highbound - lowbound) * (objstd - minobjstd)/(maxobjstd - minobjstd));
				// One region, or regions of equal std, give 0/0: the low bound is used.
				if (Double.isNaN(weight))
					weight = lowbound;
				final double[] weights = new double[]{weight, 1 - weight};
				// There is one row per pixel, in the order of waterregion.intensity, so label[lc]
				// later maps back to binary[lc].
				double[][] dataset = new double[waterregion.intensity.length][1]; 
				for (int mc = 0; mc < waterregion.intensity.length; mc++){
					dataset[mc][0] = waterregion.intensity[mc];
				}
				aKMean.weights = weights;
				aKMean.KMeanClust(dataset, seeds);
				return aKMean.label;
			}
		}
		
		/**
		 * Masks a single slice, either inside the stack pool or directly on the caller's thread.
		 */
		final ImageProcessor orgIP;
		TwoPassLabeling tpl = new TwoPassLabeling();
		/**
		 * Constructor
		 * @param aIP the input image IP
		 */
		public Masker(final ImageProcessor aIP){
			this.orgIP = aIP;
		}
		/**
		 * Perform evaluation
		 * @return image
		 */
		@Override
		public ImageProcessor call() throws Exception {
			final int width = orgIP.getWidth();
			final int height = orgIP.getHeight();

			// The IJ.run filters work on duplicates so orgIP is never altered. This copy supplies
			// the intensities measured for each region.
			ImagePlus supIPlus = new ImagePlus("briIPlus", orgIP.duplicate());
			// Equalization is applied only when rescaling is also on.
			if (equalize && isRescale){
				IJ.run(supIPlus, "Enhance Contrast...", "saturated=0 normalize equalize");
			}
			else{
				IJ.run(supIPlus, "Enhance Contrast...", "saturated=0 normalize");
			}
			IJ.run(supIPlus, "Gaussian Blur...", "sigma=" + gsize +" stack");
			if (paraboloid){
				IJ.run(supIPlus, "Subtract Background...", "rolling=" + rsize +" sliding" + " stack");
			}
			else{
				IJ.run(supIPlus, "Subtract Background...", "rolling=" + rsize + " stack");
			}
			
			if (isRescale){
				IJ.run(supIPlus, "Enhance Contrast...", "saturated=0 normalize");
			}
			// A second, separately filtered copy drives the watershed. Region boundaries and
			// measured intensities therefore come from different preprocessing.
			ImagePlus waterIPlus = new ImagePlus("briIPlus", orgIP.duplicate());
			if (isRescale){
				IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0.5 normalize equalize");
			}
			IJ.run(waterIPlus, "Gaussian Blur...", "sigma=" + gsize);
			if (paraboloid){
				IJ.run(waterIPlus, "Subtract Background...", "rolling=" + rsize +" sliding" + " stack");
			}
			else{
				IJ.run(waterIPlus, "Subtract Background...", "rolling=" + rsize + " stack");
			}

			if (isRescale){
				IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0.5 normalize equalize");
			}
			
			MaximumFinder aMaxFinder = new MaximumFinder();
			// The SEGMENTED output is the watershed-segmented particle image. noise is the
			// prominence a maximum needs to seed its own region.
			ImageProcessor waterIP = aMaxFinder.findMaxima(waterIPlus.getProcessor(), noise,
					ImageProcessor.NO_THRESHOLD, MaximumFinder.SEGMENTED, false, false);

			ArrayList<LabeledObject> ipobjs = tpl.scan(waterIP, supIPlus.getProcessor(), 0, 0, new IFObjectFilter[]{}, true);

			// calculate std/mean of the initial objects and classify them accordingly,
			// drop the noisy ones
			double[] allobjstd = new double[ipobjs.size()];
			double[] allobjmean = new double[ipobjs.size()];
			for (int z = 0; z < ipobjs.size(); z ++){
				LabeledObject curObj = ipobjs.get(z);
				allobjstd[z] = curObj.getStdInt();
				allobjmean[z] = curObj.getMeanInt();
			}
			// A slice with no region gives an empty mask.
			if (ipobjs.isEmpty())
				return new ByteProcessor(width, height);
			double[] sallobjstd = allobjstd.clone();
			double[] sallobjmean = allobjmean.clone();
			Arrays.sort(sallobjstd);
			double maxobjstd = sallobjstd[allobjstd.length - 1];
			// Min and max span all regions, including those rejected below, so accepted regions
			// may not reach the ends of the weight range.
			double minobjstd = sallobjstd[0];
			double medobjstd = sallobjstd[sallobjstd.length / 2];
			Arrays.sort(sallobjmean);
			double maxobjmean = sallobjmean[allobjmean.length - 1];
			double minobjmean = sallobjmean[0];
			double medobjmean = sallobjmean[sallobjmean.length / 2];
				
			// A new ByteProcessor is all zero; only pixels labelled 1 are set white.
			ByteProcessor bIP = new ByteProcessor(width, height);
			
			ArrayList<Labeler> alllabelers = new ArrayList<Labeler>();
			ArrayList<LabeledObject> validObjs = new ArrayList<LabeledObject>();
			for (int z = 0; z < ipobjs.size(); z ++){
				LabeledObject aobj = ipobjs.get(z);

				double objstd = allobjstd[z];
				double objmean = allobjmean[z];
				
				// Keeps regions whose std exceeds minstd times both their mean and lseed. For
				// example, std 4, mean 15, lseed 10 and minstd 0.2 give 0.27 and 0.4, so the
				// region passes.
				if ((objstd/objmean > minstd) && (objstd / lseed) > minstd){
					// not so small to initiate with

					Labeler aLabeler = new Labeler(aobj, objstd, minobjstd, maxobjstd);
					alllabelers.add(aLabeler);
					// validObjs stays in step with alllabelers. invokeAll returns futures in task
					// order, so index mccx pairs each label array with its region.
					validObjs.add(aobj);
				}	
			}

			// Each slice opens its own pool, so stack masking can run up to nrOfThread squared
			// labeler threads at once.
			ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
			List<Future<int[]>> results = executor.invokeAll(alllabelers);
			executor.shutdown();

			for (int mccx = 0; mccx < results.size(); mccx ++){
				// get() rethrows a failed Labeler as an ExecutionException.
				int[] label = results.get(mccx).get();
				LabeledObject aobj = validObjs.get(mccx);
				
				for (int lc = 0; lc < label.length; lc ++){
					if (label[lc] == 1){
						bIP.setColor(Color.WHITE);
						bIP.drawDot(aobj.binary[lc][0], aobj.binary[lc][1]);	
					}
				}
			}

			return bIP;
		}
	}
	
	public double noise = 10;
	public double lseed = 10;
	public double hseed = 50;
	public double lowbound = 0.6;
	public double highbound = 0.8;
	public double gsize = 2;

	public double rsize = 256;
	public boolean paraboloid = false;
	public boolean equalize = false;
	public double minstd = 0.2;
	private final int nrOfThread;
	public boolean isRescale = true;

	/**
	 * Default constructor
	 */
	public WMCMaskingMT(){
		// These are global ImageJ preferences and change for the whole session.
		Prefs.blackBackground = true;
		Prefs.useInvertingLut = false;
		nrOfThread = Runtime.getRuntime().availableProcessors();
	}
	
	/**
	 * Parameters constructor
	 * @param gsize
	 * @param rsize
	 * @param noise
	 * @param lseed
	 * @param hseed
	 * @param lowbound
	 * @param highbound
	 * @param paraboloid
	 * @param equalize
	 * @param minstd
	 * @param nrOfThread
	 */
	public WMCMaskingMT(
			double gsize, double rsize, double noise, double lseed, 
			double hseed, double lowbound, double highbound,
			boolean paraboloid, boolean equalize, double minstd, int nrOfThread){
		// Unlike the default constructor, this one leaves useInvertingLut unchanged, and isRescale
		// keeps its default of true.
		Prefs.blackBackground = true;
		this.gsize = gsize;
		this.rsize = rsize;
		this.noise = noise;
		this.lseed = lseed;
		this.hseed = hseed;

		this.lowbound = lowbound;
		this.highbound = highbound;
		this.paraboloid = paraboloid;
		this.equalize = equalize;
		this.minstd = minstd;
		this.nrOfThread = nrOfThread;
	}

	/**
	 * Multiple images input, return the iPlus
	 * @param imgs
	 * @return mask image
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws NotGrayScaleImageException
	 */
	@Override
	public ImagePlus masking(ImagePlus...imgs) throws InterruptedException, ExecutionException, 
	NotGrayScaleImageException	{
		// Only the first image is used; an empty argument list throws
		// ArrayIndexOutOfBoundsException.
		ImagePlus aIPlus = imgs[0];
		int width = aIPlus.getWidth();
		int height = aIPlus.getHeight();
		int ss = aIPlus.getStackSize();

		ImageStack aStack = new ImageStack(width, height);

		ArrayList<Masker> allmaskers = new ArrayList<Masker>();
		for (int i = 1; i <= ss; i ++){
			ImageProcessor aIP = aIPlus.getStack().getProcessor(i).duplicate();
			
			Masker aMasker = new Masker(aIP);
			allmaskers.add(aMasker);
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
		List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
		executor.shutdown();

		for (int i = 1; i <= ss; i ++){
			// Slices come back in input order, named "1" to ss.
			aStack.addSlice("" + i, results.get(i - 1).get());
		}
		return new ImagePlus("binary mask", aStack);
	}
	
	@Override
	public ImageProcessor masking(ImageProcessor...imgs) throws Exception {
		ImageProcessor aIP = imgs[0];
		// Runs on the calling thread; only the labelers use a pool.
		Masker aMasker = new Masker(aIP);
		return aMasker.call();
	}

}
