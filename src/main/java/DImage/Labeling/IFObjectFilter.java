/*
 * A predicate that decides whether a labeled object is kept; true keeps it.
 */
package DImage.Labeling;

import DImage.MetaType.LabeledObject;

public interface IFObjectFilter {
	public boolean isKept(LabeledObject object);
}
