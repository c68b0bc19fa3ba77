/*
 * Finds connected foreground regions (mask value 255) in each slice of a mask stack and turns each
 * region into a LabeledObject that holds its pixel coordinates and the matching gray values. The
 * ImagePlus and ImageProcessor entry points unwrap their input to int[x][y] arrays. They then call
 * the array scan once per slice, on the calling thread. That scan gives provisional labels in one
 * raster pass, merges touching labels in a second pass and builds and filters objects in a third.
 * Static helpers and convertLabelToRT turn the per-slice lists back into label maps or a per-pixel
 * results table.
 */
package DImage.Labeling;

import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class TwoPassLabeling implements IFObjectLabeler {
	
	/** The label at (x, y), or 0 outside the image. */
	public static int labelAt(int[][] label, int x, int y) {
		// The bounds test takes the height from label[0].length, so the array must be rectangular;
		// returning 0 lets callers treat off-image neighbours as background.
		return (x >= 0 && y >= 0 && x < label.length && y < label[0].length) ? label[x][y] : 0;
	}

	/**
	 * Produces one map per slice, in the same order as allobjs.
	 */
	public static ArrayList<int[][]> toLabelArray(ArrayList<LabeledObject>[] allobjs, int imgWidth, int imgHeight) {
		ArrayList<int[][]> result = new ArrayList<int[][]>();
		for (int i = 0; i < allobjs.length; i++) {
			
			result.add(toLabelArray(allobjs[i], imgWidth, imgHeight));						
		}
		return result;
	}
	
	/**
	 * Pixels are numbered by each object's position in the list plus one, not by its objIndex;
	 * background stays 0, and where objects share a pixel the later one wins. Example: the third
	 * object in objs paints its pixels 3.
	 */
	public static int[][] toLabelArray(ArrayList<LabeledObject> objs, int imgWidth, int imgHeight){
		int[][] result=new int[imgWidth][imgHeight];
		for (int i = 0; i < objs.size(); i++) {
			LabeledObject obj=objs.get(i);
			for(int[] c:obj.binary)
				result[c[0]][c[1]]=i+1;
			
		}
		return result;
	}

	/**
	 * Defaults to 8-connectivity.
	 */
	public ArrayList<LabeledObject>[] scan(ImagePlus maskIPlus, ImagePlus grayIPlus, IFObjectFilter[] filters){
		return this.scan(maskIPlus.getStack(), grayIPlus.getStack(), filters,true);
	}

	@Override
	public ArrayList<LabeledObject>[] scan(ImagePlus maskIPlus, ImagePlus grayIPlus, IFObjectFilter[] filters,
			boolean conn8) {
		return this.scan(maskIPlus.getStack(), grayIPlus.getStack(), filters,conn8);
	}
	
	/**
	 * ImageJ stack slices are 1-based, so slice i becomes result[i-1] with frameNr i-1 and
	 * sectionNr 0; progress is reported after each slice.
	 */
	public ArrayList<LabeledObject>[] scan(ImageStack maskStack, ImageStack grayStack, IFObjectFilter[] filters,boolean conn8){
		@SuppressWarnings("unchecked")
		ArrayList<LabeledObject>[] result=new ArrayList[maskStack.getSize()];
		for(int i=1;i<=maskStack.getSize();i++){				
			result[i-1]=this.scan(maskStack.getProcessor(i), grayStack.getProcessor(i), i-1,0, filters,conn8);
			IJ.showStatus("Labeling...("+i+"/"+maskStack.getSize());
			IJ.showProgress(((double)i)/maskStack.getSize());
		}
		return result;
	}
	

	@Override
	public ArrayList<LabeledObject> scan(ImageProcessor maskIP, ImageProcessor grayIP, int frameNr, int sectionNr, IFObjectFilter[] filters, boolean conn8) {
		return this.scan(maskIP.getIntArray(), grayIP.getIntArray(), frameNr, sectionNr, filters,conn8);
	}


	/**
	 * scan for a single frame/section
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<LabeledObject> scan(int[][] mask,int[][] grayvalue, int frameNr, int sectionNr, IFObjectFilter[] filters,boolean conn8) {
		
		// Width comes from the outer array and height from its first column, so an empty mask
		// fails here.
		int width=mask.length;
		int height=mask[0].length;
		int[][] label=new int[width][height];
		
		//each entry holds the pixel coordinates of one provisional label (index = label-1)
		ArrayList<ArrayList<int[]>> primlist = new ArrayList<ArrayList<int[]>>();

		int curlab=0;


		//algorithm start
			for(int x=0;x<width;x++){
				for(int y=0;y<height;y++){
					//Condition: the site (x, y) is an unlabeled foreground site
					if(mask[x][y]==255 && label[x][y]==0){
						try{
							int northwest = conn8 ? labelAt(label, x - 1, y - 1) : 0;
							if(northwest!=0){
								label[x][y]=northwest;
								primlist.get(northwest-1).add(new int[]{x,y});
							}
							else{
								int north = labelAt(label, x, y - 1);
								if(north!=0){
									label[x][y]=north;
									primlist.get(north-1).add(new int[]{x,y});
								}
								else{
									int west = labelAt(label, x - 1, y);
									if(west!=0){
										label[x][y]=west;
										primlist.get(west-1).add(new int[]{x,y});
									}
									else{
										int northeast = conn8 ? labelAt(label, x + 1, y - 1) : 0;
										if(northeast!=0){
											label[x][y]=northeast;
											primlist.get(northeast-1).add(new int[]{x,y});
										}
										else{
											//new component
												curlab++;

											label[x][y]=curlab;

											ArrayList<int[]> initarr = new ArrayList<int[]>();
											initarr.add(new int[]{x,y});
											primlist.add(initarr);
										}
									}
								}
							}

						}catch(Exception e){
						}
						
					}
				}
			}

			//second pass: merge provisional labels that touch diagonally (straight neighbours without conn8)
			for(int i=0;i<primlist.size();i++){
				// Every pixel in entry k carries label k+1, and a merge moves pixels into the
				// entry being examined. So an absorbed entry is empty and skipped, and otherwise
				// cenlab is i+1. Because tempvec grows while j walks it, absorbed pixels get their
				// own neighbours checked, which spreads the merge through the whole touching
				// group.
				ArrayList<int[]> tempvec=primlist.get(i);
				int cenlab=-1;
				for(int j=0;j<tempvec.size();j++){
					int[] dd=tempvec.get(j);
					cenlab=label[dd[0]][dd[1]];
					for(int x=dd[0]-1;x<=dd[0]+1;x++){
						for(int y=dd[1]-1;y<=dd[1]+1;y++){
							// With conn8 only the four diagonal offsets pass this test; otherwise
							// exactly one coordinate must differ, giving the four straight
							// neighbours. Offsets off the image throw inside the try and are
							// skipped.
							if (conn8 ? (x != dd[0] && y != dd[1]) : (x == dd[0]) != (y == dd[1])){
								try{
									int neighlab=label[x][y];
									if(neighlab!=cenlab && neighlab!=0){
										// The neighbour's pixels are moved, its entry is emptied
										// and the whole merged entry is restamped with cenlab, so
										// the pairing of labels with entries still holds
										// afterwards.
										primlist.get(cenlab-1).addAll(primlist.get(neighlab-1));
										primlist.get(neighlab-1).clear();
										for(int mc=0;mc<primlist.get(cenlab-1).size();mc++){
											int[] tempdd=primlist.get(cenlab-1).get(mc);
											label[tempdd[0]][tempdd[1]]=cenlab;
										}

									}
								}catch(Exception e){
								}
							}
						}
					}
				}
			}

			//build the labeled objects from the non-empty provisional labels
			ArrayList<LabeledObject> result = new ArrayList<LabeledObject>();
			// labcount only advances when an object is kept, so objIndex equals the object's
			// position in result. Example: for entries of sizes 3, 0 and 2 where the first is
			// rejected, the third gets objIndex 0.
			int labcount=1;

			for(int i=0;i<primlist.size();i++){
				ArrayList<int[]> primobj=primlist.get(i);
				if(primobj.size()>0){
					int[][] objmask = new int[primobj.size()][2];
					int[] objint=new int[primobj.size()];
					for(int me=0;me<primobj.size();me++){
						int[] arrmd = primobj.get(me);
						label[arrmd[0]][arrmd[1]]=labcount;
						objmask[me][0]=arrmd[0];
						objmask[me][1]=arrmd[1];

						// The gray value is read at the same coordinates, so grayvalue must be at
						// least as large as mask.
						objint[me] = grayvalue[arrmd[0]][arrmd[1]];
					}
					LabeledObject newobj = new LabeledObject(objmask,objint,labcount-1,frameNr,sectionNr,width,height);

					if(this.isFiltered(newobj,filters)){
						result.add(newobj);
						labcount++;
					}
				}
			}
			return result;
	}



	/**
	 * Returns true when every filter keeps the object, so true means kept; an empty array gives
	 * true, and setting i to the length ends the loop at the first rejection.
	 */
	public boolean isFiltered(LabeledObject aobj,IFObjectFilter[] filters){

		boolean result=true;
		for(int i=0; i<filters.length; i++){

			if(!filters[i].isKept(aobj)){
				result = false;
				i=filters.length;
			}
		}
		return result;
	}

	/**
	 * Writes one row per object pixel across all slices, so a 10-pixel object adds 10 rows; imgNr
	 * is copied unchanged into every row and objlabel is the object's objIndex.
	 */
	public ResultsTable convertLabelToRT(ArrayList<LabeledObject>[] allobjs, int imgNr){
		ResultsTable rt = new ResultsTable();

		for(int i=0;i<allobjs.length;i++){
			ArrayList<LabeledObject> objs=allobjs[i];		

			for(int j=0; j<objs.size(); j++){				
				LabeledObject obj = objs.get(j);
				for(int mc=0;mc<obj.binary.length;mc++){
					rt.incrementCounter();
					rt.addValue("img#", imgNr);
					rt.addValue("frame#", obj.frameNr);
					rt.addValue("objlabel", obj.objIndex);
					rt.addValue("mask_x", obj.binary[mc][0]);
					rt.addValue("mask_y", obj.binary[mc][1]);
				}
			}
		}
		return rt;
	}
}
