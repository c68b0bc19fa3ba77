/*
 * Grows binary objects outward by a distance, one stack slice per task. The tasks run on a thread
 * pool sized to the processor count. Each task takes a distance map of the inverted mask, plus a
 * distance map of a "Maxima Watershed" copy that uses the shared cutlevel. It marks white every
 * pixel whose first distance is at most dist and whose second is positive. The slices are
 * reassembled in their input order.
 */
package DImage.Binary.Operator;

import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DistanceDilator {
	
	/**
	 * The inner class reads the outer cutlevel field, so every task in one dilating call uses the
	 * same noise level.
	 */
	private class ThreadDilator implements Callable<ImageProcessor> {
		private ImageProcessor bIP;
		private int dist = 1;
		public ThreadDilator(ImageProcessor bIP,int dist) {
			// The slice is copied when the task is built, so later changes to the source stack do
			// not affect the task.
			this.bIP = bIP.duplicate();;
			this.dist = dist;
		}
		@Override
		public ImageProcessor call() throws Exception {
			ImageProcessor maskIP = bIP.duplicate();
			int width = maskIP.getWidth();
			int height = maskIP.getHeight();
			ByteProcessor cIP = new ByteProcessor(width, height);
			// A non-binary slice yields an all-black slice of the same size, not an exception.
			if (maskIP.isBinary()==false){
				return cIP;
			}
			
			ImagePlus bIPlus = new ImagePlus("",maskIP);
			UtilityFunction aUF = new UtilityFunction();
			ImagePlus distIPlus = aUF.DuplicateImagePlus(bIPlus);
			// Inverting before the distance map makes the measured distances refer to pixels
			// outside the original objects.
			IJ.run(distIPlus, "Invert", "stack");
			IJ.run(distIPlus, "Distance Map", "stack");
			
			ImagePlus boundIPlus = aUF.DuplicateImagePlus(bIPlus);
			IJ.run(boundIPlus, "Maxima Watershed", "noise="+cutlevel);
			IJ.run(boundIPlus, "Distance Map", "stack");
			
			
			ImagePlus cIPlus = bIPlus;	
			// getIntArray is indexed [x][y], matching the loop order below.
			int[][] map = distIPlus.getProcessor().getIntArray();
		
						for (int x = 0; x < width; x++) {
							for (int y = 0; y < height; y++) {
								double curdist = map[x][y];
								double bounddist = boundIPlus.getProcessor().get(x, y);
								// A pixel is painted only if it lies within dist, and only if it
								// is not on a watershed line of the bound map. For example, with
								// dist 1, a pixel with distance 1 and a positive bound distance is
								// painted white, while one with distance 2 is not.
								if (curdist <= dist && bounddist>0) {
									cIP.setColor(Color.WHITE);
									cIP.drawDot(x, y);
								}
							}
						}
						cIPlus = new ImagePlus("",cIP);
						return cIPlus.getProcessor();
					}
	}
	public int cutlevel = 5;
	public int dist = 1;
	
	public ImagePlus dilating(ImagePlus bIPlus) throws Exception{
		int width = bIPlus.getWidth();
		int height = bIPlus.getHeight();
		int ss = bIPlus.getStackSize();
		ArrayList<ThreadDilator> alldilators = new ArrayList<ThreadDilator>();
		for(int i =1;i<=ss;i++){
			alldilators.add(new ThreadDilator(bIPlus.getStack().getProcessor(i), dist));
		}
		// invokeAll blocks until every task finishes and returns futures in list order, so future
		// i-1 holds slice i.
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		List<Future<ImageProcessor>> results   = executor.invokeAll(alldilators);
		executor.shutdown();
		
		ImageStack aStack = new ImageStack(width, height);
		for(int i =1;i<=ss;i++){
			aStack.addSlice(results.get(i-1).get());
		}
		return new ImagePlus("dilated", aStack);
	} 
}
