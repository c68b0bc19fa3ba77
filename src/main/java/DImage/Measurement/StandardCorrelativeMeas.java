/*
 * Links each child object in a frame to a parent object in the same frame, measures how the pair
 * relates and stores the results in an HDF5 file. The outer writeHDF5Meas writes a table of
 * feature names, then calls the per-frame overload for each frame that has children; that overload
 * takes rows from getMeas and stores them as one float dataset per frame. getMeas relies on
 * associate, which picks a parent per child by the criterion fixed at construction, and on
 * pixeldist for distance and overlap features. Children without a parent produce no row.
 */
package DImage.Measurement;

import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.util.ArrayList;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class StandardCorrelativeMeas {

	private final DImageMeasurement ameas = new DImageMeasurement();
	private final int width, height, ss;
	/**
	 * Columns per row; the name table and each frame's dataset share this width, and the name
	 * order has to match the order getMeas fills.
	 */
	private final int featnr = 10;
	/**
	 * 1 and any unlisted value: parent under the child's centre; 2: nearest parent centre; 3:
	 * parent covering most child pixels; 4: as 1, falling back to 2.
	 */
	private final int asscrit;	// association criteria
	
	public StandardCorrelativeMeas(int width, int height, int ss, int asscrit){
		
		this.width = width;
		this.height = height;
		this.ss = ss;
		this.asscrit = asscrit;
		
	}
	
	/**
	 * Returns min, max and mean of the Distance Map values read under the child's pixels, plus the
	 * Jaccard index of the two pixel sets.
	 */
	private double[] pixeldist(LabeledObject child, LabeledObject parent){
		
		double childsize = child.binary.length;
		
		ByteProcessor bIP = new ByteProcessor(width, height);
		
		int[][] map = new int[width][height];
		// union starts at the parent's pixel count and grows with each child pixel outside the
		// parent, while inter counts child pixels inside it; a 10-pixel parent and a 6-pixel child
		// with 4 inside give 4/12, about 0.33.
		double union = 0;
		for (int[] c:parent.binary){
			bIP.set(c[0], c[1], 255);
			map[c[0]][c[1]] = 1;
			union++;
		}
		ImagePlus aIPlus = new ImagePlus("", bIP);
		IJ.run(aIPlus, "Distance Map", "");
		
		double mindist = Double.MAX_VALUE;
		double maxdist = Double.MIN_VALUE;
		double meandist = 0;
		double jaccardindex = 0;
		double inter = 0;
		
		for (int[] c:child.binary){
			
			// Values come from this ImagePlus's processor after the Distance Map command has run
			// on it.
			double curdist = aIPlus.getProcessor().get(c[0], c[1]);
			mindist = Math.min(mindist, curdist);
			maxdist = Math.max(maxdist, curdist);
			meandist += curdist;
			if (map[c[0]][c[1]]==1)
				inter++;
			else
				union++;
			
		}
		
		meandist /= childsize;
		jaccardindex = inter/union;
		
		return new double[]{mindist, maxdist, meandist, jaccardindex};
		
	}

	public void writeHDF5Meas(H5File h5file, Group rootgrp,
			int imgNr, ArrayList<LabeledObject>[] allchildren,
			ArrayList<LabeledObject>[] allparents) throws Exception{

		// Fixed 256-byte strings; the dataset holds featnr names.
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_STRING, 256, 
				Datatype.NATIVE, Datatype.NATIVE);
		long[] objdim = new long[]{featnr};
		long[] maxobjdim = objdim.clone();
		long[] chunksize = objdim.clone();
		Dataset ds = h5file.createScalarDS("feat_name", rootgrp, 
				dtype, 
				objdim, maxobjdim, chunksize, 1, null);
		// Reading the new dataset gives a String array of the right length to fill and write back.
		String[] fns = (String[])ds.read(); 
		
		// feature names: image number -- frame number -- object label # in the frame
		// -- parent label... 
		fns[0] = "img#";
		fns[1] = "seq#";
		fns[2] = "objlabel";
		fns[3] = "par_link";
		fns[4] = "min_pix_dist";
		fns[5] = "max_pix_dist";
		fns[6] = "mean_pix_dist";
		fns[7] = "jaccard_index";
		fns[8] = "eccentricity";
		fns[9] = "int_logratio";
		
		ds.write(fns);
		
		Group measgrp = h5file.createGroup("meas_chunk", rootgrp);
		
		// Array position i is the frame and becomes the sequence number, so children and parents
		// arrays have to be indexed by the same frames; frames without children get no dataset.
		for (int i=0; i<allchildren.length; i++){
			
			if (allchildren[i].size()>0)
				writeHDF5Meas(h5file, measgrp, imgNr, i, 
					allchildren[i], allparents[i]);
			
		}
		
	}
	
	public void writeHDF5Meas(H5File h5file, Group rootgrp, 
			int imgnr, int seqnr,
			ArrayList<LabeledObject> children, ArrayList<LabeledObject> parents) throws Exception{
		
		ArrayList<double[]> finmeas = 
			getMeas(children, parents, imgnr, seqnr);
		
		// define the Dataspace and Datatype
		// and the Dataset

		int nrrow = finmeas.size();
		int nrcol = featnr;
		long[] objdim = new long[]{nrrow, nrcol};
		long[] maxdims = objdim.clone();
		long[] chunks = new long[]{1, 1};
		Datatype dtype = h5file.createDatatype(Datatype.CLASS_FLOAT, 
				4, 
				Datatype.NATIVE, 1);
		
		// Sequence numbers are padded to eight digits, so frame 12 becomes frame_00000012.
		Dataset ds = h5file.createScalarDS("frame_"+String.format("%08d", seqnr), rootgrp, 
						dtype,
						objdim, maxdims, chunks, 1, null);

		// Rows are flattened row-major: feature gg of row i lands at i*featnr+gg, so row 2, column
		// 3 goes to 23.
		float[] fds = new float[nrrow*nrcol];
		for (int i=0; i<finmeas.size(); i++){
			
			double[] meas = finmeas.get(i);
			for (int gg=0; gg<meas.length; gg++)
				fds[i*nrcol+gg] = (float)meas[gg];
						
		}

		ds.write(fds);

		finmeas = null;
		fds = null;
		
		Runtime.getRuntime().gc();
		
	}

	private ArrayList<double[]> getMeas(ArrayList<LabeledObject> children,
			ArrayList<LabeledObject> parents,
			int imgnr, int seqnr) {

		ArrayList<double[]> finmeas = new ArrayList<double[]>();
	
		int[] links = associate(children, parents);
		
		for (int i=0; i<children.size(); i++){
			
			LabeledObject child = children.get(i);
			int link = links[i];

			// Unlinked children are dropped here, so the row count equals the number of linked
			// children.
			if (links[i]<0) continue;
			
			// The link is used as a position in parents; criteria that return a parent's objIndex
			// rely on objIndex matching that position.
			LabeledObject parent = parents.get(links[i]);
			
			// pixel distance
			double[] pixdist = pixeldist(child, parent);
						
			// eccentricity
			double eccentricity = 
				ameas.ObjectDistanctOnMassCenter(child, parent);
			
			// INT-log-ratio
			double intchild = ameas.AverageIntensity(child);
			double intparent = ameas.AverageIntensity(parent);
			// Average intensities 50 and 100 give log(0.5), about -0.69; a negative value means
			// the child is dimmer than its parent.
			double intlogratio = Math.log(intchild/intparent);
			
			double[] meas = new double[featnr];
			meas[0] = imgnr;
			meas[1] = seqnr;
			meas[2] = child.objIndex;
			meas[3] = link;
			meas[4] = pixdist[0];
			meas[5] = pixdist[1];
			meas[6] = pixdist[2];
			meas[7] = pixdist[3];
			meas[8] = eccentricity;
			meas[9] = intlogratio;
			
			finmeas.add(meas);
			
		}
		
		return finmeas;
		
	}

	/**
	 * Returns one link per child, -1 when none is found; criteria 1, 3, 4 and the default give
	 * objIndex values from the label map, while 2 and the fallback in 4 give positions in parents.
	 */
	private int[] associate(ArrayList<LabeledObject> children,
			ArrayList<LabeledObject> parents) {

		DImageMeasurement ameas = new DImageMeasurement();
		
		// preparation 1 -- parent mass center and labeling map
		ArrayList<double[]> mcparents = new ArrayList<double[]>();
		for (LabeledObject obj:parents)
			mcparents.add(new double[]{
					ameas.MassCenterX(obj), ameas.MassCenterY(obj)});
		int[][] objmap = tomap(parents);
		
		// preparation 2 
		int[] links = new int[children.size()];
		int templink = -1;
		int mcx, mcy;
		double curdist, mindist;
		
		for (int i=0; i<children.size(); i++){
			
			LabeledObject child = children.get(i);

			switch(asscrit){

			case 1:	// super object
				
				// The child centre is truncated to pixel coordinates; a background pixel gives -1.
				links[i] = objmap[(int)ameas.MassCenterX(child)]
				                  [(int)ameas.MassCenterY(child)];
				
				break;
			
			case 2:	// distance of mass center
				
				mindist = Double.MAX_VALUE;
				templink = -1;

				mcx = (int)ameas.MassCenterX(child);
				mcy = (int)ameas.MassCenterY(child);
				for (int jc=0; jc<mcparents.size(); jc++){
					
					double[] mcpar = mcparents.get(jc);
					curdist = Math.sqrt(Math.pow(mcx-mcpar[0], 2.0)
							+ Math.pow(mcy-mcpar[1], 2.0));
					// Strict comparison keeps the earlier parent on ties; with no parents the link
					// stays -1.
					if (curdist<mindist){
						
						mindist = curdist;
						templink = jc;	// this is the index 
						
					}
					
				}
				links[i] = templink;
				
				break;
			
			case 3:	// jaccard index, pair reduplicate
				
				links[i] = jaccardindex(child, objmap);
				
				break;
				
			case 4:	// conjugate of 1 and 2
				
				links[i] = objmap[(int)ameas.MassCenterX(child)]
				                  [(int)ameas.MassCenterY(child)];
				if (links[i]==-1){
					
					mindist = Double.MAX_VALUE;
					templink = -1;

					mcx = (int)ameas.MassCenterX(child);
					mcy = (int)ameas.MassCenterY(child);
					for (int jc=0; jc<mcparents.size(); jc++){
						
						double[] mcpar = mcparents.get(jc);
						curdist = Math.sqrt(Math.pow(mcx-mcpar[0], 2.0)
								+ Math.pow(mcy-mcpar[1], 2.0));
						if (curdist<mindist){
							
							mindist = curdist;
							templink = jc;	// this is the index 
							
						}
						
					}
					links[i] = templink;					
					
				}
				
				break;
				
			default:	// super object
				
				mcx = (int)ameas.MassCenterX(child);
				mcy = (int)ameas.MassCenterY(child);
				links[i] = objmap[mcx][mcy];
								
				break;
				
			}
			
		}
		
		objmap = null;
		mcparents = null;
		
		Runtime.getRuntime().gc();
		
		return links;
		
	}

	/**
	 * Returns the parent label covering the most child pixels, counting overlap only, with no
	 * division by either size; ties go to the label that reached the count first, and a child
	 * lying only on background gives -1.
	 */
	private int jaccardindex(LabeledObject child, int[][] map) {
		
		double ji = Double.MIN_VALUE;
		int templink = -1;
		ArrayList<Integer> interc = new ArrayList<Integer>();
		int parlab;
		int nc;
		
		for (int[] c:child.binary){
			
			parlab = map[c[0]][c[1]];
			
			// Labels serve as list positions, so only non-negative labels are counted.
			if (parlab<0)
				continue;
			// grow the counter list up to this label
			while (interc.size()<=parlab)
				interc.add(0);
			nc = interc.get(parlab)+1;
			interc.set(parlab, nc);
			
			if (nc > ji){
				
				ji = nc;
				templink = parlab;	// this is the index
				
			}
			
		}
		
		return templink;
		
	}

	/**
	 * Label map: -1 for background, else the covering parent's objIndex; where parents overlap,
	 * the later one in the list wins.
	 */
	private int[][] tomap(ArrayList<LabeledObject> parents) {
		
		int[][] map = new int[width][height];
		
		for (int x=0; x<width; x++)
			for (int y=0; y<height; y++){
				map[x][y] = -1;
			}
		
		for (LabeledObject aobj:parents){

			for (int[] c:aobj.binary){
				
				int x = c[0], y = c[1];
				map[x][y] = aobj.objIndex;
				
			}
			
		}
		
		return map;
		
	}
	
}
