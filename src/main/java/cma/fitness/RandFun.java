/*
 * Ignores its input and returns a pseudo-random score; the fixed seed repeats each instance's
 * sequence.
 */
package cma.fitness;

import java.util.Random;

class RandFun extends AbstractObjectiveFunction
{
	Random rand = new Random(0);
	@Override
	public double valueOf(double[] x)
	{
		return rand.nextDouble();
	}
}
