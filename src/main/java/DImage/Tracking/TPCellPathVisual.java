/*
 * Renders one track as an image stack, with one slice per path object in path order. Each slice
 * shows only that object's pixels, colored from three channel images of the same frame, and is
 * black everywhere else.
 */
package DImage.Tracking;

import DImage.MetaType.LabeledObject;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class TPCellPathVisual {
	/**
	 * The constructor sets these values; they must match the channel images, because every slice
	 * is created at this size.
	 */
	private int width=512;
	private int height=512;
	
	public TPCellPathVisual(int width, int height ){
		this.width=width;
		this.height=height;
	}
	
	
	
	public ImagePlus plot(ArrayList<LabeledObject> cbpath, ImagePlus faCH, ImagePlus cbCH, ImagePlus nkCH, int pathind){
		ImageStack resultStack=new ImageStack(width, height);
		for(int i=0; i<cbpath.size(); i++ ){
			LabeledObject aObj=cbpath.get(i);
			int frameNr=aObj.frameNr;
			int objind=aObj.objIndex;
			int[][] objmask=aObj.binary;
			
			// Frame numbers start at 0, while stack slices start at 1.
			ImageProcessor faIP=faCH.getStack().getProcessor(frameNr+1);
			ImageProcessor cbIP=cbCH.getStack().getProcessor(frameNr+1);
			ImageProcessor nkIP=nkCH.getStack().getProcessor(frameNr+1);
			ColorProcessor bIP=new ColorProcessor(width, height);
			// compose the object's pixels as RGB from the three channels
			for(int mc=0; mc<objmask.length; mc++){
				int x=objmask[mc][0];
				int y=objmask[mc][1];
				// Red comes from cbCH, green from faCH and blue from nkCH; each value must lie in
				// 0 to 255, since Color rejects any value outside that range.
				int r=cbIP.get(x, y);
				int g=faIP.get(x, y);
				int b=nkIP.get(x, y);
				bIP.setColor(new Color(r, g, b));
				bIP.drawDot(x, y);
			}
			// The slice label records the object's frame and index so each slice can be traced
			// back to its source object.
			resultStack.addSlice("frame_nr:"+frameNr+" obj_ind:"+objind, bIP);
		}
		
		// The image title is the path index passed by the caller.
		return new ImagePlus(""+pathind, resultStack);
	}
	
	
	
	
}
