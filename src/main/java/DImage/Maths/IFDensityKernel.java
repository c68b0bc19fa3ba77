package DImage.Maths;

/**
 * <dl>
 * <dt><b>Description: </b></dt>
 * <dd>Interface of a density kernel used in nonparametric density estimation
 * </dl>
 */
public interface IFDensityKernel {
	/**
	 * Maps the scaled distance from DensityEstimation to the weight added to its sum.
	 */
	public double estimate(double injection); 
}
