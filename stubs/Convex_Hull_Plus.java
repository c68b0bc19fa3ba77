/*
 * Stand-in for the third-party ImageJ command "Convex Hull Plus", which no registry serves. Only
 * what the callers use: mode "Draw Convex Hull" on an 8-bit image, which draws the outline of the
 * convex hull of the object pixels (white with "white", else black) in value 127 and leaves the
 * other pixels as they were.
 */
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Polygon;

public class Convex_Hull_Plus implements PlugInFilter {
	private boolean white = true;

	public int setup(String arg, ImagePlus imp) {
		GenericDialog gd = new GenericDialog("Convex Hull Plus");
		gd.addChoice("mode", new String[] { "Draw Convex Hull" }, "Draw Convex Hull");
		gd.addCheckbox("white", white);
		gd.showDialog();
		if (gd.wasCanceled()) return DONE;
		gd.getNextChoice();
		white = gd.getNextBoolean();
		return DOES_8G;
	}

	public void run(ImageProcessor ip) {
		int object = white ? 255 : 0;
		Polygon ends = new Polygon();
		for (int y = 0; y < ip.getHeight(); y++) {
			int first = -1, last = -1;
			for (int x = 0; x < ip.getWidth(); x++) {
				if (ip.get(x, y) != object) continue;
				if (first < 0) first = x;
				last = x;
			}
			if (first < 0) continue;
			ends.addPoint(first, y);
			ends.addPoint(last, y);
		}
		if (ends.npoints == 0) return;
		Polygon hull = ends.npoints < 3 ? ends : new PolygonRoi(ends, Roi.POLYGON).getConvexHull();
		ip.setValue(127);
		ip.drawPolygon(hull);
		for (int i = 0; i < hull.npoints; i++) ip.drawPixel(hull.xpoints[i], hull.ypoints[i]);
	}
}
