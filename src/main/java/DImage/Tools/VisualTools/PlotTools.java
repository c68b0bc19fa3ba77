/*
 * Renders LabeledObject pixel lists, each an array of [x, y] pairs, as white-on-black 8-bit
 * images. Objects are drawn either grouped by frame, with one slice per frame, or along a path,
 * with one slice per step.
 */
package DImage.Tools.VisualTools;

import DImage.MetaType.LabeledObject;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class PlotTools {
	
	
	public PlotTools(){
		
	}// end of constructor
	
	public ImagePlus plotTrajectory(ArrayList<LabeledObject>[] allpath, int stackSize, int width, int height){
		ImageStack aStack=new ImageStack(width, height);
		
		 	
		return new ImagePlus("",aStack);
	}// end of plotTrajectory
	
	/**
	 * Makes lastframeindex - firstframeindex + 1 blank slices and draws each object into the slice
	 * at position frameNr itself, not frameNr minus firstframeindex. Each frameNr must therefore
	 * lie between 0 and that count minus one; e.g. first 0 and last 4 give five slices, and
	 * frameNr 2 lands in the third. Objects that share a frame end up in the same slice.
	 */
	public ImagePlus plotPathBinary(ArrayList<LabeledObject> path, int firstframeindex,int lastframeindex, int imgWidth, int imgHeight){
		ArrayList<ByteProcessor> store=new ArrayList<ByteProcessor>();
		for(int i=firstframeindex; i<=lastframeindex; i++){
			store.add(new ByteProcessor(imgWidth, imgHeight));
		}// end of make ByteProcessor ArrayList
		
		for(LabeledObject aobj : path){
			ByteProcessor bIP=store.get(aobj.frameNr );
			for (int []c : aobj.binary){
				bIP.setColor(Color.WHITE);
				bIP.drawDot(c[0], c[1]);
			}
			store.set(aobj.frameNr, bIP);
		}
		ImageStack aStack=new ImageStack(imgWidth, imgHeight);
		for (ByteProcessor bIP : store){
			aStack.addSlice(bIP);
		}
		
		return new ImagePlus("",aStack);
	}// end of plotPathBinary
	
	/**
	 * Slice size comes from the first object, so an empty path throws. Each step gets its own
	 * slice in path order whatever its frameNr, labelled like "3 Obj_7" for step 3 holding object
	 * index 7.
	 */
	public ImagePlus plotPathBinary (ArrayList<LabeledObject> path){
		LabeledObject aObj=path.get(0);
		int width=aObj.imgWidth;
		int height=aObj.imgHeight;
		ImageStack aStack=new ImageStack(width, height);
		for(int i=0; i<path.size(); i++){
			ByteProcessor aIP=new ByteProcessor(width, height);
			LabeledObject bObj=path.get(i);
			for (int mc=0; mc<bObj.binary.length; mc++){
				int x=bObj.binary[mc][0];
				int y=bObj.binary[mc][1];
				aIP.setColor(Color.WHITE);
				aIP.drawDot(x, y);
			}// end of binary
			aStack.addSlice(i+" "+"Obj_"+bObj.objIndex, aIP);
		}// end of i
		return new ImagePlus("",aStack);
	}// end of plotPathBinary
	
	/**
	 * Makes one slice per array entry in order, labelled with its index, each combining all
	 * objects of that frame.
	 */
	public ImagePlus plotFrameBinary (ArrayList<LabeledObject>[] allobjs, int imWidth, int imHeight){
		ImageStack aStack=new ImageStack(imWidth, imHeight);
		for (int k=0; k<allobjs.length; k++){
			ArrayList<LabeledObject> objs=allobjs[k];
			ByteProcessor aIP=new ByteProcessor(imWidth, imHeight);
			for (int i=0; i<objs.size(); i++){
				LabeledObject bObj=objs.get(i);
				for (int mc=0; mc<bObj.binary.length; mc++){
					int x=bObj.binary[mc][0];
					int y=bObj.binary[mc][1];
					aIP.setColor(Color.WHITE);
					aIP.drawDot(x, y);
				}// end of mc
			}// end of i
			aStack.addSlice(""+k, aIP);
		}
		return new ImagePlus("",aStack);
	}// end of plotFrameBinary
	
	
	public ImagePlus plotFrameBinary(ArrayList<LabeledObject> objs, int width, int height){
		ByteProcessor aIP=new ByteProcessor(width, height);
		// An empty list leaves the returned image all black.
		if (objs.size()>0){
			for (int i=0; i<objs.size(); i++){
				LabeledObject bObj=objs.get(i);
				for (int mc=0; mc<bObj.binary.length; mc++){
					int x=bObj.binary[mc][0];
					int y=bObj.binary[mc][1];
					aIP.setColor(Color.WHITE);
					aIP.drawDot(x, y);
				}// end of mc
			}// end of i
		}
		return new ImagePlus("",aIP);
	}// end of plotFrameBinary
}
