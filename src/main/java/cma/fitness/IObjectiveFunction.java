package cma.fitness;

public interface IObjectiveFunction
{
	/**
	 * Calculate the objective function value for the given point <code>x</code>
	 * @param x point for which the objective function will be calculated
	 * @return objective function value
	 */
	public double valueOf(double[] x);

	/**
	 * Feasibility check for a point laid out the same way as for valueOf.
	 */
	public boolean isFeasible(double[] x);
}
