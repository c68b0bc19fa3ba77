/*
 * Tests whether a child object's mass centre, cut to integer pixel coordinates, is one of the
 * parent object's pixels. Any parent that does not cover that exact pixel fails the test.
 */
package DImage.Labeling.ObjTool;

import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;

public class ObjRelMassCenter implements IFObjectRelationCrit{
    @Override
    public boolean estimate(LabeledObject childObj, LabeledObject parentObj) {
        DImageMeasurement dmeas = new DImageMeasurement();
        int x = (int)dmeas.MassCenterX(childObj);
        int y = (int)dmeas.MassCenterY(childObj);
        
        // Linear scan of the parent's pixel list, with column 0 as x and column 1 as y; the first
        // match returns true.
        for (int i = 0; i < parentObj.binary.length; i++) {
            if (x == parentObj.binary[i][0] && y == parentObj.binary[i][1]) {
                return true;
            }
        }
        return false;
    }
}
