package DImage.Labeling.ObjTool;

import DImage.MetaType.LabeledObject;

/**
 * Argument order is child first, parent second; implementations decide whether the child belongs
 * to the parent.
 */
public interface IFObjectRelationCrit { // interface for criterion
    // interface which related to object and its sub-object
    public boolean estimate(LabeledObject subObj, LabeledObject obj);
}
