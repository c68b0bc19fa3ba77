/*
 * Builds object tracks across frames by chaining each object backwards to the object it overlaps
 * best in an earlier frame. init computes a visited flag and a mass center for every object.
 * getAllPaths then walks frames from last to first and, for each frame, runs one Tracker per
 * object not yet visited on a thread pool. Each Tracker marks the objects it takes in the shared
 * visited table, so objects already placed on a path by a later frame's tracker are not started
 * again. Each path lists objects from latest frame to earliest.
 */
package DImage.Tracking;

import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import ij.IJ;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class OverlapRatioTrackingMT {
	/**
	 * One list per frame; each object's frameNr and objIndex must equal its frame and list
	 * position, because they index visited and allmcs.
	 */
	private final ArrayList<LabeledObject>[] allobjs;
	private final int imgWidth;
	private final int imgHeight;
	/**
	 * Per frame, one flag per object, set once the object joins any path and never reset.
	 */
	private 	ArrayList<boolean[]> visited;
	/**
	 * Per frame, the x and y mass center of each object, precomputed so maximumji does not
	 * re-measure objects.
	 */
	private 	ArrayList<double[][]> allmcs;
	
	private class Tracker implements Callable<ArrayList<LabeledObject>>{
		LabeledObject aobj;
		final ArrayList<LabeledObject>[] allobjs;
		final int imgWidth;
		final int imgHeight;
		final ArrayList<boolean[]> visited;
		final ArrayList<double[][]> allmcs;
		final double minji;
		final double gappenalty;
		final double maxdist;
		
		public Tracker(LabeledObject aobj, 
				ArrayList<LabeledObject>[] allobjs, 
				int imgWidth, 
				int imgHeight,
				ArrayList<boolean[]> visited,
				ArrayList<double[][]> allmcs,
				double minji,
				double gappenalty,
				double maxdist){
			this.aobj=aobj;
			this.allobjs=allobjs;
			this.imgWidth=imgWidth;
			this.imgHeight=imgHeight;
			this.visited=visited;
			this.allmcs=allmcs;
			this.minji=minji;
			this.gappenalty=gappenalty;
			this.maxdist=maxdist;
		}
		
		@Override
		public ArrayList<LabeledObject> call() throws Exception {
			ArrayList<LabeledObject> path=new ArrayList<LabeledObject>();
			path.add(aobj);
			// Marking the start makes getAllPaths skip this object in later rounds.
			visited.get(aobj.frameNr)[aobj.objIndex]=true;
			boolean go=true;
			int link=-1;
			int seqnr=aobj.frameNr;
			// follow the object backwards; if the previous frame has no match, try two frames back with a penalty
			do{
				// The step is taken from the frame of the object just reached, so after a
				// two-frame jump the search continues from that earlier frame.
				seqnr=aobj.frameNr-1;
				if(seqnr>=0){
					link=maximumji(aobj, allobjs[seqnr],minji, maxdist,1);
					if(link>=0){
						aobj=allobjs[seqnr].get(link);
						path.add(aobj);
						visited.get(aobj.frameNr)[aobj.objIndex]=true;
					}else{
						// Gap step: the object may be missing for one frame, so frame-2 candidates
						// are scored with gappenalty and compete only if nothing in frame-1
						// qualified.
						seqnr=aobj.frameNr-2;
						if(seqnr>=0){
							link=maximumji(aobj, allobjs[seqnr],minji, maxdist,gappenalty);
							if(link>=0){
								aobj=allobjs[seqnr].get(link);
								path.add(aobj);
								visited.get(aobj.frameNr)[aobj.objIndex]=true;
							}else{
								go=false;
							}
						}else{
							go=false;
						}	
					}
				}else{
					go=false;
				}
			}while(go);
			return path;
		}
		
		
		private int maximumji(LabeledObject aobj,ArrayList<LabeledObject> bobjs, double minji, double maxdist, double penalty){
			int link=-1;
			// A candidate must beat both the best so far and minji, and the comparison is strict,
			// so on a tie the earlier list index wins.
			double maxji=Double.MIN_VALUE;
			double curji=0;
			double cmx=0;
			double cmy=0;
			double nmx=0;
			double nmy=0;
			double curdist=Double.MAX_VALUE;
			for(int i=0; i<bobjs.size();i++){
				LabeledObject bobj=bobjs.get(i);
				cmx=allmcs.get(aobj.frameNr)[aobj.objIndex][0];
				cmy=allmcs.get(aobj.frameNr)[aobj.objIndex][1];
				nmx=allmcs.get(bobj.frameNr)[bobj.objIndex][0];
				nmy=allmcs.get(bobj.frameNr)[bobj.objIndex][1];
				// Euclidean distance between mass centers; candidates farther than maxdist are
				// never scored.
				curdist=Math.sqrt(Math.pow(cmx-nmx, 2)+Math.pow(cmy-nmy, 2));
				if(curdist<=maxdist){
					// With gappenalty 0.8 and minji 0.4, an overlap of 0.6 scores 0.48 and can
					// link, while 0.45 scores 0.36 and cannot.
					curji=jaccardindex(aobj, bobj)*penalty;
					if(curji>maxji && curji>minji){
						maxji=curji;
						link=i;
					}
				}
			}
			return link;
		}
		
		private double jaccardindex(LabeledObject aobj, LabeledObject bobj){
			// Pixel coordinates of both objects must lie inside imgWidth by imgHeight, or the map
			// lookup throws.
			int [][] map=new int[imgWidth][imgHeight];
			double intersection=0;
			double unionsection=0;
			int x=-1;
			int y=-1;
			for(int i=0; i<aobj.binary.length; i++){
				x=aobj.binary[i][0];
				y=aobj.binary[i][1];
				map[x][y]=1;
				// The union counts all of a's pixels, then b's pixels outside a; for example, a
				// with 10 pixels and b with 8 pixels, 6 of them shared, gives 6 divided by 12,
				// which is 0.5.
				unionsection++;
			}
			
			for(int j=0; j<bobj.binary.length; j++){
				x=bobj.binary[j][0];
				y=bobj.binary[j][1];
				if(map[x][y]==1){
					intersection++;
				}else{
					unionsection++;
				}
			}
			map=null;
			return intersection/unionsection;
		}
		
	}
	
	/**
	 * Tuning values read when getAllPaths creates trackers, so setting them after construction
	 * still takes effect.
	 */
	public int minlength=3;
	public double maxdist=30;
	public double minji=0.4;
	public double gappenalty=0.8;
	
	@SuppressWarnings("unchecked")
	public OverlapRatioTrackingMT(ObjectCollection allobjs, int imgWidth, int imgHeight) throws Exception{
		this.imgWidth=imgWidth;
		this.imgHeight=imgHeight;
		this.allobjs=new ArrayList[allobjs.nrframe];
		for(int i=0; i<allobjs.nrframe; i++){
			this.allobjs[i]=allobjs.getobjs(i);
		}
		init();
	}
	
	public OverlapRatioTrackingMT(ArrayList<LabeledObject>[] allobjs, int imgWidth, int imgHeight){
		this.imgWidth=imgWidth;
		this.imgHeight=imgHeight;
		this.allobjs=allobjs;
		init();
	}
	
	
	/**
	 * Builds visited and allmcs with the same per-frame sizes as allobjs.
	 */
	private void init(){
		DImageMeasurement ameas=new DImageMeasurement();
		visited=new ArrayList<boolean []>();
		allmcs=new ArrayList<double [][]>();
		for(int i=0; i<allobjs.length; i++){
			visited.add(new boolean[allobjs[i].size()]);
			double [][] mcs=new double[allobjs[i].size()][2];
			for(int j=0; j<allobjs[i].size(); j++){
				mcs[j][0]=ameas.MassCenterX(allobjs[i].get(j));
				mcs[j][1]=ameas.MassCenterY(allobjs[i].get(j));
			}
			allmcs.add(mcs);
		}
	}
	
	
	public ArrayList<LabeledObject>[] getAllPaths() throws Exception{
		ArrayList<ArrayList<LabeledObject>> temppaths=new ArrayList<ArrayList<LabeledObject>>();
		for(int i=allobjs.length-1; i>=0; i--){
			ArrayList<Tracker> alltrackers = new ArrayList<Tracker>();
			for(int j=0; j<allobjs[i].size(); j++){
				LabeledObject aobj=allobjs[i].get(j);
				// Only unvisited objects start a tracker, so each object ends up in at most the
				// path of the tracker that claimed it first.
				if(!visited.get(aobj.frameNr)[aobj.objIndex]){
					alltrackers.add(
							new Tracker(
								aobj,
								allobjs, 
								imgWidth, 
								imgHeight, 
								visited,
								allmcs,
								minji,
								gappenalty,
								maxdist));
				}
			}
			
			// invokeAll blocks until every tracker of this frame finishes, so its visited marks
			// are in place before the earlier frame is checked.
			ExecutorService executor=Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
			List<Future<ArrayList<LabeledObject>>> paths=executor.invokeAll(alltrackers);
			executor.shutdown();
			
			for(Future<ArrayList<LabeledObject>> path : paths){
				// Keeps paths with more than minlength objects; with 3, a path needs at least 4.
				if(path.get().size()>minlength){
					temppaths.add(path.get());
				}
			}
			// Progress is the share of frames processed, counted from the last frame.
			IJ.showProgress((double)(allobjs.length-i)/(double)allobjs.length);
		}
		@SuppressWarnings("unchecked")
		ArrayList<LabeledObject> [] allpaths=new ArrayList[temppaths.size()];
		for(int i=0; i<temppaths.size(); i++){
			allpaths[i]=temppaths.get(i);
		}
		return allpaths;
	}
}
