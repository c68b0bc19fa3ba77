/*
 * Finds, for one tracked cell, which side is advancing and which is retracting in each frame, and
 * paints those sides into two image stacks shown on screen. The entry point labels nuclei and cell
 * bodies in two stacks, links cell bodies across frames into paths, and hands the paths and
 * per-frame nuclei to doRecognition. doRecognition stores both arrays and runs init before direst,
 * because direst pairs each cell with a nucleus through the centre table that init builds. direst
 * smooths the cell's travel direction over neighbouring frames, then refines it from the pixels
 * gained and lost between consecutive frames, carrying the last good directions across frames
 * where the cell barely moves.
 */
package DImage.Measurement;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;
import DImage.Tracking.OverlapRatioTrackingMT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class MABodyPartV2 {

	public static void main(String[] args) throws Exception {
		String cytopath = "E:\\HeadMiddleTail\\good\\" +
				"2011-11-23_tirf h1299_mock 2_05.cell04.tif";
		String ncpath = "E:\\HeadMiddleTail\\good\\" +
				"2011-11-23_tirf h1299_mock 2_05.nc04.tif";
		String oppath = "E:\\HeadMiddleTail\\good\\part_map001_100.tif";
		
		ImagePlus cytoIPlus = IJ.openImage(cytopath);
		ImagePlus ncIPlus = IJ.openImage(ncpath);
		int imgWidth = cytoIPlus.getWidth();
		int imgHeight = cytoIPlus.getHeight();
		int imgStackSize = cytoIPlus.getStackSize();
		
		TwoPassLabelingMT tpemt = new TwoPassLabelingMT();
		
		ArrayList<LabeledObject>[] allncs = 
			tpemt.scan(ncIPlus, ncIPlus, new IFObjectFilter[0]);
		ArrayList<LabeledObject>[] allcytos = 
			tpemt.scan(cytoIPlus, cytoIPlus, new IFObjectFilter[0]);

		OverlapRatioTrackingMT ovrmt = 
			new OverlapRatioTrackingMT(allcytos, imgWidth, imgHeight);
		
		ArrayList<LabeledObject>[] allcytopath = ovrmt.getAllPaths();
		
		int imgwidth = cytoIPlus.getWidth();
		int imgheight = cytoIPlus.getHeight();
		int imgss = cytoIPlus.getStackSize();
		MABodyPartV2 mbp = 
			new MABodyPartV2(imgwidth, imgheight, imgss);
		
		mbp.doRecognition(allcytopath, allncs);
		
	}

	private final DImageMeasurement ameas = new DImageMeasurement();
	private int width, height, ss;
	/**
	 * Half-width of the smoothing window: frame i uses path entries i-2 to i+2, clipped at both
	 * ends, so up to five cells.
	 */
	private int span = 2;
	
	private ArrayList<LabeledObject>[] cytopaths;
	private ArrayList<LabeledObject>[] allncs;
	/**
	 * Nucleus mass centres per frame, one {x, y} row per nucleus in the same order as that frame's
	 * list in allncs, so a row index doubles as the list index.
	 */
	private ArrayList<double[][]> allncsmcs;

	/**
	 * Smallest centre shift, in pixels, from a frame to the next for that frame to set new
	 * directions; below it the previous frame's directions are reused.
	 */
	public double mindist = 2;
	/**
	 * Share given to gained pixels lying ahead of the cell and to lost pixels lying behind; the
	 * other side gets 1 - weight, here 0.2.
	 */
	public double weight = 0.80;
	/**
	 * Full width of the red sector drawn around the forward direction: 120 degrees, so pixels
	 * within 60 degrees qualify.
	 */
	public double alpha = Math.PI*2/3;
	/**
	 * Full width of the green sector around the backward direction: 60 degrees, so pixels within
	 * 30 degrees qualify.
	 */
	public double beta = Math.PI*1/3;
	
	/**
	 * 
	 * @param width, image width
	 * @param height, image height
	 * @param ss, stack size
	 */
	public MABodyPartV2(int width, int height, int ss){
		
		this.width = width;
		this.height = height;
		this.ss = ss;

	}
	
	public void doRecognition(ArrayList<LabeledObject>[] cytopaths,
			ArrayList<LabeledObject>[] allncs){
		
		// Both arrays are kept in fields because init, pairNCtoCyto and direst read them from
		// there rather than from arguments.
		this.cytopaths = cytopaths;
		this.allncs = allncs;
		
		// preparing basics
		init();
		
		// only the first cell path is processed
		direst(cytopaths[0]);
		
	}
	
	/**
	 * Adds one slice per path entry to each stack, so both stacks have as many slices as the path
	 * has cells; slices stay blank when the axis angle is NaN.
	 */
	private void direst(ArrayList<LabeledObject> cytopath) {
		
		int[] links = pairNCtoCyto(cytopath);
		
		// Directions from the last frame that moved at least mindist; they start at 0, and a zero
		// direction turns off the weighting and drawing tests below.
		double preposdir = 0;
		double prenegdir = 0;
		double prenewposdir = 0;
		double prenewnegdir = 0;
		
		ImageStack astack = new ImageStack(width, height);
		ImageStack dstack = new ImageStack(width, height);
		
		for (int i=0; i<cytopath.size(); i++){
			
			int curind = i;
			// The last entry pairs with itself, so its shift is 0 and it reuses earlier
			// directions.
			int nextind = Math.min(cytopath.size()-1, i+1);			
			
			ArrayList<LabeledObject> kernelobjs = new ArrayList<LabeledObject>();
			for (int jj=i-span; jj<=i+span; jj++){
				int ac = jj;
				if (ac<0 || ac>=cytopath.size())
					continue;
				System.out.print(ac+" ");
				LabeledObject acyto = cytopath.get(ac);
				kernelobjs.add(acyto);
			}
			
			// calculating cyto mass center
			double mx = 0, my = 0;
			for (LabeledObject obj:kernelobjs){
				mx += ameas.MassCenterX(obj);
				my += ameas.MassCenterY(obj);
			}
			// Averaging over the window smooths the per-frame centres before the fit.
			mx /= kernelobjs.size();
			my /= kernelobjs.size();
			
			// least square fit on the cell movement
			double top = 0, bottom = 0;
			for (LabeledObject obj:kernelobjs){
				double dx = ameas.MassCenterX(obj);
				double dy = ameas.MassCenterY(obj);
				top += (dx-mx)*(dy-my);
				bottom += Math.pow(dx - mx, 2.0);
			}
			// The fit gives an axis; it is turned to point the way the window's centres travel
			// from earlier to later frames (a path may list its frames backwards).
			// For example top=3 and bottom=4 give about 0.64 rad.
			LabeledObject first = kernelobjs.get(0), last = kernelobjs.get(kernelobjs.size()-1);
			if (((ameas.MassCenterX(last)-ameas.MassCenterX(first))*bottom + (ameas.MassCenterY(last)-ameas.MassCenterY(first))*top)*(last.frameNr-first.frameNr) < 0){
				top = -top;
				bottom = -bottom;
			}
			// The vector (bottom, top) is bottom times (1, slope) of the fitted line, so its angle
			// gives the line's angle, up to sign, without dividing by bottom.
			double ncxshift = bottom;	// calculating a line of orientation
			double ncyshift = top;		// it has direction
			
			ColorProcessor cIP = new ColorProcessor(width, height);
			ColorProcessor dIP = new ColorProcessor(width, height);
			
			IJ.log(ncyshift+" "+ncxshift+" "+Math.atan2(ncyshift, ncxshift));
			
			if (!Double.isNaN(Math.atan2(ncyshift, ncxshift))){
			
			LabeledObject curcyto = cytopath.get(curind);
			LabeledObject nextcyto = cytopath.get(nextind);
			// A frame with no nucleus inside the cell has link -1 and no nucleus.
			LabeledObject curnc = links[curind] < 0 ? null : allncs[curcyto.frameNr].get(links[curind]);
			LabeledObject nextnc = links[nextind] < 0 ? null : allncs[nextcyto.frameNr].get(links[nextind]);

			double curmcx = ameas.MassCenterX(curcyto);
			double curmcy = ameas.MassCenterY(curcyto);
			double nextmcx = ameas.MassCenterX(nextcyto);
			double nextmcy = ameas.MassCenterY(nextcyto);
			// Distance between this frame's and the next frame's cell centres; for example centres
			// (10,10) and (13,14) give 5, which passes mindist 2.
			double curpos = Math.sqrt(Math.pow(nextmcx-curmcx, 2.0)+Math.pow(nextmcy-curmcy, 2.0));
			
			double posdir, negdir;
			
			if (curpos>=mindist){
				
				posdir = Math.atan2(ncyshift, ncxshift);
				negdir = Math.atan2(-ncyshift, -ncxshift);
				preposdir = posdir;
				prenegdir = negdir;
				
			}
			else{
				
				posdir = preposdir;
				negdir = prenegdir;
				
			}

			// non-overlapping pixels: protrusion (pr) and retraction (re)
			int[][] prmap = new int[width][height];
			for (int[] c:curcyto.binary)
				prmap[c[0]][c[1]] = 1;			
			int[][] remap = new int[width][height];
			for (int[] c:nextcyto.binary)
				remap[c[0]][c[1]] = 1;

			// pr holds pixels in the next cell but not this one; re holds pixels of this cell
			// missing from the next.
			ArrayList<int[]> pr = new ArrayList<int[]>(); 
			for (int[] c:nextcyto.binary)
				if (prmap[c[0]][c[1]]!=1)
					pr.add(c.clone());
			ArrayList<int[]> re = new ArrayList<int[]>();
			for (int[] c:curcyto.binary)
				if (remap[c[0]][c[1]]!=1)
					re.add(c.clone());

			double newposxshift = 0, newposyshift = 0;
			double newnegxshift = 0, newnegyshift = 0;
			double newposc = pr.size();
			for (int[] c:pr){
				dIP.setColor(Color.red);
				dIP.drawDot(c[0], c[1]);
				// Angle of the pixel seen from this frame's cell centre; wrapping k minus a
				// direction through atan2(sin, cos) gives the signed gap in -pi..pi, and a gap up
				// to 90 degrees puts the pixel on that direction's side.
				double k = Math.atan2(c[1]-curmcy, c[0]-curmcx);
				if (Math.abs(Math.atan2(Math.sin(k-posdir), Math.cos(k-posdir)))<=Math.PI/2
						&& posdir*negdir!=0){
					// Example with posdir pi/2 and negdir -pi/2: offset (0, 10) lies only ahead
					// and adds (0, 8); offset (10, 0) is exactly 90 degrees from both and adds 8 +
					// 2, giving (10, 0).
					newposxshift += weight*(c[0]-curmcx);
					newposyshift += weight*(c[1]-curmcy);
				}
				if (Math.abs(Math.atan2(Math.sin(k-negdir), Math.cos(k-negdir)))<=Math.PI/2
						&& posdir*negdir!=0){					
					newposxshift += (1-weight)*(c[0]-curmcx);
					newposyshift += (1-weight)*(c[1]-curmcy);
				}							
			}
			// Dividing by the gained pixel count turns the sum into a mean offset; only its angle
			// is used next.
			newposxshift /= newposc;
			newposyshift /= newposc;
			
			double newposdir = Math.atan2(newposyshift, newposxshift);
			
			double newnegc = re.size();
			for (int[] c:re){			
				dIP.setColor(Color.green);
				dIP.drawDot(c[0], c[1]);
				double k = Math.atan2(c[1]-curmcy, c[0]-curmcx);
				if (Math.abs(Math.atan2(Math.sin(k-posdir), Math.cos(k-posdir)))<=Math.PI/2
						&& posdir*negdir!=0){
					// For lost pixels the weights swap, so pixels behind the cell count with
					// weight and those ahead with 1 - weight.
					newnegxshift += (1-weight)*(c[0]-curmcx);
					newnegyshift += (1-weight)*(c[1]-curmcy);
				}
				if (Math.abs(Math.atan2(Math.sin(k-negdir), Math.cos(k-negdir)))<=Math.PI/2
						&& posdir*negdir!=0){
					newnegxshift += weight*(c[0]-curmcx);
					newnegyshift += weight*(c[1]-curmcy);
				}				
			}
			newnegxshift /= newnegc;
			newnegyshift /= newnegc;
			double newnegdir = Math.atan2(newnegyshift, newnegxshift);
			
			// Small moves also reuse the refined directions of the last frame that moved enough.
			if (curpos>=mindist){
				prenewposdir = newposdir;
				prenewnegdir = newnegdir;				
			}
			else{
				newposdir = prenewposdir;
				newnegdir = prenewnegdir;
			}
			
			// A refined direction more than 90 degrees from the fitted axis is replaced by the
			// axis direction.
			if (Math.abs(Math.atan2(Math.sin(newposdir-posdir), Math.cos(newposdir-posdir)))>Math.PI/2)
				newposdir = posdir;
			if (Math.abs(Math.atan2(Math.sin(newnegdir-negdir), Math.cos(newnegdir-negdir)))>Math.PI/2)
				newnegdir = negdir;
			
			IJ.log(Math.toDegrees(posdir)+" "+Math.toDegrees(negdir)+
					" "+Math.toDegrees(newposdir)+" "+
					Math.toDegrees(newnegdir));
			
			// display propagation direction
			for (int[] c:curcyto.binary){
				// Cell pixels within alpha/2 of the refined forward direction turn red and those
				// within beta/2 of the backward one turn green; green is drawn second, so it wins
				// where sectors overlap, and a direction of exactly 0 draws nothing.
				double k = Math.atan2(c[1]-curmcy, c[0]-curmcx);
				if (Math.abs(Math.atan2(Math.sin(k-newposdir), Math.cos(k-newposdir)))<alpha/2
						&& newposdir!=0){
					cIP.setColor(Color.red);
					cIP.drawDot(c[0], c[1]);
				}
				if (Math.abs(Math.atan2(Math.sin(k-newnegdir), Math.cos(k-newnegdir)))<beta/2
						&& newnegdir!=0){
					cIP.setColor(Color.green);
					cIP.drawDot(c[0], c[1]);
				}
			}
			
			}
			
			astack.addSlice(cIP);
			dstack.addSlice(dIP);
			
		}
		
		// The first stack holds the direction sectors, the second the red gained and green lost
		// pixels.
		ImagePlus aIPlus = new ImagePlus("", astack);
		aIPlus.show();
		
		ImagePlus dIPlus = new ImagePlus("", dstack);
		dIPlus.show();
		
		
	}



	/**
	 * Computes every nucleus mass centre once so pairNCtoCyto can compare distances per frame
	 * without recomputing them; it has to run before pairNCtoCyto.
	 */
	private void init() {
		
		allncsmcs = new ArrayList<double[][]>();
		for (int i=0; i<allncs.length; i++){

			double[][] mcs = new double[allncs[i].size()][2];
			for (int j=0; j<allncs[i].size(); j++){
				
				LabeledObject nc = allncs[i].get(j);
				mcs[j][0] = ameas.MassCenterX(nc);
				mcs[j][1] = ameas.MassCenterY(nc); 
				
			}
			allncsmcs.add(mcs);
			
		}
		
	}

	/**
	 * For each cell in the path, picks among the nuclei whose centre pixel (coordinates truncated
	 * to int) falls inside the cell the one closest to the cell centre, returning its index in
	 * that frame's list, or -1 when none falls inside; nuclei 3 and 7 pixels away, both inside,
	 * give the 3-pixel one.
	 */
	private int[] pairNCtoCyto(ArrayList<LabeledObject> cytopath){
		
		int[] links = new int[cytopath.size()];
		
		for (int m=0; m<cytopath.size(); m++){
			
			LabeledObject cyto = cytopath.get(m);
			double cytomcx = ameas.MassCenterX(cyto);
			double cytomcy = ameas.MassCenterY(cyto);
			
			// The bitmap gives constant-time membership tests; nucleus centres have to fall within
			// width by height for the lookup.
			int[][] map = new int[width][height];
			for (int[] c:cyto.binary)
				map[c[0]][c[1]] = 1;
			
			int link = -1;
			// Local threshold, separate from the mindist field.
			double mindist = Double.MAX_VALUE;
			double[][] ncs = allncsmcs.get(cyto.frameNr);
			for (int i=0; i<ncs.length; i++){
				double curdist = Math.sqrt(Math.pow(cytomcx-ncs[i][0], 2.0)
						+Math.pow(cytomcy-ncs[i][1], 2.0)); 
				if (map[(int)ncs[i][0]][(int)ncs[i][1]]==1 && mindist>curdist){
					link = i;
					mindist = curdist;
				}
			}
			
			links[m] = link;
			
			ncs = null;
			map = null;
						
		}
		
		Runtime.getRuntime().gc();
		
		return links;

	}

}
