/*
 * Cost function for a CMA optimiser that scores an integer shift of image b against image a. Both
 * constructors store pixel arrays. On each call, valueOf rebuilds b as an 8-bit image, translates
 * it by the truncated parameters and compares it with a by Pearson correlation. isFeasible
 * enforces the per-parameter bounds.
 */
package DImage.Maths.PearsonCC;

import DImage.Registration3D.AffineTransform;

import cma.fitness.IObjectiveFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class PCCShiftOnlyEnergyFunc implements IObjectiveFunction {
	AffineTransform aF = new AffineTransform();
	private double[] lowerbound;
	private double[] upperbound;
	private int width;
	private int height;
	private int[][] aIntArr;
	private int[][] bIntArr;

	public PCCShiftOnlyEnergyFunc(int[][] aIntArr, int[][] bIntArr,
			double[] lowerbound, double[] upperbound) {
		this.lowerbound = lowerbound;
		this.upperbound = upperbound;
		this.width = aIntArr.length;
		this.height = aIntArr[0].length;
		this.aIntArr = aIntArr;
		this.bIntArr = bIntArr;
	}

	/**
	 * Takes the pixel arrays from duplicates of both processors and hands them to the array
	 * constructor.
	 */
	public PCCShiftOnlyEnergyFunc(ImagePlus preIPlus, ImagePlus curIPlus,
			double[] lowerbound, double[] upperbound) {
		this(preIPlus.getProcessor().duplicate().getIntArray(), curIPlus
				.getProcessor().duplicate().getIntArray(), lowerbound,
				upperbound);

	}

	@Override
	public double valueOf(double[] params) {
		PearsonCrossCorrelation aPCC = new PearsonCrossCorrelation(6);
		ByteProcessor bIP = new ByteProcessor(width, height);
		// b is rebuilt from the stored array on every call, so each shift starts from the
		// untranslated image.
		bIP.setIntArray(bIntArr);
		ImagePlus tempIPlus = aF.translateTransformJ(new ImagePlus("", bIP),
				(int) params[0], (int) params[1]);
		ImageProcessor bIPHat = tempIPlus.getProcessor();
		int[][] orgA = aIntArr;
		int[][] orgB = bIPHat.getIntArray();

		// Taking the absolute value makes strong anti-correlation score as well as positive
		// correlation, which keeps the cost in 0..1. A constant image (getPCC's 2) has no
		// correlation, so it counts as 0, not as a best match.
		double pcc = aPCC.getPCC(orgA, orgB);
		// Example: a pcc of 0.8 or -0.8 both cost 0.2.
		double result = 1 - Math.abs(pcc == 2 ? 0 : pcc);

		System.out.println(result + "");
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
