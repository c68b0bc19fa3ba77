/*
 * Erodes the active binary image by an entered distance using DistanceEroder and shows the
 * returned image; non-binary input or a cancelled dialog ends with no output.
 */
package Analysis_.Binary_Operator;

import DImage.Binary.Operator.DistanceEroder;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;

public class Distance_Erosion {

	public Distance_Erosion() throws Exception {
		ImagePlus biniplus = IJ.getImage();

		if (!biniplus.getProcessor().isBinary()) {
			return;
		}

		GenericDialog gd = new GenericDialog("Parameters");
		gd.addNumericField("Distance", 1, 0);

		gd.showDialog();
        if (gd.wasCanceled()) return;

		double dist = gd.getNextNumber();

		DistanceEroder dtr = new DistanceEroder();
		// The cast truncates, so 1.9 becomes 1.
		dtr.dist = (int)dist;
		ImagePlus ciplus = dtr.eroding(biniplus);
		ciplus.show();
	}
}
