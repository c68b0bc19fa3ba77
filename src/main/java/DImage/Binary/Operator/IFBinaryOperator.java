/*
 * Contract for binary operations that accept either a whole ImagePlus, usually processed slice by
 * slice, or single ImageProcessors. Implementations here use only the first argument.
 */
package DImage.Binary.Operator;

import ij.ImagePlus;
import ij.process.ImageProcessor;

public interface IFBinaryOperator {
	public ImagePlus run(ImagePlus... imgs) throws Exception;
	public ImageProcessor run(ImageProcessor...ips) throws Exception;
}
