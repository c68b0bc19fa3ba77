/*
 * ImageJ filter that dilates a binary 8-bit image, or each slice of a stack, by a distance the
 * user enters. ImageJ calls setup, then showDialog, then run for each slice. showDialog reads the
 * distance and stops on cancel or on non-binary input. run dilates a copy with DistanceDilator and
 * writes the result back into the slice as pure black and white.
 */
package Analysis_.Binary_Operator;

import DImage.Binary.Operator.DistanceDilator;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Distance_Dilation implements ExtendedPlugInFilter {
	private final int flags = DOES_8G | DOES_STACKS | PARALLELIZE_STACKS;
	private double dist = 1;

	public void run(ImageProcessor ip) {
		// The dilator works on a copy, so the slice can be overwritten pixel by pixel below.
		ImagePlus biniplus = new ImagePlus("", ip.duplicate());

		DistanceDilator dtr = new DistanceDilator();
		// The cast truncates toward zero, so 2.7 becomes 2.
		dtr.dist = (int)dist;
		try {
			ImagePlus ciplus = dtr.dilating(biniplus);
			int width = ip.getWidth();
			int height = ip.getHeight();

			for (int x=0; x<width; x++) {
				for (int y=0; y<height; y++) {
					if (ciplus.getProcessor().get(x, y) > 0) {
						ip.setColor(Color.WHITE);
						ip.drawDot(x, y);
					}
					else {
						ip.setColor(Color.BLACK);
						ip.drawDot(x, y);
					}
				}
			}
		}
		catch(Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			IJ.log(sw.toString());
		}
	}

	public int setup(String arg, ImagePlus imp) {
		return flags;
	}

	public void setNPasses(int nPasses) {
	}

	public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addNumericField("Distance", dist, 0);

		gd.showDialog();
        if (gd.wasCanceled()) return DONE;
        if (!imp.getProcessor().isBinary()) {
        	IJ.showMessage("require binary image");
        	return DONE;
		}

        dist = gd.getNextNumber();

		return flags;
	}
}
