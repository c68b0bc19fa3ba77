/*
 * A filter that keeps objects whose intensity standard deviation, from getStdInt, exceeds
 * minimumstd.
 */
package DImage.Labeling;

import DImage.MetaType.LabeledObject;

/**
 * <p>
 * Title: MinmumIntensitySTDFilter
 * </p>
 */
public class MinmumIntensitySTDFilter implements IFObjectFilter {
	private final double minimumstd;

	public MinmumIntensitySTDFilter(double minimumstd) {
		this.minimumstd = minimumstd;
	}

	public boolean isKept(LabeledObject aObject) {
		// The comparison is strict: with minimumstd 0.2, a std of exactly 0.2 is dropped, unlike
		// the size filters.
		if (aObject.getStdInt() > this.minimumstd) {
			return true;
		}
		return false;
	}
}
