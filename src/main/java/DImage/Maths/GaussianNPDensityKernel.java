package DImage.Maths;

/**
 * <dl>
 * <dt><b>Description: </b></dt>
 * <dd>Perform Gaussian Kernel density function, in nonparametric density estimation methods
 * </dl>
 */
public class GaussianNPDensityKernel implements IFDensityKernel{


	private double std;
	private double mean;
	
	/**
	 * The constructor
	 * @param std
	 * @param mean
	 */
	public GaussianNPDensityKernel(double std, double mean){
		this.std = std;
		this.mean = mean;
	}
	
	/* 
	 * Implement the normal 1d gaussian distribution
	 * (non-Javadoc)
	 * @see DImage.Maths.IFDensityKernel#estimate(double)
	 */
	@Override
	public double estimate(double injection) {
			// Normal density of injection for this mean and std. For example, injection equal to
			// mean with std 1 gives about 0.3989. std 0 divides by zero.
			return Math.exp(Math.pow((injection - mean) / (std), 2) / (-2)) /
					Math.sqrt(2 * Math.pow(std, 2) * Math.PI);
	}

}
