/*
 * Builds a binary mask, slice by slice, from three aligned grayscale images: seed, eng and gray.
 * Each Masker preprocesses copies of the eng and gray images and runs SeededWatershed from the
 * seed copy over the eng copy. It then labels the resulting regions against the gray copy and
 * computes each region's intensity mean and standard deviation. Regions with too little spread are
 * dropped. Each remaining region is clustered by a Labeler whose weights depend on where its
 * standard deviation falls between the smallest and largest region's, and pixels labeled 1 are
 * drawn white. Both the slice pool and each Masker's region pool use one thread per available
 * processor.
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
 * Watershed-Marker based Clustering Class
 *
 */
public class WMCCMaskingMT implements IFObjectMasker {
	/**
	 * Handed to SeededWatershed as its noise setting before the watershed runs.
	 */
	public double noise = 10;
	public double lseed = 10;
	public double hseed = 50;
	public double lowbound = 0.6;
	/**
	 * highbound is the first cluster weight given to the region with the largest standard
	 * deviation, and lowbound the one given to the smallest.
	 */
	public double highbound = 0.8;
	public double gsize = 2;
	public double rsize = 256;
	public boolean paraboloid = false;
	public boolean equalize = false;
	/**
	 * Both ratio tests that decide whether a region is clustered compare against this value.
	 */
	public double minstd = 0.2;
	
	public WMCCMaskingMT(){
		Prefs.blackBackground = true;
	}
	
	/**
	 * Every tunable field is set here, in an argument order that differs from the field order.
	 */
	public WMCCMaskingMT(double gsize, double rsize, double noise, double lseed, double hseed, double lowbound, double highbound, 
			boolean paraboloid, boolean equalize, double minstd){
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
	}
	
	@Override
	public ImageProcessor masking(ImageProcessor... imgs) throws Exception {
		// Images are read by position as seed, eng, gray; fewer than three arguments throws
		// ArrayIndexOutOfBoundsException.
		ImageProcessor seedIP = imgs[0];
		ImageProcessor engIP = imgs[1];
		ImageProcessor grayIP = imgs[2];
		

		Masker masker = new Masker(seedIP, engIP, grayIP);
		return masker.call();
	}

	@Override
	public ImagePlus masking(ImagePlus... imgs) throws InterruptedException, ExecutionException {
		
		ImagePlus seedIPlus = imgs[0];
		ImagePlus engIPlus = imgs[1];
		ImagePlus grayIPlus = imgs[2];
		
		int width = seedIPlus.getWidth();
		int height = seedIPlus.getHeight();
		// Width, height and slice count come from the seed stack, so the eng and gray stacks need
		// at least as many slices of the same size.
		int ss = seedIPlus.getStackSize();
		final ImageStack aStack = new ImageStack(width, height);
	
		ArrayList<Masker> allmaskers = new ArrayList<Masker> ();
		
		for (int i=1;i<=ss;i++){
			ImageProcessor seedIP = seedIPlus.getStack().getProcessor(i).duplicate();
			ImageProcessor engIP = engIPlus.getStack().getProcessor(i).duplicate();
			ImageProcessor grayIP = grayIPlus.getStack().getProcessor(i).duplicate();
			
			allmaskers.add(new Masker(seedIP, engIP, grayIP));
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
		executor.shutdown();
		
		for (int i=1;i<=ss;i++){
			// Slices are added in input order; a failed slice surfaces as an ExecutionException
			// from get.
			aStack.addSlice(results.get(i-1).get());
		}

		return new ImagePlus("binary mask", aStack);
	}

	private class Masker implements Callable<ImageProcessor>{
		TwoPassLabeling tpl = new TwoPassLabeling();
		final ImageProcessor seedIP;
		final ImageProcessor engIP;
		final ImageProcessor grayIP;
		
		public Masker(ImageProcessor seedIP, ImageProcessor engIP, ImageProcessor grayIP){
			this.seedIP = seedIP;
			this.engIP = engIP;
			this.grayIP = grayIP;
		}
		
		@Override
		public ImageProcessor call() throws Exception {	
			/***
			 * Preprocessing and Parameters Setting
			 */
			
			int width = seedIP.getWidth();
			int height = seedIP.getHeight();

			/**
			 * Enhance edges then do watershed
			 */
			ImagePlus seedIPlus = new ImagePlus("seed", seedIP.duplicate());
			
			ImagePlus grayIPlus = new ImagePlus("briIPlus", grayIP.duplicate());
			if (equalize){
				IJ.run(grayIPlus,"Enhance Contrast...", "saturated=0 normalize equalize");
			}
			else {
				IJ.run(grayIPlus,"Enhance Contrast...", "saturated=0 normalize");
			}
			
			IJ.run(grayIPlus,"Gaussian Blur...", "sigma="+gsize+" stack");
			
			if (paraboloid){
				IJ.run(grayIPlus, "Subtract Background...", "rolling="+rsize+" sliding stack");
			}
			else {
				IJ.run(grayIPlus, "Subtract Background...", "rolling="+rsize+" stack");
			}
			
			
			IJ.run(grayIPlus,"Enhance Contrast...", "saturated=0 normalize");
			
			// The eng copy is always equalized, both before and after background subtraction,
			// regardless of the equalize flag that governs the gray copy.
			ImagePlus engIPlus = new ImagePlus("briIPlus", engIP.duplicate());
			IJ.run(engIPlus,"Enhance Contrast...", "saturated=0 normalize equalize");
			IJ.run(engIPlus,"Gaussian Blur...", "sigma="+gsize);
			if (paraboloid){
				IJ.run(engIPlus, "Subtract Background...", "rolling="+rsize+" sliding stack");
			}
			else {
				IJ.run(engIPlus, "Subtract Background...", "rolling="+rsize+" stack");
			}
			IJ.run(engIPlus,"Enhance Contrast...", "saturated=0 normalize equalize");
		

			/***
			 * Start Watershed
			 */
			
			SeededWatershed swater = new SeededWatershed(seedIPlus, engIPlus);
			swater.noise = noise;
			ImagePlus waterIPlus = swater.masking();
	
			/***
			 * Collecting training sample
			 */
			ArrayList<LabeledObject> ipobjs = tpl.scan(waterIPlus.getProcessor(), grayIPlus.getProcessor(),0,0,new IFObjectFilter[]{},true);
			
			// Statistics are stored in region order, so index z below refers to the same object
			// here and in ipobjs.
			double[] allobjstd = new double[ipobjs.size()];
			double[] allobjmean = new double[ipobjs.size()];
			for (int z=0;z<ipobjs.size();z++){
				LabeledObject curObj = ipobjs.get(z);
				allobjstd[z] = curObj.getStdInt();
				allobjmean[z]= curObj.getMeanInt();
			}
			
			// A slice with no region gives an empty mask.
			if (ipobjs.isEmpty())
				return new ByteProcessor(width, height);
			// Sorting clones keeps the unsorted arrays aligned with ipobjs. After sorting, index 0
			// holds the minimum and the last index the maximum, and four values put the median at
			// index 2.
			double[] sallobjstd = allobjstd.clone();
			double[] sallobjmean = allobjmean.clone();
			Arrays.sort(sallobjstd);
			double maxobjstd = sallobjstd[allobjstd.length-1];
			double minobjstd = sallobjstd[0];
			double medobjstd = sallobjstd[sallobjstd.length/2];
			
			Arrays.sort(sallobjmean);
			double maxobjmean = sallobjmean[allobjmean.length-1];
			double minobjmean = sallobjmean[0];
			double medobjmean = sallobjmean[sallobjmean.length/2];
			
			ByteProcessor bIP = new ByteProcessor(width,height);
			
			ArrayList<Labeler> alllabelers = new ArrayList<Labeler>();
			ArrayList<LabeledObject> validObjs = new ArrayList<LabeledObject>();
			

			for (int z=0;z<ipobjs.size();z++){

				LabeledObject aobj = ipobjs.get(z);

				double objstd = allobjstd[z];
				double objmean = allobjmean[z];
				
				// A region is clustered only if both std/mean and std/lseed exceed minstd. With
				// minstd 0.2 and lseed 10, std 3 and mean 12 give 0.25 and 0.3, so the region is
				// kept, while std 1.5 gives 0.125 and the region is dropped. A region with std and
				// mean both 0 yields NaN, which fails the comparison.
				if (objstd/objmean>minstd && objstd/lseed>minstd){
					// minobjstd and maxobjstd span all regions, including those this test rejects.
					alllabelers.add(new Labeler(aobj, objstd, minobjstd, maxobjstd));
					validObjs.add(aobj);
				}
			}
			
			// The region pool is sized by available processors; in the stack method each slice's
			// Masker opens its own such pool.
			ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
			List<Future<int[]>> results = executor.invokeAll(alllabelers);
			executor.shutdown();
			
			// results and validObjs share order, so futures are matched to regions by index;
			// rejected regions leave their pixels at 0.
			for (int mccx=0; mccx<results.size();mccx++){
				int[] labels = results.get(mccx).get();
				LabeledObject aobj = validObjs.get(mccx);
				for (int lc=0;lc<labels.length;lc++){
					if (labels[lc]==1){
						bIP.setColor(Color.WHITE);
						bIP.drawDot(aobj.binary[lc][0], aobj.binary[lc][1]);
					}
				}
			}
			
			return bIP;
		}
		
		/**
		 * Each Labeler owns its KMeanClustering, so regions clustered in parallel share no
		 * clustering state.
		 */
		private class Labeler implements Callable<int[]> {
			KMeanClustering aKMean = new KMeanClustering();
			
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
				//construct seed
				double[][] seeds = new double[2][1]; 
				seeds[0][0] = lseed;
				seeds[1][0] = hseed;
				
				// Linear interpolation on the region's std: with lowbound 0.6, highbound 0.8, min
				// 2, max 10 and objstd 6, weight = 0.6 + 0.2·4/8 = 0.7, giving weights {0.7, 0.3}.
				double weight = lowbound + (highbound-lowbound)*(objstd-minobjstd)/(maxobjstd-minobjstd);
				// One region, or regions of equal std, give 0/0: the low bound is used.
				if (Double.isNaN(weight))
					weight = lowbound;
				double[] weights = {weight,1-weight};
				
				//construct dataset
				double[][] dataset = new double[waterregion.intensity.length][1];
				for (int mc=0;mc<waterregion.intensity.length;mc++){
					dataset[mc][0] = waterregion.intensity[mc];
				}
				
				aKMean.weights = weights;
				aKMean.KMeanClust(dataset, seeds);
				
				return aKMean.label;
			}
			
		}
	}
}
