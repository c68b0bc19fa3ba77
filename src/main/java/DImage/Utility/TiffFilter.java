package DImage.Utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: folders and TIFF files (.tif, .tiff in any case).
 */
public class TiffFilter extends FileFilter {
	public boolean accept(File f) {
		String name = f.getName().toLowerCase();
		return f.isDirectory() || name.endsWith(".tif") || name.endsWith(".tiff");
	}

	public String getDescription() {
		return "TIFF images (*.tif, *.tiff)";
	}
}
