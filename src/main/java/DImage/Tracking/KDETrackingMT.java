/*
 * Builds the same backward mean-shift paths as a sequential search, but runs one Tracker per
 * unvisited seed object of a frame in parallel. Frames are processed one after another from last
 * to first, and getAllPaths waits for all of a frame's trackers before moving on. All trackers
 * share the outer visited flags, the object lists and the image stack. Each tracker marks what it
 * links, so later frames skip objects already claimed. Progress is reported to the ImageJ progress
 * bar.
 */
package DImage.Tracking;

import DImage.Maths.DensityEstimation;
import DImage.Maths.GaussianNPDensityKernel;
import DImage.Maths.LinearAlgebra;
import DImage.Maths.Statistics;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import ij.IJ;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Tracking algorithm
 * 
 * 1. Automatic tracking: from the top
 * 
 */
public class KDETrackingMT {

	private final ArrayList<LabeledObject>[] allobjs; // [0-frame]->[objects]
	private final int imgWidth, imgHeight;

	/**
	 * Shared with every Tracker by reference; trackers set flags in it while running concurrently.
	 */
	private ArrayList<boolean[]> visited; // [0-frame]->[0-objidx]
	private ArrayList<double[][]> allmcs; // [0-frame]->[0-objidx]->mcx,mcy
	private final ImageStack orgStack;
	/**
	 * minlength, gappenalty and maxdist are copied into each Tracker when it is built, so changes
	 * after getAllPaths has started do not reach the trackers already created.
	 */
	public int minlength = 3;
	public double maxdist = 30;
	public double gappenalty = 0.8;
	public boolean allowgap = false;

	/**
	 * 
	 * @param allobjs
	 *            object number-consistent objects
	 * @throws Exception
	 */
	public KDETrackingMT(ObjectCollection allobjs, ImageStack orgStack)
			throws Exception {
		this.imgWidth = orgStack.getWidth();
		this.imgHeight = orgStack.getHeight();

		// Takes nrframe per-frame object lists from the collection into an array indexed from 0.
		this.allobjs = new ArrayList[allobjs.nrframe];
		for (int i = 0; i < allobjs.nrframe; i++) {
			this.allobjs[i] = allobjs.getobjs(i);
		}
		this.orgStack = orgStack;
		init();
	}

	/**
	 * 
	 * @param allobjs
	 *            Arraylist<Labeledobject> with lower index in earlier element
	 */
	public KDETrackingMT(ArrayList<LabeledObject>[] allobjs, ImageStack orgStack) {
		this.imgWidth = orgStack.getWidth();
		this.imgHeight = orgStack.getHeight();

		// Keeps the caller's array; init then sizes the per-frame flags and mass-center tables
		// from it.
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
		// One flag array and one mass-center table per frame, sized to its object count.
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

	public ArrayList<LabeledObject>[] getAllPaths() throws Exception {

		ArrayList<ArrayList<LabeledObject>> temppaths = new ArrayList<ArrayList<LabeledObject>>();

		// The visited test below runs before any tracker of this frame starts, so seeds within one
		// frame are distinct. Objects reached by their paths can still be seeded if they lie in
		// earlier frames and stay unvisited.
		for (int i = allobjs.length - 1; i >= 0; i--) {
			ArrayList<Tracker> alltrackers = new ArrayList<Tracker>();
			for (int j = 0; j < allobjs[i].size(); j++) {
				LabeledObject aobj = allobjs[i].get(j);
				if (!visited.get(aobj.frameNr)[aobj.objIndex]) {
					Tracker tracker = new Tracker(aobj, allobjs, orgStack,
							imgWidth, imgHeight, visited, allmcs, minlength,
							gappenalty, maxdist);
					tracker.allowgap = allowgap;
					alltrackers.add(tracker);
				}
			}

			/* track all unvisited objects of this frame in parallel */
			ExecutorService executor = Executors.newFixedThreadPool(Runtime
					.getRuntime().availableProcessors());

			// invokeAll blocks until every tracker has finished, so the shutdown only releases the
			// pool's threads. A new pool is created for each frame.
			List<Future<ArrayList<LabeledObject>>> paths = executor
					.invokeAll(alltrackers);
			executor.shutdown();

			/* add path */
			for (Future<ArrayList<LabeledObject>> path : paths) {
				// path.get() rethrows any exception from the tracker wrapped in an
				// ExecutionException. A tracker already returns an empty list below minlength, and
				// this check keeps only paths longer than minlength. With minlength 3, a 3-object
				// path passes the tracker but is not kept here.
				if (path.get().size() > minlength) {
					temppaths.add(path.get());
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

	/** the tracker to track per objects from one frame */
	static class Tracker implements Callable<ArrayList<LabeledObject>> {

		LinearAlgebra aLinear = new LinearAlgebra();
		Statistics aStat = new Statistics();
		GaussianNPDensityKernel aGaussianNPKernel = new GaussianNPDensityKernel(
				3, 0);
		DensityEstimation aDensityEstimator = new DensityEstimation();

		LabeledObject aobj;

		final ArrayList<LabeledObject>[] allobjs; // [0-frame]->[objects]
		final int imgWidth, imgHeight;

		final ArrayList<boolean[]> visited; // [0-frame]->[0-objidx]
		final ArrayList<double[][]> allmcs; // [0-frame]->[0-objidx]->mcx,mcy
		/**
		 * Stored as double; the length test compares an int path size against it.
		 */
		final double minlength, gappenalty, maxdist;
		final ImageStack orgStack;
		public boolean allowgap = false;

		/**
		 * the track construction is based on a mean-shift auto-tracking.
		 * */
		public Tracker(LabeledObject aobj,
				ArrayList<LabeledObject>[] allobjs, ImageStack orgStack,
				int imgWidth, int imgHeight, ArrayList<boolean[]> visited,
				ArrayList<double[][]> allmcs, double minlength,
				double gappenalty, double maxdist) {
			this.aobj = aobj;
			this.allobjs = allobjs;
			this.imgWidth = imgWidth;
			this.imgHeight = imgHeight;
			this.visited = visited;
			this.allmcs = allmcs;

			this.minlength = minlength;
			this.gappenalty = gappenalty;
			this.maxdist = maxdist;

			this.orgStack = orgStack;
		}

		@Override
		public ArrayList<LabeledObject> call() throws Exception {
			ArrayList<LabeledObject> path = new ArrayList<LabeledObject>();
			path.add(aobj);
			// The seed is marked before the walk, so another tracker arriving at it counts it as
			// reused.
			visited.get(aobj.frameNr)[aobj.objIndex] = true;

			boolean go = true;
			int link = -1;
			/* backward list */
			int seqnr = aobj.frameNr;

			double ovcount = 0;
			do {
				// The frame to search is always the one just before the current object's own
				// frame.
				seqnr = aobj.frameNr - 1;
				if (seqnr >= 0) {
					link = getnextobj(aobj, allobjs[seqnr],
							orgStack.getProcessor(seqnr + 1), maxdist, 1);
					if (link >= 0) {
						aobj = allobjs[seqnr].get(link);

						// trackers run in parallel: the check and the claim go together
						synchronized (visited) {
						// A linked object already on another path is still appended, but counts
						// toward ovcount.
						if (visited.get(aobj.frameNr)[aobj.objIndex])
							ovcount++;

						path.add(aobj);
						visited.get(aobj.frameNr)[aobj.objIndex] = true;
						}
					} else {
						/* when no more nearby objects, quit */
						go = false;
					}
				} else {
					go = false;
				}
			} while (go);

			// The reuse limit here is 0.3: a 4-object path with 1 reused object gives 0.25 and is
			// returned, while 2 reused give 0.5 and yield an empty list.
			if (path.size() >= minlength && ovcount / path.size() < 0.3) {
				return path;
			} else {
				return new ArrayList<LabeledObject>();
			}
		}

		/***
		 * meanshift algorithm
		 */
		private double[] meanshift(double[][] module, double h, double[] xmdv) {
			// Returns the kernel-weighted mean of module's rows, with weights from each row's
			// distance to xmdv over h, minus xmdv. That is the step toward the nearest density
			// peak. The sign applied to each weight appears in numerator and denominator alike and
			// cancels.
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
			// Steps with bandwidth 10 until one of the first three shift components, times 10,
			// rounds to 0 or counter exceeds 30. That is 32 steps at most, and module needs at
			// least three columns.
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
				// The third coordinate is reset to the image value at the new integer position,
				// indexed [x][y] as getIntArray returns it. A position outside the image throws an
				// array index exception.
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
		 * @return index of the object in preobjs nearest to the mean-shift
		 *         position, or -1
		 */
		private int getnextobj(LabeledObject aobj,
				ArrayList<LabeledObject> preobjs, ImageProcessor preIP,
				double maxdist, double penalty) {
			int link = -1;
			double[][] module = aDensityEstimator.ConvertObjectToModule(aobj);
			// Starts from the first row of the object's module, and shifts it over the previous
			// frame's pixels.
			double[] startVector = new double[module[0].length];
			for (int i = 0; i < module[0].length; i++) {
				startVector[i] = module[0][i];

			}

			double[] nextVector = KDEMeanShiftTrackingMeta(startVector, module,
					preIP.getIntArray());
			link = LocateObject(nextVector, preobjs, maxdist);
			return link;
		}

		/**
		 * Measures from pinPoint's first two components to each mass center. An empty list gives
		 * -1. Ties keep the first index.
		 */
		private int LocateObject(double[] pinPoint,
				ArrayList<LabeledObject> allObjects, double maxdist) {
			DImageMeasurement aMeas = new DImageMeasurement();
			// The scan keeps only distances strictly below both the best so far and maxdist. With
			// maxdist 30 and distances 25, 31 and 25, index 0 wins.
			double minDist = Double.POSITIVE_INFINITY;
			double maxOver = 0;
			LabeledObject pinObject = null;
			int index = -1;
			for (int i = 0; i < allObjects.size(); i++) {
				LabeledObject curObject = allObjects.get(i);
				double curX = aMeas.MassCenterX(curObject);
				double curY = aMeas.MassCenterY(curObject);
				double curDist = Math.sqrt(Math.pow((curX - pinPoint[0]), 2)
						+ Math.pow((curY - pinPoint[1]), 2));
				if ((curDist < minDist) && (curDist < maxdist)) {
					minDist = curDist;
					pinObject = curObject;
					index = i;
				}

			}

			return index;
		}

	}

}
