/*
 * An intensity filter that keeps objects whose mean intensity, from getMeanInt, reaches at least
 * minInt.
 */
package DImage.Labeling;

import DImage.MetaType.LabeledObject;

/**
 * <p>
 * Title: MinIntensityFilter
 * </p>
 */
public class MinIntensityFilter implements IFObjectFilter {
	private double minInt = 0;

	public MinIntensityFilter(double minInt) {
		this.minInt = minInt;
	}

	public boolean isKept(LabeledObject object) {
		double curInt = object.getMeanInt();
		// The bound is inclusive: with minInt 50, a mean of exactly 50.0 is kept.
		if (curInt >= this.minInt) {
			return true;
		}
		return false;
	}
}
