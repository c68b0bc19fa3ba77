/*
 * A size filter that keeps objects whose binary coordinate count is at least minSize.
 */
package DImage.Labeling;

import DImage.MetaType.LabeledObject;

/**
 * <p>Title: MinSizeFilter</p>
 */
public class MinSizeFilter 
	implements IFObjectFilter {
	double minSize = 0;

	public MinSizeFilter(double minSize) {
		this.minSize = minSize;
	}

	public boolean isKept(LabeledObject aObject) {
		// The bound is inclusive: with minSize 20, a 20-pixel object passes.
		if (aObject.binary.length >= this.minSize) {
			return true;
		}
		return false;
	}
}
