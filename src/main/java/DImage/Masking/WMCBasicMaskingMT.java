/*
 * Turns each grayscale slice into a binary mask by splitting it into regions and clustering each
 * region's pixel intensities into two groups. A Masker makes two preprocessed copies of its slice.
 * MaximumFinder segments one copy into watershed regions, and the other copy is handed to
 * TwoPassLabeling together with those regions. Each region then goes to a Labeler, which runs
 * weighted two-seed k-means, and pixels labeled 1 are drawn white. The stack method runs one
 * Masker per slice on a pool of nrOfThread threads, and each Masker opens its own pool of the same
 * size for its Labelers.
 */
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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WMCBasicMaskingMT implements IFObjectMasker {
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
	
	/**
	 * Sets the size of the slice pool in the stack method and of every Masker's region pool. Each
	 * Masker opens its own pool while running inside the slice pool, so up to nrOfThread squared
	 * threads can exist at once.
	 */
	private final int nrOfThread;
	
	private class Masker implements Callable<ImageProcessor>{
		
		TwoPassLabeling tpl = new TwoPassLabeling();
		final ImageProcessor orgIP;
		
		/**
		 * The grayscale check runs at construction, so in the stack method a colour slice stops
		 * the call before any thread pool is created.
		 */
		public Masker(ImageProcessor aIP) throws NotGrayScaleImageException{
			this.orgIP = aIP;
			
			if (!orgIP.isGrayscale()) {
				throw new NotGrayScaleImageException();
			}
		}
		
		@Override
		public ImageProcessor call() throws Exception {	
			/**
			 * Preprocessing and Parameters Setting
			 */
			int width = orgIP.getWidth();
			int height = orgIP.getHeight();
			
			//Find supermask
			ImagePlus supIPlus = new ImagePlus("briIPlus",orgIP.duplicate());
			if (equalize){
				IJ.run(supIPlus,"Enhance Contrast...", "saturated=0 normalize equalize");
			}
			else {
				IJ.run(supIPlus,"Enhance Contrast...", "saturated=0 normalize");
			}
			
			IJ.run(supIPlus,"Gaussian Blur...", "sigma="+gsize+" stack");
			
			if (paraboloid){
				IJ.run(supIPlus, "Subtract Background...", "rolling="+rsize+" sliding stack");
			}
			else {
				IJ.run(supIPlus, "Subtract Background...", "rolling="+rsize+" stack");
			}
			
			IJ.run(supIPlus,"Enhance Contrast...", "saturated=0 normalize");
			
			//Find seed mask
			ImagePlus waterIPlus = new ImagePlus("briIPlus",orgIP.duplicate());
			IJ.run(waterIPlus,"Enhance Contrast...", "saturated=0 normalize equalize");
			IJ.run(waterIPlus,"Gaussian Blur...", "sigma="+gsize);
			if (paraboloid){
				IJ.run(waterIPlus, "Subtract Background...", "rolling="+rsize+" sliding stack");
			}
			else {
				IJ.run(waterIPlus, "Subtract Background...", "rolling="+rsize+" stack");
			}
			IJ.run(waterIPlus,"Enhance Contrast...", "saturated=0 normalize equalize");
					
			/** 
			 * Find seed point
			 */
			MaximumFinder aMaxFinder = new MaximumFinder();
			// With SEGMENTED output, findMaxima returns a byte image of watershed-separated
			// particles around maxima whose prominence exceeds noise. NO_THRESHOLD applies no
			// lower intensity limit, and the two false flags keep maxima on the edges and treat
			// the input as a plain image rather than a distance map.
			ImageProcessor waterIP = aMaxFinder.findMaxima(waterIPlus.getProcessor(), noise, ImageProcessor.NO_THRESHOLD, MaximumFinder.SEGMENTED, false, false);			
			
			/***
			 * Collecting training sample
			 */
			ArrayList<LabeledObject> ipobjs = tpl.scan(waterIP, supIPlus.getProcessor(),0,0,new IFObjectFilter[]{},true);
			
			ByteProcessor bIP = new ByteProcessor(width,height);
			
			ArrayList<Labeler> alllabelers = new ArrayList<Labeler>();
			ArrayList<LabeledObject> validObjs = new ArrayList<LabeledObject>();

			// No region is filtered out here. validObjs keeps the same order as alllabelers, so
			// the futures from invokeAll, which come back in task order, can be matched to their
			// region by index.
			for (int z=0;z<ipobjs.size();z++){

				LabeledObject aobj = ipobjs.get(z);
				
				alllabelers.add(new Labeler(aobj));
				validObjs.add(aobj);
			}
			
			// invokeAll blocks until every Labeler has finished, so shutdown afterwards only
			// releases the idle threads.
			ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
			List<Future<int[]>> results = executor.invokeAll(alllabelers);
			executor.shutdown();
			
			for (int mccx=0; mccx<results.size();mccx++){
				// get rethrows any exception from a Labeler wrapped in an ExecutionException,
				// which then propagates out of call.
				int[] labels = results.get(mccx).get();
				LabeledObject aobj = validObjs.get(mccx);
				for (int lc=0;lc<labels.length;lc++){
					// Only label 1 is painted; every other label leaves the pixel at the 0 the new
					// ByteProcessor starts with.
					if (labels[lc]==1){
						bIP.setColor(Color.WHITE);
						bIP.drawDot(aobj.binary[lc][0], aobj.binary[lc][1]);
					}
				}
			}
			
			return bIP;
		}

		/**
		 * Each Labeler holds its own KMeanClustering, so regions clustered at the same time share
		 * no clustering state; the result has one label per entry of the region's intensity array.
		 */
		private class Labeler implements Callable<int[]> {
			private KMeanClustering aKMean = new KMeanClustering();
		
			private final LabeledObject waterregion;
			
			public Labeler(LabeledObject waterregion){
				this.waterregion = waterregion;
			}
			
			@Override
			public int[] call() throws Exception {
				//construct seed
				double[][] seeds = new double[2][1]; 
				seeds[0][0] = lseed;
				seeds[1][0] = hseed;
				
				// The weight is fixed here: with the default lowbound 0.6, every region clusters
				// with weights {0.6, 0.4}.
				double weight = lowbound;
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
	
	/**
	 * Prefs.blackBackground is a global ImageJ setting, so creating any instance switches it for
	 * the whole session.
	 */
	public WMCBasicMaskingMT(){
		Prefs.blackBackground = true;
		
		this.nrOfThread = Runtime.getRuntime().availableProcessors();
	}
	
	/**
	 * highbound is not a parameter and keeps its default of 0.8; the argument order differs from
	 * the field order, so callers must follow the signature.
	 */
	public WMCBasicMaskingMT(double gsize, double rsize, double noise, double lseed, double hseed, double lowbound,  
			boolean paraboloid, boolean equalize, double minstd, int nrOfThread){
		Prefs.blackBackground = true;
		this.gsize = gsize;
		this.rsize = rsize;
		this.noise = noise;
		this.lseed = lseed;
		this.hseed = hseed;
		this.lowbound = lowbound;
		this.paraboloid = paraboloid;
		this.equalize = equalize;
		this.minstd = minstd;
		this.nrOfThread = nrOfThread;
	}
	
	@Override
	public ImagePlus masking(ImagePlus... imgs) throws InterruptedException, ExecutionException, NotGrayScaleImageException {
		// Only the first image is used. ImageStack slices are numbered from 1, and each is
		// duplicated before masking so the input stack is left unchanged.
		ImagePlus aIPlus = imgs[0];

		int width = aIPlus.getWidth();
		int height = aIPlus.getHeight();
		int ss = aIPlus.getStackSize();
		final ImageStack aStack = new ImageStack(width, height);
	
		ArrayList<Masker> allmaskers = new ArrayList<Masker> ();
		
		for (int i=1;i<=ss;i++){
			ImageProcessor aIP = aIPlus.getStack().getProcessor(i).duplicate();
			
			allmaskers.add(new Masker(aIP));
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
		List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
		executor.shutdown();
		
		for (int i=1;i<=ss;i++){
			// Slices are added in input order and named by their 1-based index; a failed slice
			// makes get throw ExecutionException.
			aStack.addSlice(i+"", results.get(i-1).get());
		}

		return new ImagePlus("binary mask", aStack);
	}

	@Override
	public ImageProcessor masking(ImageProcessor... imgs) throws Exception {
		
		// Runs the Masker on the calling thread, though its region work still uses a pool of
		// nrOfThread threads.
		ImageProcessor aIP = imgs[0];
		Masker aMasker = new Masker(aIP);
		return aMasker.call();
	}

}
