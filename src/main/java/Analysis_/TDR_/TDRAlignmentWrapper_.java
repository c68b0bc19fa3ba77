package Analysis_.TDR_;

import DImage.StandardGUI.DGFileDirectoryInput;
import DImage.TDROperator.TDRAlignmentWrapper;

import ij.IJ;
import ij.plugin.PlugIn;

/**
 * Asks for an XML file and a transform parameter file, then passes both paths to
 * TDRAlignmentWrapper.
 */
public class TDRAlignmentWrapper_ implements PlugIn {
	public void run(String args){
		DGFileDirectoryInput aXMLFileInput = new DGFileDirectoryInput("Read XML file...");
		String xmlDirectory = aXMLFileInput.getDirectory();
		String xmlFilename = aXMLFileInput.getFilename();
		
		DGFileDirectoryInput aParFileInput = new DGFileDirectoryInput("Transform parameter file...");
		String parDirectory = aParFileInput.getDirectory();
		String parFilename = aParFileInput.getFilename();

		
		new TDRAlignmentWrapper(xmlDirectory, xmlFilename, parDirectory, parFilename);
		
		IJ.showMessage("completed", "progress is completed");
	}
}
