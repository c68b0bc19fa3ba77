package DImage.StandardGUI;

import ij.io.OpenDialog;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MultiImageOpener {
	// public variables
	//Will be null when user canceled
	public String directory;
	public String[] filenames;
	public boolean isCanceled;
	
	// private variables
	private File[] omFiles;
	private String omDirectory; //Is null when user canceled
	
	public MultiImageOpener(String title, FileFilter aFileFilter) {
		try {
			ChooserDialog chooser = new ChooserDialog(title, aFileFilter);
			// invokeAndWait runs the chooser on the event dispatch thread and waits, so its fields
			// are set once this returns.
			EventQueue.invokeAndWait(chooser);
			this.isCanceled=chooser.isCanceled;
			if(this.isCanceled){
				return;
			}
			this.omDirectory = chooser.omDirectory;
			this.omFiles = chooser.omFiles.clone();
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
		//Set the default directory to assign a default directory for any
		//futher call of OpenDialog
		if(this.omDirectory == null) return;
		// Later OpenDialog calls start in this directory.
		OpenDialog.setDefaultDirectory(this.omDirectory);
		//Read all given filenames
		String[] files = new String[this.omFiles.length];
		for(int i = 0; i < this.omFiles.length; i++) {
			files[i] = omFiles[i].getName();
		}
		this.filenames = files.clone();
		this.directory=new String(this.omDirectory);
	}

	/**
	 * Gets the directory were images are stored (null on cancel)
	 * @return directory of images
	 */
	public String getDirectory() {
		return this.directory;
	}
	
	/**
	 * Gets the first filename
	 * @return first filename of set (without path)
	 */
	public String getFileName() {
		// Throws when nothing was chosen, because filenames is then null.
		return this.filenames[0];
	}

	/**
	 * Returns the filenames (without path) of all selected images or
	 * null on cancel.
	 * @return filenames of all images
	 */
	public String[] getFileNames() {
		return this.filenames;
	}
	
	/**
	 * Returns the files of all selected images
	 * @return files of all images
	 */
	public File[] getFiles() {
		File[] result=new File[this.filenames.length];
		for(int i=0; i<this.filenames.length; i++){
			// The directory already ends with a separator, so plain concatenation gives a full
			// path.
			result[i]=new File(this.directory+this.filenames[i]);
		}
		return result;
	}
}
