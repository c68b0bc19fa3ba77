package DImage.Measurement;

import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.measure.ResultsTable;

import java.util.ArrayList;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class StandardMotilityMeas {

	private int featnr = 14;
	private DImageMeasurement dMeas = new DImageMeasurement();
	private int width, height;

	public StandardMotilityMeas(int width, int height) {
		this.width = width;
		this.height = height;
	}

	private ArrayList<double[]> masscenter(ArrayList<LabeledObject> cbpath) {
		ArrayList<double[]> result = new ArrayList<double[]>();
		for (int i = 0; i < cbpath.size(); i++) {
			LabeledObject cb = cbpath.get(i);
			// An object whose center cannot be measured is left out, so the list can be shorter
			// than cbpath.
			try {
				double mcx = dMeas.MassCenterX(cb);
				double mcy = dMeas.MassCenterY(cb);

				double[] mc = { mcx, mcy };
				result.add(mc);
			}
			catch (Exception e) {
			}
		}
		return result;
	}

	private double[] executemeas(LabeledObject pobj, LabeledObject cobj, LabeledObject nobj) {

		DImageMeasurement dmeas = new DImageMeasurement();
		double[] mc = {dmeas.MassCenterX(cobj), dmeas.MassCenterY(cobj)};
		double mcx = mc[0];
		double mcy = mc[1];
		double pinangle = 0.0;

		double preposshift = 0.0;
		double nextposshift = 0.0;
		double jumpposshift = 0.0;
		double motionlinearity = 0.0;
		double inangle = 0.0;
		double dirchange = 0.0;

		double[] premc = {dmeas.MassCenterX(pobj), dmeas.MassCenterY(pobj)};
		double premcx = premc[0];
		double premcy = premc[1];

		preposshift = Math.sqrt(Math.pow(mcx - premcx, 2) + Math.pow(mcy - premcy, 2));

		double[] nextmc = { dmeas.MassCenterX(nobj), dmeas.MassCenterY(nobj) };
		double nextmcx = nextmc[0];
		double nextmcy = nextmc[1];
		nextposshift = Math.sqrt(Math.pow(mcx - nextmcx, 2) + Math.pow(mcy - nextmcy, 2));
		jumpposshift = Math.sqrt(Math.pow(premcx - nextmcx, 2) + Math.pow(premcy - nextmcy, 2));
		motionlinearity = jumpposshift / (preposshift + nextposshift);
		// NaN comes from 0/0, when the object sits still across all three frames; a still object
		// counts as fully linear (1.0).
		if (Double.isNaN(motionlinearity)) {
			motionlinearity = 1.0;
		}

		// atan loses the quadrant: moves of (1,1) and (-1,-1) both give π/4. A zero X move gives
		// ±π/2, or NaN if Y is also unchanged.
		inangle = Math.atan((nextmcy - mcy) / (nextmcx - mcx));
		// pinangle starts at 0.0 on every call; writeRTMeas takes dir_change from the path's
		// previous angle instead.
		dirchange = inangle - pinangle;
		pinangle = inangle;

		double curlineshift = preposshift + nextposshift;
		double strlineshift = jumpposshift / 2;

		// measurement matrix
		// legend:
		// mx -> mass center X
		// my -> mass center Y
		// pos_shift -> position_shift, Euclidean distance between current center and previous center
		// motion_linear -> motion_linearity, jump shift / (pre shift + next shift)
		// instant_angel -> instant_angel, arctan of center move y/x
		// dir_change -> direction change, difference between adjacent instant angel
		// curvilinear_shift -> curvilinear shift, sum of pre shift and next shift
		// straight_shift -> straight shift, jumpshift/2
		// foward_prog -> forward progression, straight shift / curvilinear shift
		double[] result = new double[9];
		// Rows whose center has an X or Y of exactly 0.0 keep all nine values at 0.0.
		if ((mcx != 0.0) && (mcy != 0.0)) {
			result[0] = mcx;
			result[1] = mcy;
			result[2] = preposshift;
			result[3] = motionlinearity;
			result[4] = inangle;
			result[5] = dirchange;
			result[6] = curlineshift;
			result[7] = strlineshift;
			// Example: pre shift 3, next shift 3, jump 6 gives linearity 1, straight 3, forward
			// 0.5. A zero curvilinear shift gives NaN.
			result[8] = (strlineshift / curlineshift);
		}
		return result;
	}

	/**
	 * Writes one row per object for every path, with no minimum path length.
	 */
	public void writeRTMeas(ResultsTable rt, int imgNr, ArrayList<LabeledObject>[] cbpaths) {
		for (int i = 0; i < cbpaths.length; i++) {
			writeRTMeas(rt, imgNr, i, cbpaths[i]);
		}
	}

	public void writeRTMeas(ResultsTable rt, int imgNr, int pathind, ArrayList<LabeledObject> cbpath) {
		double pinangle = 0.0;
		for (int j = 0; j < cbpath.size(); j++) {

			LabeledObject cobj = cbpath.get(j);
			// Previous and next default to the current object. At j = 0 both stay as the object
			// itself, even on longer paths, so all its shifts are 0. The last object gets no next
			// object.
			LabeledObject pobj = cbpath.get(j);
			LabeledObject nobj = cbpath.get(j);

			if (j - 1 >= 0) {
				pobj = cbpath.get(j - 1);
				if (j + 1 < cbpath.size()) {
					nobj = cbpath.get(j + 1);
				}
			}

			double[] meas = executemeas(pobj, cobj, nobj);
			// dir_change: the change from the last defined angle on this path (the first from 0)
			meas[5] = meas[4] - pinangle;
			if (!Double.isNaN(meas[4])) pinangle = meas[4];
			rt.incrementCounter();
			rt.addValue("img#", imgNr);
			rt.addValue("path#", pathind);
			rt.addValue("frame#", cobj.frameNr);
			rt.addValue("objind", cobj.objIndex);
			rt.addValue("mx", meas[0]);
			rt.addValue("my", meas[1]);
			rt.addValue("pos_shift", meas[2]);
			rt.addValue("motion_linear", meas[3]);
			rt.addValue("instant_angel", meas[4]);
			rt.addValue("dir_change", meas[5]);
			rt.addValue("curvilinear_shift", meas[6]);
			rt.addValue("straight_shift", meas[7]);
			rt.addValue("foward_prog", meas[8]);
		}
		IJ.freeMemory();
		Runtime.getRuntime().gc();
	}

	public void writeHDF5Meas(H5File h5file, Group rootgrp, int imgNr, ArrayList<LabeledObject>[] cbpaths) throws Exception {

		/*
		 * create a string dataset holding the feature names
		 */
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_STRING, 256, Datatype.NATIVE, Datatype.NATIVE);
		// featnr must equal the number of names below and the number of columns per row.
		long[] objdim = { featnr };
		long[] maxobjdim = objdim.clone();
		long[] chunksize = objdim.clone();
		Dataset ds = h5file.createScalarDS("feat_name", rootgrp, dtype, objdim, maxobjdim, chunksize, 1, null);
		String[] fns = (String[]) ds.read();
		fns[0] = "img#";
		fns[1] = "path#";
		fns[2] = "seq#";
		fns[3] = "objlabel#";
		fns[4] = "mx";
		fns[5] = "my";
		fns[6] = "pos_shift";
		fns[7] = "motion_linear";
		fns[8] = "instant_angel";
		fns[9] = "dir_change";
		fns[10] = "curvilinear_shift";
		fns[11] = "straight_shift";
		fns[12] = "forward_prog";
		fns[13] = "ocp_area";
		ds.write(fns);

		// one dataset per path with more than 3 objects
		Group measgrp = h5file.createGroup("meas_chunk", rootgrp);
		for (int i = 0; i < cbpaths.length; i++) {
			// Paths with 3 or fewer objects get no dataset, so the path indices in dataset names
			// can have gaps.
			if (cbpaths[i].size() > 3) {
				writeHDF5Meas(h5file, measgrp, imgNr, i, cbpaths[i]);
			}
		}
	}

	public void writeHDF5Meas(H5File h5file, Group rootgrp, int imgNr, int pathind, ArrayList<LabeledObject> cbpath) throws Exception {

		int nrrow = cbpath.size();
		int nrcol = featnr;
		long[] objdim = { nrrow, nrcol };
		long[] maxdims = objdim.clone();
		long[] chunks = { 1, 1 };
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_FLOAT, 4, Datatype.NATIVE, 1);
		// The index is zero-padded to 8 digits, e.g. 42 becomes "path_00000042".
		Dataset ds = h5file.createScalarDS("path_" + String.format("%08d", pathind), rootgrp, dtype, objdim, maxdims, chunks, 1, null);
		// Row-major layout: feature k of object j is at j * nrcol + k.
		float[] fds = new float[nrrow * nrcol];

		ArrayList<double[]> allmc = masscenter(cbpath);

		double pinangle = 0.0;
		// Every object pixel must satisfy 0 <= x < width and 0 <= y < height, or the indexing
		// throws.
		boolean[][] ocp = new boolean[this.width][this.height];
		double ocpc = 0.0;

		for (int j = 0; j < cbpath.size(); j++) {

			LabeledObject cb = cbpath.get(j);
			for (int[] c : cb.binary) {
				int x = c[0];
				int y = c[1];
				// Each pixel is counted once over the whole path, so ocp_area never decreases from
				// one row to the next.
				if (!ocp[x][y]) {
					ocp[x][y] = true;
					ocpc++;
				}
			}

			double[] mc = allmc.get(j);
			double mcx = mc[0];
			double mcy = mc[1];

			double preposshift = 0.0;
			double nextposshift = 0.0;
			double jumpposshift = 0.0;
			double motionlinearity = 0.0;
			double inangle = 0.0;
			double dirchange = 0.0;

			// The first object keeps every motion value at 0.0. The last object gets only its
			// previous shift.
			if (j - 1 >= 0) {
				double[] premc = allmc.get(j - 1);
				double premcx = premc[0];
				double premcy = premc[1];
				preposshift = Math.sqrt(Math.pow(mcx - premcx, 2) + Math.pow(mcy - premcy, 2));
				if (j + 1 < cbpath.size()) {
					double[] nextmc = allmc.get(j + 1);
					double nextmcx = nextmc[0];
					double nextmcy = nextmc[1];
					nextposshift = Math.sqrt(Math.pow(mcx - nextmcx, 2) + Math.pow(mcy - nextmcy, 2));
					jumpposshift = Math.sqrt(Math.pow(premcx - nextmcx, 2) + Math.pow(premcy - nextmcy, 2));
					motionlinearity = jumpposshift / (preposshift + nextposshift);
					if (Double.isNaN(motionlinearity)) {
						motionlinearity = 1.0;
					}

					inangle = Math.atan((nextmcy - mcy) / (nextmcx - mcx));
					dirchange = inangle - pinangle;
					// pinangle carries over between objects, so the first angle is compared
					// against 0.0.
					pinangle = inangle;
				}
			}

			double curlineshift = preposshift + nextposshift;
			double strlineshift = jumpposshift / 2;

			// measurement matrix
			// legend:
			// mx -> mass center X
			// my -> mass center Y
			// pos_shift -> position_shift, Euclidean distance between current center and previous center
			// motion_linear -> motion_linearity, jump shift / (pre shift + next shift)
			// instant_angel -> instant_angel, arctan of center move y/x
			// dir_change -> direction change, difference between adjacent instant angel
			// curvilinear_shift -> curvilinear shift, sum of pre shift and next shift
			// straight_shift -> straight shift, jumpshift/2
			// forward_prog -> forward progression, straight shift / curvilinear shift
			// ocp_area -> occupied area, number of distinct pixels covered by the path so far

			if ((mcx != 0.0) && (mcy != 0.0)) {
				// Only reached when neither center coordinate is exactly 0.0; other rows stay all
				// zeros.
				fds[j * nrcol + 0] = (float) imgNr;
				fds[j * nrcol + 1] = (float) pathind;
				fds[j * nrcol + 2] = (float) cb.frameNr;
				fds[j * nrcol + 3] = (float) cb.objIndex;
				fds[j * nrcol + 4] = (float) mcx;
				fds[j * nrcol + 5] = (float) mcy;
				fds[j * nrcol + 6] = (float) preposshift;
				fds[j * nrcol + 7] = (float) motionlinearity;
				fds[j * nrcol + 8] = (float) inangle;
				fds[j * nrcol + 9] = (float) dirchange;
				fds[j * nrcol + 10] = (float) curlineshift;
				fds[j * nrcol + 11] = (float) strlineshift;
				fds[j * nrcol + 12] = (float) (strlineshift / curlineshift);
				fds[j * nrcol + 13] = (float) ocpc;
			}
		}
		ds.write(fds);
		fds = null;
		ocp = null;

		IJ.freeMemory();
		Runtime.getRuntime().gc();
	}
}
