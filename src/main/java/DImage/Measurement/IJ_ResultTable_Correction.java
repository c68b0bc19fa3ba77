/*
 * Shows a dialog asking for an input and an output folder, then opens each file in the input
 * folder whose name ends in Result_Rhodamine.xls and saves the loaded Results table under the
 * output folder as a CSV file.
 */
package DImage.Measurement;

import ij.IJ;
import ij.gui.GenericDialog;

import java.io.File;

public class IJ_ResultTable_Correction {
	private String sep = System.getProperty("file.separator");

	public IJ_ResultTable_Correction() {
		GenericDialog gd = new GenericDialog("params");
		gd.addStringField("in_root", "");
		gd.addStringField("out_root", "");

		gd.showDialog();
		if (!gd.wasCanceled()) {
			String inroot = gd.getNextString();
			String outroot = gd.getNextString();
			File inrootfile = new File(inroot);
			// listFiles returns null when the input path is not a readable folder, and the loop
			// then throws.
			for (File csvfile : inrootfile.listFiles()) {
				if (!csvfile.getName().endsWith("Result_Rhodamine.xls")) {
					continue;
				}
				String fpath = csvfile.getAbsolutePath();
				IJ.log(fpath);

				IJ.open(fpath);
				// The output name is the full input name with ".csv" appended, so the ".xls" part
				// is kept.
				IJ.saveAs("Results", outroot + File.separator + csvfile.getName() + ".csv");
			}
		}
	}
}
