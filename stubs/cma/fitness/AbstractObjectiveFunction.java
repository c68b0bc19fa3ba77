/*
 * Stand-in for the CMA-ES package's AbstractObjectiveFunction (the outside optimiser no registry
 * serves): an objective function whose every point is feasible.
 */
package cma.fitness;

public abstract class AbstractObjectiveFunction implements IObjectiveFunction {
	public boolean isFeasible(double[] x) {
		return true;
	}
}
