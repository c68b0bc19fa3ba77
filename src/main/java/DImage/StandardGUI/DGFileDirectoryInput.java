/*
 * Opens ImageJ's file-open dialog once, at construction, and keeps the chosen directory and file
 * name for the two getters.
 */
package DImage.StandardGUI;

import ij.io.OpenDialog;

public class DGFileDirectoryInput {

	private String _directory = "";
	private String _filename = "";
	public DGFileDirectoryInput(String title){
		OpenDialog od = new OpenDialog(title, "");
		this._directory = od.getDirectory();
		this._filename = od.getFileName();
	}
	
	public String getDirectory(){
		return this._directory;
	}
	
	public String getFilename(){
		return this._filename;
	}

}
