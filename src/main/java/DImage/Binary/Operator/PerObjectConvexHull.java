/*
 * Replaces every labeled object in a binary mask with its filled convex hull. A Worker labels one
 * slice's objects when it is built. When called, it draws each object alone on a blank map, runs
 * "Convex Hull Plus", and re-masks and fills the outline. It then adds the filled hull into a
 * result slice. The stack overload builds one Worker per slice, runs them on a pool of nrOfThread
 * threads and stacks the results in order. The processor overload runs one Worker on the calling
 * thread.
 */
package DImage.Binary.Operator;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PerObjectConvexHull implements IFBinaryOperator {

	private class Worker implements Callable<ImageProcessor> {
		private ArrayList<LabeledObject> objs;
		private int width;
		private int height;
		public Worker(ImageProcessor ip) {
			this.width = ip.getWidth();
			this.height = ip.getHeight();
			TwoPassLabelingMT labeler = new TwoPassLabelingMT();
			// Labeling happens in the constructor, so in the stack overload it runs sequentially
			// on the calling thread. Only the hull drawing runs in the pool.
			this.objs = labeler.scan(ip, ip, 0, 0, new IFObjectFilter[0], true);
		}
		@Override
		public ImageProcessor call() throws Exception {
			ImageCalculator cal = new ImageCalculator();
			ByteProcessor resultIP = new ByteProcessor(width, height);
			ImagePlus resultIPlus = new ImagePlus("result",resultIP);
			for (LabeledObject obj : objs) {
				ByteProcessor objmap = new ByteProcessor(width, height);
				// Each entry of obj.binary is read as an {x, y} pixel coordinate of the object.
				for (int[] coords : obj.binary) {
					objmap.set(coords[0], coords[1], 255);
				}
				ImagePlus singleIPlus = new ImagePlus(
						"single_object", objmap);
				// Each object is processed on its own map so its hull is not merged with
				// neighbouring objects.
				IJ.run(singleIPlus, "Convex Hull Plus",
						"mode=[Draw Convex Hull] white");
				// Thresholding, mask conversion and hole filling turn the drawn hull outline into
				// a solid white region.
				IJ.setAutoThreshold(singleIPlus, "Default dark");
				IJ.setThreshold(singleIPlus, 126, 128);
				Prefs.blackBackground = true;
				IJ.run(singleIPlus, "Convert to Mask", "");
				IJ.run(singleIPlus, "Fill Holes", "");
				// The hull is accumulated into the result with Add. On 8-bit images, overlapping
				// hulls stay at the 255 maximum.
				cal.run("Add", resultIPlus, singleIPlus);
			}
			// The labeled objects are released once drawn, so a Worker is used for a single call.
			objs = null;
			ByteProcessor objmap = null;
			ImagePlus singleIPlus = null;
			return resultIPlus.getProcessor();
		}
		
	}

	/**
	 * Defaults to the number of available processors; the second constructor overrides it.
	 */
	public int nrOfThread = Runtime.getRuntime().availableProcessors();
	public PerObjectConvexHull() {
	}
	public PerObjectConvexHull(int nrOfThread) {
		this.nrOfThread = nrOfThread;
	}
	@Override
	public ImagePlus run(ImagePlus... imgs) throws Exception {
		ImagePlus img = imgs[0];
		int width = img.getWidth();
		int height = img.getHeight();
		int ss = img.getStackSize();
		ImageStack aStack = new ImageStack(width, height);
		
		ArrayList<Worker> allworkers = new ArrayList<PerObjectConvexHull.Worker>();
		for(int i =1;i<=ss;i++){
			// Each slice is duplicated before labeling, so the input stack is not changed.
			ImageProcessor aIP = img.getStack().getProcessor(i).duplicate();
			
			allworkers.add(new Worker(aIP));
		}
		ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
		List<Future<ImageProcessor>> results   = executor.invokeAll(allworkers);
		executor.shutdown();
		for(int i =1;i<=ss;i++){
			// Slices are labelled "1", "2", and so on, and futures are read in submission order so
			// slice i comes from index i-1.
			aStack.addSlice(i+"", results.get(i-1).get());
		}
		return new ImagePlus("binary mask", aStack);
	}

	@Override
	public ImageProcessor run(ImageProcessor... ips) throws Exception {
		ImageProcessor ip = ips[0];
		// Labeling and hull drawing both happen here on the caller's thread.
		Worker worker = new Worker(ip);
		return worker.call();
	}

}
