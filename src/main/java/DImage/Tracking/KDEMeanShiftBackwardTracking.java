/*
 * Links segmented objects across frames by walking backward in time. Each object not yet on a path
 * seeds one, and a kernel mean shift of that object's point module over the previous frame's pixel
 * values picks the nearest earlier object to append. init builds the visited flags that
 * getAllPaths both reads and sets, so they are shared by every path of a run. After one
 * getAllPaths call every object is marked visited, and a second call on the same instance returns
 * an empty array. Paths that are too short or that mostly reuse objects from earlier paths are
 * dropped.
 */
package DImage.Tracking;

import DImage.Maths.DensityEstimation;
import DImage.Maths.GaussianNPDensityKernel;
import DImage.Maths.LinearAlgebra;
import DImage.Maths.Statistics;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class KDEMeanShiftBackwardTracking {

	/**
	 * Helper instances used by meanshift for vector arithmetic, the norm and the kernel value, and
	 * by getnextobj to turn an object into its point module.
	 */
	LinearAlgebra aLinear = new LinearAlgebra();
	Statistics aStat = new Statistics();
	GaussianNPDensityKernel aGaussianNPKernel = new GaussianNPDensityKernel(3, 0);
	DensityEstimation aDensityEstimator = new DensityEstimation();

	private final ArrayList<LabeledObject>[] allobjs; // [0-frame]->[objects]
	private final int imgWidth, imgHeight;

	/**
	 * Set to true once an object joins a path; indexed by the object's own frameNr and objIndex,
	 * so those fields must match the object's position in allobjs.
	 */
	private ArrayList<boolean[]> visited; // [0-frame]->[0-objidx]
	private ArrayList<double[][]> allmcs; // [0-frame]->[0-objidx]->mcx,mcy
	private final ImageStack orgStack;
	/**
	 * minlength is the fewest objects a kept path may have; maxdist is the largest distance
	 * LocateObject accepts between the mean-shift target and a mass center.
	 */
	public int minlength = 3;
	public double maxdist = 30;
	public double gappenalty = 0.8;
	public boolean allowgap = false;

	/**
	 * 
	 * 
	 * @param allobjs
	 *            object number-consistent objects
	 * @throws Exception
	 */
	public KDEMeanShiftBackwardTracking(ObjectCollection allobjs,
			ImageStack orgStack) throws Exception {
		this.imgWidth = orgStack.getWidth();
		this.imgHeight = orgStack.getHeight();

		// Fills one array slot per frame, 0 to nrframe - 1, with that frame's object list from the
		// collection.
		this.allobjs = new ArrayList[allobjs.nrframe];
		for (int i = 0; i < allobjs.nrframe; i++) {
			this.allobjs[i] = allobjs.getobjs(i);
		}
		this.orgStack = orgStack;
		init();
	}

	/**
	 * 
	 * 
	 * @param allobjs
	 *            Arraylist<Labeledobject> with lower index in earlier element
	 */
	public KDEMeanShiftBackwardTracking(ArrayList<LabeledObject>[] allobjs,
			ImageStack orgStack) {
		this.imgWidth = orgStack.getWidth();
		this.imgHeight = orgStack.getHeight();

		// Stores the caller's array as given; init then sizes the visited flags and mass-center
		// tables from it.
		this.allobjs = allobjs;
		this.orgStack = orgStack;
		init();
	}

	/**
	 * initiate visited and mass center calculation
	 */
	private void init() {
		DImageMeasurement ameas = new DImageMeasurement();

		this.visited = new ArrayList<boolean[]>();
		this.allmcs = new ArrayList<double[][]>();
		// Builds one visited array and one mass-center table per frame, each sized to that frame's
		// object count, so an empty frame gets zero-length arrays.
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

	/**
	 * Seeds frames from last to first and follows each seed backward one frame at a time until no
	 * object is close enough or frame 0 is passed. Each returned path is therefore ordered from
	 * latest to earliest frame. Objects already on another path may still be appended; they are
	 * counted in ovcount.
	 */
	public ArrayList<LabeledObject>[] getAllPaths() throws Exception {

		ArrayList<ArrayList<LabeledObject>> temppaths = new ArrayList<ArrayList<LabeledObject>>();
		for (int i = allobjs.length - 1; i >= 0; i--) {

			for (int j = 0; j < allobjs[i].size(); j++) {
				LabeledObject aobj = allobjs[i].get(j);
				if (!visited.get(aobj.frameNr)[aobj.objIndex]) {
					ArrayList<LabeledObject> path = new ArrayList<LabeledObject>();
					path.add(aobj);

					visited.get(aobj.frameNr)[aobj.objIndex] = true;

					boolean go = true;
					int link = -1;
					/* backward list */
					int seqnr = aobj.frameNr;

					double ovcount = 0;
					do {
						// The predecessor frame is taken from the current object's frameNr, not
						// from the outer loop index, so the walk always steps back from where the
						// last link landed.
						seqnr = aobj.frameNr - 1;
						if (seqnr >= 0) {
							// ImageStack processors are numbered from 1, so frame seqnr, counted
							// from 0, is read at seqnr + 1.
							link = getnextobj(aobj, allobjs[seqnr],
									orgStack.getProcessor(seqnr + 1), maxdist,
									1);
							if (link >= 0) {
								aobj = allobjs[seqnr].get(link);

								if (visited.get(aobj.frameNr)[aobj.objIndex])
									ovcount++;

								path.add(aobj);
								visited.get(aobj.frameNr)[aobj.objIndex] = true;
							} else {
								/* when no more nearby objects, quit */
								go = false;

							}
						} else {
							go = false;
						}
					} while (go);

					// With minlength 3, a 4-object path with 2 reused objects gives 2/4 = 0.5 and
					// is dropped, while a 3-object path with 1 reused object gives 0.33 and is
					// kept.
					if (path.size() >= minlength
							&& ovcount / path.size() < 0.5) {
						temppaths.add(path);
					}
				}
			}
		}

		// Copies the kept paths into a plain array in the order they were found.
		ArrayList<LabeledObject>[] allpaths = new ArrayList[temppaths.size()];
		for (int i = 0; i < temppaths.size(); i++) {
			allpaths[i] = temppaths.get(i);
		}
		return allpaths;
	}

	/***
	 * meanshift algorithm
	 */
	private double[] meanshift(double[][] module, double h, double[] xmdv) {
		// Each row of module is a sample point weighted by the negated kernel value of its
		// distance to xmdv divided by h. The result is the weighted mean of the rows minus xmdv,
		// i.e. the step toward the local density peak. The negation is in both sums and cancels in
		// the ratio: for two rows of equal weight the result is their midpoint minus xmdv.
		double sumtop[] = new double[module[0].length];
		double sumbottom = 0;
		/* x-x[i] */
		for (int i = 0; i < module.length; i++) {

			double curVector[] = new double[module[0].length];
			for (int m = 0; m < module[0].length; m++)
				curVector[m] = module[i][m];
			double curInjection[] = aLinear.inner_minus(xmdv, curVector);
			curInjection = aLinear.inner_division(curInjection, h);
			/* K'(norm(x-x[i]/h)) */
			double kernelresult = -1
					* aGaussianNPKernel.estimate(aStat.norm(curInjection));
			curVector = aLinear.inner_multiple(curVector, kernelresult);
			sumbottom += kernelresult;

			/* sumtop */
			for (int m = 0; m < module[0].length; m++) {
				sumtop[m] += curVector[m];
			}
		}

		double[] result = aLinear.inner_division(sumtop, sumbottom);
		result = aLinear.inner_minus(result, xmdv);
		return result;
	}

	/***
	 * meta-image meanshift on cell image with probability Gaussian kernel
	 */
	private double[] KDEMeanShiftTrackingMeta(double startVector[],
			double[][] module, int[][] orgImage) {
		// Takes one step with bandwidth 10, then repeats while the first three shift components,
		// each times 10, all round to nonzero values and counter is at most 30. That allows 32
		// steps at most. Module rows therefore need at least three columns.
		double[] shiftVector = meanshift(module, 10, startVector);
		double[] nextVector = aLinear.inner_plus(startVector, shiftVector);
		int[] nextPoint = new int[2];
		nextPoint[0] = (int) nextVector[0]; // x
		nextPoint[1] = (int) nextVector[1]; // y

		int counter = 0;
		while ((Math.round(shiftVector[0] * 10) != 0)
				&& (Math.round(shiftVector[1] * 10) != 0)
				&& (Math.round(shiftVector[2] * 10) != 0) && (counter <= 30)) {
			startVector = nextVector;
			shiftVector = meanshift(module, 10, startVector);
			nextVector = aLinear.inner_plus(startVector, shiftVector);
			// Inside the loop the third component is replaced by the pixel value at the new
			// integer x and y from getIntArray, which is indexed [x][y]. A position outside the
			// image raises an array index exception.
			nextVector[2] = orgImage[(int) nextVector[0]][(int) nextVector[1]];
			nextPoint[0] = (int) nextVector[0];
			nextPoint[1] = (int) nextVector[1];
			counter += 1;
		}
		return nextVector;
	}

	/**
	 * 
	 * @param aobj
	 * @param preobjs
	 * @param maxdist
	 * @return index of the object in preobjs nearest to the point the mean
	 *         shift from aobj reaches, or -1
	 */
	private int getnextobj(LabeledObject aobj, ArrayList<LabeledObject> preobjs,
			ImageProcessor preIP, double maxdist, double penalty) {
		int link = -1;
		double[][] module = aDensityEstimator.ConvertObjectToModule(aobj);
		// The search starts at the module's first row and runs against the previous frame's
		// pixels, so the point drifts toward where the object's mass sits in that frame.
		double[] startVector = new double[module[0].length];
		for (int i = 0; i < module[0].length; i++) {
			startVector[i] = module[0][i];

		}

		double[] nextVector = KDEMeanShiftTrackingMeta(startVector, module,
				preIP.getIntArray());
		link = LocateObject(nextVector, aobj, preobjs, maxdist);
		return link;
	}

	/**
	 * Distances are measured from the mean-shift target pinPoint (x, y). Returns the first object
	 * with the smallest distance below maxdist, or -1 if there is none or the list is empty.
	 */
	private int LocateObject(double[] pinPoint, LabeledObject aobj,
			ArrayList<LabeledObject> allObjects, double maxdist) {
		DImageMeasurement aMeas = new DImageMeasurement();
		double minDist = Double.POSITIVE_INFINITY;
		double maxOver = 0;
		// Only the first two components of pinPoint are used, as x and y; the mass centers are
		// recomputed on each call.
		double cx = pinPoint[0];
		double cy = pinPoint[1];
		int index = -1;
		for (int i = 0; i < allObjects.size(); i++) {
			LabeledObject curObject = allObjects.get(i);
			double curX = aMeas.MassCenterX(curObject);
			double curY = aMeas.MassCenterY(curObject);
			double curDist = Math.sqrt(Math.pow((curX - cx), 2)
					+ Math.pow((curY - cy), 2));
			// With maxdist 30 and distances 12, 40 and 12, index 0 is returned: 40 fails the
			// limit, and the second 12 is not strictly smaller.
			if ((curDist < minDist) && (curDist < maxdist)) {
				minDist = curDist;
				index = i;
			}

		}

		return index;
	}

}
