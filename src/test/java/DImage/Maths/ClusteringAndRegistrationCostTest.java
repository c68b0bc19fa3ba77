package DImage.Maths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import DImage.Maths.PRTool.FuzzyCMeanClustering;
import DImage.Maths.PRTool.KMeanClustering;
import DImage.Maths.PearsonCC.PCCRigidEnergyFunc;
import DImage.Maths.PearsonCC.PCCShiftOnlyEnergyFunc;
import testsupport.IJTestSupport;

/** The clustering and the alignment costs that the masking and 3-D alignment jobs rest on. */
public class ClusteringAndRegistrationCostTest extends IJTestSupport {

	/** Two groups of values, about 10 and about 100. */
	private static double[][] twoGroups() {
		double[][] data = new double[20][1];
		for (int i = 0; i < 20; i++) data[i][0] = (i < 10 ? 10 : 100) + i % 3;
		return data;
	}

	@Test
	public void clusterValidationTriesTwoToEightClusters() {
		int k = new KMeanClustering().ClustValidation(twoGroups(), new double[] { 0 }, new double[] { 110 });
		assertTrue("k " + k, k >= 2 && k <= 8);
	}

	@Test
	public void fuzzyClusteringWithoutGivenPriorsSplitsTheGroups() {
		FuzzyCMeanClustering fcm = new FuzzyCMeanClustering(2);
		fcm.cluster(twoGroups(), new double[][] { { 0 }, { 50 } });
		int[] label = fcm.getLabel();
		for (int i = 0; i < 20; i++) assertEquals(i < 10 ? 0 : 1, label[i]);
	}

	@Test
	public void alignmentCostsOfImagesFromArrays() {
		int[][] a = new int[20][20];
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++) a[x][y] = (x * 7 + y * 13) % 50;
		double[] lb = { -30, -30, -30 }, ub = { 30, 30, 30 };
		// the same image costs 0; a shift that moves it all out leaves a constant image, no match
		assertEquals(0, new PCCRigidEnergyFunc(a, a, lb, ub).valueOf(new double[] { 0, 0, 0 }), 1e-6);
		assertEquals(1, new PCCRigidEnergyFunc(a, a, lb, ub).valueOf(new double[] { 0, 25, 0 }), 1e-6);
		assertEquals(1, new PCCShiftOnlyEnergyFunc(a, a, lb, ub).valueOf(new double[] { 25, 0 }), 1e-6);
	}
}
