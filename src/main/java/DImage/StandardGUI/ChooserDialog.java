package DImage.StandardGUI;

import ij.IJ;
import ij.io.OpenDialog;
import ij.util.Java2;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * This class shows the JFileChooser and gets the user selection.
 */
class ChooserDialog implements Runnable
{
	//public variables
	//Will be null when user canceled
	public File[] omFiles;
	//Will be null when user canceled
	public String omDirectory;
	public String title;
	public boolean isCanceled;
	//private variables
	private FileFilter aFileFilter;

	/**
	 * Simple constructor
	 * @param title
	 */
	public ChooserDialog(String title, FileFilter aFileFilter)
	{
		this.title = title;
		this.aFileFilter=aFileFilter;
	}

	/**
	 * Get the user choice.
	 * @Implementation of Runnable interface
	 */
	@Override
	public void run()
	{
		//Setup of JFileChooser
		ij.util.Java2.setSystemLookAndFeel();
		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(true);
		fc.setDialogTitle(this.title);
		fc.setFileFilter(this.aFileFilter);
		File dir=null;
		String sdir=OpenDialog.getDefaultDirectory();
		if(sdir!=null) dir=new File(sdir);
		//Set default directory
		if(dir!=null) fc.setCurrentDirectory(dir);
		// Blocks until the dialog closes, with the ImageJ frame as parent.
		int returnVal=fc.showOpenDialog(IJ.getInstance());
		//Set canceled status variable
		switch(returnVal){
		case JFileChooser.APPROVE_OPTION:
			this.isCanceled=false;
			break;
		case JFileChooser.CANCEL_OPTION:
			this.isCanceled=true;
			break;
		}
		if(returnVal!=JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		this.omFiles = fc.getSelectedFiles();
		// Falls back to the single selection when the multi-selection array comes back empty.
		if(this.omFiles.length==0) {
			this.omFiles=new File[1];
			this.omFiles[0]=fc.getSelectedFile();
		}
		// The trailing separator lets callers append a file name directly, as
		// MultiImageOpener.getFiles does.
		this.omDirectory = fc.getCurrentDirectory().getPath() + File.separator;
	}
}
