/*
 * Links segmented objects across consecutive frames into tracks. For each pair of frames, link
 * builds a likelihood map for every current object with mapconstruct, a Gaussian shaped by the
 * object's pixel covariance and displaced along its motion from the previous frame. It then picks
 * the next-frame object whose pixels collect the highest normalized map sum and stores that
 * object's index in templink. extractpath follows these links from every object not reached as a
 * successor, using makepath, and keeps chains of more than three objects. The tracked, tempscore
 * and templink lists are shared state rebuilt by each tracking call, and frames must be linked in
 * ascending order because link reads the previous frame's links.
 */
package DImage.Tracking;

import DImage.Maths.FirstOrderStat;
import DImage.Maths.MultivarGaussDist;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;

import Jama.Matrix;

import ij.IJ;
import ij.process.FloatProcessor;

import java.util.ArrayList;

public class TPEDLTracking 
{
	//declarations
	private DImageMeasurement dmeas = new DImageMeasurement();
	/**
	 * Gating radius: next-frame objects whose mass centers lie farther away are never candidates;
	 * it is also the base half-size of the map window.
	 */
	private double maxdist = 20;
	/**
	 * A candidate's score must exceed this value for the link to be accepted.
	 */
	private double minoprate = 0;
	/**
	 * Map dimensions; every object pixel coordinate must be below width and height, or the map
	 * lookups in link go out of bounds.
	 */
	private int width = 512;
	private int height = 512;
	/**
	 * Per frame, marks objects already reached as a successor, so extractpath does not start a
	 * path from them.
	 */
	private ArrayList<boolean[]> tracked;
	/**
	 * Per frame, the best overlap score of each object's chosen link, or 0 when there is none.
	 */
	private ArrayList<double[]> tempscore;
	/**
	 * Per frame, the index of the linked object in the next frame, or -1; the last frame keeps its
	 * initial -1 values, which ends every path there.
	 */
	private ArrayList<int[]> templink;
	
	public TPEDLTracking(double maxdist, double minoprate, int width, int height)
	{
		this.maxdist = maxdist;
		this.minoprate = minoprate;
		this.width = width;
		this.height = height;
	}
	
	
	public ArrayList<LabeledObject>[] tracking(ObjectCollection allobjs)
		throws Exception
	{
		// Reset shared state so a new call does not see links from an earlier sequence; every link
		// array starts at -1.
		tracked = new ArrayList<boolean[]>();
		tempscore = new ArrayList<double[]>();
		templink = new ArrayList<int[]>();
		for(int dd=0; dd<allobjs.nrframe; dd++)
		{
			ArrayList<LabeledObject> objs = allobjs.getobjs(dd);
			tracked.add(new boolean[objs.size()]);
			tempscore.add(new double[objs.size()]);
			int[] label = new int[objs.size()];
			for(int mcc=0; mcc < objs.size(); mcc++)
			{
				label[mcc] = -1;
			}
			templink.add(label);
		}
		// Ascending order matters: link for frame dd reads the templink of frame dd-1, which the
		// previous iteration wrote.
		for(int dd=0; dd<allobjs.nrframe-1; dd++)
		{
			int cfnr = dd;
			int nfnr = dd+1;
			link(cfnr, nfnr, allobjs);
			int[] link = templink.get(cfnr);
			double[] score = tempscore.get(cfnr);
		}
		extractpath(allobjs);
		ArrayList<LabeledObject>[] allpaths = extractpath(allobjs);
		return allpaths;
	}
	
	/**
	 * Same procedure as the ObjectCollection overload, with the frames given as an array indexed
	 * by frame number.
	 */
	public ArrayList<LabeledObject>[] tracking(ArrayList<LabeledObject>[] allobjs)
	{
		tracked = new ArrayList<boolean[]>();
		tempscore = new ArrayList<double[]>();
		templink = new ArrayList<int[]>();
		for(int dd=0; dd<allobjs.length; dd++)
		{
			ArrayList<LabeledObject> objs = allobjs[dd];
			tracked.add(new boolean[objs.size()]);
			tempscore.add(new double[objs.size()]);
			int[] label = new int[objs.size()];
			for(int mcc=0; mcc < objs.size(); mcc++)
			{
				label[mcc] = -1;
			}
			templink.add(label);
		}
		for(int dd=0; dd<allobjs.length-1; dd++)
		{
			int cfnr = dd;
			int nfnr = dd+1;
			link(cfnr, nfnr, allobjs);
			int[] link = templink.get(cfnr);
			double[] score = tempscore.get(cfnr);
		}
		extractpath(allobjs);
		ArrayList<LabeledObject>[] allpaths = extractpath(allobjs);
		return allpaths;
	}

	
	private ArrayList<LabeledObject>[] extractpath(ObjectCollection allobjs)
		throws Exception
	{
		ArrayList<ArrayList<LabeledObject>> tempresult = new ArrayList<ArrayList<LabeledObject>>();
		// Frames are scanned in ascending order, so each successor is marked before its own frame
		// is visited and is not used as a path start.
		for(int i=0; i<tracked.size(); i++)
		{
			boolean[] istracked = tracked.get(i);
			for(int mc=0; mc<istracked.length; mc++)
			{
				if(!istracked[mc])
				{
					int seqnr = i;
					int objnr = mc;
					ArrayList<LabeledObject> temppath = makepath(seqnr, objnr, allobjs);
					// Only chains of at least four objects, which means four consecutive frames,
					// are returned.
					if(temppath.size()>3)
					{
						tempresult.add(temppath);
					}
				}
			}
		}
		// Copied into a raw array because a generic array cannot be created directly.
		ArrayList<LabeledObject>[] allpath = new ArrayList[tempresult.size()];
		for(int i=0; i<tempresult.size(); i++)
		{
			allpath[i] = tempresult.get(i);
		}
		return allpath;
	}
	
	/**
	 * Array-based counterpart of the method above.
	 */
	private ArrayList<LabeledObject>[] extractpath(ArrayList<LabeledObject>[] allobjs)
	{
		ArrayList<ArrayList<LabeledObject>> tempresult = new ArrayList<ArrayList<LabeledObject>>();
		for(int i=0; i<tracked.size(); i++)
		{
			boolean[] istracked = tracked.get(i);
			for(int mc=0; mc<istracked.length; mc++)
			{
				if(!istracked[mc])
				{
					int seqnr = i;
					int objnr = mc;
					ArrayList<LabeledObject> temppath = makepath(seqnr, objnr, allobjs);
					if(temppath.size()>3)
					{
						tempresult.add(temppath);
					}
				}
			}
		}
		ArrayList<LabeledObject>[] allpath = new ArrayList[tempresult.size()];
		for(int i=0; i<tempresult.size(); i++)
		{
			allpath[i] = tempresult.get(i);
		}
		return allpath;
	}
	
	/**
	 * Follows templink from the given object frame by frame until it reaches a -1 link, marking
	 * each successor as tracked but not the start object itself. Example: a link of 2 in frame 0,
	 * then 5 in frame 1, then -1 in frame 2 gives the path start, object 2 of frame 1, object 5 of
	 * frame 2.
	 */
	private ArrayList<LabeledObject> makepath(int seqnr, int objnr, ObjectCollection allobjs)
		throws Exception
	{
		ArrayList<LabeledObject> apath = new ArrayList<LabeledObject>();
	
		LabeledObject aobj = allobjs.getobjs(seqnr).get(objnr);
		apath.add(aobj);
		
		int link = templink.get(seqnr)[objnr];
		while(link>=0)
		{
			seqnr++;
			objnr = link;
			aobj = allobjs.getobjs(seqnr).get(link);
			apath.add(aobj);
			link = templink.get(seqnr)[objnr];
			
			tracked.get(seqnr)[objnr] = true;
		}
		return apath;
	}

	/**
	 * Same walk over an array of frames.
	 */
	private ArrayList<LabeledObject> makepath(int seqnr, int objnr, ArrayList<LabeledObject>[] allobjs)
	{
		ArrayList<LabeledObject> apath = new ArrayList<LabeledObject>();
	
		LabeledObject aobj = allobjs[seqnr].get(objnr);
		apath.add(aobj);
		
		int link = templink.get(seqnr)[objnr];
		while(link>=0)
		{
			seqnr++;
			objnr = link;
			aobj = allobjs[seqnr].get(link);
			apath.add(aobj);
			link = templink.get(seqnr)[objnr];
			
			tracked.get(seqnr)[objnr] = true;
		}
		return apath;
	}

	/**
	 * Chooses at most one object of frame nfnr for every object of frame cfnr and writes the
	 * choices into templink and tempscore at cfnr. Several current objects may choose the same
	 * next object.
	 */
	private void link(int cfnr, int nfnr, ObjectCollection allobjs)
		throws Exception
	{
		ArrayList<LabeledObject> cobjs = allobjs.getobjs(cfnr);
		ArrayList<LabeledObject> nobjs = allobjs.getobjs(nfnr);
		
		double[] score = new double[cobjs.size()];
		int[] link = new int[cobjs.size()];
		for(int i=0; i<cobjs.size(); i++)
		{
			LabeledObject cobj = cobjs.get(i);
			double mcx = dmeas.MassCenterX(cobj);
			double mcy = dmeas.MassCenterY(cobj);
			
			double xshift = 0;
			double yshift = 0;
			double p = 0;
			double maxshift = 1;
			
			float[][] map = new float[width][height];
			// When a previous frame exists, find the first object there that linked to this one,
			// to estimate its motion.
			if(cfnr-1>=0)
			{
				int pfnr = cfnr-1;
				ArrayList<LabeledObject> pobjs = allobjs.getobjs(pfnr);
				int[] plink = templink.get(pfnr);
				int pobjind=-1;
				for(int jj=0; jj<plink.length; jj++)
				{
					if(plink[jj] == i)
					{
						pobjind = jj;
						// Setting jj past the end stops the search at the first match.
						jj = plink.length;
					}
				}
				
				if(pobjind != -1)
				{
					LabeledObject pobj = pobjs.get(pobjind);
					double mpx = dmeas.MassCenterX(pobj);
					double mpy = dmeas.MassCenterY(pobj);
					xshift = mcx - mpx;
					yshift = mcy - mpy;
					p = yshift/xshift;
					// The window radius grows with the displacement: with maxshift 1 and maxdist
					// 20, an x shift of 3 pixels gives a half-width of 60, while a zero shift
					// keeps maxdist.
					double newradx = maxdist;
					double newrady = maxdist;
					if(xshift != 0)
					{
						newradx = Math.abs(xshift/maxshift)*newradx;
					}
					if(yshift != 0 )
					{
						newrady = Math.abs(yshift/maxshift)*newrady;
					}
					IJ.showStatus(newradx+" "+newrady+" "+p);
					// The Gaussian center is moved by half of the observed displacement.
					FloatProcessor fIP = mapconstruct(cobj, newradx, 
							newrady, xshift/2, yshift/2, width, height, 0);
					map = fIP.getFloatArray();
				}
				else
				{
					// With no predecessor the shifts are still 0, so the map is centered on the
					// object with radius maxdist.
					FloatProcessor fIP = mapconstruct(cobj, maxdist, 
							maxdist, xshift/2, yshift/2, width, height, 0);
					map = fIP.getFloatArray();
				}
			}
			else
			{
				FloatProcessor fIP = mapconstruct(cobj, maxdist, 
						maxdist, xshift/2, yshift/2, width, height, 0);
				map = fIP.getFloatArray();
			}
			
			score[i] = 0;
			link[i] = -1;
			for(int j=0; j<nobjs.size(); j++)
			{
				LabeledObject nobj = nobjs.get(j);
				double mnx = dmeas.MassCenterX(nobj);
				double mny = dmeas.MassCenterY(nobj);
				// Candidates are gated by the distance between mass centers before any overlap is
				// computed.
				double cdist = Math.sqrt( Math.pow(mcx-mnx,2)+Math.pow(mcy-mny,2) );
				if( cdist<=maxdist)
				{
					double cscore = 0;
					for(int mcc=0; mcc<nobj.binary.length; mcc++)
					{
						int x = nobj.binary[mcc][0];
						int y = nobj.binary[mcc][1];
						cscore += map[x][y];
					}
					// The map sum is normalized by the mean size of the two objects: a current
					// object of 10 pixels, a next object of 10 pixels and a summed map of 5 give
					// 2*5/20 = 0.5.
					cscore = 2*cscore/(cobj.binary.length+nobj.binary.length);
					// The strict comparison keeps the earlier candidate on ties, and the score
					// must be positive because the best starts at 0.
					if(cscore > score[i] && cscore>minoprate)
					{
						score[i] = cscore;
						link[i]=j;
					}
				}
			}
		}
		// Replaces this frame's arrays, which were initialized to -1.
		tempscore.set(cfnr, score);
		templink.set(cfnr, link);
	}
	
	/**
	 * Array-based counterpart of the link above, with the same scoring.
	 */
	private void link(int cfnr, int nfnr, ArrayList<LabeledObject>[] allobjs)
	{
		ArrayList<LabeledObject> cobjs = allobjs[cfnr];
		ArrayList<LabeledObject> nobjs = allobjs[nfnr];
		
		double[] score = new double[cobjs.size()];
		int[] link = new int[cobjs.size()];
		for(int i=0; i<cobjs.size(); i++)
		{
			LabeledObject cobj = cobjs.get(i);
			double mcx = dmeas.MassCenterX(cobj);
			double mcy = dmeas.MassCenterY(cobj);
			
			double xshift = 0;
			double yshift = 0;
			double p = 0;
			double maxshift = 1;
			
			float[][] map = new float[width][height];
			if(cfnr-1>=0)
			{
				int pfnr = cfnr-1;
				ArrayList<LabeledObject> pobjs = allobjs[pfnr];
				int[] plink = templink.get(pfnr);
				int pobjind=-1;
				for(int jj=0; jj<plink.length; jj++)
				{
					if(plink[jj] == i)
					{
						pobjind = jj;
						jj = plink.length;
					}
				}
				
				if(pobjind != -1)
				{
					LabeledObject pobj = pobjs.get(pobjind);
					double mpx = dmeas.MassCenterX(pobj);
					double mpy = dmeas.MassCenterY(pobj);
					xshift = mcx - mpx;
					yshift = mcy - mpy;
					p = yshift/xshift;
					double newradx = maxdist;
					double newrady = maxdist;
					if(xshift != 0)
					{
						newradx = Math.abs(xshift/maxshift)*newradx;
					}
					if(yshift != 0 )
					{
						newrady = Math.abs(yshift/maxshift)*newrady;
					}
					IJ.showStatus(newradx+" "+newrady+" "+p);
					FloatProcessor fIP = mapconstruct(cobj, newradx, 
							newrady, xshift/2, yshift/2, width, height, 0);
					map = fIP.getFloatArray();
				}
				else
				{
					FloatProcessor fIP = mapconstruct(cobj, maxdist, 
							maxdist, xshift/2, yshift/2, width, height, 0);
					map = fIP.getFloatArray();
				}
			}
			else
			{
				FloatProcessor fIP = mapconstruct(cobj, maxdist, 
						maxdist, xshift/2, yshift/2, width, height, 0);
				map = fIP.getFloatArray();
			}
			
			score[i] = 0;
			link[i] = -1;
			for(int j=0; j<nobjs.size(); j++)
			{
				LabeledObject nobj = nobjs.get(j);
				double mnx = dmeas.MassCenterX(nobj);
				double mny = dmeas.MassCenterY(nobj);
				double cdist = Math.sqrt( Math.pow(mcx-mnx,2)+Math.pow(mcy-mny,2) );
				if( cdist<=maxdist)
				{
					double cscore = 0;
					for(int mcc=0; mcc<nobj.binary.length; mcc++)
					{
						int x = nobj.binary[mcc][0];
						int y = nobj.binary[mcc][1];
						cscore += map[x][y];
					}
					cscore = 2*cscore/(cobj.binary.length+nobj.binary.length);
					if(cscore > score[i] && cscore>minoprate)
					{
						score[i] = cscore;
						link[i]=j;
					}
				}
			}
		}
		tempscore.set(cfnr, score);
		templink.set(cfnr, link);
	}
	
	// builds a map of Gaussian probabilities around the object's shifted mass center
	private FloatProcessor mapconstruct(LabeledObject aobj, double radx, double rady, 
			double xshift, double yshift, int width, int height, double p)
	{
		// The map starts at zero, so pixels outside the evaluated window add nothing to a
		// candidate's score.
		DImageMeasurement dmeas = new DImageMeasurement();
		FloatProcessor fIP = new FloatProcessor(width, height);
		
		double mx = dmeas.MassCenterX(aobj);
		double my = dmeas.MassCenterY(aobj);
		
		// The pixel coordinates form an N-by-2 matrix whose covariance shapes the Gaussian.
		double[][] mat = new double[aobj.binary.length][2];
		for(int i=0; i<aobj.binary.length; i++)
		{
			mat[i][0] = aobj.binary[i][0];
			mat[i][1] = aobj.binary[i][1];
		}
		Matrix objmat = new Matrix(mat);
		FirstOrderStat covcal = new FirstOrderStat();
		Matrix sigma = covcal.cov(objmat);
		Matrix mu = new Matrix(new double[][]{{mx+xshift,my+yshift}});
		
		double maxp = Double.MIN_VALUE;
		// The window is centered on the unshifted mass center, with bounds truncated to ints; only
		// points inside the image are evaluated.
		for(int x=(int)(mx-radx); x<=(int)(mx+radx); x++)
			for(int y=(int)(my-rady); y<=(int)(my+rady); y++)
			{
				if(x>=0 && y>=0 && x<width && y<height)
				{
					MultivarGaussDist mgdcal = new MultivarGaussDist();
					double[] poss = mgdcal.solve(new Matrix(new double[][]{{x,y}}), mu, sigma);
					// Negative values from solve are clamped to 0.
					double f = Math.max(0, poss[0]);
					maxp = Math.max(maxp, f);
					fIP.setf(x, y, (float)f);
				}
			}
		
		// The object's own pixels are overwritten with a fixed 0.1, so overlap with its current
		// position counts by a constant instead of the Gaussian value.
		for(int mc=0; mc<aobj.binary.length; mc++)
		{
			fIP.setf(aobj.binary[mc][0], aobj.binary[mc][1], (float)0.1);
		}
		
		return fIP;
	}
}
