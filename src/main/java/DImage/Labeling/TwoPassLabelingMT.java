/*
 * Labels connected foreground regions of a mask stack by handing each slice to a Scanner task and
 * running the tasks on a fixed thread pool. Each Scanner owns one slice's mask and gray arrays
 * plus its frame number. Its call() does the provisional-label, merge and build passes and returns
 * that slice's LabeledObject list. The stack method collects the futures in slice order, and any
 * failure is printed and turns into a null result. Static helpers convert results into an ImageJ
 * float stack, label arrays or a per-pixel results table.
 */
package DImage.Labeling;

import DImage.MetaType.LabeledObject;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TwoPassLabelingMT implements IFObjectLabeler{
	
	/**
	 * Read each time a stack is scanned, so changing it affects later scans; it sets the number of
	 * pool threads.
	 */
	public int nrOfThread=Runtime.getRuntime().availableProcessors();
	
	/**
	 * Each slice becomes a float image whose pixels hold objIndex+1 and whose background is 0;
	 * with the indices assigned by call(), the objects are numbered 1, 2, 3 in list order.
	 */
	public static ImagePlus toImagePlus(ArrayList<LabeledObject>[] allobjs, int imgWidth, int imgHeight){
		ImageStack resultStack = new ImageStack(imgWidth,imgHeight);
		
		for (int i = 0; i < allobjs.length; i++) {
			FloatProcessor fIP = new FloatProcessor(imgWidth, imgHeight);
			
			for (LabeledObject obj : allobjs[i]) {
				int objind=obj.objIndex;
				for(int[] c:obj.binary)
					fIP.setf(c[0], c[1], objind+1);
			}
			resultStack.addSlice(fIP);
		}
		return new ImagePlus("obj_map", resultStack);
	}
	
	/**
	 * One map per slice, in allobjs order.
	 */
	public static ArrayList<int[][]> toLabelArray(ArrayList<LabeledObject>[] allobjs, int imgWidth, int imgHeight) {
		ArrayList<int[][]> result = new ArrayList<int[][]>();
		for (int i = 0; i < allobjs.length; i++) {
			
			result.add(toLabelArray(allobjs[i], imgWidth, imgHeight));						
		}
		return result;
	}
	
	/**
	 * Unlike toImagePlus, this numbers pixels by list position plus one rather than by objIndex;
	 * the later object wins on shared pixels.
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
	 * Builds the same kind of map as toLabelArray but numbers pixels by objIndex+1.
	 */
	@Deprecated
	public int[][] tomap(ArrayList<LabeledObject> parentobjs, int imgWidth, int imgHeight){
		int[][] map = new int[imgWidth][imgHeight];
		
		for(int i=0;i<parentobjs.size();i++)
			for(int[] c:parentobjs.get(i).binary)
				map[c[0]][c[1]]=parentobjs.get(i).objIndex+1;
		return map;		
	}
	
	/**
	 * Defaults to 8-connectivity.
	 */
	public ArrayList<LabeledObject>[] scan(ImagePlus maskIPlus, ImagePlus grayIPlus, IFObjectFilter[] filters) throws Exception{
		return this.scan(maskIPlus.getStack(), grayIPlus.getStack(), filters,true);
	}

	@Override
	public ArrayList<LabeledObject>[] scan(ImagePlus maskIPlus, ImagePlus grayIPlus, IFObjectFilter[] filters,
			boolean conn8) {
		return this.scan(maskIPlus.getStack(), grayIPlus.getStack(), filters,conn8);
	}
	

	@Override
	public ArrayList<LabeledObject> scan(ImageProcessor maskIP, ImageProcessor grayIP, int frameNr, int sectionNr, IFObjectFilter[] filters, boolean conn8) {
		// Runs the Scanner directly on the calling thread; any exception is printed and null is
		// returned instead of a list.
		Scanner ascanner = new Scanner(maskIP.getIntArray(), grayIP.getIntArray(), frameNr, sectionNr, filters);
		ascanner.conn8 = conn8;
		try {
			return ascanner.call();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected ArrayList<LabeledObject>[] scan(ImageStack maskStack, ImageStack grayStack, IFObjectFilter[] filters,boolean conn8){
		// Creates one Scanner per slice with frameNr set to the 1-based slice index minus one and
		// sectionNr 0. invokeAll blocks until every task finishes and returns futures in the order
		// of allscan, so result[i] is slice i+1. If any slice fails, get() throws and the whole
		// call returns null. The same filters array goes to every task, so isKept may run on
		// several threads at once.
		try{
			ArrayList<Scanner> allscan = new ArrayList<Scanner>();
			for(int i=1;i<=maskStack.getSize();i++){
				allscan.add(new Scanner(maskStack.getProcessor(i).getIntArray(), grayStack.getProcessor(i).getIntArray(), i-1,0,filters));				
				// conn8 is not a constructor argument, so it must be set before the task runs.
				allscan.get(i-1).conn8=conn8;
			}
			
			ExecutorService executor = Executors.newFixedThreadPool(nrOfThread);
			List<Future<ArrayList<LabeledObject>>> labels = executor.invokeAll(allscan);
			// Shutting down after invokeAll loses nothing, since every task has already finished;
			// it only lets the pool threads end.
			executor.shutdown();
			
			@SuppressWarnings("unchecked")
			ArrayList<LabeledObject>[] result=new ArrayList[maskStack.getSize()];
			
			for(int i=0; i<labels.size();i++)
				result[i]=labels.get(i).get();

			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * One row per object pixel across every slice; imgNr is the same in all rows and objlabel
	 * holds objIndex.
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
	
	/**
	 * Each instance holds the inputs for one slice and is run once, either by the pool or directly
	 * by the ImageProcessor scan; its result depends only on its own fields.
	 */
	class Scanner implements Callable<ArrayList<LabeledObject>> {
		
		final int[][] mask;
		final int[][] grayvalue;
		final int frameNr;
		final int sectionNr;
		final IFObjectFilter[] filters;
		// false joins only the four straight neighbours
		boolean conn8=true;
		
		public Scanner(int[][] mask, int[][] grayvalue, int frameNr, int sectionNr, IFObjectFilter[] filters){
			this.mask=mask;
			this.grayvalue=grayvalue;
			this.frameNr=frameNr;
			this.sectionNr=sectionNr;
			this.filters=filters;
		}
		
		@Override
		public ArrayList<LabeledObject> call() throws Exception {
			// Both arrays are indexed [x][y]: the outer length is the width and the first column's
			// length is the height.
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
								// Neighbour labels are tried in the order northwest, north, west,
								// northeast, and the first nonzero one is copied; conflicting
								// neighbours are left for the merge pass.
								int northwest = conn8 ? TwoPassLabeling.labelAt(label, x - 1, y - 1) : 0;
								if(northwest!=0){
									label[x][y]=northwest;
									primlist.get(northwest-1).add(new int[]{x,y});
								}
								else{
									int north = TwoPassLabeling.labelAt(label, x, y - 1);
									if(north!=0){
										label[x][y]=north;
										primlist.get(north-1).add(new int[]{x,y});
									}
									else{
										int west = TwoPassLabeling.labelAt(label, x - 1, y);
										if(west!=0){
											label[x][y]=west;
											primlist.get(west-1).add(new int[]{x,y});
										}
										else{
											int northeast = conn8 ? TwoPassLabeling.labelAt(label, x + 1, y - 1) : 0;
											if(northeast!=0){
												label[x][y]=northeast;
												primlist.get(northeast-1).add(new int[]{x,y});
											}
											else{
												//new component
													curlab++;

												// A fresh label equals the new primlist size, which
												// keeps label k paired with entry k-1.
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
					// An entry absorbed earlier is empty and skipped; otherwise its pixels carry
					// label i+1, and pixels appended during the walk are checked too.
					ArrayList<int[]> tempvec=primlist.get(i);
					int cenlab=-1;
					for(int j=0;j<tempvec.size();j++){
						int[] dd=tempvec.get(j);
						cenlab=label[dd[0]][dd[1]];
						
						for(int x=dd[0]-1;x<=dd[0]+1;x++){
							for(int y=dd[1]-1;y<=dd[1]+1;y++){
								// Only diagonal offsets pass with conn8 and only straight offsets
								// without it; off-image indices throw and are ignored by the empty
								// catch.
								if (conn8 ? (x != dd[0] && y != dd[1]) : (x == dd[0]) != (y == dd[1])){
									try{
										int neighlab=label[x][y];
										if(neighlab!=cenlab && neighlab!=0){
											// Example: if a pixel labeled 2 finds a neighbour
											// labeled 5, entry 4's pixels move into entry 1, entry
											// 4 is cleared and every pixel of entry 1 is set to 2.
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
				// Holds the number of kept objects plus one, which gives consecutive objIndex
				// values from 0 in result order.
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

							// Gray values are read at the mask coordinates, so the gray array must
							// cover the mask.
							objint[me] = grayvalue[arrmd[0]][arrmd[1]];
						}
						LabeledObject newobj = new LabeledObject(objmask,objint,labcount-1,frameNr,sectionNr,width,height);

						// Only objects that every filter keeps are added.
						if(!isFilteredOut(newobj,filters)){
							result.add(newobj);
							labcount++;
						}
					}
				}
				return result;
		}
		
		/**
		 * Returns true at the first filter that rejects; with no filters, nothing is filtered out.
		 */
		private boolean isFilteredOut(LabeledObject aobj,IFObjectFilter[] filters){

			for(int i=0; i<filters.length; i++){

				if(!filters[i].isKept(aobj))
					return true;

			}
			return false;
		}
	}
	
}
