/*
 * A size filter that keeps objects whose binary coordinate count does not exceed maxSize.
 */
package DImage.Labeling;

import DImage.MetaType.LabeledObject;

/**
 * <p>
 * Title: MaxSizeFilter
 * </p>
 */
public class MaxSizeFilter implements IFObjectFilter {
	private double maxSize = 0;

	public MaxSizeFilter(double maxSize) {
		this.maxSize = maxSize;
	}

	public boolean isKept(LabeledObject aObject) {
		// The bound is inclusive: with maxSize 100, a 100-pixel object is kept.
		if (aObject.binary.length <= this.maxSize) {
			return true;
		}
		return false;
	}
}
