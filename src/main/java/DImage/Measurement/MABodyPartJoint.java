/*
 * Splits each tracked cytoplasmic body into head and tail pixel regions frame by frame, using how
 * its mask changes between consecutive frames and the local direction of its paired nucleus.
 * doRecognition stores the paths and nuclei, caches nucleus mass centers in init, then runs direst
 * on each path, optionally reversed. direst pairs nuclei to bodies, fits a nucleus direction over
 * a sliding window, turns gained and lost pixels into weighted head and tail vectors, and
 * classifies body pixels by angle. Results accumulate per frame in allheads, alltails and
 * allunknowns, which every doRecognition call rebuilds.
 */
package DImage.Measurement;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MinSizeFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;
import DImage.Tracking.OverlapRatioTrackingMT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;

/**
 * 
 * for each grade degree of segmentation, 3 vectors will be calculated
 * 1. middle sperm axis vector
 * 2. head direction vector
 * 3. tail direction vector
 * angle subtracted by vector 1 and vector 2/3 can be used to filter cytoplasmic body 
 */
public class MABodyPartJoint {
	/**
	 * Shared helper that supplies every mass center computed here.
	 */
	private final DImageMeasurement ameas = new DImageMeasurement();
	
	private int width;
	private int height;
	/**
	 * Half-width of the frame window for the nucleus direction fit; with 2, frame 5 uses frames 3
	 * to 7, clipped at path ends.
	 */
	private int span = 2;           //params used to calculate middle sperm axis vector
	/**
	 * Set by doRecognition; each entry is one path of one body's masks in path order.
	 */
	private ArrayList<LabeledObject>[] cytopaths;
	private ArrayList<LabeledObject>[] allncs;
	/**
	 * One array per frame, parallel to allncs; row j holds the x and y mass center of nucleus j of
	 * that frame.
	 */
	private ArrayList<double[][]> allncsmcs;
	public double mindist = 0;      //distance threshhold to filtering unmoving CBs
	/**
	 * Only alpha/2 is used on each side of the head direction, so the default PI accepts pixels
	 * within 90 degrees of it; beta works the same way for the tail.
	 */
	public double alpha = Math.PI; //positive global direction tolerance, if overwhelmed, the herad direction will be considered as unknown
	public double beta = Math.PI;  //negative global direction tolerance, if overwhelmed, the tail direction will be considered as unknown
	public double magtd = 0;        //magnitude threshhold for determining head/tail/unknown vector objects 
	public double dfrate = 0.005;   //size tolerance for the head/tail objects, relative to the cytoplasmic body size
	public ImagePlus aIPlus;
	public ImagePlus dIPlus;
	/**
	 * Indexed by frame number and sized by the nucleus frame count, so every body frameNr must be
	 * below that count.
	 */
	public ArrayList<LabeledObject>[] allheads;
	public ArrayList<LabeledObject>[] alltails;
	public ArrayList<LabeledObject>[] allunknowns;
	
	/**
	 * All masks, maps and drawn images use this size, so object coordinates must lie inside it.
	 */
	public MABodyPartJoint(int width, int height){
		this.width = width;
		this.height = height;
	}
	
	/**
	 * 
	 * @param reverse if true, each path is processed in reverse order
	 */
	public void doRecognition(ArrayList<LabeledObject>[] cytopaths, ObjectCollection allncs, boolean reverse) throws Exception{
		// Copies each frame's objects out of the collection into an array so the array overload
		// can do the work.
		ArrayList[] ncs = new ArrayList[allncs.nrframe];
		for(int i=0; i<allncs.nrframe; i++){
			ncs[i] = allncs.getobjs(i);
		}
		doRecognition(cytopaths, ncs, reverse);
	}
	
	public void doRecognition(ArrayList<LabeledObject>[] cytopaths, ArrayList<LabeledObject>[] allncs, boolean reverse){
		this.cytopaths = cytopaths;
		this.allncs = allncs;
		// init must run before any direst call, because pairNCtoCyto reads the cached centers it
		// builds.
		init();
		allheads = new ArrayList[allncs.length];
		alltails = new ArrayList[allncs.length];
		allunknowns = new ArrayList[allncs.length];
		for(int i=0; i<allncs.length; i++){
			allheads[i] = new ArrayList<LabeledObject>();
			alltails[i] = new ArrayList<LabeledObject>();
			allunknowns[i] = new ArrayList<LabeledObject>();
		}
		// Paths are processed one after another, and all of them append into the same per-frame
		// result lists.
		for(int i=0; i<cytopaths.length; i++){
			if(reverse){
				direst(reversePath(cytopaths[i]));
				IJ.log("cbpath "+i);
			}else{
				direst(cytopaths[i]);
				IJ.log("cbpath "+i);
			}			
		}
	}
	
	/**
	 * calculate the mass centers of the nucleus to speed up the calculation
	 */
	private void init(){
		// Replaces any cache from an earlier call, so its rows always match the current allncs.
		allncsmcs = new ArrayList<double[][]>();
		for(int i=0; i<allncs.length; i++){
			double[][] mcs = new double[allncs[i].size()][2];
			for(int j=0; j<allncs[i].size(); j++){
				LabeledObject nc = allncs[i].get(j);
				mcs[j][0] = ameas.MassCenterX(nc);
				mcs[j][1] = ameas.MassCenterY(nc);
			}
			allncsmcs.add(mcs);
		}
	}
	
	/**
	 * Builds a new list in the opposite order and leaves the input unchanged; direction estimates
	 * then run backwards in time.
	 */
	private ArrayList<LabeledObject> reversePath(ArrayList<LabeledObject> cytopath){
		ArrayList<LabeledObject> revpath = new ArrayList<LabeledObject>();
		for(int i=cytopath.size()-1; i>=0; i--){
			revpath.add(cytopath.get(i));
		}
		return revpath;
	}
	
	/**
	 * assume one cytoplasm pairing with one nucleus
	 */
	private int[] pairNCtoCyto(ArrayList<LabeledObject> cytopath){
		// Returns, for each body in the path, the index of its nucleus in that frame, or -1 when
		// none fits. A nucleus qualifies only if its mass center falls on a pixel of the body
		// mask, and among those the one closest to the body mass center wins.
		int[] links = new int[cytopath.size()];
		for(int m=0; m<cytopath.size(); m++){
			LabeledObject cyto = cytopath.get(m);
			double mcx = ameas.MassCenterX(cyto);
			double mcy = ameas.MassCenterY(cyto);
			int[][] map = new int[cyto.imgWidth][cyto.imgHeight];
			for(int[] c:cyto.binary){
				map[c[0]][c[1]] = 1;
			}
			int link = -1;
			double[][] ncs = allncsmcs.get(cyto.frameNr);
			double mindist = Double.MAX_VALUE;
			for(int i=0; i<ncs.length; i++){
				// The center is truncated to whole pixels, so (10.9, 4.2) is looked up at (10, 4).
				if(map[(int) ncs[i][0]][(int) ncs[i][1]]==1){
					double curdist = Math.sqrt(Math.pow(ncs[i][0]-mcx, 2)+Math.pow(ncs[i][1]-mcy, 2));
					if(curdist < mindist){
						mindist = curdist;
						link = i;
					}
				}
			}
			// Stays -1 when no nucleus center lies inside the mask; direst then skips that step.
			links[m] = link;
			ncs = null;
			map = null;
		}
		Runtime.getRuntime().gc();
		return links;
	}
	
	private void direst(ArrayList<LabeledObject> cytopath){
		// Each step pairs frame pc with frame pc+1 of the path and appends at most one head, one
		// tail and one unknown object to the lists for frame pc.
		int[] nclinks = pairNCtoCyto(cytopath);
		
		ImageStack aStack = new ImageStack(width,height);
		ImageStack dStack = new ImageStack(width,height);
		// Last valid head and tail angles, reused when a frame gives no usable vector; they start
		// at 0, which the classification treats as no direction.
		double preposdir = 0;
		double prenegdir = 0;
		double ncxshift = 0;
		double ncyshift = 0;
		double ncprdir = 0;  //direction of NC movement
		double ncredir = 0;  //direction reverse to NC movement
		// Most recent non-empty gained and lost pixel sets, reused when a step shows no change.
		ArrayList<int[]> prepr = new ArrayList<int[]>();
		ArrayList<int[]> prere = new ArrayList<int[]>();
		ResultsTable rt = new ResultsTable();
		for(int pc=0; pc<cytopath.size(); pc++){
			int curind = pc;
			// On the last frame next equals current, so the masks are identical and the gained and
			// lost sets are empty.
			int nextind = Math.min(cytopath.size()-1, pc+1);
			LabeledObject curcyto = cytopath.get(curind);
			LabeledObject nextcyto = cytopath.get(nextind);
			
			// Both ends of the step need a paired nucleus, otherwise no direction can be
			// estimated.
			if(nclinks[curind]<0 || nclinks[nextind]<0){continue;}
			
			LabeledObject curnc = allncs[curcyto.frameNr].get(nclinks[curind]);
			LabeledObject nextnc = allncs[nextcyto.frameNr].get(nclinks[nextind]);
			/**Get mass centers for cytoplasmic body mask for current and next frames
			 * This is used to filter slow moving cytoplasmic body
			 */
			double mcx = ameas.MassCenterX(curcyto);
			double mcy = ameas.MassCenterY(curcyto);
			double nextmcx = ameas.MassCenterX(nextcyto);
			double nextmcy = ameas.MassCenterY(nextcyto);
			
			/**Get the main direction of the nucleus displacement within span frames before and after the current one*/
			ArrayList<LabeledObject> kernelobjs = new ArrayList<LabeledObject>();
			// Frames whose body has no paired nucleus are left out of the window; the current
			// nucleus always qualifies, so the mean below never divides by zero.
			for(int ac=pc-span; ac<=pc+span; ac++){
				if(ac<0 || ac>=cytopath.size()){continue;}
				System.out.print(ac+" ");
				LabeledObject acyto = cytopath.get(ac);
				if(nclinks[ac]<0){continue;}
				LabeledObject anc = allncs[acyto.frameNr].get(nclinks[ac]);
				kernelobjs.add(anc);
			}
			double mx = 0;
			double my = 0;
			for(LabeledObject obj:kernelobjs){
				mx += ameas.MassCenterX(obj);
				my += ameas.MassCenterY(obj);
			}
			mx = mx/kernelobjs.size();
			my = my/kernelobjs.size();
			// bottom is the sum of squared x deviations and top the x/y covariance sum, so
			// atan2(top, bottom) is the angle of the least-squares line of y on x. Because bottom
			// is never negative, ncprdir lies between -PI/2 and PI/2 and ncredir points the
			// opposite way.
			double top = 0;
			double bottom = 0;
			for(LabeledObject obj:kernelobjs){
				double dx = ameas.MassCenterX(obj);
				double dy = ameas.MassCenterY(obj);
				top += (dx-mx)*(dy-my);
				bottom += Math.pow(dx-mx, 2);
			}
			ncxshift = bottom;
			ncyshift = top;
			ncprdir = Math.atan2(ncyshift, ncxshift);
			ncredir = Math.atan2(-ncyshift, -ncxshift);
			rt.incrementCounter();
			rt.addValue("ncxshift", ncxshift);
			rt.addValue("ncyshift", ncyshift);
			rt.addValue("ncprdir", ncprdir);
			rt.addValue("ncredir", ncredir);
			
			// Full-image maps of both masks allow constant-time membership tests when finding
			// pixels gained and lost between the frames.
			int[][] prmap = new int[width][height];
			for(int[] c:curcyto.binary){
				prmap[c[0]][c[1]] = 1;
			}
			int[][] remap = new int[width][height];
			for(int[] c:nextcyto.binary){
				remap[c[0]][c[1]] = 1;
			}
			
			// pr holds pixels present in the next frame but not the current one, and re holds
			// pixels of the current frame that disappear.
			ArrayList<int[]> pr = new ArrayList<int[]>();
			for(int[] c:nextcyto.binary){
				if(prmap[c[0]][c[1]]!=1){pr.add(c.clone());}
			}
			ArrayList<int[]> re = new ArrayList<int[]>();
			for(int[] c:curcyto.binary){
				if(remap[c[0]][c[1]]!=1){re.add(c.clone());}
			}
			/**record the precede cytoplasmic movement*/
			if(pr.size()>0){
				prepr = pr;
			}else{
				pr = prepr;
			}
			// As with pr above, an empty set falls back to the last non-empty one, so a still
			// frame inherits the previous movement pattern.
			if(re.size()>0){
				prere = re;
			}else{
				re = prere;
			}
			/**Convert the differential moving pattern into Image Object*/
			ByteProcessor prIP = new ByteProcessor(width, height);
			for(int[] c:pr){
				prIP.setColor(Color.WHITE);
				prIP.drawDot(c[0], c[1]);
			}
			ByteProcessor reIP = new ByteProcessor(width, height);
			for(int[] c:re){
				reIP.setColor(Color.WHITE);
				reIP.drawDot(c[0], c[1]);
			}
			/**Label each Image Object and remove small pieces*/
			TwoPassLabeling tpl = new TwoPassLabeling();
			// The minimum piece size scales with the current body; with dfrate 0.005 and a
			// 2000-pixel body, pieces under 10 pixels are dropped.
			ArrayList<LabeledObject> probj = tpl.scan(prIP, prIP, 0, 0, new IFObjectFilter[]{new MinSizeFilter(dfrate*curcyto.binary.length)}, true);
			ArrayList<LabeledObject> reobj = tpl.scan(reIP, reIP, 0, 0, new IFObjectFilter[]{new MinSizeFilter(dfrate*curcyto.binary.length)}, true);
						
			/**Draw the head and tail image objects*/
			ColorProcessor dIP = new ColorProcessor(width, height);
			/**Convert the Image Object into Vector Object*/
			double headx = 0;
			double heady = 0;
			double headc = 0;
			for(LabeledObject obj:probj){
				// Each pixel is weighted by the size of its piece, so large gained regions
				// dominate the head vector.
				double aprweg = obj.binary.length; 
				for(int[] c:obj.binary){
					double curdir = Math.atan2(c[1]-mcy, c[0]-mcx);
					// The angle weight grows with the gap between the pixel direction and the
					// nucleus direction, from 0 when aligned to 1 at PI apart. When either shift
					// rounds to 0, every pixel gets weight 1.
					double angprweg = (Math.round(ncxshift)==0 || Math.round(ncyshift)==0) ? 1 : Math.abs(ncprdir-curdir)/Math.PI;
					headx += (c[0]-mcx)*aprweg*angprweg;
					heady += (c[1]-mcy)*aprweg*angprweg;
					dIP.setColor(Color.RED);
					dIP.drawDot(c[0], c[1]);
					headc++;
				}
			}
			// With no surviving pieces headc is 0 and both coordinates become NaN, which the check
			// below catches.
			headx = headx/headc;
			heady = heady/headc;
			
			double tailx = 0;
			double taily = 0;
			double tailc = 0;
			for(LabeledObject obj:reobj){
				double areweg = obj.binary.length;
				for(int[] c:obj.binary){
					double curdir = Math.atan2(c[1]-mcy, c[0]-mcx);
					double angreweg = (Math.round(-ncxshift)==0 || Math.round(-ncyshift)==0) ? 1 : Math.abs(ncredir-curdir)/Math.PI;
					tailx += (c[0]-mcx)*areweg*angreweg;
					taily += (c[1]-mcy)*areweg*angreweg;
					dIP.setColor(Color.GREEN);
					dIP.drawDot(c[0], c[1]);
					tailc++;
				}
			}
			tailx = tailx/tailc;
			taily = taily/tailc;
			
			double posdir = Math.atan2(heady, headx);
			double negdir = Math.atan2(taily, tailx);
			ColorProcessor cIP = new ColorProcessor(width, height);
			
			// A NaN head or tail vector makes both angles fall back to the previous frame's
			// values, keeping the two consistent with each other.
			if(Double.isNaN(posdir) || Double.isNaN(negdir)){
				posdir = preposdir;
				negdir = prenegdir;
			}else{
				preposdir = posdir;
				prenegdir = negdir;
			}
			
			IJ.log(curcyto.frameNr+" "+headx+" "+heady+" "+Math.sqrt(headx*headx+heady*heady)+" "+tailx+" "+taily+" "+Math.sqrt(tailx*tailx+taily*taily));
			// Frames whose body moves less than mindist to the next frame produce no head or tail
			// objects.
			double curdist = Math.sqrt(Math.pow(mcx-nextmcx, 2)+Math.pow(mcy-nextmcy, 2));
			if(curdist>=mindist){
				ArrayList<int[]> headcoord = new ArrayList<int[]>();
				ArrayList<int[]> tailcoord = new ArrayList<int[]>();
				ArrayList<int[]> unknowncoord = new ArrayList<int[]>();
				double headmag = Math.sqrt(headx*headx+heady*heady);
				double tailmag = Math.sqrt(tailx*tailx+taily*taily);
				for(int[] c:curcyto.binary){
					double k = Math.atan2(c[1]-mcy, c[0]-mcx);
					boolean ishead = false;
					// The difference is wrapped into the range -PI to PI before comparing, so k =
					// 3.0 and posdir = -3.0 differ by about 0.28, not 6.0. An angle of exactly 0
					// counts as no head direction.
					if(Math.abs(Math.atan2(Math.sin(k-posdir), Math.cos(k-posdir)))<alpha/2 && posdir!=0 && headmag>=magtd){
						cIP.setColor(Color.RED);
						cIP.drawDot(c[0], c[1]);
						headcoord.add(c.clone());
						ishead = true;
					}
					boolean istail = false;
					if(Math.abs(Math.atan2(Math.sin(k-negdir), Math.cos(k-negdir)))<beta/2 && negdir!=0 && tailmag>=magtd){
						cIP.setColor(Color.GREEN);
						cIP.drawDot(c[0], c[1]);
						tailcoord.add(c.clone());
						istail = true;
					}
					boolean isunknown = false;
					// A pixel inside both cones goes into the head, tail and unknown lists at
					// once; unknown is not removed from the other two.
					if(ishead && istail){
						cIP.setColor(Color.YELLOW);
						cIP.drawDot(c[0], c[1]);
						unknowncoord.add(c.clone());
						isunknown = true;
					}
					if(!ishead && !istail && !isunknown){
						cIP.setColor(Color.BLUE);
						cIP.drawDot(c[0], c[1]);
					}
				}
				
				if(headcoord.size()>0){
					ArrayList<LabeledObject> tplist = allheads[curcyto.frameNr];
					// Labels are numbered from 1 in the order objects are appended to that frame.
					tplist.add(toobj(headcoord, allheads[curcyto.frameNr].size()+1, curcyto.frameNr, curcyto.sectionNr));
					allheads[curcyto.frameNr] = tplist;
				}
				if(tailcoord.size()>0){
					ArrayList<LabeledObject> tplist = alltails[curcyto.frameNr];
					tplist.add(toobj(tailcoord, alltails[curcyto.frameNr].size()+1, curcyto.frameNr, curcyto.sectionNr));
					alltails[curcyto.frameNr] = tplist;
				}
				if(unknowncoord.size()>0){
					ArrayList<LabeledObject> tplist = allunknowns[curcyto.frameNr];
					tplist.add(toobj(unknowncoord, allunknowns[curcyto.frameNr].size()+1, curcyto.frameNr, curcyto.sectionNr));
					allunknowns[curcyto.frameNr] = tplist;
				}
			}					
		}
		rt.show("inter");
	}
	
	/**
	 * Wraps pixel coordinates into a labeled object with every intensity set to 255; the mask rows
	 * share the given coordinate arrays.
	 */
	private LabeledObject toobj(ArrayList<int[]> coords, int objind, int seqnr, int secnr){
		int[][] mask = new int[coords.size()][2];
		int[] intensity = new int[coords.size()];
		for(int i=0; i<coords.size(); i++){
			mask[i] = coords.get(i);
			intensity[i] = 255;
		}
		return new LabeledObject(mask, intensity, objind, seqnr, secnr, width, height);
	}
	
	/**
	 * Standalone run: labels nucleus and body stacks, links bodies into paths by overlap,
	 * recognizes one path in reverse, and saves a stack with heads drawn red and tails green.
	 */
	public static void main(String[] args) throws Exception{
		String cytopath = "E:\\HeadMiddleTail\\cb_mask001_121.tif";
		String ncpath = "E:\\HeadMiddleTail\\nc_mask001_121.tif";
		String oppath = "E:\\HeadMiddleTail\\part_map001_121.tif";
		String prrepath = "E:\\HeadMiddleTail\\prre_map001_121.tif";
		ImagePlus cytoIPlus = IJ.openImage(cytopath);
		ImagePlus ncIPlus = IJ.openImage(ncpath);
		int imgWidth = cytoIPlus.getWidth();
		int imgHeight = cytoIPlus.getHeight();
		int nrframe = cytoIPlus.getStackSize();
		/**All probable nuclei and cyotplasmic bodies were identified and linked respectively*/
		TwoPassLabelingMT tpemt = new TwoPassLabelingMT();
		ArrayList<LabeledObject>[] allncs = tpemt.scan(ncIPlus, ncIPlus, new IFObjectFilter[0]);
		ArrayList<LabeledObject>[] allcytos = tpemt.scan(cytoIPlus, cytoIPlus, new IFObjectFilter[0]);
		// Tracking links labeled bodies across frames into paths, which become the input to
		// doRecognition.
		OverlapRatioTrackingMT ovrmt = new OverlapRatioTrackingMT(allcytos, imgWidth, imgHeight);
		ArrayList<LabeledObject>[] allcytopaths = ovrmt.getAllPaths();
		
		/**Initialize the MABodyPartJoint*/
		imgWidth = cytoIPlus.getWidth();
		imgHeight = cytoIPlus.getHeight();
		nrframe = cytoIPlus.getStackSize();
		MABodyPartJoint mbp = new MABodyPartJoint(imgWidth, imgHeight);
		mbp.dfrate = 0.005;
		
		/**Do recognition*/
		mbp.doRecognition(new ArrayList[]{allcytopaths[3]}, allncs, true);
		
		// The result lists are read straight from the public fields once doRecognition returns.
		ArrayList<LabeledObject>[] opheads = mbp.allheads;
		ArrayList<LabeledObject>[] optails = mbp.alltails;
		ArrayList<LabeledObject>[] opunknowns = mbp.allunknowns;
		
		int gg = 0;
		ImageStack astack = new ImageStack(imgWidth,imgHeight);
		// One slice per frame; unknown objects are not drawn, and pixels in both lists end up
		// green because tails are drawn after heads.
		for(gg = 0; gg < allncs.length; gg++){
			ColorProcessor opIP = new ColorProcessor(imgWidth, imgHeight);
			for(LabeledObject head:opheads[gg]){
				opIP.setColor(Color.RED);
				for(int[] c:head.binary){
					opIP.drawDot(c[0], c[1]);
				}
			}
			for(LabeledObject tail:optails[gg]){
				opIP.setColor(Color.GREEN);
				for(int[] c:tail.binary){
					opIP.drawDot(c[0], c[1]);
				}
			}
			astack.addSlice(opIP);
		}
		
		ImagePlus aIPlus = new ImagePlus("head+tail", astack);
		aIPlus.show();
		IJ.saveAs(aIPlus, "TIFF", oppath);
	}
	
	
}
