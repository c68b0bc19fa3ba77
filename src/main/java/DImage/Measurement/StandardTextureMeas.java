/*
 * Computes intensity-statistics features for labeled objects in parallel and stores them as HDF5
 * float tables. For each object, a Measure task builds a histogram over 2^bitdepth grey levels and
 * derives mean, standard deviation, entropy, skewness, kurtosis, smoothness, uniformity, min, max
 * and mode. getMeas runs one task per object on a thread pool and returns the results in input
 * order. The writers add a feat_name dataset and, inside a meas_chunk group, a frame_NNNNNNNN
 * table for each non-empty frame.
 */
package DImage.Measurement;

import DImage.MetaType.LabeledObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class StandardTextureMeas {

	/**
	 * One object's texture computation, run as a pool task; it only reads its object and returns a
	 * fresh array, so tasks share no mutable state.
	 */
	private class Measure implements Callable<double[]> {

		private final LabeledObject aobj;
		private final int imgnr, seqnr, bitdepth;

		public Measure(LabeledObject obj, int imgnr, int seqnr, int bitdepth) {
			this.aobj = obj;
			this.imgnr = imgnr;
			this.seqnr = seqnr;
			this.bitdepth = bitdepth;
		}

		@Override
		public double[] call() throws Exception {
			// generate histogram of the current object ip

			double objsize = aobj.binary.length;

			// Intensities index the histogram directly, so each must lie in 0 to 2^bitdepth − 1,
			// or call throws ArrayIndexOutOfBoundsException.
			double[] hist = new double[(int) Math.pow(2, bitdepth)];
			double modeint = 0;
			double modecount = 0;
			double minint = Double.MAX_VALUE;
			double maxint = Double.MIN_VALUE;

			for (int pixel : aobj.intensity) {
				hist[pixel]++;
				minint = Math.min(minint, pixel);
				maxint = Math.max(maxint, pixel);
				// Strict > keeps the value that first reached the highest count; for intensities
				// 5, 3, 3, 5, the value 3 reaches count 2 first, so modeint is 3.
				if (hist[pixel] > modecount) {
					modecount = hist[pixel];
					modeint = pixel;
				}
			}

			// we then add 1 within each bin
			// because we later take the log in entropy
			for (int i = 0; i < hist.length; i++) {
				// Divided by the smoothed count, so the bins still sum to 1.
				hist[i]++;
				hist[i] /= (objsize + hist.length);
			}

			// Entropy uses the natural log; smoothing keeps every bin above zero, so no term is
			// log(0).
			double entropy = 0;
			double uniformity = 0;
			for (int i = 0; i < hist.length; i++) {
				entropy += -hist[i] * Math.log(hist[i]);
				uniformity += Math.pow(hist[i], 2);
			}

			double mean = mean(aobj);

			double std = 0;

			double skewness = 0;
			double sktop = 0;
			double skbottom = 0;

			double kurtosis = 0;
			double krtop = 0;
			double krbottom = 0;
			double smooth = 0;

			// Moments are population moments about the mean, divided by n rather than n − 1.
			for (double d : aobj.intensity) {
				std += (Math.pow((d - mean), 2));
				sktop += Math.pow((d - mean), 3);
				skbottom += Math.pow(d - mean, 2);

				krtop += Math.pow((d - mean), 4);
				krbottom += Math.pow((d - mean), 2);
			}
			std /= (objsize);
			std = Math.sqrt(std);

			sktop /= (objsize);
			skbottom /= (objsize);
			// Skewness is m3/m2^1.5 and kurtosis is m4/m2², without subtracting 3; a
			// constant-intensity object has m2 = 0, and these come out as NaN.
			skewness = sktop / Math.pow(skbottom, 1.5);

			krtop /= (objsize);
			krbottom /= (objsize);
			kurtosis = krtop / Math.pow(krbottom, 2);

			// Smoothness is 1 − 1/(1 + σ²), so σ = 1 gives 0.5, and values approach 1 as spread
			// grows.
			smooth = 1 - (1 / (1 + std * std));

			// Thirteen values, in the same order as the feat_name entries written by
			// writeHDF5Meas.
			double[] meas = new double[] { imgnr, seqnr, aobj.objIndex, mean,
					std, entropy, skewness, kurtosis, smooth, uniformity,
					minint, maxint, modeint };
			
			hist=null;
			Runtime.getRuntime().gc();
			return meas;
		}

		private double mean(LabeledObject obj) {
			double result = 0;
			double objsize = obj.binary.length;
			for (double d : obj.intensity) {
				result += (d);
			}
			return result / objsize;
		}
	}

	private final int bitdepth;
	/**
	 * Column count of each HDF5 row; it must equal the length of the array Measure.call returns.
	 */
	private final int featnr = 13;

	public StandardTextureMeas(int bitdepth) {
		this.bitdepth = bitdepth;
	}

	/**
	 * Writes the feature names once, then one table per non-empty frame, using the array index as
	 * the frame number.
	 */
	public void writeHDF5Meas(H5File h5file, Group rootgrp, int imgNr,
			ArrayList<LabeledObject>[] allobjs) throws Exception {

		Datatype dtype = h5file.createDatatype(Datatype.CLASS_STRING, 256, Datatype.NATIVE,
				Datatype.NATIVE);
		long[] objdim = { featnr };
		long[] maxobjdim = objdim.clone();
		long[] chunksize = objdim.clone();
		// SCALAR METHOD
		Dataset ds = h5file.createScalarDS("feat_name", rootgrp, dtype, objdim,
				maxobjdim, chunksize, 1, null);

		// write features name
		String[] fns = (String[]) ds.read();
		fns[0] = "img#";
		fns[1] = "seq#";
		fns[2] = "objlabel";
		fns[3] = "int_mean";
		fns[4] = "int_std";
		fns[5] = "int_entropy";
		fns[6] = "int_skewness";
		fns[7] = "int_kurtosis";
		fns[8] = "int_smooth";
		fns[9] = "int_uniformity";
		fns[10] = "int_min";
		fns[11] = "int_max";
		fns[12] = "int_mode";

		ds.write(fns);

		Group measgrp = h5file.createGroup("meas_chunk", rootgrp);// measurements
																	// on chunks
																	// of image
		for (int i = 0; i < allobjs.length; i++) {
			if (allobjs[i].size() > 0) {
				writeHDF5Meas(h5file, measgrp, imgNr, i, allobjs[i]);
			}
		}

	}

	/**
	 * Builds an nrrow × 13 float table for one frame; each object's measurement array is copied
	 * into row i at offset i * nrcol.
	 */
	public void writeHDF5Meas(H5File h5file, Group rootgrp, int imgNr,
			int seqNr, ArrayList<LabeledObject> allobjs) throws Exception {
		// compute the measurements
		ArrayList<double[]> finmeas = getMeas(allobjs, imgNr, seqNr);

		int nrrow = finmeas.size();
		int nrcol = featnr;

		long[] objdim = { nrrow, nrcol };
		long[] maxdims = objdim.clone();
		long[] chunks = { 1, 1 };
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_FLOAT, 4, Datatype.NATIVE, 1);

		Dataset ds = h5file.createScalarDS("frame_" + String.format("%08d", seqNr), rootgrp,
				dtype, objdim, maxdims, chunks, 1, null);

		float[] fds = new float[nrrow * nrcol];
		for (int i = 0; i < finmeas.size(); ++i) {
			double[] meas = finmeas.get(i);

			for(int gg = 0; gg<meas.length;gg++){
				fds[i * nrcol+gg] = (float) meas[gg];
			}

		}

		ds.write(fds);
		finmeas = null;
		fds = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Creates one task per object and runs them on a pool of half the available processors, with
	 * at least one thread.
	 */
	private ArrayList<double[]> getMeas(ArrayList<LabeledObject> objs, int imgnr,
			int seqnr) throws InterruptedException, ExecutionException {
		ArrayList<Measure> allmeas = new ArrayList<Measure>();

		for (LabeledObject aobj : objs) {
			allmeas.add(new Measure(aobj, imgnr, seqnr, bitdepth));
		}

		// at least one thread, also on single-core machines
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Runtime
				.getRuntime().availableProcessors() / 2));

		// invokeAll blocks until every task ends and returns the futures in task order, so row i
		// of the result belongs to object i of objs.
		List<Future<double[]>> results = executor.invokeAll(allmeas);
		executor.shutdown();
		
		ArrayList<double[]> finmeas = new ArrayList<double[]>();
		for(int i = 0;i<objs.size();i++){
			// get rethrows any exception from a task as an ExecutionException, which aborts the
			// whole frame write.
			finmeas.add(results.get(i).get());
		}

		return finmeas;
	}
}
