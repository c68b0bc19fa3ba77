/*
 * Passes the active image to BorderConstructFromSkeleton.run and shows the image it returns.
 */
package Analysis_.Segmentation_;

import DImage.Binary.Operator.BorderConstructFromSkeleton;

import ij.IJ;
import ij.ImagePlus;

public class Skeleton_Reconstruction {
	public Skeleton_Reconstruction() throws Exception{						
		ImagePlus orgIPlus = IJ.getImage();		
		BorderConstructFromSkeleton skelConst = new BorderConstructFromSkeleton();
		ImagePlus skel = skelConst.run(orgIPlus);
		skel.show();
	}
}
