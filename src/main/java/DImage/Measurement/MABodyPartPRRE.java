/*
 * Splits each cell object along tracked paths into head, middle and tail pixel sets, using
 * protrusion (PR) and retraction (RE) regions. The constructors collect per-frame nucleus, PR and
 * RE lists, and init caches nucleus mass centers. doRecognition must run before allheads,
 * allmiddles or alltails are read. For each path element, pairNCtoCyto picks a nucleus, estdir
 * gives the mean offset from the cell center to the overlapping PR or RE regions, and each cell
 * pixel is sorted by its angle from the nucleus center. Static helpers build PR and RE mask stacks
 * from differences between consecutive frames.
 */
package DImage.Measurement;

import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ImageCalculator;

import java.util.ArrayList;

public class MABodyPartPRRE {
	private final DImageMeasurement ameas=new DImageMeasurement();
	/**
	 * cytopaths holds one list per path, one cell object per element; allncs, allprs and allres
	 * are indexed by frame, since cyto.frameNr picks their entry.
	 */
	private final ArrayList<LabeledObject>[]cytopaths,allncs,allprs,allres;

	/**
	 * Half width of the path window: span 3 takes elements pc-3..pc+3, clamped so path ends
	 * repeat.
	 */
	public int span=3;
	/**
	 * Full cone angles; 2π/3 accepts a pixel within ±60° of the PR (alpha) or RE (beta) direction,
	 * and mindist is the minimum center step to the next cell needed for any head or tail.
	 */
	public double alpha=Math.PI*2/3,
			beta=Math.PI*2/3,
			mindist=5;
	public ArrayList<LabeledObject>[]allheads,allmiddles,alltails;
	/**
	 * One array per frame; row j holds the x,y mass center of allncs[frame].get(j), so indices
	 * match allncs.
	 */
	private ArrayList<double[][]>allncsmcs;

	public MABodyPartPRRE(ArrayList<LabeledObject>[]cytopaths,ObjectCollection allprs,ObjectCollection allres,ObjectCollection allncs) throws Exception{
		this.cytopaths=cytopaths;
		this.allncs=new ArrayList[allncs.nrframe];
		for(int i=0;i<allncs.nrframe;i++)this.allncs[i]=allncs.getobjs(i);
		this.allprs=new ArrayList[allprs.nrframe];
		for(int i=0;i<allprs.nrframe;i++)this.allprs[i]=allprs.getobjs(i);
		this.allres=new ArrayList[allres.nrframe];
		for(int i=0;i<allres.nrframe;i++)this.allres[i]=allres.getobjs(i);
		init();
	}
	public MABodyPartPRRE(ArrayList<LabeledObject>[]cytopaths,ArrayList<LabeledObject>[]allprs,ArrayList<LabeledObject>[]allres,ArrayList<LabeledObject>[]allncs) {
		this.cytopaths=cytopaths;
		this.allncs=allncs;
		this.allprs=allprs;
		this.allres=allres;
		init();
	}
	/**
	 * Precomputes nucleus centers once, so pairNCtoCyto only reads this cache per cell.
	 */
	private void init() {
		allncsmcs=new ArrayList();
		for(int i=0;i<allncs.length;i++) {
			double[][]mcs=new double[allncs[i].size()][2];
			for(int j=0;j<allncs[i].size();j++) {
				LabeledObject nc=allncs[i].get(j);
				mcs[j][0]=ameas.MassCenterX(nc);
				mcs[j][1]=ameas.MassCenterY(nc);
			}
			allncsmcs.add(mcs);
		}
	}
	/**
	 * allheads[i], allmiddles[i] and alltails[i] come from cytopaths[i].
	 */
	public void doRecognition() {
		allheads=new ArrayList[cytopaths.length];
		allmiddles=new ArrayList[cytopaths.length];
		alltails=new ArrayList[cytopaths.length];
		for(int i=0;i<cytopaths.length;i++) {
			ArrayList<LabeledObject>cytopath=cytopaths[i];
			ArrayList<LabeledObject>[]parts=definepart(cytopath,i);
			allheads[i]=parts[0];
			allmiddles[i]=parts[1];
			alltails[i]=parts[2];
		}
	}
	private ArrayList<LabeledObject>[] definepart(ArrayList<LabeledObject>cytopath,int pathind) {
		ArrayList<LabeledObject>[]result=new ArrayList[3];
		int[]links=pairNCtoCyto(cytopath);
		double[][]prdir=estdir(cytopath,allprs,pathind),redir=estdir(cytopath,allres,pathind);
		ArrayList<LabeledObject>heads=new ArrayList(),middles=new ArrayList(),tails=new ArrayList();
		double mcx=0,mcy=0,nextmcx=0,nextmcy=0;
		for(int pc=0;pc<cytopath.size();pc++) {
			LabeledObject cyto=cytopath.get(pc);
			// The last element is paired with itself, so its curdist is 0 and, with mindist 5, all
			// its pixels become middle.
			LabeledObject nextcyto=cytopath.get(Math.min(cytopath.size()-1, pc+1));
			mcx=ameas.MassCenterX(cyto);
			mcy=ameas.MassCenterY(cyto);
			nextmcx=ameas.MassCenterX(nextcyto);
			nextmcy=ameas.MassCenterY(nextcyto);
			ArrayList<int[]>ahead=new ArrayList(),
					amiddle=new ArrayList(),
					atail=new ArrayList();
			double curdist=Math.sqrt(Math.pow(mcx-nextmcx,2)+Math.pow(mcy-nextmcy,2));
			// An element with no nucleus adds no entry, so the three lists can be shorter than the
			// path and stop lining up with its indices.
			if(links[pc]<0)continue;
			LabeledObject nc=allncs[cyto.frameNr].get(links[pc]);
			// === apply local x/y detection
			ArrayList<LabeledObject>kernelobjs=new ArrayList();
			for(int jj=pc-span;jj<=pc+span;jj++){
				int ac=Math.min(cytopath.size()-1, Math.max(0, jj));
				kernelobjs.add(cytopath.get(ac));
			}
			// --- analyse the local xy
			double mx=0,my=0;
			for(LabeledObject obj:kernelobjs){
				mx+=ameas.MassCenterX(obj);
				my+=ameas.MassCenterY(obj);
			}
			mx/=kernelobjs.size();
			my/=kernelobjs.size();
			double top=0.00001,bottom=0.00001;
			for(LabeledObject obj:kernelobjs){
				double dx=ameas.MassCenterX(obj);
				double dy=ameas.MassCenterY(obj);
				top+=((dx-mx)*(dy-my));
				bottom+=(Math.pow(dx-mx,2));
			}
			// === end find local x/y
			// --- determine the head tail and middle part of the cyto worm
			double startx=ameas.MassCenterX(nc);
			double starty=ameas.MassCenterY(nc);
			// When both directions are exactly zero all three pixel lists stay empty, and toobj
			// then adds null entries.
			if(prdir[pc][0]!=0||prdir[pc][1]!=0||redir[pc][0]!=0||redir[pc][1]!=0){
				for(int[]c:cyto.binary){
					// == match c to pr and re regions
					double angle1=Math.atan2(prdir[pc][1],prdir[pc][0]);
					double angle2=Math.atan2(c[1]-starty,c[0]-startx);
					// Wraps the difference into [-π,π] before abs: 170° and -170° differ by 340°,
					// which wraps to -20°, giving nk = 20°.
					double nk=Math.abs(Math.atan2(Math.sin(angle1-angle2), Math.cos(angle1-angle2)));
					// ==
					boolean ishead=false;
					// Head and tail tests are independent, so a pixel inside both cones goes to
					// both; middle gets only pixels in neither.
					if(nk<=alpha/2&&curdist>=mindist){
						ahead.add(new int[]{c[0],c[1]});
						ishead=true;
					}
					angle1=Math.atan2(redir[pc][1],redir[pc][0]);
					angle2=Math.atan2(c[1]-starty,c[0]-startx);
					nk=Math.abs(Math.atan2(Math.sin(angle1-angle2), Math.cos(angle1-angle2)));
					boolean istail=false;
					if(nk<=beta/2&&curdist>=mindist){
						atail.add(new int[]{c[0],c[1]});
						istail=true;
					}
					if(!ishead&&!istail){
						amiddle.add(new int[]{c[0],c[1]});
					}
				}
			}
			// --- save the obtained heads,middl, and tails
			LabeledObject headobj=toobj(ahead,cyto.objIndex,cyto.frameNr,cyto.sectionNr,cyto.imgWidth,cyto.imgHeight);
			LabeledObject middleobj=toobj(amiddle,cyto.objIndex,cyto.frameNr,cyto.sectionNr,cyto.imgWidth,cyto.imgHeight);
			LabeledObject tailobj=toobj(atail,cyto.objIndex,cyto.frameNr,cyto.sectionNr,cyto.imgWidth,cyto.imgHeight);
			heads.add(headobj);
			middles.add(middleobj);
			tails.add(tailobj);
		}
		result[0]=heads;
		result[1]=middles;
		result[2]=tails;
		return result;
	}
	// convert list of mask points into an object
	private LabeledObject toobj(ArrayList<int[]>maskvec,int objind,int seqnr,int secnr,int width,int height){
		if(maskvec.size()>0){
			int[]fakeint=new int[maskvec.size()];
			int[][]binmask=new int[maskvec.size()][2];
			for(int i=0;i<maskvec.size();i++){
				fakeint[i]=255;
				binmask[i][0]=maskvec.get(i)[0];
				binmask[i][1]=maskvec.get(i)[1];
			}
			return new LabeledObject(binmask,fakeint,objind,seqnr,secnr,width,height);
		}else return null;
	}
	/**
	 * For each path element, labels the frame's regions into a map, finds every region touching
	 * the cell, then averages the offset of all pixels of those whole regions from the cell
	 * center. Larger regions weigh more: a 10-pixel region at +4 in x and a 30-pixel one at -4
	 * give (40-120)/40 = -2.
	 */
	private double[][] estdir(ArrayList<LabeledObject>cytopath,ArrayList<LabeledObject>[]allregions,int pathind) {
		TwoPassLabelingMT tplmt=new TwoPassLabelingMT();
		double[][]result=new double[cytopath.size()][2];
		for(int i=0;i<cytopath.size();i++) {
			LabeledObject cyto=cytopath.get(i);
			double mcx=ameas.MassCenterX(cyto);
			double mcy=ameas.MassCenterY(cyto);
			ArrayList<LabeledObject>regions=allregions[cyto.frameNr];
			int[][]map=tplmt.tomap(regions,cyto.imgWidth,cyto.imgHeight);
			int[]labcount=new int[regions.size()];
			for(int[]c:cyto.binary) {
				// Map value 0 is background and becomes -1; value k stands for regions.get(k-1).
				int regind=map[c[0]][c[1]]-1;
				if(regind>=0) {
					labcount[regind]++;
				}
			}
			ArrayList<Integer> regionlabs=new ArrayList();
			for(int mc=0;mc<labcount.length;mc++) {
				if(labcount[mc]>0) {
					regionlabs.add(mc);
				}
			}
			double xshift=0,yshift=0;
			double shiftc=0;
			for(int c:regionlabs) {
				LabeledObject region=regions.get(c);
				for(int[]d:region.binary) {
					shiftc+=1;
					xshift+=(d[0]-mcx);
					yshift+=(d[1]-mcy);
				}
			}
			// With no touching region shiftc is 0 and the result is NaN; every angle test then
			// fails, so such pixels fall to middle.
			xshift/=shiftc;
			yshift/=shiftc;
			result[i][0]=xshift;
			result[i][1]=yshift;
		}
		return result;
	}
	/**
	 * Links each cell to the nucleus whose center, truncated to int, lies inside the cell mask,
	 * choosing the nearest to the cell center; -1 means none.
	 */
	private int[] pairNCtoCyto(ArrayList<LabeledObject>cytopath) {
		int[]links=new int[cytopath.size()];
		for(int m=0;m<cytopath.size();m++) {
			LabeledObject cyto=cytopath.get(m);
			double cytomcx=ameas.MassCenterX(cyto);
			double cytomcy=ameas.MassCenterY(cyto);
			int[][]map=new int[cyto.imgWidth][cyto.imgHeight];
			for(int[]c:cyto.binary)map[c[0]][c[1]]=1;
			// --- go through all NC on the same frame as the cyto in searching for the most possible one
			int link=-1;
			double mindist=Double.MAX_VALUE;
			double[][]ncs=allncsmcs.get(cyto.frameNr);
			for(int i=0;i<ncs.length;i++){
				double curdist=Math.sqrt(Math.pow(cytomcx-ncs[i][0],2)+ Math.pow(cytomcy-ncs[i][1],2));
				// Both conditions must hold; a nearer nucleus whose center lies outside the mask
				// is passed over.
				if(map[(int)ncs[i][0]][(int)ncs[i][1]]==1 && mindist>curdist) {
					link=i;
					mindist=curdist;
				}
			}
			links[m]=link;
			// clean up
			ncs=null;
			map=null;
		}
		Runtime.getRuntime().gc();
		return links;
	}
	/**
	 * Each output slice is the current slice minus the previous, keeping what is new, then opened
	 * and dilated three times; the first slice is compared with itself, so it shows no change.
	 */
	public static ImagePlus getProtrusionRegion(ImagePlus cbIPlus){
		ImageCalculator aCal=new ImageCalculator();
		int width=cbIPlus.getWidth(),height=cbIPlus.getHeight(),ss=cbIPlus.getStackSize();
		ImageStack astack=new ImageStack(width,height);
		for(int i=1;i<=ss;i++){
			ImagePlus preIPlus,nextIPlus;
			if(i>1)preIPlus=new ImagePlus("pre",cbIPlus.getStack().getProcessor(i-1).duplicate());
			else preIPlus=new ImagePlus("pre",cbIPlus.getStack().getProcessor(i).duplicate());

			nextIPlus=new ImagePlus("next",cbIPlus.getStack().getProcessor(i).duplicate());
			aCal.run("Subtract stack", nextIPlus, preIPlus);
			IJ.run(nextIPlus,"Open","stack");
			IJ.run(nextIPlus,"Dilate","stack");
			IJ.run(nextIPlus,"Dilate","stack");
			IJ.run(nextIPlus,"Dilate","stack");
			astack.addSlice(nextIPlus.getProcessor());
		}
		return new ImagePlus("PR mask",astack);
	}
	/**
	 * Same steps with the operands swapped: previous minus current keeps what has just
	 * disappeared, the retraction.
	 */
	public static ImagePlus getRetractRegion(ImagePlus cbIPlus){
		ImageCalculator aCal=new ImageCalculator();
		int width=cbIPlus.getWidth(),height=cbIPlus.getHeight(),ss=cbIPlus.getStackSize();
		ImageStack astack=new ImageStack(width,height);
		for(int i=1;i<=ss;i++){
			ImagePlus preIPlus,nextIPlus;
			if(i>1)preIPlus=new ImagePlus("pre",cbIPlus.getStack().getProcessor(i-1).duplicate());
			else preIPlus=new ImagePlus("pre",cbIPlus.getStack().getProcessor(i).duplicate());

			nextIPlus=new ImagePlus("next",cbIPlus.getStack().getProcessor(i).duplicate());
			aCal.run("Subtract stack", preIPlus, nextIPlus);
			IJ.run(preIPlus,"Open","stack");
			IJ.run(preIPlus,"Dilate","stack");
			IJ.run(preIPlus,"Dilate","stack");
			IJ.run(preIPlus,"Dilate","stack");
			astack.addSlice(preIPlus.getProcessor());
		}
		return new ImagePlus("RE Mask",astack);
	}
}
