/*
 * Contract for filters that map a one- or two-dimensional signal to a filtered array.
 */
package DImage.Maths.Signal;

public interface IFSignalFilter {
	public double[] filter(double[] signal);

	public double[][] filter(double[][] signal);
}
