/*
 * Runs on the active ImageJ image and reports, for each point of its first traced contour, how
 * deep that point lies inside the convex hull of the image's first labelled object. The object is
 * painted into a fresh 8-bit mask. The hull is drawn, thresholded, turned into a filled mask and
 * passed through the Distance Map command, and the resulting map is shown. Each contour point's x,
 * y and map value go into a results table titled "result".
 */
package DImage.Measurement;

import DImage.Labeling.ContourWalker;
import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;

import java.util.ArrayList;

public class Concave_Detector {

	public Concave_Detector() throws Exception {
		TwoPassLabelingMT labeler = new TwoPassLabelingMT();
		ImagePlus outlineIPlus = IJ.getImage();
		int width = outlineIPlus.getWidth(), height = outlineIPlus.getHeight();

		ContourWalker contwalker = new ContourWalker(4);
		ArrayList<ArrayList<int[]>> contours = contwalker
				.walk(outlineIPlus.getProcessor());

		// The first entry of the scan result holds the objects of the first frame; the object
		// taken next is the first of those and throws if none were found.
		ArrayList[] allobjs = labeler.scan(outlineIPlus, outlineIPlus,
				new IFObjectFilter[0]);
		ArrayList<LabeledObject> objs = allobjs[0];
		LabeledObject obj = objs.get(0);
		double mx = 0, my = 0;
		ByteProcessor objmap = new ByteProcessor(width, height);
		for (int[] coords : obj.binary) {
			objmap.set(coords[0], coords[1], 255);
			mx += coords[0];
			my += coords[1];
		}
		mx /= obj.binary.length;
		my /= obj.binary.length;
		ImagePlus singleIPlus = new ImagePlus("single_object", objmap);

		IJ.run(singleIPlus, "Convex Hull Plus", "mode=[Draw Convex Hull] white");
		// Both thresholds must be set before Convert to Mask, which builds the mask from them; the
		// blackBackground preference is global and stays set for later commands.
		IJ.setAutoThreshold(singleIPlus, "Default dark");
		IJ.setThreshold(singleIPlus, 126, 128);
		Prefs.blackBackground = true;
		IJ.run(singleIPlus, "Convert to Mask", "");
		IJ.run(singleIPlus, "Fill Holes", "");
		IJ.run(singleIPlus, "Distance Map", "");
		singleIPlus.show();

		ResultsTable rt = new ResultsTable();
		for (int[] coords : contours.get(0)) {
			rt.incrementCounter();
			rt.addValue("x", coords[0]);
			rt.addValue("y", coords[1]);
			// Distance Map gives each foreground pixel its distance to the nearest background
			// pixel, so points on the hull edge or outside read low and points deep inside a
			// concavity read high.
			rt.addValue("dist", singleIPlus.getProcessor().getPixel(coords[0],
					coords[1]));
		}
		rt.show("result");
	}
}
