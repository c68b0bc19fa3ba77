/*
 * Splits the integer sum over 0 to 1000 into 100 Callable tasks, runs them on a four-thread pool
 * and prints each task's range and sum in submission order.
 */
package Analysis_.Image_Study;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** explains how to submit tasks to a java.util.concurrent.ExecutorService */
public class Sums_ {
	static class Sum implements Callable<double[]> {
		private final long from;
		private final long to;

		Sum(long from, long to) {
			this.from = from;
			this.to = to;
		}

		public double[] call() {
			long acc = 0;
			for (long i = from; i <= to; i+=1) {
				acc = acc + i;
			}
			return new double[]{from,to,acc};
		}
	}

	public static void main(String[] args) throws Exception {
		ArrayList<Sum> allsum = new ArrayList<Sum>();
		
		// Ranges share their end points, as in [0,10] then [10,20], so each inner multiple of ten
		// is summed twice; the first task returns 55.
		for(int i = 0,j = 10;i<1000;i+=10,j+=10){
			allsum.add(new Sum(i,j));
		}
	    ExecutorService executor = Executors.newFixedThreadPool(4);
	    List<Future<double[]>> results = executor.invokeAll(allsum);

	    executor.shutdown();
	    
	    for (Future<double[]> result : results){
	    	System.out.println(result.get()[0]+" "+result.get()[1]+" "+result.get()[2]);
	    }
	}
}
