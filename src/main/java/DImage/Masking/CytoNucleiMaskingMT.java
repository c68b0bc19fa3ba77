/*
 * Builds binary cytoplasm masks from a nucleus channel and a cytoplasm channel, slice by slice.
 * Each slice pair goes to an inner Callable, which first segments the nuclei. It then blends the
 * normalized nucleus and cytoplasm intensities with the nucleus distance map and segments that
 * blend. The blend is cut along watershed lines from its blurred maxima, and nonzero pixels are
 * copied into a new ByteProcessor. The public tuning fields are read when a worker runs, so they
 * must be set before masking is called. Stacks run on a fixed thread pool with results kept in
 * slice order, while a single processor pair runs on the calling thread.
 */
package DImage.Masking;

import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ImageCalculator;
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

public class CytoNucleiMaskingMT implements IFObjectMasker {

	private class Masker implements Callable<ImageProcessor> {

		private final UtilityFunction uf = new UtilityFunction();
		private final ImageCalculator imgcal = new ImageCalculator();
		private final MaximumFinder aMaxFinder = new MaximumFinder();

		private final ImageProcessor ncIP, cytoIP;

		public Masker(ImageProcessor ncIP, ImageProcessor cytoIP) {
			this.ncIP = ncIP;
			this.cytoIP = cytoIP;
		}

		public ImageProcessor call() throws InterruptedException,
				ExecutionException {
			// The worker only acts on duplicates, so the ImageJ commands below leave the caller's
			// processors unchanged.
			ImagePlus mtIPlus = new ImagePlus("mt", cytoIP.duplicate());
			ImagePlus ncIPlus = new ImagePlus("nc", ncIP.duplicate());

			// first segment nc level and do after process
			ImagePlus ncMaskIPlus = uf.DuplicateImagePlus(ncIPlus);
			IJ.run(ncMaskIPlus, "Median...", "radius=" + ncmsize);

			// Both branches pass the same options, with is_equalize appended only when
			// isncequalize is set. The bound and min_std values are fixed here, not taken from
			// fields.
			if (isncequalize) {
				IJ.run(ncMaskIPlus, "WMC Segment",
						"g_size=" + ncgsize + " r_size="
								+ ncrsize
								+ " noise="
								+ ncnoise
								+ " low_seed="
								+ nclowseed
								+ " high_seed="
								+ nchighseed
								+ " low_bound=0.5 high_bound=0.6 min_std=0.20 is_equalize");
			} else {
				IJ.run(ncMaskIPlus, "WMC Segment", "g_size=" + ncgsize
						+ " r_size=" + ncrsize
						+ " noise=" + ncnoise
						+ " low_seed=" + nclowseed
						+ " high_seed=" + nchighseed
						+ " low_bound=0.5 high_bound=0.6 min_std=0.20");
			}

			// Watershed splits touching nuclei. The normalized distance map of the split mask is
			// averaged in below, so pixels deep inside nuclei gain intensity.
			IJ.run(ncMaskIPlus, "Watershed", "");
			ImagePlus ncMaskDistIPlus = uf.DuplicateImagePlus(ncMaskIPlus);
			IJ.run(ncMaskDistIPlus, "Distance Map", "");
			IJ.run(ncMaskDistIPlus, "Enhance Contrast...",
					"saturated=0 normalize");

			ImagePlus mtEHIPlus = uf.DuplicateImagePlus(mtIPlus);
			IJ.run(mtEHIPlus, "Enhance Contrast...", "saturated=0 normalize");
			ImagePlus ncEHIPlus = uf.DuplicateImagePlus(ncIPlus);
			IJ.run(ncEHIPlus, "Enhance Contrast...", "saturated=0 normalize");
			// Average create makes a new image with the mean of the two channels. The next call
			// averages the distance map into engIPlus in place. The resulting weights are one
			// quarter for cytoplasm, one quarter for nucleus and one half for the distance map.
			ImagePlus engIPlus = imgcal.run("Average create", mtEHIPlus,
					ncEHIPlus);
			imgcal.run("Average", engIPlus, ncMaskDistIPlus);

			ImagePlus cytoMaskIPlus = uf.DuplicateImagePlus(engIPlus);
			// Same pattern as the nucleus step: equalize is appended only when iscytoequalize is
			// set.
			if (iscytoequalize) {
				IJ.run(cytoMaskIPlus, "Hysteresis Segment", "g_size="
						+ cytogsize + " r_size=" + cytorsize + " low_edge="
						+ cytolowseed
						+ " high_edge=" + cytohighseed
						+ " noise=-1"
						+ " equalize");
			} else {
				IJ.run(cytoMaskIPlus, "Hysteresis Segment", "g_size="
						+ cytogsize + " r_size=" + cytorsize + " low_edge="
						+ cytolowseed
						+ " high_edge=" + cytohighseed
						+ " noise=-1");
			}

			// The blur comes after cytoMaskIPlus was copied from engIPlus, so it shapes the
			// watershed lines but not the segmented mask.
			IJ.run(engIPlus, "Gaussian Blur...", "sigma=" + cytogsize);
			ImagePlus waterIPlus = new ImagePlus("watershed",
					aMaxFinder
							.findMaxima(engIPlus.getProcessor().duplicate(),
									cytonoise, ImageProcessor.NO_THRESHOLD,
									MaximumFinder.SEGMENTED, false, false));
			IJ.run(waterIPlus, "Invert", "");
			imgcal.run("Subtract", cytoMaskIPlus, waterIPlus);
			IJ.run(cytoMaskIPlus, "8-bit", "");
			IJ.run(cytoMaskIPlus, "Distance Dilation", "distance=" + cytodilate);

			int width = ncIP.getWidth();
			int height = ncIP.getHeight();

			// Any positive pixel becomes white in the output, so the result is two-valued whatever
			// range the earlier steps left.
			ByteProcessor bIP = new ByteProcessor(width, height);
			bIP.setColor(Color.WHITE);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					if (cytoMaskIPlus.getProcessor().get(x, y) > 0) {
						bIP.drawDot(x, y);
					}
				}
			}

			// The intermediate images are dereferenced and a garbage collection is requested
			// before the mask is returned.
			ncIPlus = null;
			mtIPlus = null;
			ncMaskIPlus = null;
			ncMaskDistIPlus = null;
			mtEHIPlus = null;
			ncEHIPlus = null;
			waterIPlus = null;
			cytoMaskIPlus = null;
			Runtime.getRuntime().gc();

			return bIP;
		}
	}
	/**
	 * Nucleus-stage settings are the median radius, then the WMC Segment Gaussian size, rolling
	 * size, noise and low and high seeds.
	 */
	public double ncmsize = 4;
	public double ncgsize = 2;
	public double ncrsize = 256;
	public double nclowseed = 10;
	public double nchighseed = 50;
	public double ncnoise = 50;
	/**
	 * Cytoplasm-stage settings for Hysteresis Segment. cytogsize is also the blur sigma before
	 * maxima finding, and cytonoise is the maxima prominence.
	 */
	public double cytogsize = 2;
	public double cytorsize = 256;
	public double cytolowseed = 10;
	public double cytohighseed = 50;
	public double cytonoise = 20;
	public double cytodilate = 0;
	public boolean isncequalize = false;
	public boolean iscytoequalize = false;

	/**
	 * Pool size; the no-argument constructor uses the number of available processors.
	 */
	private final int nrOfThread;

	public CytoNucleiMaskingMT() {
		nrOfThread = Runtime.getRuntime().availableProcessors();
	}

	public CytoNucleiMaskingMT(int nrOfThread) {
		this.nrOfThread = nrOfThread;
	}

	/**
	 * imgs[0] is the nucleus stack and imgs[1] the cytoplasm stack. The cytoplasm stack needs at
	 * least as many slices as the nucleus stack, and the output size comes from the nucleus image.
	 */
	public ImagePlus masking(ImagePlus... imgs) throws Exception {
		ImagePlus ncIPlus = imgs[0];
		ImagePlus cytoIPlus = imgs[1];

		int width = ncIPlus.getWidth();
		int height = ncIPlus.getHeight();
		int ss = ncIPlus.getStackSize();

		ArrayList<Callable<ImageProcessor>> allmaskers = new ArrayList<Callable<ImageProcessor>>();

		for (int i = 1; i <= ss; i++) {
			ImageProcessor ncIP = ncIPlus.getStack().getProcessor(i);
			ImageProcessor cytoIP = cytoIPlus.getStack().getProcessor(i);

			allmaskers.add(new Masker(ncIP, cytoIP));
		}

		ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
		// invokeAll waits for every task and returns futures in submission order, so output slice
		// i comes from input slice i + 1. A failure in any slice is rethrown as ExecutionException
		// by get().
		List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
		executor.shutdown();

		ImageStack resultStack = new ImageStack(width, height);
		for (int i = 0; i < ss; i++) {
			resultStack.addSlice(i + "", results.get(i).get());
		}

		return new ImagePlus("mask", resultStack);
	}

	/**
	 * Runs one slice pair synchronously on the caller's thread without a pool.
	 */
	public ImageProcessor masking(ImageProcessor... imgs) throws Exception {
		ImageProcessor ncIP = imgs[0];
		ImageProcessor cytIP = imgs[1];

		Masker aMasker = new Masker(ncIP, cytIP);

		return aMasker.call();
	}

}
