/*
 * Contract for labelers that scan a contour image with an original image and return LabeledObjects
 * passing the filters, either as an array of lists for an ImagePlus or as one list for a processor
 * with frame and section numbers.
 */
package DImage.Labeling;

import DImage.MetaType.LabeledObject;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.ArrayList;

/**
 * <p>
 * Title: IFObjectLabeler
 * </p>
 */
public interface IFObjectLabeler {
	public ArrayList<LabeledObject>[] scan(ImagePlus contourImage, ImagePlus orgImage, IFObjectFilter[] filters, boolean keepAll)
			throws Exception;

	public ArrayList<LabeledObject> scan(ImageProcessor contourIP, ImageProcessor orgIP, int frameNr, int sectionNr, IFObjectFilter[] filter,
			boolean keepAll) throws Exception;
}
