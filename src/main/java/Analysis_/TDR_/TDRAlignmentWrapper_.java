package Analysis_.TDR_;

import DImage.StandardGUI.DGFileDirectoryInput;
import DImage.TDROperator.TDRWriter;

import ij.IJ;
import ij.plugin.PlugIn;

/**
 * Asks for an XML file and a transform parameter file, then passes both paths to
 * TDRWriter, which rotates, scales and shifts the sections into transformed/.
 */
public class TDRAlignmentWrapper_ implements PlugIn {
	public void run(String args){
		DGFileDirectoryInput aXMLFileInput = new DGFileDirectoryInput("Read XML file...");
		String xmlDirectory = aXMLFileInput.getDirectory();
		String xmlFilename = aXMLFileInput.getFilename();
		
		DGFileDirectoryInput aParFileInput = new DGFileDirectoryInput("Transform parameter file...");
		String parDirectory = aParFileInput.getDirectory();
		String parFilename = aParFileInput.getFilename();

		
		new TDRWriter(xmlDirectory, xmlFilename, parDirectory, parFilename);
		
		IJ.showMessage("completed", "progress is completed");
	}
}
