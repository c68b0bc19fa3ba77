/*
 * Cost function for a CMA optimiser that scores a rigid alignment of image b onto image a. valueOf
 * rigidly transforms a copy of b by the three parameters and returns one minus their Pearson
 * correlation, rounded to six decimals, so a perfect match costs 0. isFeasible rejects parameters
 * outside the per-parameter bounds. Both constructors set aIPlus and bIPlus, which valueOf reads;
 * the int-array constructor builds them from the arrays.
 */
package DImage.Maths.PearsonCC;

import DImage.Maths.LinearAlgebra;
import DImage.Registration3D.AffineTransform;

import cma.fitness.IObjectiveFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class PCCRigidEnergyFunc implements IObjectiveFunction {
	LinearAlgebra aLA = new LinearAlgebra();
	private double[] lowerbound;
	private double[] upperbound;
	private int width;
	private int height;
	private int[][] aIntArr;
	private int[][] bIntArr;

	private ImagePlus aIPlus;
	private ImagePlus bIPlus;

	public PCCRigidEnergyFunc(ImagePlus aIPlus, ImagePlus bIPlus,
			double[] lowerbound, double[] upperbound) {
		this.lowerbound = lowerbound;
		this.upperbound = upperbound;
		this.width = aIPlus.getWidth();
		this.height = aIPlus.getHeight();
		this.aIPlus = aIPlus;
		this.bIPlus = bIPlus;
	}

	public PCCRigidEnergyFunc(int[][] aIntArr, int[][] bIntArr,
			double[] lowerbound, double[] upperbound) {
		this.lowerbound = lowerbound;
		this.upperbound = upperbound;
		this.width = aIntArr.length;
		this.height = aIntArr[0].length;
		this.aIntArr = aIntArr;
		this.bIntArr = bIntArr;
		// valueOf transforms images, so the arrays are wrapped as 8-bit images
		ByteProcessor aIP = new ByteProcessor(width, height), bIP = new ByteProcessor(width, height);
		aIP.setIntArray(aIntArr);
		bIP.setIntArray(bIntArr);
		this.aIPlus = new ImagePlus("", aIP);
		this.bIPlus = new ImagePlus("", bIP);
	}

	@Override
	public double valueOf(double[] params) {
		AffineTransform aF = new AffineTransform();
		PearsonCrossCorrelation aPCC = new PearsonCrossCorrelation(12);
		int[][] orgA = aIPlus.getProcessor().getIntArray();
		// The transform works on a duplicate of b's processor, so bIPlus is left as built for
		// later calls.
		ImageProcessor bIPHat = aF.rigidTransform(bIPlus.getProcessor()
				.duplicate(), params[0], params[1], params[2]);
		int[][] orgB = bIPHat.duplicate().getIntArray();

		double pcc = aPCC.getPCC(orgA, orgB);
		// A constant image (getPCC's 2) has no correlation, so it counts as 0, not as a best match.
		double result = 1 - (pcc == 2 ? 0 : pcc);
		// Rounds to six decimals: 0.12345678 becomes 0.123457.
		result = Math.round(1e6 * result) / 1e6;
		IJ.showStatus(result + "");

		return result;
	}

	@Override
	public boolean isFeasible(double[] params) {
		for (int i = 0; i < params.length; i++) {
			if (params[i] < lowerbound[i])
				return false;
			if (params[i] > upperbound[i])
				return false;
		}
		return true;
	}
}
