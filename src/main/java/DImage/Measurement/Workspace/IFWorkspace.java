/*
 * Contract for sinks that store named images and named measurement arrays.
 */
package DImage.Measurement.Workspace;

import ij.ImagePlus;

public interface IFWorkspace {
	public boolean writeImage(String imgname, ImagePlus imp) throws Exception;
	public boolean writeMeas(String featname, double[] featmeas) throws Exception;
}
