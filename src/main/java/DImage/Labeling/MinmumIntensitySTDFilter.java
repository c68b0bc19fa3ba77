package DImage.Labeling;

import DImage.MetaType.LabeledObject;

/**
 * <p>
 * Title: MinmumIntensitySTDFilter
 * </p>
 */
public class MinmumIntensitySTDFilter implements IFObjectFilter {
	private final double minimumentropy;

	public MinmumIntensitySTDFilter(double minimumentropy) {
		this.minimumentropy = minimumentropy;
	}

	public boolean isKept(LabeledObject aObject) {
		// The comparison is strict: an object whose standard deviation equals the limit is
		// dropped. A uniform object therefore fails a limit of 0.
		if (aObject.getStdInt() > this.minimumentropy) {
			return true;
		}
		return false;
	}
}
