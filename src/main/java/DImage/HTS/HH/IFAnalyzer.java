/*
 * Contract for analyzers with a boolean-returning dialog step and a per-image run step.
 */
package DImage.HTS.HH;

import ij.ImagePlus;

/**
 * <p>
 * Title: IFAnalyzer
 * </p>
 */
public interface IFAnalyzer {
	public boolean run(ImagePlus img) throws Exception;

	public boolean displayGUI() throws Exception;
}
