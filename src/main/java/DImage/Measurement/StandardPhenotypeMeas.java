/*
 * Computes per-object shape and intensity features for labeled image objects and writes them
 * either as rows of an ImageJ ResultsTable or as float tables in an HDF5 file. Each object
 * supplies parallel arrays of pixel coordinates (binary) and pixel intensities (intensity). From
 * these the code derives size, an intensity-weighted centroid, mean intensity and second-order
 * central moments, then turns the moments into log invariants, semi-axes and an orientation angle.
 * The ResultsTable path goes through executemeas. The HDF5 path repeats the same arithmetic
 * inline, one float row per object. The HDF5 entry points first write a feat_name string dataset,
 * then one dataset per non-empty frame inside a meas_chunk group.
 */
package DImage.Measurement;

import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import ij.IJ;
import ij.measure.ResultsTable;

import java.util.ArrayList;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class StandardPhenotypeMeas {

	/**
	 * Number of columns in every HDF5 row and entries in feat_name: three identifiers, then the
	 * eleven values executemeas produces; the fns arrays and fds offsets index up to featnr - 1.
	 */
	private int featnr = 14;
	private DImageMeasurement dMeas = new DImageMeasurement();

	/**
	 * Returns the eleven features in the order size, peri, mx, my, intensity, extension,
	 * dispersion, elongation, semi_long_axis, semi_short_axis, orientation; writeRTMeas reads them
	 * back by these indices, so reordering here shifts every ResultsTable column.
	 */
	private double[] executemeas(LabeledObject obj) {
		double[] result = null;

		double periMeas = 0;
		double objint = 0;
		double meanX = 0;
		double meanY = 0;
		double sumX = 0;
		double sumY = 0;
		// First pass: the centroid is weighted by intensity, for example pixels at x = 0 and x = 2
		// with intensities 1 and 3 give meanX = (0 + 6) / 4 = 1.5.
		for (int mc = 0; mc < obj.binary.length; mc++) {
			int x = obj.binary[mc][0];
			int y = obj.binary[mc][1];
			int pixint = obj.intensity[mc];
			objint += pixint;
			meanX += (x * pixint);
			meanY += (y * pixint);
			sumX += pixint;
			sumY += pixint;
		}
		// objint becomes the mean intensity per pixel, dividing the intensity sum by the pixel
		// count.
		objint /= obj.binary.length;
		meanX /= sumX;
		meanY /= sumY;

		double imgmom02 = 0;
		double imgmom20 = 0;
		double imgmom00 = 0;
		double imgmom11 = 0;
		double peri = 0;
		// Second pass: central moments about the weighted centroid, where each pixel counts once
		// whatever its intensity, so imgmom00 ends up equal to the pixel count.
		for (int mc = 0; mc < obj.binary.length; mc++) {
			int x = obj.binary[mc][0];
			int y = obj.binary[mc][1];
			int pixint = obj.intensity[mc];
			imgmom02 += Math.pow((x - meanX), 0) * Math.pow((y - meanY), 2);
			imgmom20 += Math.pow((x - meanX), 2) * Math.pow((y - meanY), 0);
			imgmom11 += Math.pow((x - meanX), 1) * Math.pow((y - meanY), 1);
			imgmom00 += Math.pow((x - meanX), 0) * Math.pow((y - meanY), 0);

		}

		// Moments are scaled by the squared pixel count, so the invariants below do not grow with
		// object size.
		double imgmomNorm02 = imgmom02 / Math.pow(obj.binary.length, 2);
		double imgmomNorm20 = imgmom20 / Math.pow(obj.binary.length, 2);
		double imgmomNorm11 = imgmom11 / Math.pow(obj.binary.length, 2);
		double imgmomNorm00 = imgmom00 / Math.pow(obj.binary.length, 1);

		double mominv1 = imgmomNorm02 + imgmomNorm20;
		double mominv2 = (Math.pow((imgmomNorm02 - imgmomNorm20), 2) + (4 * Math
				.pow(imgmomNorm11, 2)));

		// d1 and d2 are 2π times the larger and smaller eigenvalue of the normalised moment
		// matrix; d2 can reach zero, which makes the logs below -Infinity or NaN until the guards
		// reset them.
		double d1 = 2 * Math.PI * (mominv1 + Math.sqrt(mominv2));
		double d2 = 2 * Math.PI * (mominv1 - Math.sqrt(mominv2));

		double momExt = Math.log(d1);
		double momDisp = 0.5 * Math.log(d1 * d2);
		double momElong = 0.5 * Math.log(d1 / d2);

		// Semi-axis lengths are sqrt(2(μ20 + μ02 ± sqrt((μ20 − μ02)² + 4μ11²)) / μ00); for example
		// μ20 = 8, μ02 = 2, μ11 = 0 and μ00 = 4 give a major axis of sqrt(8) ≈ 2.83 and a minor
		// axis of sqrt(2) ≈ 1.41.
		double semiMajorAxis = (2 * (imgmom20 + imgmom02 + Math.sqrt(Math.pow(
				(imgmom20 - imgmom02), 2) + 4
				* Math.pow(imgmom11, 2))));
		semiMajorAxis /= imgmom00;
		semiMajorAxis = Math.sqrt(semiMajorAxis);

		double semiMinorAxis = (2 * (imgmom20 + imgmom02 - Math.sqrt(Math.pow(
				(imgmom20 - imgmom02), 2) + 4 * Math.pow(imgmom11, 2))));
		semiMinorAxis /= imgmom00;
		semiMinorAxis = Math.sqrt(semiMinorAxis);

		// Orientation is half the arctangent of 2μ11/(μ20 − μ02), shifted by π/2 when the y spread
		// dominates; for example μ20 = 2, μ02 = 4, μ11 = 1 give atan(-1)/2 = -π/8, which becomes
		// 3π/8.
		double momOri = 2 * imgmom11 / (imgmom20 - imgmom02);
		momOri = Math.atan(momOri) / 2;
		if (imgmom02 > imgmom20) {
			if (momOri < 0) {
				momOri += (Math.PI / 2);
			} else {
				momOri -= (Math.PI / 2);
			}
		}

		// Degenerate objects, such as a single pixel or a straight line, produce NaN or infinite
		// values; these are stored as 0 so the table and HDF5 columns stay numeric.
		if (Double.isInfinite(momExt) || Double.isNaN(momExt)) {
			momExt = 0;
		}
		if (Double.isInfinite(momDisp) || Double.isNaN(momDisp)) {
			momDisp = 0;
		}
		if (Double.isInfinite(momElong) || Double.isNaN(momElong)) {
			momElong = 0;
		}
		if (Double.isInfinite(semiMajorAxis) || Double.isNaN(semiMajorAxis)) {
			semiMajorAxis = 0;
		}
		if (Double.isInfinite(semiMinorAxis) || Double.isNaN(semiMinorAxis)) {
			semiMinorAxis = 0;
		}
		if (Double.isInfinite(momOri) || Double.isNaN(momOri)) {
			momOri = 0;
		}

		result = new double[] { obj.binary.length, peri, meanX, meanY, objint,
				momExt, momDisp, momElong, semiMajorAxis, semiMinorAxis,
				momOri };

		return result;
	}

	/**
	 * Treats the array index of each object list as its frame number, writing the rows of every
	 * frame into the same table.
	 */
	public void writeRTMeas(ResultsTable rt, int imgNr,
			ArrayList<LabeledObject>[] allobjs) {

		for (int i = 0; i < allobjs.length; i++) {
			writeRTMeas(rt, imgNr, i, allobjs[i]);
		}

	}

	/**
	 * Adds one table row per object; incrementCounter must come before the addValue calls, because
	 * they fill the row the counter just opened.
	 */
	public void writeRTMeas(ResultsTable rt, int imgNr, int frameNr,
			ArrayList<LabeledObject> allobjs) {

		for (int i = 0; i < allobjs.size(); i++) {
			LabeledObject aobj = allobjs.get(i);

			double[] meas = executemeas(aobj);

			rt.incrementCounter();
			rt.addValue("img#", imgNr);
			rt.addValue("seq#", frameNr);
			rt.addValue("objlab", aobj.objIndex);

			rt.addValue("size", meas[0]);
			rt.addValue("peri", meas[1]);
			rt.addValue("mx", meas[2]);
			rt.addValue("my", meas[3]);
			rt.addValue("intensity", meas[4]);
			rt.addValue("extension", meas[5]);
			rt.addValue("dispersion", meas[6]);
			rt.addValue("elongation", meas[7]);
			rt.addValue("semi_long_axis", meas[8]);
			rt.addValue("semi_short_axis", meas[9]);
			rt.addValue("orientation", meas[10]);

		}// end i loop

	}

	/**
	 * Writes the feature names, then one dataset per frame from 0 to oc.nrframe - 1; the names and
	 * the meas_chunk group are created under rootgrp, so each call needs a group that does not
	 * already hold them.
	 */
	public void writeHDF5Meas(H5File h5file, Group rootgrp, int imgNr, ObjectCollection oc)
			throws Exception {
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_STRING, 256, Datatype.NATIVE, Datatype.NATIVE);
		long[] objdim = {featnr};
		long[] maxobjdim = objdim.clone();
		long[] chunksize = objdim.clone();
		// A one-dimensional dataset of featnr fixed-length 256-character strings; read returns an
		// array of that length, which is filled and written back.
		Dataset ds = h5file.createScalarDS("feat_name", rootgrp, dtype,
				objdim, maxobjdim, chunksize, 1, null);

		// write features name
		String[] fns = (String[]) ds.read();
		fns[0] = "img#";
		fns[1] = "seq#";
		fns[2] = "objlabel";
		fns[3] = "size";
		fns[4] = "peri";
		fns[5] = "mx";
		fns[6] = "my";
		fns[7] = "intensity";
		fns[8] = "extension";
		fns[9] = "dispersion";;
		fns[10] = "elongation";
		fns[11] = "semi_long_axis";
		fns[12] = "semi_short_axis";
		fns[13] = "orientation";
		
		ds.write(fns);

		// Frames with no objects are skipped, so they get no frame dataset and their numbers are
		// simply absent from meas_chunk.
		Group measgrp = h5file.createGroup("meas_chunk", rootgrp);//measurements on chunks of image
		int ss = oc.nrframe;
		for (int i = 0; i < ss; i++) {
				
			ArrayList<LabeledObject> curobjs = oc.getobjs(i);
			if(curobjs.size() > 0){
				writeHDF5Meas(h5file, measgrp, imgNr, i, curobjs);
			}
		}
	}

	/**
	 * Same layout as the ObjectCollection variant, but the frame number is the index into the
	 * array of object lists.
	 */
	public void writeHDF5Meas(H5File h5file, Group rootgrp, int imgNr,
			ArrayList<LabeledObject>[] allobjs) throws Exception {

		Datatype dtype = h5file.createDatatype(Datatype.CLASS_STRING, 256, Datatype.NATIVE, Datatype.NATIVE);
		long[] objdim = {featnr};
		long[] maxobjdim = objdim.clone();
		long[] chunksize = objdim.clone();
		Dataset ds = h5file.createScalarDS("feat_name", rootgrp, dtype,
				objdim, maxobjdim, chunksize, 1, null);

		// write features name
		String[] fns = (String[]) ds.read();
		fns[0] = "img#";
		fns[1] = "seq#";
		fns[2] = "objlabel";
		fns[3] = "size";
		fns[4] = "peri";
		fns[5] = "mx";
		fns[6] = "my";
		fns[7] = "intensity";
		fns[8] = "extension";
		fns[9] = "dispersion";;
		fns[10] = "elongation";
		fns[11] = "semi_long_axis";
		fns[12] = "semi_short_axis";
		fns[13] = "orientation";
		
		ds.write(fns);

		Group measgrp = h5file.createGroup("meas_chunk", rootgrp);//measurements on chunks of image
		for (int i = 0; i < allobjs.length; i++) {
			if(allobjs[i].size() > 0){
				writeHDF5Meas(h5file, measgrp, imgNr, i, allobjs[i]);
			}
		}

	}

	/**
	 * Writes one nrrow × featnr float table for a single frame, one row per object, using the same
	 * formulas as executemeas.
	 */
	public void writeHDF5Meas(H5File h5file, Group rootgrp, int imgNr,
			int seqNr, ArrayList<LabeledObject> allobjs) throws Exception {
		// compute the measurements

		int nrrow = allobjs.size();
		int nrcol = featnr;

		long[] objdim = { nrrow, nrcol};
		long[] maxdims = objdim.clone();
		// Chunk shape {1, 1} stores each cell as its own chunk; maxdims equal to dims keeps the
		// table fixed in size.
		long[] chunks = { 1, 1 };
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_FLOAT, 4, Datatype.NATIVE, 1);
		// The dataset name zero-pads the frame number to eight digits, so seqNr 7 gives
		// frame_00000007.
		Dataset ds = h5file.createScalarDS("frame_"+String.format("%08d", seqNr), rootgrp, dtype,
				objdim, maxdims, chunks, 1, null);

		// Row-major layout: feature c of object i sits at i * nrcol + c, so with 14 columns object
		// 2's mx (column 5) is element 33.
		float[] fds = new float[nrrow * nrcol];
		for (int i = 0; i < allobjs.size(); i++) {
			LabeledObject obj = allobjs.get(i);
			
			

			double periMeas = 0;
			double objint = 0;
			double meanX = 0;
			double meanY = 0;
			double sumX = 0;
			double sumY = 0;
			// Same two-pass centroid and moment computation as executemeas, repeated per object.
			for (int mc = 0; mc < obj.binary.length; mc++) {
				int x = obj.binary[mc][0];
				int y = obj.binary[mc][1];
				int pixint = obj.intensity[mc];
				objint += pixint;
				meanX += (x * pixint);
				meanY += (y * pixint);
				sumX += pixint;
				sumY += pixint;
			}
			objint /= obj.binary.length;
			meanX /= sumX;
			meanY /= sumY;

			double imgmom02 = 0;
			double imgmom20 = 0;
			double imgmom00 = 0;
			double imgmom11 = 0;
			double peri = 0;
			for (int mc = 0; mc < obj.binary.length; mc++) {
				int x = obj.binary[mc][0];
				int y = obj.binary[mc][1];
				int pixint = obj.intensity[mc];
				imgmom02 += Math.pow((x - meanX), 0) * Math.pow((y - meanY), 2);
				imgmom20 += Math.pow((x - meanX), 2) * Math.pow((y - meanY), 0);
				imgmom11 += Math.pow((x - meanX), 1) * Math.pow((y - meanY), 1);
				imgmom00 += Math.pow((x - meanX), 0) * Math.pow((y - meanY), 0);

			}

			double imgmomNorm02 = imgmom02 / Math.pow(obj.binary.length, 2);
			double imgmomNorm20 = imgmom20 / Math.pow(obj.binary.length, 2);
			double imgmomNorm11 = imgmom11 / Math.pow(obj.binary.length, 2);
			double imgmomNorm00 = imgmom00 / Math.pow(obj.binary.length, 1);

			double mominv1 = imgmomNorm02 + imgmomNorm20;
			double mominv2 = (Math.pow((imgmomNorm02 - imgmomNorm20), 2) + (4 * Math
					.pow(imgmomNorm11, 2)));

			double d1 = 2 * Math.PI * (mominv1 + Math.sqrt(mominv2));
			double d2 = 2 * Math.PI * (mominv1 - Math.sqrt(mominv2));

			double momExt = Math.log(d1);
			double momDisp = 0.5 * Math.log(d1 * d2);
			double momElong = 0.5 * Math.log(d1 / d2);

			double semiMajorAxis = (2 * (imgmom20 + imgmom02 + Math.sqrt(Math
					.pow((imgmom20 - imgmom02), 2) + 4
					* Math.pow(imgmom11, 2))));
			semiMajorAxis /= imgmom00;
			semiMajorAxis = Math.sqrt(semiMajorAxis);

			double semiMinorAxis = (2 * (imgmom20 + imgmom02 - Math.sqrt(Math
					.pow((imgmom20 - imgmom02), 2) + 4 * Math.pow(imgmom11, 2))));
			semiMinorAxis /= imgmom00;
			semiMinorAxis = Math.sqrt(semiMinorAxis);

			double momOri = 2 * imgmom11 / (imgmom20 - imgmom02);
			momOri = Math.atan(momOri) / 2;
			if (imgmom02 > imgmom20) {
				if (momOri < 0) {
					momOri += (Math.PI / 2);
				} else {
					momOri -= (Math.PI / 2);
				}
			}

			if (Double.isInfinite(momExt) || Double.isNaN(momExt)) {
				momExt = 0;
			}
			if (Double.isInfinite(momDisp) || Double.isNaN(momDisp)) {
				momDisp = 0;
			}
			if (Double.isInfinite(momElong) || Double.isNaN(momElong)) {
				momElong = 0;
			}
			if (Double.isInfinite(semiMajorAxis) || Double.isNaN(semiMajorAxis)) {
				semiMajorAxis = 0;
			}
			if (Double.isInfinite(semiMinorAxis) || Double.isNaN(semiMinorAxis)) {
				semiMinorAxis = 0;
			}
			if (Double.isInfinite(momOri) || Double.isNaN(momOri)) {
				momOri = 0;
			}

			

			

			// identifiers, size and centroid
			fds[i * nrcol + 0] = imgNr;
			// The seq# column takes each object's own frameNr, while the dataset name uses the
			// seqNr argument.
			fds[i * nrcol + 1] = obj.frameNr;
			fds[i * nrcol + 2] = obj.objIndex;
			fds[i * nrcol + 3] = obj.binary.length;
			fds[i * nrcol + 4] = (float) peri;
			fds[i * nrcol + 5] = (float) meanX;
			fds[i * nrcol + 6] = (float) meanY;

			// mean intensity
			fds[i * nrcol + 7] = (float) objint;
			// moment-based shape features
			fds[i * nrcol + 8] = (float) momExt;
			fds[i * nrcol + 9] = (float) momDisp;
			fds[i * nrcol + 10] = (float) momElong;
			fds[i * nrcol + 11] = (float) semiMajorAxis;
			
			fds[i * nrcol + 12] = (float) semiMinorAxis;
			fds[i * nrcol + 13] = (float) momOri;
		}

		// The whole frame is written in one call once every row is filled; the buffer is then
		// dropped and garbage collection requested.
		ds.write(fds);
		fds = null;
		IJ.freeMemory();Runtime.getRuntime().gc();
	}
	
	
	
	}
