/*
 * Splits each slice into watershed regions by calling findMaxima of a MaximumFinderKDY on the seed
 * image, with ImageJ's SEGMENTED output type, after the intensity image has also been handed to
 * it. Each slice becomes a Watershed task on a fixed pool, and the outputs are stacked in slice
 * order. The slice processors are passed to the tasks directly, without duplication, and noise is
 * read when each task runs.
 */
package DImage.Masking;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SeededWatershed {
	/**
	 * Tolerance passed as the noise argument of findMaxima.
	 */
	public double noise = 10;
	private ImagePlus seedIPlus;
	private ImagePlus engIPlus;
	private final int nrOfThread; 

	public SeededWatershed(ImagePlus seedIPlus, ImagePlus engIPlus){
		this.seedIPlus = seedIPlus;
		this.engIPlus = engIPlus;
		nrOfThread = Runtime.getRuntime().availableProcessors();
	}
	
	public SeededWatershed(ImagePlus seedIPlus, ImagePlus engIPlus, int nrOfThread){
		this.seedIPlus = seedIPlus;
		this.engIPlus = engIPlus;
		this.nrOfThread = nrOfThread;
	}

	/**
	 * The seed stack must have at least as many slices as the intensity stack, since both are
	 * indexed from 1 to ss.
	 */
	public ImagePlus masking() throws InterruptedException, ExecutionException{
		int width = engIPlus.getWidth();
		int height = engIPlus.getHeight();
		int ss = engIPlus.getStackSize();
		ImageStack waterStack = new ImageStack(width,height);
		ArrayList<Watershed> allmaskers = new ArrayList<Watershed>();
		for (int i = 1; i<=ss; i++){
			ImageProcessor seedIP = seedIPlus.getStack().getProcessor(i);

			ImageProcessor engIP = engIPlus.getStack().getProcessor(i);
			allmaskers.add(new Watershed(seedIP, engIP));
		}

		ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
		List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
		executor.shutdown();

		for (int i = 1; i<=ss; i++){
			// Futures keep task order, so slice i gets result i-1; slices are added without
			// labels.
			waterStack.addSlice(results.get(i-1).get());
		}
		
		return new ImagePlus("watershed region", waterStack);
	}


	private class Watershed implements Callable<ImageProcessor>{

		private final ImageProcessor seedIP;
		private final ImageProcessor engIP;
		public Watershed(ImageProcessor seedIP, ImageProcessor engIP){
			this.seedIP = seedIP;
			this.engIP = engIP;
		}

		@Override
		public ImageProcessor call() throws Exception {
			MaximumFinderKDY mf = new MaximumFinderKDY();
			mf.seedIP = seedIP;
			mf.engIP = engIP;
			// In ImageJ's MaximumFinder signature, the two false flags are excludeOnEdges and
			// isEDM.
			ImageProcessor waterIP = mf.findMaxima(seedIP, noise, ImageProcessor.NO_THRESHOLD,
					MaximumFinder.SEGMENTED, false,  false);
			return waterIP;
		}

	}


}
