package DImage.Utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts every file.
 */
public class AllFilter extends FileFilter {
	public boolean accept(File f) {
		return true;
	}

	public String getDescription() {
		return "All files";
	}
}
