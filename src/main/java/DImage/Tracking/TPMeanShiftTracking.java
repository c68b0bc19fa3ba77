package DImage.Tracking;

import DImage.Labeling.IFObjectFilter;
import DImage.Maths.DensityEstimation;
import DImage.Maths.GaussianNPDensityKernel;
import DImage.Maths.LinearAlgebra;
import DImage.Maths.Statistics;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;

/**
 * This class implements kernel based object tracking based on density estimator mean shift algorithm.
 */
public class TPMeanShiftTracking implements IFTrackingAlgorithm {
	/**
	 * Mean-shift steps use this Gaussian kernel, scaled by a bandwidth of 10.0 in
	 * KDEMeanShiftTrackingMeta.
	 */
	LinearAlgebra aLinear = new LinearAlgebra();
	Statistics aStat = new Statistics();
	private GaussianNPDensityKernel aGaussianNPKernel = new GaussianNPDensityKernel(3.0, 0.0);
	private DensityEstimation aDensityEstimator = new DensityEstimation();

	private ImageStack orgStack;
	private IFObjectFilter[] filters;
	private double maxDist;
	private ArrayList<String>[] visited;
	private int width = 0;
	private int height = 0;

	/**
	 * Initialize the Object Tracking Algorithm with only one parameter to restrict the object distance
	 *
	 * @param orgStack The orginal images for computing kernels
	 * @param maxDist  Maximum distance between objects
	 */
	public TPMeanShiftTracking(ImageStack orgStack, double maxDist) {
		this.orgStack = orgStack;
		this.maxDist = maxDist;
		width = orgStack.getWidth();
		height = orgStack.getHeight();
	}

	/**
	 * Execute the tracking algorithm on a given object field.
	 *
	 * @param allFrameObjects The objects to track
	 * @return All of the tracked objects
	 */
	@Override
	public ArrayList<LabeledObject>[] Tracking(ArrayList<LabeledObject>[] allFrameObjects) {
		// Mirrors the shape of allFrameObjects, with one "0" entry per object per frame. It must
		// be built before tracking because the sequence method passes visited[i] to LocateObject.
		visited = new ArrayList[allFrameObjects.length];
		for (int i = 0; i < allFrameObjects.length; i++) {
			visited[i] = new ArrayList<String>();
			for (int j = 0; j < allFrameObjects[i].size(); j++) {
				visited[i].add("0");
			}
		}
		return KDEMeanShiftTrackingOnWholeSequence(allFrameObjects, this.orgStack, this.maxDist);
	}

	/**
	 * Returns the index of the object whose mass center is nearest, in Euclidean distance, to
	 * (pinPoint[0], pinPoint[1]). Other components of pinPoint are ignored, and on a tie the
	 * earlier object wins. The list must not be empty. The result is -1 only if no distance
	 * compares below infinity.
	 */
	private int LocateObject(double[] pinPoint, ArrayList<LabeledObject> allObjects, ArrayList<String> isVisited) {
		DImageMeasurement aMeas = new DImageMeasurement();
		double minDist = Double.POSITIVE_INFINITY;
		double maxOver = 0;
		LabeledObject pinObject = allObjects.get(0);
		int index = -1;
		for (int i = 0; i < allObjects.size(); i++) {
			LabeledObject curObject = allObjects.get(i);
			double curX = aMeas.MassCenterX(curObject);
			double curY = aMeas.MassCenterY(curObject);
			double curDist = Math.sqrt(Math.pow(curX - pinPoint[0], 2) + Math.pow(curY - pinPoint[1], 2));
			if (curDist < minDist) {
				minDist = curDist;
				pinObject = curObject;
				index = i;
			}
		}
		return index;
	}

	/**
	 * Gives the fraction of objA's pixels that are also in objB, in the range 0..1. For example,
	 * 20 shared pixels out of 50 gives 0.4. All coordinates must lie inside width x height. An
	 * objA with no pixels yields NaN.
	 */
	private double overlapmeas(LabeledObject objA, LabeledObject objB) {
		double c = 0;
		int map[][] = new int[width][height];
		for (int i = 0; i < objB.binary.length; i++) {
			int x = objB.binary[i][0];
			int y = objB.binary[i][1];
			map[x][y] = 1;
		}
		for (int i = 0; i < objA.binary.length; i++) {
			int x = objA.binary[i][0];
			int y = objA.binary[i][1];
			c = c + map[x][y];
		}
		return c / objA.binary.length;
	}

	/**
	 * Compute the shift vector of the @xmdv with the distribution matrix of @module
	 *
	 * @param module Distribution matrix
	 * @param h      Kernel parameter h
	 * @param xmdv   The point to compute the mean shift vector
	 * @return The mean shift vector
	 */
	private double[] meanshift(double[][] module, double h, double[] xmdv) {
		// Gives the kernel-weighted mean of the rows of module, minus xmdv. Adding the result to
		// xmdv moves it onto that mean. Each row needs the same length as xmdv. If every weight is
		// zero, the division yields NaN.
		double[] sumtop = new double[module[0].length];
		double sumbottom = 0;
		for (int i = 0; i < module.length; i++) {
			double[] curVector = new double[module[0].length];
			for (int m = 0; m < module[0].length; m++) {
				curVector[m] = module[i][m];
			}
			double[] curInjection = aLinear.inner_minus(xmdv, curVector);
			curInjection = aLinear.inner_division(curInjection, h);
			// The weights are negated, but both sums carry the same sign, so the ratio at the
			// division is unchanged.
			double kernelresult = -1 * aGaussianNPKernel.estimate(aStat.norm(curInjection));
			curVector = aLinear.inner_multiple(curVector, kernelresult);
			sumbottom = sumbottom + kernelresult;
			for (int m = 0; m < module[0].length; m++) {
				sumtop[m] = sumtop[m] + curVector[m];
			}
		}
		double[] result = aLinear.inner_division(sumtop, sumbottom);
		result = aLinear.inner_minus(result, xmdv);
		return result;
	}

	private double[] KDEMeanShiftTrackingMeta(double[] startVector, double[][] module, int[][] orgImage) {
		double[] shiftVector = meanshift(module, 10.0, startVector);
		double[] nextVector = aLinear.inner_plus(startVector, shiftVector);
		int[] nextPoint = new int[2];
		nextPoint[0] = (int) nextVector[0];
		nextPoint[1] = (int) nextVector[1];
		int counter = 0;
		// Iterates only while all three components of the shift are at least 0.05 in magnitude.
		// For example, a shift of (0.3, 0.04, 2.0) stops because 0.04 rounds to 0. The counter
		// check caps the loop at 31 passes. The vector needs at least three components.
		while (Math.round(shiftVector[0] * 10) != 0 && Math.round(shiftVector[1] * 10) != 0 && Math.round(shiftVector[2] * 10) != 0) {
			if (counter > 30) {
				break;
			}
			startVector = nextVector;
			shiftVector = meanshift(module, 10.0, startVector);
			nextVector = aLinear.inner_plus(startVector, shiftVector);
			// Inside the loop, the third component is reset to the image value at the new
			// position, indexed [x][y] after truncation. The position must fall inside the image.
			nextVector[2] = orgImage[(int) nextVector[0]][(int) nextVector[1]];
			nextPoint[0] = (int) nextVector[0];
			nextPoint[1] = (int) nextVector[1];
			counter++;
		}
		return nextVector;
	}

	/**
	 * Runs forward in time, using the same image for every frame. The path ends at the first step
	 * of maxDist or more.
	 */
	@Deprecated
	private ArrayList<LabeledObject> KDEMeanShiftTrackingOnSingleObject(LabeledObject startObject, ArrayList<LabeledObject>[] allFrameObjects, ImageProcessor aRGBImage, double maxDist) {
		ArrayList<LabeledObject> trackedPath = new ArrayList<LabeledObject>();
		trackedPath.add(startObject);
		DImageMeasurement aMeas = new DImageMeasurement();
		double[][] module = this.aDensityEstimator.ConvertObjectToModule(startObject);
		double[] startVector = new double[3];
		startVector[0] = aMeas.MassCenterX(startObject);
		startVector[1] = aMeas.MassCenterY(startObject);
		startVector[2] = aRGBImage.get((int) startVector[0], (int) startVector[1]);
		double[] nextVector = KDEMeanShiftTrackingMeta(startVector, module, aRGBImage.getIntArray());
		LabeledObject nextObject = allFrameObjects[0].get(LocateObject(nextVector, allFrameObjects[0], this.visited[0]));
		trackedPath.add(nextObject);
		for (int i = 1; i < allFrameObjects.length; i++) {
			module = this.aDensityEstimator.ConvertObjectToModule(nextObject);
			nextVector = KDEMeanShiftTrackingMeta(nextVector, module, aRGBImage.getIntArray());
			nextObject = allFrameObjects[i].get(LocateObject(nextVector, allFrameObjects[i], this.visited[i]));
			LabeledObject prevObject = trackedPath.get(trackedPath.size() - 1);
			double dist = aMeas.ObjectDistanctOnMassCenter(prevObject, nextObject);

			if (dist < maxDist) {
				trackedPath.add(nextObject);
			} else {
				i = allFrameObjects.length;
			}
		}
		return trackedPath;
	}

	/**
	 * This function is used to execute the KDEMeanShift object tracking algorithm on the whole time-lapse movie.
	 *
	 * @param allFrameObjects The objects all around the time lapse movie. Key of first level of the ArrayList represents the time index and the second level represents the space index.
	 * @param orgImage        The original image stack to build up RGB image to compute the density function of the meta feature
	 * @param maxDist         The maximum displacement between objects at different frames.
	 * @return All of trajectories of the objects
	 */
	public ArrayList<LabeledObject>[] KDEMeanShiftTrackingOnWholeSequence(ArrayList<LabeledObject>[] allFrameObjects, ImageStack orgImage, double maxDist) {
		// ImageJ slices are 1-based, so list index 0 holds slice 1.
		ArrayList<int[][]> orgImageIntArray = new ArrayList<int[][]>();
		for (int i = 1; i <= orgImage.getSize(); i++) {
			orgImageIntArray.add(orgImage.getProcessor(i).getIntArray());
		}
		return KDEMeanShiftTrackingOnWholeSequence(allFrameObjects, orgImageIntArray, maxDist);
	}

	/**
	 * This function is used to execute the KDEMeanShift object tracking algorithm on the whole time-lapse movie.
	 *
	 * @param allFrameObjects The objects all around the time lapse movie. Key of first level of the ArrayList represents the time index and the second level represents the space index.
	 * @param orgImage        The original image intArray stack to build up RGB image to compute the density function of the meta feature
	 * @param maxDist         The maximum displacement between objects at different frames.
	 * @return All of trajectories of the objects
	 */
	public ArrayList<LabeledObject>[] KDEMeanShiftTrackingOnWholeSequence(ArrayList<LabeledObject>[] allFrameObjects, ArrayList<int[][]> orgImage, double maxDist) {
		// Frames and images are reversed so tracking starts from the last frame and runs
		// backwards. The clone keeps set() off the caller's list, but the int arrays are shared.
		// orgImage needs at least as many entries as there are frames.
		ArrayList[] revFrameObjects = new ArrayList[allFrameObjects.length];
		ArrayList<int[][]> revImage = (ArrayList<int[][]>) orgImage.clone();
		int tempFrameSize = allFrameObjects.length;
		for (int mc = 0; mc < revFrameObjects.length; mc++) {
			revFrameObjects[mc] = allFrameObjects[tempFrameSize - 1 - mc];
			revImage.set(mc, orgImage.get(tempFrameSize - 1 - mc));
		}

		DImageMeasurement aMeas = new DImageMeasurement();
		ArrayList<ArrayList<LabeledObject>> ultimatePath = new ArrayList<ArrayList<LabeledObject>>();
		// Makes one tracking attempt per object in the last frame. The progress divisor is size +
		// 1, so the bar never reaches 1.
		for (int m = 0; m < revFrameObjects[0].size(); m++) {
			IJ.showStatus("Processing Tracking " + (m + 1) + "/" + revFrameObjects[0].size());
			IJ.showProgress((double) m / (revFrameObjects[0].size() + 1));
			ArrayList<LabeledObject> trackedPath = new ArrayList<LabeledObject>();
			LabeledObject startObject = (LabeledObject) revFrameObjects[0].get(m);
			double[][] module = this.aDensityEstimator.ConvertObjectToModule(startObject);
			// The start point is the first row of the module, not the mass center.
			double[] startVector = new double[module[0].length];
			for (int i = 0; i < module[0].length; i++) {
				startVector[i] = module[0][i];
			}
			double[] nextVector = KDEMeanShiftTrackingMeta(startVector, module, revImage.get(0));
			// Snaps back to the nearest object in the same frame, so the path may not begin with
			// startObject.
			LabeledObject nextObject = (LabeledObject) revFrameObjects[0].get(LocateObject(nextVector, revFrameObjects[0], this.visited[0]));
			trackedPath.add(nextObject);
			for (int i = 1; i < revFrameObjects.length; i++) {
				// Empty frames are skipped, and the next frame continues from the same nextVector.
				if (revFrameObjects[i].size() > 0) {
					module = this.aDensityEstimator.ConvertObjectToModule(nextObject);
					nextVector = KDEMeanShiftTrackingMeta(nextVector, module, revImage.get(i));
					int nextIndex = LocateObject(nextVector, revFrameObjects[i], this.visited[i]);
					if (nextIndex != -1) {
						nextObject = (LabeledObject) revFrameObjects[i].get(nextIndex);
					} else {
						// Setting i past the end stops the path, and continue skips the distance
						// check.
						i = revFrameObjects.length;
						continue;
					}
					LabeledObject prevObject = trackedPath.get(trackedPath.size() - 1);
					double dist = aMeas.ObjectDistanctOnMassCenter(prevObject, nextObject);

					// The path ends at the first jump of maxDist or more.
					if (dist < maxDist) {
						trackedPath.add(nextObject);
					} else {
						i = revFrameObjects.length;
					}
				}
			}
			// Keeps only paths with two or more objects. Each path is in reverse time order.
			if (trackedPath.size() > 1) {
				ultimatePath.add(trackedPath);
			}
		}
		ArrayList[] allPaths = new ArrayList[ultimatePath.size()];
		for (int m = 0; m < ultimatePath.size(); m++) {
			allPaths[m] = (ArrayList) ultimatePath.get(m);
		}
		return allPaths;
	}
}
