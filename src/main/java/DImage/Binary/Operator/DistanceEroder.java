/*
 * Shrinks binary objects by a distance, one stack slice per task. The tasks run on a thread pool
 * sized to the processor count. Each task builds a distance map of the foreground and paints white
 * every pixel whose distance is between 0 and dist. It subtracts that mask from the slice, which
 * strips a band of that width from each object's edge. Results are stacked in input order.
 */
package DImage.Binary.Operator;

import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DistanceEroder {
	/**
	 * Static nested class, so the tasks hold no reference to the DistanceEroder that made them.
	 */
	static class ThreadEroder implements Callable<ImageProcessor> {
		private ImageProcessor bIP;
		private int dist = 1;
		public ThreadEroder(ImageProcessor bIP,int dist) {
			this.bIP = bIP.duplicate();;
			this.dist = dist;
		}
		@Override
		public ImageProcessor call() throws Exception {
			ImageCalculator acal = new ImageCalculator();
			ImageProcessor maskIP = bIP.duplicate();
			int width = maskIP.getWidth();
			int height = maskIP.getHeight();
			ByteProcessor cIP = new ByteProcessor(width, height);
			// A non-binary slice yields an all-black slice rather than failing.
			if (maskIP.isBinary()==false){
				return cIP;
			}
			
			ImagePlus bIPlus = new ImagePlus("",maskIP);
			UtilityFunction aUF = new UtilityFunction();
			ImagePlus distIPlus = aUF.DuplicateImagePlus(bIPlus);
			// No inversion is done here, so the distances are those of object pixels to the
			// nearest background.
			IJ.run(distIPlus, "Distance Map", "stack");
			ImagePlus cIPlus = bIPlus;
			
						for (int x = 0; x < width; x++) {
							for (int y = 0; y < height; y++) {
								double curdist = distIPlus.getProcessor().get(x, y);
								// With dist 1, a pixel at distance 1 from the background is marked
								// and later removed, while one at distance 2 survives.
								if (curdist <= dist && curdist>=0) {
									cIP.setColor(Color.WHITE);
									cIP.drawDot(x, y);
								}
							}
						}
						
						
						cIPlus = new ImagePlus("",cIP);
						// "create" makes a new image, so bIPlus keeps the original slice.
						// Subtracting the edge mask leaves only the pixels farther than dist
						// inside.
						ImagePlus dIPlus = acal.run("Subtract create stack", bIPlus, cIPlus);
						
						return dIPlus.getProcessor();
					}
		
	}
	
	public int dist = 1;
	public ImagePlus eroding(ImagePlus bIPlus) throws Exception{
		int width = bIPlus.getWidth();
		int height = bIPlus.getHeight();
		int ss = bIPlus.getStackSize();
		ArrayList<ThreadEroder> alldilators = new ArrayList<ThreadEroder>();
		for(int i =1;i<=ss;i++){
			alldilators.add(new ThreadEroder(bIPlus.getStack().getProcessor(i), dist));
		}
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		// Futures come back in submission order, so slice i is read from index i-1.
		List<Future<ImageProcessor>> results   = executor.invokeAll(alldilators);
		executor.shutdown();
		
		ImageStack aStack = new ImageStack(width, height);
		for(int i =1;i<=ss;i++){
			aStack.addSlice(results.get(i-1).get());
		}
		return new ImagePlus("dilated", aStack);
	} 
}
