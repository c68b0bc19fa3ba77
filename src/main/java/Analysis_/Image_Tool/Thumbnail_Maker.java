/*
 * Scales the current slice of an image into a separate thumbnail. main is a small demo that opens
 * a fixed file and shows it next to a 64 by 64 thumbnail.
 */
package Analysis_.Image_Tool;

import ij.IJ;
import ij.ImagePlus;

public class Thumbnail_Maker {
	public static void main(String[] args){
		ImagePlus orgIPlus=IJ.openImage("u:\\stack_test.tif", 1);
		orgIPlus.show();
		ImagePlus nailIPlus=toThumbnail(orgIPlus,64,64);
		nailIPlus.show();
	}
	public static ImagePlus toThumbnail(ImagePlus orgIPlus,int width,int height){
		ImagePlus nailIPlus;
		nailIPlus=new ImagePlus("dup",orgIPlus.getProcessor().duplicate());
		// constrain asks ImageJ to keep the aspect ratio while resizing.
		IJ.run(nailIPlus, "Size...", "width="+width+" height="+height+" constrain average interpolation=Bilinear");
		return nailIPlus;
	}
}
