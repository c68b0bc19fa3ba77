/*
 * Produces a binary mask per slice by running the 'WMC Segment' ImageJ command on a copy of it
 * with the public fields as options, then converting to 8-bit and applying binary Close- and
 * Watershed. The stack method runs one worker per slice on a fixed thread pool and rebuilds the
 * stack in slice order; the single-processor method runs a worker on the calling thread.
 */
package DImage.Masking;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NCMaskHiResMasking implements IFObjectMasker {

	private class Worker implements Callable<ImageProcessor> {
		private final ImageProcessor orgIP;

		public Worker(ImageProcessor orgIP) {
			// Copying here lets the ImageJ commands in call change pixels without touching the
			// processor handed in.
			this.orgIP = orgIP.duplicate();
		}

		@Override
		public ImageProcessor call() throws Exception {
			// Build the option string for the 'WMC Segment' plugin from the current parameters.
			ImagePlus binIPlus = new ImagePlus("bin", orgIP);
			// min_std is fixed at 0.20, and the two flags add their keywords only when true.
			String cmd = "g_size=" + gsize + " r_size=" + rsize + " noise=" + noise + " low_seed=" + lowseed
					+ " high_seed=" + highseed + " low_bound=" + lowbound + " high_bound=" + highbound + " min_std=0.20"
					+ (isequalize ? " is_equalize" : "") + (isparabolic ? " use_paraboloid" : "");
			IJ.run(binIPlus, "WMC Segment", cmd);
			// A 16-bit slice leaves a 16-bit 0/255 mask; the binary commands below need 8-bit.
			binIPlus.setProcessor(binIPlus.getProcessor().convertToByte(false));
			IJ.run(binIPlus, "Close-", "");
			IJ.run(binIPlus, "Watershed", "");
			return binIPlus.getProcessor();
		}
	}

	public double gsize = 2;
	public double rsize = 256;
	public double noise = 10;
	public double lowseed = 10;
	public double highseed = 50;
	public double lowbound = 0.6;
	public double highbound = 0.8;
	public boolean isequalize = false;
	public boolean isparabolic = false;
	/**
	 * Sets the pool size; zero or a negative value makes newFixedThreadPool throw
	 * IllegalArgumentException.
	 */
	public int nrOfThread = Runtime.getRuntime().availableProcessors();

	@Override
	public ImagePlus masking(ImagePlus... imgs) throws Exception {
		ImagePlus aIPlus = imgs[0];
		int width = aIPlus.getWidth();
		int height = aIPlus.getHeight();
		int ss = aIPlus.getStackSize();
		ImageStack aStack = new ImageStack(width, height);

		ArrayList<Worker> allmaskers = new ArrayList<Worker>();
		for (int i = 1; i <= ss; i++) {
			ImageProcessor aIP = aIPlus.getStack().getProcessor(i).duplicate();
			allmaskers.add(new Worker(aIP));
		}

		ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
		// invokeAll returns after every worker finishes, with futures in submission order, so
		// future i-1 belongs to slice i; get rethrows a worker failure wrapped in an
		// ExecutionException.
		List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
		executor.shutdown();

		for (int i = 1; i <= ss; i++) {
			aStack.addSlice(i + "", results.get(i - 1).get());
		}
		return new ImagePlus("binary mask", aStack);
	}

	@Override
	public ImageProcessor masking(ImageProcessor... imgs) throws Exception {
		ImageProcessor aIP = imgs[0];

		Worker aMasker = new Worker(aIP);
		return aMasker.call();
	}
}
