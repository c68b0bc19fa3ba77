/*
 * Opens a region image and a grayscale image from fixed file paths, segments the grayscale
 * processor within the regions using SZ_Segment, and shows the resulting binary processor in a
 * window titled binary.
 */
package Analysis_.Segmentation_;

import DImage.Masking.SZ_Segment;
import DImage.Utility.NotGrayScaleImageException;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.concurrent.ExecutionException;

public class Per_Object_Segment {
	public Per_Object_Segment() throws InterruptedException, ExecutionException, NotGrayScaleImageException{
		ImagePlus regionIPlus = IJ.openImage("E:\\Image Data\\Sample User\\test input ICAM1 zoom2\\test\\point 3_00_cyto_region.tiff");
		ImagePlus engIPlus = IJ.openImage("E:\\Image Data\\Sample User\\test input ICAM1 zoom2\\test\\point 3_00_cyto_gray.tiff");
		
		SZ_Segment masker = new SZ_Segment();
		
		ImageProcessor binIP = masker.segment(engIPlus.getProcessor(), regionIPlus.getProcessor()); 
		
		ImagePlus binIPlus = new ImagePlus("binary",binIP);
		
		binIPlus.show();
	}
}
