/*
 * Links objects backward through the frames by pixel overlap. Starting from the last frame, each
 * unvisited object seeds a path. Each step appends the object in the previous frame with the
 * highest Jaccard index among those whose mass centers lie within maxdist. When no object
 * qualifies, one frame is skipped and overlap is scored with gappenalty applied. init fills the
 * visited flags and mass-center tables that getAllPaths, tracking and maximumji rely on, so init
 * must run before any tracking.
 */
package DImage.Tracking;

import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import ij.IJ;

import java.util.ArrayList;

/**
 * Tracking algorithm
 * 
 * 1. Automatic tracking: from the top
 * 
 */
public class OverlapRatioTracking {
	
	private final ArrayList<LabeledObject>[] allobjs; // [0-frame]->[objects]
	private final int imgWidth, imgHeight;
	/**
	 * Jaccard index a candidate must exceed, after any gap penalty, to be linked.
	 */
	public double minji = 0.4;
	/**
	 * Multiplies the overlap score when linking across a skipped frame; with 0.8 a raw index must
	 * exceed 0.5 to clear minji 0.4.
	 */
	private double gappenalty = 0.8;

	private ArrayList<boolean[]> visited; // [0-frame]->[0-objidx]
	private ArrayList<double[][]> allmcs; // [0-frame]->[0-objidx]->mcx,mcy
	public int minlength = 3;
	public double maxdist = 30;

	/**
	 * 
	 * @param allobjs
	 *            object number-consistent objects
	 * @throws Exception
	 */
	public OverlapRatioTracking(ObjectCollection allobjs, int imgWidth,
			int imgHeight) throws Exception {
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		// One slot per frame from 0 to nrframe - 1, filled with that frame's objects.
		this.allobjs = new ArrayList[allobjs.nrframe];
		for (int i = 0; i < allobjs.nrframe; i++)
			this.allobjs[i] = allobjs.getobjs(i);
		init();
	}

	/**
	 * 
	 * @param completeobjs
	 *            Arraylist<Labeledobject> with lower index in earlier element
	 */
	public OverlapRatioTracking(ArrayList<LabeledObject>[] completeobjs,
			int imgWidth, int imgHeight) {
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		// Keeps the caller's array; init builds the flags and mass centers from it.
		this.allobjs = completeobjs;
		init();
	}

	/**
	 * initiate visited and mass center calculation
	 */
	private void init() {
		DImageMeasurement ameas = new DImageMeasurement();

		this.visited = new ArrayList<boolean[]>();
		this.allmcs = new ArrayList<double[][]>();
		// Mass centers are computed once here; maximumji reads them by frameNr and objIndex
		// instead of remeasuring.
		for (int i = 0; i < allobjs.length; i++) {
			visited.add(new boolean[allobjs[i].size()]);

			double[][] mcs = new double[allobjs[i].size()][2];
			for (int j = 0; j < allobjs[i].size(); j++) {
				mcs[j][0] = ameas.MassCenterX(allobjs[i].get(j));
				mcs[j][1] = ameas.MassCenterY(allobjs[i].get(j));
			}
			allmcs.add(mcs);
		}
	}

	public ArrayList<LabeledObject>[] getAllPaths() {

		ArrayList<ArrayList<LabeledObject>> temppaths = new ArrayList<ArrayList<LabeledObject>>();

		for (int i = allobjs.length - 1; i >= 0; i--) {

			for (int j = 0; j < allobjs[i].size(); j++) {
				LabeledObject aobj = allobjs[i].get(j);
				if (!visited.get(aobj.frameNr)[aobj.objIndex]) {
					ArrayList<LabeledObject> newpath = tracking(aobj, allobjs);
					/* activate garbage collection */
					Runtime.getRuntime().gc();

					// Paths must be longer than minlength; with 3, a 3-object path is discarded.
					if (newpath.size() > minlength) {
						temppaths.add(newpath);
					}
				}
			}
			/* progress */
			IJ.showProgress(((double) allobjs.length - i)
					/ ((double) allobjs.length));
		}

		ArrayList<LabeledObject>[] allpaths = new ArrayList[temppaths.size()];
		for (int i = 0; i < temppaths.size(); i++)
			allpaths[i] = temppaths.get(i);
		return allpaths;
	}

	/**
	 * Candidates are not filtered by visited, so an object already on an earlier path can be
	 * linked again. Only the seed check in getAllPaths uses the flags.
	 */
	private ArrayList<LabeledObject> tracking(LabeledObject aobj,
			ArrayList<LabeledObject>[] allobjs) {
		ArrayList<LabeledObject> path = new ArrayList<LabeledObject>();
		path.add(aobj);
		visited.get(aobj.frameNr)[aobj.objIndex] = true;

		boolean go = true;
		int link = -1;
		/* backward list */
		int seqnr = aobj.frameNr;
		do {
			seqnr = aobj.frameNr - 1;
			if (seqnr >= 0) {
				link = maximumji(aobj, allobjs[seqnr], minji, maxdist, 1);
				if (link >= 0) {
					aobj = allobjs[seqnr].get(link);

					path.add(aobj);
					visited.get(aobj.frameNr)[aobj.objIndex] = true;
				} else {
					// No direct predecessor was found, so the frame two back is tried once, with
					// overlap scaled by gappenalty.
					seqnr = aobj.frameNr - 2;

					if (seqnr >= 0) {
						link = maximumji(aobj, allobjs[seqnr], minji, maxdist,
								gappenalty);
						if (link >= 0) {
							aobj = allobjs[seqnr].get(link);

							path.add(aobj);
							visited.get(aobj.frameNr)[aobj.objIndex] = true;

							IJ.log("gap added at seqnr:" + aobj.frameNr
									+ " obj:" + aobj.objIndex);
						} else {
							// Neither the previous frame nor the one before it has a match, so the
							// path ends.
							go = false;
						}
					} else {
						go = false;
					}
				}
			} else {
				go = false;
			}

		} while (go);
		return path;
	}

	/**
	 * 
	 * @param aobj
	 * @param bobjs
	 * @param maxdist
	 *            maximum allowed distance
	 * @return object index in bobjs largest jaccard index
	 */
	private int maximumji(LabeledObject aobj, ArrayList<LabeledObject> bobjs,
			double minji, double maxdist, double penalty) {
		int link = -1;
		// Double.MIN_VALUE is the smallest positive double, so any positive score beats it; the
		// minji test is what really limits links. Among equal scores the first index stays.
		double maxji = Double.MIN_VALUE;
		double curji = 0;
		double curdist = Double.MAX_VALUE;
		for (int i = 0; i < bobjs.size(); i++) {
			LabeledObject bobj = bobjs.get(i);

			double cmx = allmcs.get(aobj.frameNr)[aobj.objIndex][0];
			double cmy = allmcs.get(aobj.frameNr)[aobj.objIndex][1];
			double nmx = allmcs.get(bobj.frameNr)[bobj.objIndex][0];
			double nmy = allmcs.get(bobj.frameNr)[bobj.objIndex][1];
			curdist = Math.sqrt(Math.pow((cmx - nmx), 2)
					+ Math.pow((cmy - nmy), 2));
			// The distance limit is inclusive here: a mass center exactly maxdist away is still
			// scored.
			if (curdist <= maxdist) {
				curji = jaccardindex(aobj, bobj) * penalty;
				if (curji > maxji && curji > minji) {
					maxji = curji;
					link = i;
				}
			}
		}

		return link;
	}

	/**
	 * 
	 * @param aobj
	 * @param bobj
	 * @return jaccard index of two objects
	 */
	private double jaccardindex(LabeledObject aobj, LabeledObject bobj) {
		// Builds a width × height mask, so every pixel coordinate of both objects must lie inside
		// the image. Each object's pixel list must also hold no duplicates, or the counts are
		// skewed. Example: 10 pixels in aobj and 8 in bobj with 4 shared give union 10 + 4 = 14
		// and index 4/14 ≈ 0.29.
		int[][] map = new int[imgWidth][imgHeight];
		double intersection = 0;
		double unionsection = 0;

		int x = -1;
		int y = -1;
		for (int i = 0; i < aobj.binary.length; i++) {
			x = aobj.binary[i][0];
			y = aobj.binary[i][1];
			map[x][y] = 1;
			unionsection++;
		}

		for (int j = 0; j < bobj.binary.length; j++) {
			x = bobj.binary[j][0];
			y = bobj.binary[j][1];
			if (map[x][y] == 1)
				intersection++;
			else
				unionsection++;
		}

		map = null;
		// Returns NaN (0/0) when both objects have no pixels.
		return intersection / unionsection;
	}
}
