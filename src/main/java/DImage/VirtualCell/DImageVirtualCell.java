/*
 * Generates a synthetic time-lapse stack of moving grey cells. The grid overload places the cells
 * and passes them to the list overload. For each frame, that overload moves each cell (from the
 * second frame on), draws it into a fresh blank slice and appends its pixel coordinates to that
 * cell's entry in allPaths.
 */
package DImage.VirtualCell;

import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Vector;

public class DImageVirtualCell {

	/**
	 * Holds one Vector per cell, in the same order as the cell list, and is rebuilt on each
	 * list-overload call. A frame in which a cell covers no pixels adds no entry, so an entry can
	 * be shorter than frameNr.
	 */
	public Vector[] allPaths;
		
	public ImageStack virtualCellCreator(int width, int height, int r, int tMin, int tMax, int rMin, int rMax, int cellNr, int frameNr, boolean collisionAvoided){
		ByteProcessor ip = new ByteProcessor(width, height);
		
		Vector aCellList = new Vector();
		// Builds a grid of (slotNr-1)^2 cells at inner fractions of the image. For example, cellNr
		// 10 gives slotNr 4, so 9 cells sit at x 50, 100 and 150 for width 200.
		int slotNr = (int)Math.sqrt(cellNr)+1;
		for(int i = 1;i<slotNr;i++){
			int xShift = i*ip.getWidth()/slotNr;
			for(int j = 1;j<slotNr;j++){
				int yShift = j*ip.getHeight()/slotNr;
				VirtualCell aVCell = new VirtualCell(xShift, yShift, r, tMin, tMax, rMin, rMax, 0, width, height);
				aCellList.add(aVCell);
			}
		}

		return virtualCellCreator(aCellList, ip, frameNr, collisionAvoided);
	}

	public ImageStack virtualCellCreator(Vector cellList, ImageProcessor ip, int frameNr, boolean collisionAvoided){
		allPaths = new Vector[cellList.size()];
		for(int i = 0;i<allPaths.length;i++){
			allPaths[i] = new Vector();
		}
		EllipseDrawer aEllipseDrawer = new EllipseDrawer(ip.getWidth(), ip.getHeight());
		
		ImageStack aStack = new ImageStack(ip.getWidth(), ip.getHeight());
		for(int z = 0;z<frameNr;z++){
			ImageProcessor dupIP = ip.createProcessor(ip.getWidth(), ip.getHeight());
			for(int i = 0;i<cellList.size();i++){
				VirtualCell curCell = (VirtualCell)cellList.elementAt(i);
				
				// Cells move in list order, so a later cell steers by the already updated
				// positions of earlier cells in the same frame.
				if(z>0){
					curCell.selfMotion(cellList, collisionAvoided, z, ip.getWidth(), ip.getHeight());
				}
				if(curCell.allCoords.size()>0){
					dupIP = aEllipseDrawer.DrawEllipse(dupIP, curCell.h, curCell.k, curCell.a, curCell.b, 0, true);
					LabeledObject curObj = new LabeledObject(curCell.allCoords, dupIP, z, 0);
					allPaths[i].add(curObj);
				}
				
			}
			// Add slice to output stack
			aStack.addSlice(""+z, dupIP);
			IJ.showProgress(((double)(z+1))/frameNr);
		}
		return aStack;
	}
	
}
