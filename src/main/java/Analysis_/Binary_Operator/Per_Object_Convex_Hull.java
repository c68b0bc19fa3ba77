/*
 * For each 8-bit slice, PerObjectConvexHull builds a hull image, and every pixel equal to 255
 * there is set to 255 in the slice, which adds the hulls onto the objects. setup stores the image
 * and its size for run to use.
 */
package Analysis_.Binary_Operator;

import DImage.Binary.Operator.PerObjectConvexHull;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Per_Object_Convex_Hull implements PlugInFilter {
	private final int flags = DOES_8G | DOES_STACKS | PARALLELIZE_STACKS;
	private final PerObjectConvexHull huller = new PerObjectConvexHull();
	private ImagePlus img;
	private int width, height;

	public void run(ImageProcessor ip) {
		try {
			ImageProcessor hullip = huller.run(ip);

			// Draw
			for (int xx=0; xx<width; xx++) {
				for (int yy=0; yy<height; yy++) {
					if (hullip.get(xx, yy) == 255)
						ip.set(xx, yy, 255);
				}
			}

			hullip = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
        // This line runs even when hull building throws.
        img.updateAndDraw();
	}

	public int setup(String arg, ImagePlus img) {
		this.img = img;
		width = img.getWidth();
		height = img.getHeight();

		return flags;
	}
}
