/*
 * Contract for scoring a whole batch of points in one call.
 */
package cma.fitness;

public interface IObjectiveFunctionParallel
{
	public double[] valuesOf(double[][] xS);
}
