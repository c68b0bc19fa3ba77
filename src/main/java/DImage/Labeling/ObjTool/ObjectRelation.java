package DImage.Labeling.ObjTool;

import DImage.MetaType.LabeledObject;

import java.util.ArrayList;

public class ObjectRelation { // object's relation to other object;
// such sort of relation could be Overlap, Touch... 
// here we assume there is no intercross situation between parent and children nuclei

    private final ArrayList<LabeledObject> childObjs;
    private final ArrayList<LabeledObject> parentObjs;

    public ObjectRelation(ArrayList<LabeledObject> childObjs, ArrayList<LabeledObject> parentObjs) {
        this.childObjs = childObjs;
        this.parentObjs = parentObjs;
    }

    /**
     * Returns one entry per child: the index of the first parent, in list order, that crit
     * accepts, or -1 if none does.
     */
    public int[] getlink(IFObjectRelationCrit crit) {
        int[] links = new int[childObjs.size()];

        for (int i = 0; i < childObjs.size(); i++) {
            LabeledObject childObj = childObjs.get(i);
            // get the first parent meeting the criterion, -1 if none
            int link = -1;
            for (int j = 0; j < parentObjs.size(); j++) {
                LabeledObject parentObj = parentObjs.get(j);
                if (crit.estimate(childObj, parentObj)) {
                    link = j;
                    // Forces the loop to exit so the earliest matching parent is kept.
                    j = parentObjs.size();
                }
            }
            links[i] = link;
        }
        return links;
    }
}
