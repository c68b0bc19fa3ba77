package DImage.Maths;

import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;

/**
 * <dl>
 * <dt><b>Description: </b></dt>
 * <dd>Perform nonparametric density estimation
 * <dd>External class can call <b> CumlativeNonparametricDensityEstimation(double[][], double[][], double, IFDensityKernel) </b>
 * to calculate the density
 * </dl>
 */

public class DensityEstimation {
	private LinearAlgebra aLA = new LinearAlgebra();
	private Statistics aStat = new Statistics();

	public double[] ConvertObjectToIntensityHistogram(LabeledObject aObject){
		// One bin per 8-bit level; an intensity outside 0..255 throws
		// ArrayIndexOutOfBoundsException.
		double[] result = new double[256];
		for (int i = 0; i < aObject.intensity.length; i ++){
			int curInt = aObject.intensity[i];
			result[curInt] += 1;
		}
		
		for (int i = 0; i < result.length; i ++){
			// Dividing by the pixel count makes the bins sum to 1. For example, 4 pixels with two
			// at level 10 give result[10] = 0.5.
			result[i] /= aObject.binary.length;
		}
		return result;
	}
	
	public double[][] ConvertObjectToColorModule(LabeledObject aObject){
		double[] hist = ConvertObjectToIntensityHistogram(aObject);
		double[][] module = new double[256][1];
		for (int i = 0; i < hist.length; i ++){
			module[i][0] = hist[i];
		}
		return module;
	}

	public double[][] ConvertObjectToModule(LabeledObject aObject){
		DImageMeasurement aMeas = new DImageMeasurement();
		aMeas.MassCenterX(aObject);
		aMeas.MassCenterY(aObject);
		
		// One row per pixel: x, y and intensity.
		double[][] module = new double[aObject.binary.length][3];
		for (int i = 0; i < aObject.binary.length; i ++){
			module[i][0] = aObject.binary[i][0];
			module[i][1] = aObject.binary[i][1];
			module[i][2] = aObject.intensity[i];
		}
		return module;
	}
	
	/**
	 * Sums the density of every row of vector against the same module. An empty vector throws on
	 * vector[0].
	 */
	public double CumlativeNonparametricDensityEstimation(double[][] vector, double[][] module, double kernelSize, 
			IFDensityKernel aKernel){
		double result = 0;
		
		int vectorLen = vector[0].length;
		int vectorSize = vector.length;

		for (int i = 0; i < vectorSize; i ++){
			double[] curVector = new double[vectorLen];
			for (int j = 0; j < vectorLen; j ++){
				curVector[j] = vector[i][j];
			}
			result += NonparametricDensityEstimation(curVector, module, kernelSize, aKernel);
		}
		return result;
	}
	
	/**
	 * Nonparametric density estimation
	 * @param vector1, the image vector that need to be evaluated
	 * @param module, the module it seeds to be with, the estimator is from the module
	 * @param kernelSize, the density kernel size
	 * @param aKernel, see IFDensityKernel class
	 * @return the density
	 */
	public double NonparametricDensityEstimation(double[] vector1, double[][] module, double kernelSize, 
			IFDensityKernel aKernel){
		double result = 0;
		
		int vectorLen = vector1.length;
		int moduleSize = module.length;

		for (int i = 0; i < module.length; i ++){
			double[] curVector = new double[vectorLen];
			// Only the first vectorLen columns of each module row are compared.
			for (int j = 0; j < vectorLen; j ++){
				curVector[j] = module[i][j];
			}
			// The kernel receives the norm of the difference scaled by kernelSize.
			double curInjection = aStat.norm(aLA.inner_division(aLA.inner_minus(vector1, curVector), 
					kernelSize));
			double curProbability = aKernel.estimate(curInjection);
			result += curProbability;
		}
		// Averages over module rows and divides by kernelSize. For example, 4 rows with size 0.5
		// divide the sum by 2. An empty module gives NaN.
		result /= (moduleSize * kernelSize);
		return result;
	}
	
}
