/*
 * Links cell-body objects forward from frame to frame and returns one path per object of the first
 * frame. Both overloads do the same work on different inputs. First they build a link table that
 * maps each object in frame i to the index of its best match in frame i+1, using
 * locateMaxIntersection with a threshold of 0.6. Then they follow that table from each first-frame
 * object until no match is found or the last frame is reached. Objects first seen after frame 0
 * never start a path, and nothing stops two paths from sharing an object.
 */
package DImage.Tracking;

import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import java.util.ArrayList;

public class TPCellBodyTracker {
	private DImageMeasurement dMeas=new DImageMeasurement();
	
	public TPCellBodyTracker( ){
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<LabeledObject> [] pairwiseTracking(ObjectCollection allcbs) throws Exception{
		ArrayList<ArrayList<int []>> linkTable=new ArrayList<ArrayList<int []>>();
		for(int i=0; i<allcbs.nrframe-1; i++){
			ArrayList<LabeledObject> curcbs=allcbs.getobjs(i);
			ArrayList<LabeledObject> nextcbs=allcbs.getobjs(i+1);
			ArrayList<int []> curlinks=new ArrayList<int []>();
			for(int j=0; j<curcbs.size(); j++){
				LabeledObject aObj=curcbs.get(j);
				// A negative index is treated as no match and ends the path at this object.
				int nextind=dMeas.locateMaxIntersection(aObj, nextcbs, 0.6);
				// Only the second entry, the next-frame index, is read later; the first repeats
				// the row position.
				int [] link={j,nextind};
				curlinks.add(link);
			}
			linkTable.add(curlinks);
		}
		
		ArrayList<ArrayList<LabeledObject>> allpath=new ArrayList<ArrayList<LabeledObject>>();
		// The number of paths always equals the number of objects in frame 0, including
		// single-object paths.
		for(int i=0; i<allcbs.getobjs(0).size(); i++){
			ArrayList<LabeledObject> newpath=new ArrayList<LabeledObject>();
			newpath.add(allcbs.getobjs(0).get(i));
			int frameNr=0;
			int prelab=i;
			boolean isContinue=true;
			// The table has one row per frame pair, so with 3 frames there are 2 rows and a path
			// holds at most 3 objects.
			while(isContinue && frameNr<linkTable.size() && prelab!=-1){
				ArrayList<int []> curlinks=linkTable.get(frameNr);
				int [] link=curlinks.get(prelab);
				int nextlab=link[1];
				// Prints every followed link index to standard output.
				System.out.println(""+nextlab);
				if(nextlab>=0){
					newpath.add(allcbs.getobjs(frameNr+1).get(nextlab));
					frameNr++;
					prelab=nextlab;
				}else{
					isContinue=false;
				}
			}
			allpath.add(newpath);
		}		
		
		ArrayList<LabeledObject> [] finalresult=new ArrayList[allpath.size()];
		for(int i=0; i<allpath.size(); i++){
			finalresult[i]=allpath.get(i);
		}
		return finalresult;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<LabeledObject> [] pairwiseTracking(ArrayList<LabeledObject> [] allcbs){
		ArrayList<ArrayList<int []>> linkTable=new ArrayList<ArrayList<int []>>();
		for(int i=0; i<allcbs.length-1; i++){
			ArrayList<LabeledObject> curcbs=allcbs[i];
			ArrayList<LabeledObject> nextcbs=allcbs[i+1];
			ArrayList<int []> curlinks=new ArrayList<int []>();
			for(int j=0; j<curcbs.size(); j++){
				LabeledObject aObj=curcbs.get(j);
				int nextind=dMeas.locateMaxIntersection(aObj, nextcbs, 0.6);
				int [] link={j,nextind};
				curlinks.add(link);
			}
			linkTable.add(curlinks);
		}
		
		ArrayList<ArrayList<LabeledObject>> allpath=new ArrayList<ArrayList<LabeledObject>>();
		for(int i=0; i<allcbs[0].size(); i++){
			ArrayList<LabeledObject> newpath=new ArrayList<LabeledObject>();
			newpath.add(allcbs[0].get(i));
			int frameNr=0;
			int prelab=i;
			boolean isContinue=true;
			// The loop stops at the first negative link or after the last row.
			while(isContinue && frameNr<linkTable.size() && prelab!=-1){
				ArrayList<int []> curlinks=linkTable.get(frameNr);
				int [] link=curlinks.get(prelab);
				int nextlab=link[1];
				System.out.println(""+nextlab);
				if(nextlab>=0){
					newpath.add(allcbs[frameNr+1].get(nextlab));
					frameNr++;
					prelab=nextlab;
				}else{
					isContinue=false;
				}
			}
			allpath.add(newpath);
		}		
		
		ArrayList<LabeledObject> [] finalresult=new ArrayList[allpath.size()];
		for(int i=0; i<allpath.size(); i++){
			finalresult[i]=allpath.get(i);
		}
		return finalresult;
	}
	
}
