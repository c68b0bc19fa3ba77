package DImage.TrajectoryVisualizationTool;

import DImage.MetaType.LabeledObject;

import ij.ImageStack;
import ij.process.ByteProcessor;

import java.util.ArrayList;

/**
 * This class provide some functions to visualize the Object Field profile for using
 */
public class ObjectVisualizationTool {
	private int width;
	private int height;

	public ObjectVisualizationTool(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * This function is used to display all of the objects of one trajectory
	 *
	 * @param aPath The ArrayList of LabeledObject to display
	 * @return The all of objects as the form of ImageStack
	 */
	public ImageStack displayPathObjects(ArrayList<LabeledObject> aPath) {
		// Draws one slice per path element, labelled by its 0-based index. intensity[m] colours
		// binary[m], so intensity needs at least as many entries as binary. Out-of-bounds pixels
		// are dropped.
		ImageStack result = new ImageStack(width, height);
		for (int i = 0; i < aPath.size(); i++) {
			ByteProcessor aIP = new ByteProcessor(width, height);
			LabeledObject curObj = aPath.get(i);
			int[][] binary = curObj.binary;
			int[] intensity = curObj.intensity;
			for (int m = 0; m < binary.length; m++) {
				int curX = binary[m][0];
				int curY = binary[m][1];
				if (curX >= 0 && curY >= 0) {
					if (curX < width && curY < height) {
						aIP.set(curX, curY, intensity[m]);
					}
				}
			}
			result.addSlice(i + "", aIP);
		}
		return result;
	}

	/**
	 * There is no bounds check here, so every coordinate must lie inside width x height.
	 */
	public ByteProcessor displayObjectMask(LabeledObject aobj) {
		ByteProcessor bIP = new ByteProcessor(width, height);
		for (int i = 0; i < aobj.binary.length; i++) {
			bIP.set(aobj.binary[i][0], aobj.binary[i][1], 255);
		}
		return bIP;
	}

	/**
	 * This function is used to display all of the objects around the space-time
	 *
	 * @param allObjects All of objects
	 * @return The all objects as the form of ImageStack
	 */
	public ImageStack displayAllObjects(ArrayList<LabeledObject>[] allObjects) {
		// Draws one slice per frame. Where objects overlap, the later one in the list overwrites
		// the earlier.
		ImageStack result = new ImageStack(width, height);
		for (int i = 0; i < allObjects.length; i++) {
			ArrayList<LabeledObject> curObjects = allObjects[i];
			ByteProcessor aBIP = new ByteProcessor(width, height);
			for (int j = 0; j < curObjects.size(); j++) {
				LabeledObject aObj = curObjects.get(j);
				int[][] binary = aObj.binary;
				int[] intensity = aObj.intensity;
				for (int m = 0; m < binary.length; m++) {
					int curX = binary[m][0];
					int curY = binary[m][1];
					if (curX < 0 || curY < 0 || curX >= width || curY >= height) {
						continue;
					}
					int curIntensity = intensity[m];
					aBIP.set(curX, curY, curIntensity);
				}
			}
			result.addSlice(i + "", aBIP);
		}
		return result;
	}

	/**
	 * This function is used to display the masks of all of the objects around the space-time
	 *
	 * @param allObjects All of objects
	 * @return The all objects' mask as the form of ImageStack
	 */
	public ImageStack displayAllObjectsMask(ArrayList<LabeledObject>[] allObjects) {
		ImageStack result = new ImageStack(width, height);
		for (int i = 0; i < allObjects.length; i++) {
			ArrayList<LabeledObject> curObjects = allObjects[i];
			ByteProcessor aBIP = new ByteProcessor(width, height);
			for (int j = 0; j < curObjects.size(); j++) {
				LabeledObject aObj = curObjects.get(j);
				// Null entries are skipped, and each remaining object's pixels are set to 255.
				if (aObj != null) {
					int[][] binary = aObj.binary;
					for (int m = 0; m < binary.length; m++) {
						int curX = binary[m][0];
						int curY = binary[m][1];
						if (curX < 0 || curY < 0 || curX >= width || curY >= height) {
							continue;
						}
						aBIP.set(curX, curY, 255);
					}
				}
			}
			result.addSlice(i + "", aBIP);
		}
		return result;
	}
}
