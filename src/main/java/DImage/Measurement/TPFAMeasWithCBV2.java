/*
 * Turns per-frame segmented objects into measurements; each LabeledObject's binary holds pixel
 * coordinate pairs. getContourMeas walks paths of cell bodies and matches each body to a contour
 * object in its frame. For each contour pixel it adds a ResultsTable row with image flags and the
 * nearest pixel of the next step's contour. The writeHDF5Meas overloads write a 15-name
 * "feat_name" string dataset and a "meas_chunk" group, then one float dataset per sequence index,
 * with a row of labels and distances for each fa object, read at its mass center. getNucleusPath
 * turns cell-body paths into nucleus paths using the same overlap matching, and every method uses
 * the shared dMeas and ptt helpers.
 */
package DImage.Measurement;

import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;
import DImage.Tools.VisualTools.PlotTools;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.util.ArrayList;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class TPFAMeasWithCBV2{

	/**
	 * Number of feature columns: it sizes the "feat_name" dataset and every row of the frame
	 * datasets, so it must equal the names written at indices 0..14 and the columns filled per
	 * row.
	 */
	private int featsize = 15;
	private DImageMeasurement dMeas = new DImageMeasurement();
	
	private PlotTools ptt = new PlotTools();

	public TPFAMeasWithCBV2(){
	}

	/**
	 * Appends to rt and returns the same table, one row per pixel of each matched contour, so the
	 * row count is the sum of matched contour sizes. Bodies are looked up in allcbcs by their
	 * frameNr, so allcbcs needs an entry for every frame a path touches.
	 */
	public ResultsTable getContourMeas(
			ResultsTable rt,
			int imgNr,
			ArrayList<LabeledObject>[] allcbpaths,
			ArrayList<LabeledObject>[] allcbcs,
			ImagePlus reIPlus,
			ImagePlus prIPlus){

		for(int i=0;i<allcbpaths.length;i++){
			ArrayList<LabeledObject> acbpath = allcbpaths[i];
			for(int j=0;j<acbpath.size();j++){
				LabeledObject cb = acbpath.get(j);
				ArrayList<LabeledObject> cbcs = allcbcs[cb.frameNr];
				// A negative index means no contour overlapped the cell body at the 0.6 threshold,
				// and that body adds no rows.
				int cbcind = dMeas.locateMaxIntersectionReversed(cb, cbcs, 0.6);
				if(cbcind<0){
					continue;
				}
				LabeledObject cbc = cbcs.get(cbcind);
				// nextcbc starts as the current contour, so the last body of a path, or a body
				// whose successor has no contour, is compared with itself and gets min_shift 0 at
				// every pixel.
				LabeledObject nextcbc = cbcs.get(cbcind);
				if(j+1<acbpath.size()){
					LabeledObject nextcb = acbpath.get(j+1);
					ArrayList<LabeledObject> nextcbcs = allcbcs[nextcb.frameNr];
					int nextcbcind = dMeas.locateMaxIntersectionReversed(nextcb, nextcbcs, 0.6);
					// keep the current contour when the next cell body has no matching contour
					if(nextcbcind>=0){
						nextcbc = nextcbcs.get(nextcbcind);
					}
				}				
				
				// ImageJ stacks are 1-based, so frame 0 reads slice 1.
				ImageProcessor reIP = reIPlus.getStack().getProcessor(cbc.frameNr+1);
				ImageProcessor prIP = prIPlus.getStack().getProcessor(cbc.frameNr+1);

				for(int mc=0;mc<cbc.binary.length;mc++){
					int x = cbc.binary[mc][0];
					int y = cbc.binary[mc][1];
					
					rt.incrementCounter();
					rt.addValue("img#", imgNr);
					rt.addValue("path#", i);
					rt.addValue("frame#", cb.frameNr);
					rt.addValue("cbind", cb.objIndex);
					rt.addValue("cbcind", cbc.objIndex);
					rt.addValue("x", x);
					rt.addValue("y", y);
					
					int reint = reIP.get(x,y);
					int print = prIP.get(x,y);
					// re and pr become +1 when the pixel is nonzero in that image and -1
					// otherwise.
					if(reint>0){
						rt.addValue("re", 1.0);
					}else{
						rt.addValue("re", -1.0);
					}
					if(print>0){
						rt.addValue("pr", 1.0);
					}else{
						rt.addValue("pr", -1.0);
					}

					// Brute-force nearest pixel of nextcbc, costing the product of both contour
					// sizes. Because of <=, the last of several equally close pixels wins. If
					// nextcbc has no pixels, min_shift stays Double.MAX_VALUE and the coordinates
					// stay -1. Example: pixel (10,4) with next pixels (13,8) and (12,4) gives
					// distances 5 and 2, so the row gets shift 2 at (12,4).
					double mindist = Double.MAX_VALUE;
					int fnx=-1,fny=-1;
					for(int mcc=0;mcc<nextcbc.binary.length;mcc++){
						int nx = nextcbc.binary[mcc][0];
						int ny = nextcbc.binary[mcc][1];
						double curdist = Math.sqrt(Math.pow(x-nx, 2)+Math.pow(y-ny, 2));
						if(curdist<=mindist){
							mindist = curdist;
							fnx = nx;
							fny = ny;
						}
					}

					rt.addValue("min_shift", mindist);
					rt.addValue("min_shift_x", fnx);
					rt.addValue("min_shift_y", fny);
				}
			}
		}
		
		return rt;
	}
	
	public void writeHDF5Meas(
			H5File h5file,
			Group rootgrp,
			int width,
			int height,
			int imgNr,
			ArrayList<LabeledObject>[] allfas,
			ObjectCollection allcbs,
			ObjectCollection allnks,
			ObjectCollection allcbcs,
			ObjectCollection allcbss,
			ObjectCollection allres,
			ObjectCollection allprs,
			ArrayList<LabeledObject>[] allheads,
			ArrayList<LabeledObject>[] allmiddles,
			ArrayList<LabeledObject>[] alltails
			) throws Exception{
		// Column names are written once under rootgrp, in the same order as the columns the
		// per-sequence overload fills.
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_STRING, 256, Datatype.NATIVE, Datatype.NATIVE);
		long[] objdim = {featsize};
		long[] maxobjdim = objdim.clone();
		long[] chunksize = objdim.clone();
		Dataset ds = h5file.createScalarDS("feat_name", rootgrp, dtype, objdim, maxobjdim, chunksize, 1, null);
		String[] fns = (String[]) ds.read();
		fns[0] = "img#";
		fns[1] = "seq#";
		fns[2] = "fa_label#";
		fns[3] = "cb_label";
		fns[4] = "cbc_label";
		fns[5] = "cs_label";
		fns[6] = "nk_label";
		fns[7] = "re_label";
		fns[8] = "pr_label";
		fns[9] = "head_label";
		fns[10] = "middle_label";
		fns[11] = "tail_label";
		fns[12] = "to_cbc_dist";
		fns[13] = "to_cs_dist";
		fns[14] = "to_nk_dist";
		ds.write(fns);
		
		// Every sequence's dataset is created inside this group, next to the name list.
		Group measgrp = h5file.createGroup("meas_chunk", rootgrp);
		
		IJ.showStatus("lineage estimation...");
		
		// allfas.length sets the loop count, so every collection and the heads, middles and tails
		// arrays must hold at least that many entries.
		for(int i=0;i<allfas.length;i++){
			IJ.showProgress((double)i/(double)allfas.length);
			
			writeHDF5Meas(
					h5file,
					measgrp,
					width,
					height,
					imgNr,
					i,
					allfas[i],
					allcbs.getobjs(i),
					allnks.getobjs(i),
					allcbcs.getobjs(i),
					allcbss.getobjs(i),
					allres.getobjs(i),
					allprs.getobjs(i),
					allheads[i],
					allmiddles[i],
					alltails[i]);
		}
	}
	
	/**
	 * Same layout as the ObjectCollection overload, but the per-index lists come from plain
	 * arrays.
	 */
	public void writeHDF5Meas(
			H5File h5file,
			Group rootgrp,
			int width,
			int height,
			int imgNr,
			ArrayList<LabeledObject>[] allfas,
			ArrayList<LabeledObject>[] allcbs,
			ArrayList<LabeledObject>[] allnks,
			ArrayList<LabeledObject>[] allcbcs,
			ArrayList<LabeledObject>[] allcbss,
			ArrayList<LabeledObject>[] allres,
			ArrayList<LabeledObject>[] allprs,
			ArrayList<LabeledObject>[] allheads,
			ArrayList<LabeledObject>[] allmiddles,
			ArrayList<LabeledObject>[] alltails
			) throws Exception{
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_STRING, 256, Datatype.NATIVE, Datatype.NATIVE);
		long[] objdim = {featsize};
		long[] maxobjdim = objdim.clone();
		long[] chunksize = objdim.clone();
		Dataset ds = h5file.createScalarDS("feat_name", rootgrp, dtype, objdim, maxobjdim, chunksize, 1, null);
		String[] fns = (String[]) ds.read();
		fns[0] = "img#";
		fns[1] = "seq#";
		fns[2] = "fa_label#";
		fns[3] = "cb_label";
		fns[4] = "cbc_label";
		fns[5] = "cs_label";
		fns[6] = "nk_label";
		fns[7] = "re_label";
		fns[8] = "pr_label";
		fns[9] = "head_label";
		fns[10] = "middle_label";
		fns[11] = "tail_label";
		fns[12] = "to_cbc_dist";
		fns[13] = "to_cs_dist";
		fns[14] = "to_nk_dist";
		ds.write(fns);
		
		Group measgrp = h5file.createGroup("meas_chunk", rootgrp);
		
		IJ.showStatus("lineage estimation...");
		
		for(int i=0;i<allfas.length;i++){
			IJ.showProgress((double)i/(double)allfas.length);
			
			writeHDF5Meas(
					h5file,
					measgrp,
					width,
					height,
					imgNr,
					i,
					allfas[i],
					allcbs[i],
					allnks[i],
					allcbcs[i],
					allcbss[i],
					allres[i],
					allprs[i],
					allheads[i],
					allmiddles[i],
					alltails[i]);
		}
	}
	
	/**
	 * Writes one dataset named from seqNr, for example 7 gives "frame_00000007", with one float
	 * row per fa object. When fas is empty, nothing is created for this index. The other lists
	 * belong to the same frame set and are found through the fa mass center.
	 */
	public void writeHDF5Meas(
			H5File h5file,
			Group rootgrp,
			int width,
			int height,
			int imgNr,
			int seqNr,
			ArrayList<LabeledObject> fas,
			ArrayList<LabeledObject> cbs,
			ArrayList<LabeledObject> nks,
			ArrayList<LabeledObject> cbcs,
			ArrayList<LabeledObject> cbss,
			ArrayList<LabeledObject> res,
			ArrayList<LabeledObject> prs,
			ArrayList<LabeledObject> heads,
			ArrayList<LabeledObject> middles,
			ArrayList<LabeledObject> tails
			) throws Exception{
		if(fas.size()>0){
			// Label maps hold objIndex+1 on object pixels and 0 elsewhere, so a lookup minus 1
			// gives the object index, or -1 where no object lies.
			int[][] cbmap = tomap(cbs, width, height);
			int[][] remap = tomap(res, width, height);
			int[][] prmap = tomap(prs, width, height);
			int[][] headmap = tomap(heads, width, height);
			int[][] middlemap = tomap(middles, width, height);
			int[][] tailmap = tomap(tails, width, height);
			
			// Contour and cbss objects are drawn, inverted and turned into ImageJ distance maps;
			// the value at the fa mass center becomes the distance column.
			ImagePlus cbcMap = ptt.plotFrameBinary(cbcs, width, height);
			IJ.run(cbcMap, "Invert", "stack");
			IJ.run(cbcMap, "Distance Map", "stack");
			ImagePlus csMap = ptt.plotFrameBinary(cbss, width, height);
			IJ.run(csMap, "Invert", "stack");
			IJ.run(csMap, "Distance Map", "stack");
			
			int nrrow = fas.size();
			int nrcol = featsize;
			
			long[] objdim = {nrrow, nrcol};
			long[] maxdims = objdim.clone();
			long[] chunks = {1, 1};
			Datatype dtype = h5file.createDatatype(Datatype.CLASS_FLOAT, 4, Datatype.NATIVE, 1);
			Dataset ds = h5file.createScalarDS("frame_"+String.format("%08d", seqNr), rootgrp, dtype, objdim, maxdims, chunks, 1, null);
			float[] fds = new float[nrrow*nrcol];
			
			for(int i=0;i<fas.size();i++){
				LabeledObject fa = fas.get(i);
				// The mass center is truncated to int and used as a map index, so it must fall
				// inside width and height.
				int mcx = (int)dMeas.MassCenterX(fa);
				int mcy = (int)dMeas.MassCenterY(fa);
				
				int cbind = -1;
				int cbcind = -1;
				int csind = -1;
				int nkind = -1;
				int reind = -1;
				int prind = -1;
				int headind = -1;
				int middleind = -1;
				int tailind = -1;
				
				double cbcdist = -1;
				double csdist = -1;
				double nkdist = -1;
				
				cbind = cbmap[mcx][mcy]-1;
				
				reind = remap[mcx][mcy]-1;
				prind = prmap[mcx][mcy]-1;
				
				headind = headmap[mcx][mcy] - 1;
				middleind = middlemap[mcx][mcy] - 1;
				tailind = tailmap[mcx][mcy] - 1;
				
				if(cbind>=0){
					LabeledObject cb = cbs.get(cbind);
					// A distance is filled only when the cell body under the fa also matches an
					// object of that kind; otherwise the column keeps -1.
					cbcind = dMeas.locateMaxIntersectionReversed(cb, cbcs, 0.6);
					if(cbcind>=0){
						cbcdist = cbcMap.getProcessor().get(mcx, mcy);
					}
					csind = dMeas.locateMaxIntersectionReversed(cb, cbss, 0.6);
					if(csind>=0){
						csdist = csMap.getProcessor().get(mcx, mcy);
					}
					nkind = dMeas.locateMaxIntersectionReversed(cb, nks, 0.6);
					if(nkind>=0){
						LabeledObject nk = nks.get(nkind);
						int nkmcx = (int)dMeas.MassCenterX(nk);
						int nkmcy = (int)dMeas.MassCenterY(nk);
						// Euclidean distance between truncated mass centers, e.g. (5,5) and (8,9)
						// give 5.
						nkdist = Math.sqrt(Math.pow(mcx-nkmcx, 2)+Math.pow(mcy-nkmcy, 2));
					}
				}
								
				// Row i fills fds[i*15] through fds[i*15+14] in name order, so row 2, column 4 is
				// fds[34]; index labels are stored as floats.
				fds[i*nrcol+0] = imgNr;
				fds[i*nrcol+1] = fa.frameNr;
				fds[i*nrcol+2] = fa.objIndex;
				fds[i*nrcol+3] = cbind;
				fds[i*nrcol+4] = cbcind;
				fds[i*nrcol+5] = csind;
				fds[i*nrcol+6] = nkind;
				fds[i*nrcol+7] = reind;
				fds[i*nrcol+8] = prind;
				fds[i*nrcol+9] = headind;
				fds[i*nrcol+10] = middleind;
				fds[i*nrcol+11] = tailind;				
				fds[i*nrcol+12] = (float) cbcdist;
				fds[i*nrcol+13] = (float) csdist;
				fds[i*nrcol+14] = (float) nkdist;
			}
			
			ds.write(fds);
			
			// Dropping the references and requesting collection lets the per-frame maps be
			// reclaimed before the caller moves to the next sequence.
			fds = null;
			cbmap = null;
			remap = null;
			prmap = null;
			headmap = null;
			middlemap = null;
			tailmap = null;
			
			IJ.freeMemory();
			Runtime.getRuntime().gc();
		}
	}
	
	/**
	 * For each cell-body path, collects the nucleus that overlaps each body in its frame. Bodies
	 * without a match are skipped, so a nucleus path can be shorter and its positions need not
	 * line up with the body path.
	 */
	public ArrayList<LabeledObject>[] getNucleusPath(
			ArrayList<LabeledObject>[] allcbpath,
			ObjectCollection allnks
			) throws Exception{
		ArrayList[] result = new ArrayList[allcbpath.length];
		
		for(int i=0;i<allcbpath.length;i++){
			ArrayList<LabeledObject> acbpath = allcbpath[i];
			ArrayList<LabeledObject> ankpath = new ArrayList<LabeledObject>();
			for(int j=0;j<acbpath.size();j++){
				LabeledObject acb = acbpath.get(j);
				int frameNr = acb.frameNr;
				int nkind = dMeas.locateMaxIntersectionReversed(acb, allnks.getobjs(frameNr), 0.6);
				if(nkind>=0){
					ankpath.add(allnks.getobjs(frameNr).get(nkind));
				}
			}
			
			result[i] = ankpath;
		}
		
		return result;
	}
	
	/**
	 * Same matching, with nuclei given as an array indexed by frameNr.
	 */
	public ArrayList<LabeledObject>[] getNucleusPath(
			ArrayList<LabeledObject>[] allcbpath,
			ArrayList<LabeledObject>[] allnks
			){
		ArrayList[] result = new ArrayList[allcbpath.length];
		
		for(int i=0;i<allcbpath.length;i++){
			ArrayList<LabeledObject> acbpath = allcbpath[i];
			ArrayList<LabeledObject> ankpath = new ArrayList<LabeledObject>();
			for(int j=0;j<acbpath.size();j++){
				LabeledObject acb = acbpath.get(j);
				int frameNr = acb.frameNr;
				int nkind = dMeas.locateMaxIntersectionReversed(acb, allnks[frameNr], 0.6);
				if(nkind>=0){
					ankpath.add(allnks[frameNr].get(nkind));
				}
			}
			
			result[i] = ankpath;
		}
		
		return result;
	}
	
	/**
	 * Builds an [x][y] label image; a pixel outside width by height throws
	 * ArrayIndexOutOfBoundsException, and where objects overlap the later one in the list
	 * overwrites the earlier.
	 */
	private int[][] tomap(ArrayList<LabeledObject> parentobjs, int imgWidth, int imgHeight){
		int[][] map = new int[imgWidth][imgHeight];
		for(int i=0;i<parentobjs.size();i++){
			for(int[] c:parentobjs.get(i).binary){
				map[c[0]][c[1]] = parentobjs.get(i).objIndex+1;
			}
		}		
		return map;
	}
}
