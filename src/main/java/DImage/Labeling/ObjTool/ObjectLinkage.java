/*
 * Links child regions to parent regions by where each child's mass centre falls. A label map is
 * first built from the parents, each pixel holding its parent's list index plus one. Each child's
 * mass centre is cut to integers and looked up in that map. Children are then grouped in a map
 * keyed by parent index. The BinaryRegion and LabeledObject overloads work the same way, and every
 * method is static and synchronized on the class.
 */
package DImage.Labeling.ObjTool;

import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import regions.BinaryRegion;

public class ObjectLinkage {

    /**
     * The map is indexed [x][y], and 0 means no object while k means objs.get(k - 1). Where
     * regions overlap, the later region in the list overwrites the earlier one. A point outside
     * imgwidth by imgheight throws ArrayIndexOutOfBoundsException.
     */
    public synchronized static int[][] tomap(List<BinaryRegion> objs, int imgwidth, int imgheight) {
        int[][] map = new int[imgwidth][imgheight];
        for (int i = 0; i < objs.size(); i++) {
            BinaryRegion obj = objs.get(i);
            for (Point p : obj.getPoints()) {
                map[p.x][p.y] = i + 1;
            }
        }

        return map;
    }

    public synchronized static int[][] tomap(ArrayList<LabeledObject> objs,
            int imgwidth, int imgheight) {

        int[][] map = new int[imgwidth][imgheight];

        for (int i = 0; i < objs.size(); i++) {
            LabeledObject obj = objs.get(i);
            // Each binary row holds x in column 0 and y in column 1.
            for (int[] c : obj.binary) {
                map[c[0]][c[1]] = i + 1;
            }
        }

        return map;
    }

    public synchronized static Map<Integer, ArrayList<BinaryRegion>> assignByOverlap(
            List<BinaryRegion> parobjs, List<BinaryRegion> childobjs,
            int imgwidth, int imgheight) {
        DImageMeasurement meas = new DImageMeasurement();
        ConcurrentHashMap<Integer, ArrayList<BinaryRegion>> linkages = new ConcurrentHashMap<Integer, ArrayList<BinaryRegion>>();

        int[][] map = ObjectLinkage.tomap(parobjs, imgwidth, imgheight);
        for (BinaryRegion childobj : childobjs) {

            double mcx = meas.MassCenterX(childobj);
            double mcy = meas.MassCenterY(childobj);
            // A centre lying on background reads 0, so children outside every parent are grouped
            // under key -1. Example: a centre of (12.7, 5.2) reads map[12][5].
            int parind = map[(int) mcx][(int) mcy] - 1;
            if (!linkages.containsKey(parind)) {
                linkages.put(parind, new ArrayList<BinaryRegion>());
            }
            linkages.get(parind).add(childobj);
        }

        return linkages;
    }

    public synchronized static Map<Integer, ArrayList<LabeledObject>> assignByOverlap(
            ArrayList<LabeledObject> parobjs, ArrayList<LabeledObject> childobjs,
            int imgwidth, int imgheight) {

        DImageMeasurement meas = new DImageMeasurement();
        ConcurrentHashMap<Integer, ArrayList<LabeledObject>> linkages = new ConcurrentHashMap<Integer, ArrayList<LabeledObject>>();

        int[][] map = ObjectLinkage.tomap(parobjs, imgwidth, imgheight);
        for (LabeledObject childobj : childobjs) {
            int mcx = (int) meas.MassCenterX(childobj);
            int mcy = (int) meas.MassCenterY(childobj);
            int parind = map[mcx][mcy] - 1;
            // A parent index is only present as a key if at least one child lands on it. Parents
            // without children are absent rather than mapped to empty lists.
            if (!linkages.containsKey(parind)) {
                linkages.put(parind, new ArrayList<LabeledObject>());
            }
            linkages.get(parind).add(childobj);
        }

        return linkages;
    }
}
