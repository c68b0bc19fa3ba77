package Analysis_.Image_Tool;

import ij.ImageStack;
import ij.plugin.AVI_Reader;

import java.io.IOException;

/**
 * Reads every frame of an AVI file as stored, through ImageJ's own AVI reader.
 */
public class WrappedAVIReader {
	public ImageStack readAVI(String path) throws IOException {
		AVI_Reader reader = new AVI_Reader();
		ImageStack stack = reader.makeStack(path, 1, 0, false, false, false);
		if (stack == null || stack.getSize() == 0) {
			throw new IOException("Cannot read AVI file: " + path);
		}
		return stack;
	}
}
