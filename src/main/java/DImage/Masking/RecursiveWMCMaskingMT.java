/*
 * Refines a binary region mask by running region-based masking several times, with each pass
 * taking the previous pass's mask as its region input. Each slice of the stack becomes one Worker
 * task. The tasks run on a fixed pool sized to the available processors, and their masks are
 * stacked back in slice order. All Workers share one RegionBasedMaskingMT instance, and each
 * Worker constructor copies this class's public fields into it, so those fields must be set before
 * masking is called.
 */
package DImage.Masking;

import DImage.Utility.UtilityFunction;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RecursiveWMCMaskingMT implements IFObjectMasker{
	private UtilityFunction uf = new UtilityFunction();
	/**
	 * Shared by every Worker; minstd is not copied from this class, so it keeps
	 * RegionBasedMaskingMT's own default.
	 */
	private RegionBasedMaskingMT masker = new RegionBasedMaskingMT();
	private int nrOfThread = Runtime.getRuntime().availableProcessors();

	public double gsize = 2;
	public double rsize = 32;
	public double lowbound = 0.5;
	public double highbound = 0.6;
	public double lowseed = 10;
	public double highseed =50;
	public boolean parabolic = false;
	public boolean equalize = true;
	/**
	 * Number of masking passes; with 0, call returns a copy of the initial region unchanged.
	 */
	public int nrIter = 3;

	@Override
	public ImagePlus masking(ImagePlus... imgs) throws Exception {
		ImagePlus orgIPlus = imgs[0];
		ImagePlus initRegionIPlus = imgs[1];
		int width = orgIPlus.getWidth();
		int height = orgIPlus.getHeight();
		int ss = orgIPlus.getStackSize();
		ImageStack aStack = new ImageStack(width,height);

		ArrayList<Worker> allmaskers = new ArrayList<Worker>();
		// Stack indices are 1-based, and imgs[1] must have at least as many slices as imgs[0].
		for (int i = 1; i<=ss; i++){
			ImageProcessor orgIP = orgIPlus.getStack().getProcessor(i).duplicate();
			ImageProcessor initRegionIP = initRegionIPlus.getStack().getProcessor(i).duplicate();
			allmaskers.add(new Worker(orgIP, initRegionIP));
		}
		ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
		// invokeAll blocks until every task ends and returns futures in task order, so future i-1
		// holds slice i; get rethrows a task's failure wrapped in an ExecutionException.
		List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
		executor.shutdown();

		for (int i = 1; i<=ss; i++){
			aStack.addSlice(i+"", results.get(i-1).get());
		}

		return new ImagePlus("binary mask", aStack);
		
	}

	@Override
	public ImageProcessor masking(ImageProcessor... imgs) throws Exception {
		ImageProcessor orgIP = imgs[0];
		ImageProcessor initRegionIP = imgs[1];
		Worker aMasker = new Worker(orgIP, initRegionIP);
		return aMasker.call();
	}


	private class Worker implements Callable<ImageProcessor>{
		ImageProcessor orgIP;
		ImageProcessor initRegionIP; 
		public Worker(ImageProcessor orgIP, ImageProcessor initRegionIP){
			this.orgIP = orgIP;
			this.initRegionIP = initRegionIP;
			masker.gsize = gsize;
			masker.rsize = rsize;
			masker.lowbound = lowbound;
			masker.highbound = highbound;
			masker.lseed = lowseed;
			masker.hseed = highseed;
			masker.paraboloid = parabolic;
			masker.equalize = equalize;
		}
		@Override
		public ImageProcessor call() throws Exception {
			ImagePlus orgIPlus = new ImagePlus("",orgIP.duplicate());
			ImagePlus regionIPlus = new ImagePlus("", initRegionIP.duplicate());

			for (int i = 0; i<nrIter; i++){
				// Each pass hands a single-slice image to the masker's stack method, which starts
				// its own pool and returns a new image; that image becomes the region for the next
				// pass.
				regionIPlus = masker.masking(orgIPlus, regionIPlus);
			}
			orgIPlus = null;
			return regionIPlus.getProcessor();
			
		}

	}

}
