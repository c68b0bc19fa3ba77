/*
 * Declares one tracking operation turning per-frame object lists into tracked lists.
 */
package DImage.Tracking;

import DImage.MetaType.LabeledObject;

import java.util.ArrayList;

public interface IFTrackingAlgorithm {
	public ArrayList<LabeledObject>[] Tracking(ArrayList<LabeledObject>[] allobjs);
}
