/*
 * Builds a binary mask for each slice by splitting each labeled region of a region mask into two
 * pixel classes with weighted two-cluster k-means on an enhanced copy of the intensity image.
 * Slices run as Masker tasks on one thread pool. Inside each Masker, regions whose intensity std
 * is above minstd become Labeler tasks on a second pool, while the other regions are drawn whole
 * into the mask. A Labeler's cluster weight moves from lowbound toward highbound as the region's
 * std nears the largest std on its slice. The public fields are read when call runs, so they must
 * be set before masking is called.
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

public class RegionBasedMaskingMT implements IFObjectMasker {

	public double lseed = 10;
	public double hseed = 50;
	public double lowbound = 0.6;
	public double highbound = 0.8;
	public double gsize = 2;
	/**
	 * Rolling-ball radius for background subtraction; gsize is the Gaussian blur sigma.
	 */
	public double rsize = 256;
	public boolean paraboloid = false;
	public boolean equalize = false;
	/**
	 * Regions with std at or below this are copied whole into the mask, without clustering.
	 */
	public double minstd = 0.2;
	private final int nrOfThread;

	public RegionBasedMaskingMT(){
		// Sets ImageJ's global black-background preference, which affects every later binary
		// command in the session.
		Prefs.blackBackground = true;
		nrOfThread = Runtime.getRuntime().availableProcessors();
	}

	/**
	 * nrOfThread sizes both the slice pool and each slice's labeler pool; a fixed thread pool
	 * rejects values below 1.
	 */
	public RegionBasedMaskingMT(double gsize, double rsize, double lseed, double hseed, double lowbound, double highbound, boolean paraboloid, boolean equalize, double minstd, int nrOfThread){
		Prefs.blackBackground = true;
		this.gsize = gsize;
		this.rsize = rsize;
		this.lseed = lseed;
		this.hseed = hseed;
		this.lowbound = lowbound;
		this.highbound = highbound;
		this.paraboloid = paraboloid;
		this.equalize = equalize;
		this.minstd = minstd;
		this.nrOfThread = nrOfThread;
	}


	@Override
	public ImagePlus masking(ImagePlus... imgs) throws InterruptedException, ExecutionException, NotGrayScaleImageException {
		// imgs[0] is the intensity stack and imgs[1] the region mask; each slice is duplicated, so
		// neither input is modified.
		ImagePlus engIPlus = imgs[0];
		ImagePlus regionIPlus = imgs[1]; 
		int width = engIPlus.getWidth();
		int height = engIPlus.getHeight();
		int ss = engIPlus.getStackSize();
		ImageStack aStack = new ImageStack(width,height);
		ArrayList<Masker> allmaskers = new ArrayList<Masker>();
		for (int i = 1; i<=ss; i++){
			ImageProcessor engIP = engIPlus.getStack().getProcessor(i).duplicate();
			ImageProcessor regionIP = regionIPlus.getStack().getProcessor(i).duplicate();
			allmaskers.add(new Masker( engIP, regionIP));
		}

		ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
		// Futures come back in task order, so future i-1 is slice i.
		List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
		executor.shutdown();

		for (int i = 1; i<=ss; i++){
			aStack.addSlice(i+"", results.get(i-1).get());
		}

		return new ImagePlus("binary mask", aStack);
	}

	@Override
	public ImageProcessor masking(ImageProcessor... imgs) throws Exception {
		ImageProcessor engIP = imgs[0];
		ImageProcessor regionIP = imgs[1];
		Masker aMasker = new Masker( engIP, regionIP);
		return aMasker.call();
	}

	private class Masker implements Callable<ImageProcessor>{
		TwoPassLabeling tpl = new TwoPassLabeling();
		final ImageProcessor engIP;
		final ImageProcessor regionIP;
		public Masker(ImageProcessor engIP, ImageProcessor regionIP)
				throws NotGrayScaleImageException{
			this.engIP = engIP;
			this.regionIP = regionIP;
		}
		@Override
		public ImageProcessor call() throws Exception {
			int width = engIP.getWidth();
			int height = engIP.getHeight();

			// Preprocessing works on a duplicate: contrast normalization (with optional
			// equalization), blur, background subtraction (sliding paraboloid when paraboloid is
			// set), then normalization again.
			ImagePlus supIPlus = new ImagePlus("briIPlus", engIP.duplicate());
			if (equalize){
				IJ.run(supIPlus, "Enhance Contrast...", "saturated=0 normalize equalize" );
			} else {
				IJ.run(supIPlus, "Enhance Contrast...", "saturated=0 normalize" );
			}
			IJ.run(supIPlus, "Gaussian Blur...", "sigma="+gsize+" stack"); 

			if (paraboloid){
				IJ.run(supIPlus, "Subtract Background...", "rolling="+rsize+" sliding stack");
			} else {
				IJ.run(supIPlus, "Subtract Background...", "rolling="+rsize+" stack");
			}
			IJ.run(supIPlus, "Enhance Contrast...", "saturated=0 normalize");

			// Labels the connected regions of regionIP and samples their intensities from the
			// preprocessed image; later steps assume that intensity[k] and binary[k] of an object
			// describe the same pixel.
			ArrayList<LabeledObject> ipobjs = tpl.scan(regionIP, supIPlus.getProcessor(), 0, 0, new IFObjectFilter[0], true);

			double[] allobjstd = new double[ipobjs.size()];
			double[] allobjmean = new double[ipobjs.size()];

			for (int z = 0; z<ipobjs.size(); z++){
				LabeledObject curObj = ipobjs.get(z);
				allobjstd[z] = curObj.getStdInt();
				allobjmean[z] = curObj.getMeanInt();
			}

			// A slice with no region gives an empty mask.
			if (ipobjs.isEmpty())
				return new ByteProcessor(width, height);
			// Only the copies are sorted, so allobjstd stays aligned with ipobjs.
			double[] sallobjstd = allobjstd.clone();
			double[] sallobjmean = allobjmean.clone();
			
			Arrays.sort(sallobjstd);
			// minobjstd and maxobjstd span every region on the slice, including regions that are
			// skipped below.
			double maxobjstd = sallobjstd[allobjstd.length-1];
			double minobjstd = sallobjstd[0];
			double medobjstd = sallobjstd[sallobjstd.length/2];
			
			Arrays.sort(sallobjmean);
			double maxobjmean = sallobjmean[allobjmean.length-1];
			double minobjmean = sallobjmean[0];
			double medobjmean = sallobjmean[sallobjmean.length/2];

			ByteProcessor bIP = new ByteProcessor(width, height);

			ArrayList<Labeler> alllabelers = new ArrayList<Labeler>();
			ArrayList<LabeledObject> validObjs = new ArrayList<LabeledObject>();
			ArrayList<LabeledObject> skipObjs = new ArrayList<LabeledObject>();
			for (int z = 0; z<ipobjs.size(); z++){
				LabeledObject aobj = ipobjs.get(z);
				double objstd = allobjstd[z];
				double objmean = allobjmean[z];

				// Strict comparison: a std equal to minstd is skipped. validObjs is filled in the
				// same order as alllabelers, so result index mccx matches validObjs index mccx.
				if (objstd>minstd){
					alllabelers.add(new Labeler(aobj, objstd, minobjstd, maxobjstd));
					validObjs.add(aobj);
				} else {
					skipObjs.add(aobj);
				}
			}

			// A new pool is made for each slice, so in stack mode up to nrOfThread times
			// nrOfThread threads can run at once.
			ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
			List<Future<int[]>> results = executor.invokeAll(alllabelers);
			executor.shutdown();


			for (int mccx = 0; mccx<results.size(); mccx++){
				int[] labels = results.get(mccx).get();
				LabeledObject aobj = validObjs.get(mccx);

				for (int lc = 0; lc<labels.length; lc++){
					// Only pixels labeled 1 are drawn white; every other label leaves the pixel
					// black.
					if (labels[lc]==1){ 
						bIP.setColor(Color.WHITE);
						bIP.drawDot(aobj.binary[lc][0], aobj.binary[lc][1]);
					} 
				}
			}
			// Low-variance regions are kept whole in the mask.
			for (LabeledObject obj : skipObjs){
				for (int[] coords : obj.binary){
					bIP.setColor(Color.WHITE);
					bIP.drawDot(coords[0], coords[1]);
				}
			}
			
			return bIP;
		}

		private class Labeler implements Callable<int[]>{
			private KMeanClustering aKMean = new KMeanClustering();
			private final LabeledObject waterregion;
			private final double objstd;
			private final double minobjstd;
			private final double maxobjstd;
			public Labeler(LabeledObject waterregion, double objstd, double minobjstd, double maxobjstd){
				this.waterregion =  waterregion;
				this.objstd = objstd;
				this.minobjstd = minobjstd;
				this.maxobjstd = maxobjstd;
			}
			@Override
			public int[] call() throws Exception {
				// One feature per sample: the two cluster centres start at lseed and hseed.
				double[][] seeds = new double[2][1];
				seeds[0][0] = lseed;
				seeds[1][0] = hseed;

				// cluster weight interpolated between lowbound and highbound by the object's std
				double weight = lowbound + (highbound-lowbound)*(objstd-minobjstd)/(maxobjstd-minobjstd);
				// One region, or regions of equal std, give 0/0: the low bound is used.
				if (Double.isNaN(weight))
					weight = lowbound;
				// With lowbound 0.6, highbound 0.8, stds ranging from 2 to 10 and an object std of
				// 6, the weight is 0.6+0.2*4/8 = 0.7, giving weights {0.7, 0.3}.
				double[] weights = {weight , 1-weight};

				double[][] dataset = new double[waterregion.intensity.length][1];
				for (int mc = 0; mc<waterregion.intensity.length; mc++){
					dataset[mc][0] = waterregion.intensity[mc]; 
				}

				aKMean.weights = weights;
				aKMean.KMeanClust(dataset, seeds);

				// One label per intensity sample, in the same order, which is the order of
				// waterregion.binary.
				return aKMean.label;
			}
		}
	}
}
