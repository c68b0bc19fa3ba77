/*
 * Checks Statistics' covariance and percentile cut-off on small fixed arrays, and two trackers on
 * synthetic movies. twoBlobs draws two moving, blurred discs in each shown frame. objects
 * thresholds each frame and labels it with TwoPassLabeling, giving the per-frame object lists that
 * both trackers take. The tracking tests then compare path counts, path lengths and per-step
 * displacements with the known motion.
 */
package DImage.Maths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImageStack;

import java.util.ArrayList;

import org.junit.Test;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.Tracking.KDETrackingMT;
import DImage.Tracking.TPMeanShiftTracking;
import testsupport.IJTestSupport;

/** The rules the jobs rest on that use LinearAlgebra: covariance, sorting and mean-shift tracking. */
public class StatisticsAndTrackingTest extends IJTestSupport {

	@Test
	public void covarianceOfCentredColumns() {
		Statistics stat = new Statistics();
		double[][] data = { { 1, 2 }, { 2, 4 }, { 3, 6 } };
		// centred columns (-1,0,1) and (-2,0,2): products [[2,4],[4,8]], averaged over rows
		assertArrayEquals(new double[] { 3, 6 }, stat.covariance(data, data)[0], 1e-9);
		// The column (1,2,3) centred is (-1,0,1); its squares sum to 2, and 2 over 3 rows is 2/3.
		assertEquals(2.0 / 3, stat.covariance(new int[][] { { 1 }, { 2 }, { 3 } }), 1e-9);
	}

	@Test
	public void percentileCutOffSortsTheData() {
		double[] data = { 50, 10, 40, 20, 30 };
		// Sorted, the data are 10, 20, 30, 40, 50: the 50th percentile is the middle value, and 0
		// and 100 give the two ends.
		assertEquals(30, new Statistics().percentileCutOff(50, data), 0);
		assertEquals(10, new Statistics().percentileCutOff(0, data), 0);
		assertEquals(50, new Statistics().percentileCutOff(100, data), 0);
	}

	/** Two blobs moving by (3, 2) and (-2, 1) a frame, blurred; frames given as false stay empty. */
	static ImageStack twoBlobs(boolean... shown) {
		ImageStack stack = byteStack(90, 80, shown.length);
		for (int s = 1; s <= shown.length; s++) {
			if (shown[s - 1]) {
				// Blob 1 is centred at (20+3s, 20+2s) with radius 7 and grey 200; blob 2 at
				// (60-2s, 50+s) with radius 8 and grey 150.
				disc(stack.getProcessor(s), 20 + 3 * s, 20 + 2 * s, 7, 200);
				disc(stack.getProcessor(s), 60 - 2 * s, 50 + s, 8, 150);
			}
			// Empty frames are blurred too; they stay 0 and yield no objects.
			stack.getProcessor(s).blurGaussian(2);
		}
		return stack;
	}

	/** The objects of each frame, its pixels above 60. */
	@SuppressWarnings("unchecked")
	static ArrayList<LabeledObject>[] objects(ImageStack stack) {
		ArrayList<LabeledObject>[] frames = new ArrayList[stack.getSize()];
		TwoPassLabeling labeler = new TwoPassLabeling();
		for (int f = 0; f < frames.length; f++) {
			ImageStack mask = byteStack(90, 80, 1);
			// Threshold 60 cuts the blurred edge, and each frame gets a fresh mask so that nothing
			// carries over between frames.
			for (int i = 0; i < 90 * 80; i++) mask.getProcessor(1).set(i, stack.getProcessor(f + 1).get(i) > 60 ? 255 : 0);
			// f is passed as the objects' frame, and true selects 8-connectivity.
			frames[f] = labeler.scan(mask.getProcessor(1), stack.getProcessor(f + 1), f, 0, new IFObjectFilter[0], true);
		}
		return frames;
	}

	@Test
	public void meanShiftTrackerFollowsEachBlobToTheNextFrame() {
		ImageStack stack = twoBlobs(true, true);
		ArrayList<LabeledObject>[] frames = objects(stack);
		ArrayList<LabeledObject>[] paths = new TPMeanShiftTracking(stack, 20).Tracking(frames);
		assertEquals(2, paths.length);
		DImageMeasurement meas = new DImageMeasurement();
		double[] moves = new double[2];
		for (int p = 0; p < 2; p++) {
			ArrayList<LabeledObject> path = paths[p];
			assertEquals(2, path.size());
			double dx = meas.MassCenterX(path.get(0)) - meas.MassCenterX(path.get(1));
			double dy = meas.MassCenterY(path.get(0)) - meas.MassCenterY(path.get(1));
			moves[p] = dx * dx + dy * dy;
		}
		// one blob moved by (3,2), the other by (-2,1): each path joins a blob to itself
		java.util.Arrays.sort(moves);
		// The squared steps are 3²+2² = 13 and (-2)²+1² = 5; the tolerance of 2 allows for blur
		// and threshold shifting the centres.
		assertArrayEquals(new double[] { 5, 13 }, moves, 2);
	}

	@Test
	public void kdeTrackerEndsPathsAtAnEmptyEarlierFrame() throws Exception {
		ImageStack stack = twoBlobs(false, true, true, true, true);
		// Frame 0 has no blobs, and frames 1 to 4 have two each.
		ArrayList<LabeledObject>[] paths = new KDETrackingMT(objects(stack), stack).getAllPaths();
		// each blob's path runs over its four frames
		assertEquals(2, paths.length);
		assertEquals(4, paths[0].size());
		assertEquals(4, paths[1].size());
	}
}
