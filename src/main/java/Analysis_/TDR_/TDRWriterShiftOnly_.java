/*
 * Asks, through two dialogs, for an XML file and then a transform parameter file, passes both
 * directories and file names to TDRWriterShiftOnly, and shows a completion message once that
 * constructor returns.
 */
package Analysis_.TDR_;

import DImage.StandardGUI.DGFileDirectoryInput;
import DImage.TDROperator.TDRWriterShiftOnly;

import ij.IJ;

public class TDRWriterShiftOnly_ {
	public TDRWriterShiftOnly_(){
		DGFileDirectoryInput aXMLFileInput = new DGFileDirectoryInput("Read XML file...");
		String xmlDirectory = aXMLFileInput.getDirectory();
		String xmlFilename = aXMLFileInput.getFilename();
		
		DGFileDirectoryInput aParFileInput = new DGFileDirectoryInput("Transform parameter file...");
		String parDirectory = aParFileInput.getDirectory();
		String parFilename = aParFileInput.getFilename();

		
		new TDRWriterShiftOnly(xmlDirectory, xmlFilename, parDirectory, parFilename);
		IJ.showMessage("Complete", "Wrapping TDR is completed");
		
	}

	
}
