/*
 * Runs nine workers on a two-thread pool, each opening its own copy of one image and blurring it
 * nine times while printing progress. invokeAll blocks until every worker has finished, and only
 * then is the pool shut down.
 */
package samplecode;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * This class permits to call multithreaded imagej plugins like any runnable.
 */
public class CallIJPluginsSilentMode  {
	
	public static class Worker implements Callable<Void> {
		private String name;
		private String imgpath;
		
		
		public Worker (String name, String imgpath) {
			this.name=name;
			this.imgpath=imgpath;
		}
		
		/**
		 * run is invoked directly from call rather than through start, so the body runs on the
		 * pool thread and no separate thread is created.
		 */
		private class Bean extends Thread {
			@Override
			public void run () {
				
			// If openImage returns null, the first hashCode call throws; the exception is caught
			// and printed, so call still returns normally.
			try {	
				// Bean is the object to be passed to the runnable. Thread method run is called.
				
				ImagePlus aIPlus = IJ.openImage(imgpath);
			
					// dummy loop of action
					for (int i=1;i<10;i++) {
						int h1 = aIPlus.hashCode();
						
						IJ.run(aIPlus, "Gaussian Blur...", "sigma=2 stack");
						
						int h2 = aIPlus.hashCode();
						// The last hash is that of this Bean instance, which tells the workers
						// apart in the output.
						System.out.println (name +" loop:" + i + " image:" + h1 +"::" + h2 +" thread:"+ hashCode());
						}
			} catch (Exception e) {System.out.println(e.toString());}
			}
		}
		
		@Override
		public Void call () throws Exception
			{
			Bean b = new Bean();
			b.run();
			return null;
			}
		
	}
	
	
	public static void main (String[] args) throws Exception {
		
		System.getProperties().setProperty("plugins.dir","K:\\Program Files\\ImageJ\\plugins");
		
		Prefs.blackBackground = true;
		Prefs.useInvertingLut = false;
	
		String imgpath = "k:\\test.tif";
		
		ArrayList<Worker> workers = new ArrayList<Worker>();
		
		for (int i=1;i<10;i++) {
			workers.add(new Worker("worker_"+i, imgpath));
		} 

	
	// With nine workers and two threads, at most two blur at once and the rest wait in the queue.
	ExecutorService executor = Executors.newFixedThreadPool(2);
    
	executor.invokeAll(workers);
	
	executor.shutdown();
	}
}
