/*
 * Splits each cell of each cell path into head, middle and tail pixel sets, using the nucleus
 * inside the cell and the protrusion and retraction regions around it. The constructors store the
 * paths and the per-frame nucleus objects, and init caches every nucleus mass center by frame.
 * doRecognition runs definepart on each path in turn. definepart links cells to nuclei through the
 * cached centers, calls deformestimate to rebuild the shared allprs and allres fields for that
 * path, turns those regions into one direction vector per cell, and sorts every pixel by its angle
 * from the nucleus center. Results land in the public allheads, allmiddles and alltails arrays,
 * one list per path.
 */
package DImage.Measurement;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MinSizeFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class MABodyPartNCPRRE
{
    /**
     * Shared helper that gives mass centers for cells, nuclei and regions.
     */
    private DImageMeasurement ameas = new DImageMeasurement();

    /**
     * One list of cell objects per path; the frameNr of each cell indexes the per-frame arrays
     * below.
     */
    private ArrayList<LabeledObject>[] cytopaths;
    private ArrayList<LabeledObject>[] allncs;
    /**
     * Protrusion regions per frame, replaced by deformestimate for every new path, so they only
     * describe the path being processed.
     */
    private ArrayList<LabeledObject>[] allprs;
    private ArrayList<LabeledObject>[] allres;
    /**
     * Nucleus mass centers as {x, y}, one array per frame, in the same order as allncs, so an
     * index into one is an index into the other.
     */
    private ArrayList<double[][]> allncsmcs;

    /**
     * Half-width of a window of neighbouring cells along the path, with indices clamped at both
     * path ends.
     */
    public int span = 3;
    /**
     * Neither constructor sets width or height, yet deformestimate sizes its image stacks with
     * them, so they must be assigned before doRecognition; ss is the number of frames.
     */
    public int width, height, ss;
    /**
     * Full opening angles of the head cone (60 degrees) and the tail cone (120 degrees); each
     * pixel is tested against half of each.
     */
    public double alpha = Math.PI/3d, beta = Math.PI*2d/3d;

    /**
     * Filled by doRecognition with one list per path, at the same index as in cytopaths.
     */
    public ArrayList<LabeledObject>[] allheads, allmiddles, alltails;

    /**
     * Takes the frame count from the collection and copies each frame's nucleus list into an array
     * indexed by frame.
     */
    public MABodyPartNCPRRE(final ArrayList<LabeledObject>[] cytopaths, final ObjectCollection allncs) throws Exception
    {
	this.cytopaths = cytopaths;
	this.allncs = new ArrayList[allncs.nrframe];
	for(int i=0; i<allncs.nrframe; i++)
	    this.allncs[i] = allncs.getobjs(i);
	this.ss = allncs.nrframe;
	this.init();
    }

    /**
     * Takes nuclei already split by frame; the array length is the frame count.
     */
    public MABodyPartNCPRRE(final ArrayList<LabeledObject>[] cytopaths, final ArrayList<LabeledObject>[] allncs) throws Exception
    {
	this.cytopaths = cytopaths;
	this.allncs = allncs;
	this.ss = allncs.length;
	this.init();
    }

    /**
     * Paths are processed in order, and each definepart call overwrites allprs and allres, so no
     * path sees another path's regions.
     */
    public void doRecognition() throws Exception
    {
	this.allheads = new ArrayList[cytopaths.length];
	this.allmiddles = new ArrayList[cytopaths.length];
	this.alltails = new ArrayList[cytopaths.length];

	for(int i=0; i<cytopaths.length; i++)
	{
	    final ArrayList<LabeledObject> cytopath = cytopaths[i];
	    final ArrayList<LabeledObject>[] parts = definepart(cytopath,i);
	    allheads[i] = parts[0];
	    allmiddles[i] = parts[1];
	    alltails[i] = parts[2];
	}
    }

    /**
     * Only cells linked to a nucleus add entries, so the returned lists can be shorter than the
     * path and their positions need not match path positions. A part with no pixels is added as
     * null.
     */
    private ArrayList<LabeledObject>[] definepart(final ArrayList<LabeledObject> cytopath, final int pathind) throws Exception
    {
	final ArrayList<LabeledObject>[] result = new ArrayList[3];
	/* find the links between cell objects and nc objects */
	final int[] links = pairNCtoCyto(cytopath);
	/* deformation procedure */
	deformestimate(cytopath,width,height,ss);
	/* trajectories for protrusions and retractions */
	final double[][] prdir = estdir(cytopath,allprs,pathind);
	final double[][] redir = estdir(cytopath,allres,pathind);
	/* compute the head, middle, and tail parts */
	final ArrayList<LabeledObject> heads = new ArrayList<LabeledObject>();
	final ArrayList<LabeledObject> middles = new ArrayList<LabeledObject>();
	final ArrayList<LabeledObject> tails = new ArrayList<LabeledObject>();
	double mcx = 0d, mcy = 0d;
	for(int pc=0; pc < cytopath.size(); pc++)
	{
	    final LabeledObject cyto = cytopath.get(pc);
	    mcx = ameas.MassCenterX(cyto);
	    mcy = ameas.MassCenterY(cyto);
	    final ArrayList<int[]> ahead = new ArrayList<int[]>();
	    final ArrayList<int[]> amiddle = new ArrayList<int[]>();
	    final ArrayList<int[]> atail = new ArrayList<int[]>();
	    /* compute the orientation of this cell */
	    if(links[pc] >= 0)
	    {
		final LabeledObject nc = allncs[cyto.frameNr].get(links[pc]);
		final ArrayList<LabeledObject> kernelobjs = new ArrayList<LabeledObject>();
		for(int jj=pc-span; jj<=pc+span; jj++)
		{
		    final int ac = Math.min(cytopath.size()-1,Math.max(0,jj));
		    kernelobjs.add(cytopath.get(ac));
		}
		double mx = 0d, my = 0d;
		for(final LabeledObject obj : kernelobjs)
		{
		    mx += ameas.MassCenterX(obj);
		    my += ameas.MassCenterY(obj);
		}
		mx /= kernelobjs.size();
		my /= kernelobjs.size();
		double top = 1e-5d, bottom = 1e-5d;
		for(final LabeledObject obj : kernelobjs)
		{
		    final double dx = ameas.MassCenterX(obj);
		    final double dy = ameas.MassCenterY(obj);
		    top += (dx - mx)*(dy - my);
		    bottom += Math.pow(dx-mx,2d);
		}
		final double startx = ameas.MassCenterX(nc);
		final double starty = ameas.MassCenterY(nc);
		// When both direction vectors are zero, no pixel is sorted and all three parts come out
		// null.
		if(prdir[pc][0] != 0d || prdir[pc][1] != 0d ||
			redir[pc][0] != 0d || redir[pc][1] != 0d)
		    for(final int[] c : cyto.binary)
		    {
			// Angles are measured from the nucleus center, not the cell center.
			double angle1 = Math.atan2(prdir[pc][1], prdir[pc][0]);
			double angle2 = Math.atan2(c[1]-starty,c[0]-startx);
			// atan2(sin, cos) wraps the difference into [-pi, pi] before abs, so angles across the
			// branch cut compare correctly: 170 and -170 degrees differ by 340, which wraps to
			// -20, abs 20, inside the 30 degree head half-angle.
			double nk = Math.abs(Math.atan2(Math.sin(angle1-angle2), Math.cos(angle1-angle2)));
			boolean ishead = false;
			if(nk <= alpha/2d)
			{
			    ahead.add(new int[]{c[0],c[1]});
			    ishead = true;
			}
			angle1 = Math.atan2(redir[pc][1], redir[pc][0]);
			angle2 = Math.atan2(c[1]-starty,c[0]-startx);
			nk = Math.abs(Math.atan2(Math.sin(angle1-angle2), Math.cos(angle1-angle2)));
			boolean istail = false;
			// The head and tail tests are independent, so a pixel inside both cones is added to
			// both head and tail.
			if(nk <= beta/2d)
			{
			    atail.add(new int[]{c[0],c[1]});
			    istail = true;
			}
			// Middle gets only the pixels that fall in neither cone.
			if(!ishead && !istail)
			    amiddle.add(new int[]{c[0],c[1]});
		    }
		final LabeledObject headobj = toobj(ahead,cyto.objIndex,cyto.frameNr,
			cyto.sectionNr,cyto.imgWidth,cyto.imgHeight);
		final LabeledObject middleobj = toobj(amiddle,cyto.objIndex,cyto.frameNr,
			cyto.sectionNr,cyto.imgWidth,cyto.imgHeight);
		final LabeledObject tailobj = toobj(atail,cyto.objIndex,cyto.frameNr,
			cyto.sectionNr,cyto.imgWidth,cyto.imgHeight);
		heads.add(headobj);
		middles.add(middleobj);
		tails.add(tailobj);
	    }
	}
	result[0] = heads;
	result[1] = middles;
	result[2] = tails;
	return result;
    }

    /* estimate the directions of protrusions and retractions for cells in this path
     * on each frame, the direction is an average vector of all pixels labeled with same region label
     */
    private double[][] estdir(final ArrayList<LabeledObject> cytopath,
	    final ArrayList<LabeledObject>[] allregions, final int pathind)
    {
	// For each cell, finds the regions of its frame that share at least one pixel with it and
	// averages the offset of every pixel of those regions from the cell mass center, including
	// region pixels outside the cell. Example: one overlapping region with pixels (12,5) and
	// (14,5) and a cell center at (10,5) gives the vector (3,0).
	final TwoPassLabelingMT tplmt = new TwoPassLabelingMT();
	final double[][] result = new double[cytopath.size()][2];
	double mcx = 0d, mcy = 0d;
	for(int i=0; i < cytopath.size(); i++)
	{
	    final LabeledObject cyto = cytopath.get(i);
	    mcx = ameas.MassCenterX(cyto);
	    mcy = ameas.MassCenterY(cyto);
	    final ArrayList<LabeledObject> regions = allregions[cyto.frameNr];
	    /* compute the regions overlap with this cell object */
	    final int[][] map = tplmt.tomap(regions, cyto.imgWidth, cyto.imgHeight);
	    final int[] labcount = new int[regions.size()];
	    for(final int[] c : cyto.binary)
	    {
		// The map value minus one is taken as an index into regions; values below one mark pixels
		// outside any region.
		final int regind = map[c[0]][c[1]] - 1;
		if(regind >= 0)
		    labcount[regind]++;
	    }
	    final ArrayList<Integer> regionlabs = new ArrayList<Integer>();
	    for(int mc=0; mc<labcount.length; mc++)
		if(labcount[mc] > 0)
		    regionlabs.add(mc);
	    double xshift = 0d;
	    double yshift = 0d;
	    double shiftc = 0d;
	    for(final Integer c : regionlabs)
	    {
		final LabeledObject region = regions.get(c);
		if(region != null)
		    for(final int[] d : region.binary)
		    {
			shiftc += 1d;
			xshift += d[0] - mcx;
			yshift += d[1] - mcy;
		    }
	    }
	    xshift /= shiftc;
	    yshift /= shiftc;
	    result[i][0] = xshift;
	    result[i][1] = yshift;
	}
	return result;
    }

    /* this is initially a binary mask vector */
    private LabeledObject toobj(final ArrayList<int[]> maskvec, final int objind, final int seqnr,
    final int secnr, final int width, final int height)
    {
	// An empty pixel list yields null rather than an empty object, and definepart stores that null
	// for a missing part.
	if(maskvec.size() > 0)
	{
	    // Every pixel gets intensity 255, so the object carries only a binary mask.
	    final int[] fakeint = new int[maskvec.size()];
	    final int[][] binmask = new int[maskvec.size()][2];
	    for(int i=0; i<maskvec.size(); i++)
	    {
		fakeint[i] = 255;
		binmask[i][0] = maskvec.get(i)[0];
		binmask[i][1] = maskvec.get(i)[1];
	    }
	    return new LabeledObject(binmask, fakeint, objind, seqnr, secnr, width, height);
	}
	return null;
    }

    /* deformation procedure */
    private void deformestimate(final ArrayList<LabeledObject> cytopath,
	    final int width, final int height, final int maxframe) throws Exception
	    {
	// Builds protrusion and retraction masks for each frame of the path by comparing each cell
	// with the next one after removing the nucleus motion between them, then labels the masks into
	// allprs and allres. Frames with no linked cell pair stay black.
	final ImageCalculator aCal = new ImageCalculator();
	final DImageMeasurement ameas = new DImageMeasurement();
	final int[] links = pairNCtoCyto(cytopath);
	final ImageStack prStack = new ImageStack(width, height);
	final ImageStack reStack = new ImageStack(width, height);
	for(int i=0; i < maxframe; i++)
	{
	    prStack.addSlice(new ByteProcessor(width, height));
	    reStack.addSlice(new ByteProcessor(width, height));
	}
	for(int i=0; i < cytopath.size(); i++)
	{
	    final ByteProcessor curIP = new ByteProcessor(width, height);
	    final ByteProcessor nextIP = new ByteProcessor(width, height);

	    final LabeledObject curcyto = cytopath.get(i);
	    // The last cell is paired with itself, so its difference images are empty.
	    final int nextind = Math.min(i+1,cytopath.size()-1);
	    final LabeledObject nextcyto = cytopath.get(nextind);
	    // need to estimate the shifts only if both cyto and nextcyto are linked to NC objects
	    if(links[i]>=0 && links[nextind]>=0)
	    {
		final LabeledObject curnc = allncs[curcyto.frameNr].get(links[i]);
		final LabeledObject nextnc = allncs[nextcyto.frameNr].get(links[nextind]);
		final double curmx = ameas.MassCenterX(curnc);
		final double curmy = ameas.MassCenterY(curnc);
		final double nextmx = ameas.MassCenterX(nextnc);
		final double nextmy = ameas.MassCenterY(nextnc);
		// Nucleus displacement from this frame to the next; subtracting it from the next cell
		// aligns both cells on the current nucleus.
		final double shiftx = nextmx - curmx;
		final double shifty = nextmy - curmy;
		for(final int[] c : curcyto.binary)
		{
		    curIP.setColor(Color.WHITE);
		    curIP.drawDot(c[0], c[1]);
		}
		for(final int[] c : nextcyto.binary)
		{
		    // Each pixel of the next cell is moved back by the nucleus shift and cast to an int
		    // coordinate.
		    final int x = (int) Math.max(0d,c[0] - shiftx);
		    final int y = (int) Math.min(height-1, c[1] - shifty);
		    nextIP.setColor(Color.WHITE);
		    nextIP.drawDot(x, y);
		}
		// ImageJ's Subtract create makes a new image of next minus current, with byte values
		// clipped at zero. It stays white only where the aligned next cell covers pixels the
		// current cell does not, which is the protrusion. That mask is then translated forward by
		// the shift into the next frame's position and dilated three times.
		ImagePlus prIPlus = aCal.run("Subtract create",new ImagePlus("",nextIP),new ImagePlus("",curIP));
		IJ.run(prIPlus, "Translate...", "x="+shiftx+" y="+shifty+" interpolation=None stack");
		IJ.run(prIPlus, "Dilate", "stack");
		IJ.run(prIPlus, "Dilate", "stack");
		IJ.run(prIPlus, "Dilate", "stack");
		// Current minus aligned next leaves the pixels the cell gave up, which is the retraction;
		// it stays at the current frame's position and is dilated three times.
		ImagePlus reIPlus = aCal.run("Subtract create",new ImagePlus("",curIP),new ImagePlus("",nextIP));
		IJ.run(reIPlus, "Dilate", "stack");
		IJ.run(reIPlus, "Dilate", "stack");
		IJ.run(reIPlus, "Dilate", "stack");
		// ImageStack slices are numbered from 1, so frame frameNr goes into slice frameNr+1; both
		// masks are filed under the current cell's frame.
		prStack.getProcessor(curcyto.frameNr+1).setIntArray(prIPlus.getProcessor().getIntArray());
		reStack.getProcessor(curcyto.frameNr+1).setIntArray(reIPlus.getProcessor().getIntArray());
	    }
	}
	ImagePlus prIPlus = new ImagePlus("pr",prStack);
	ImagePlus reIPlus = new ImagePlus("re",reStack);
	final TwoPassLabelingMT tplmt = new TwoPassLabelingMT();
	// Labeling keeps regions that pass MinSizeFilter(9); estdir reads the result by frame number.
	allprs = tplmt.scan(prIPlus, prIPlus, new IFObjectFilter[]{new MinSizeFilter(9)});
	allres = tplmt.scan(reIPlus, reIPlus, new IFObjectFilter[]{new MinSizeFilter(9)});
    }

    /* pair nc objects to the cyto objects on the same frame
     * the current implementation may not be so robust
     * * need to consider more information, such as texture, intensities, size, shape etc
     */
    private int[] pairNCtoCyto(final ArrayList<LabeledObject> cytopath)
    {
	// Each cell's pixels are marked in a full-image map, and the cell is linked to the first
	// nucleus on its frame whose mass center, cast to int, lands on a marked pixel; -1 means no
	// nucleus center lies inside the cell.
	final int[] links = new int[cytopath.size()];
	for(int m=0; m<cytopath.size(); m++)
	{
	    final LabeledObject cyto = cytopath.get(m);
	    int[][] map = new int[cyto.imgWidth][cyto.imgHeight];
	    for(final int[] c : cyto.binary)
		map[c[0]][c[1]] = 1;
	    int link = -1;
	    double[][] ncs = allncsmcs.get(cyto.frameNr);
	    for(int i=0; i<ncs.length; i++)
		if(map[(int)ncs[i][0]][(int)ncs[i][1]] == 1)
		{
		    link = i;
		    // Setting i to the length ends the loop, so only the first match counts when several
		    // nucleus centers fall in one cell.
		    i = ncs.length;
		}
	    links[m] = link;
	    ncs = null;
	    map = null;
	}
	// Requests garbage collection once the per-cell full-image maps are dropped.
	Runtime.getRuntime().gc();
	return links;
    }
    /* initialization */
    private void init()
    {
	// Computes each nucleus mass center once per frame, so pairNCtoCyto, called for every path and
	// again in deformestimate, does not recompute them.
	allncsmcs = new ArrayList<double[][]>();
	for(int i=0; i<allncs.length; i++)
	{
	    double[][] mcs = new double[allncs[i].size()][2];
	    for(int j=0; j<allncs[i].size(); j++)
	    {
		final LabeledObject nc = allncs[i].get(j);
		mcs[j][0] = ameas.MassCenterX(nc);
		mcs[j][1] = ameas.MassCenterY(nc);
	    }
	    allncsmcs.add(mcs);
	}
    }
}
