/*
 * Wraps a newly created HDF5 file, replacing any existing file at the path, and exposes its root
 * group so callers can build a group tree with makegroup. addmeas writes a double array as an
 * n-by-1 dataset of 4-byte floats named "data" inside the given measurement group. writeMorphology
 * derives per-object shape measures from each LabeledObject's pixel coordinates and intensities:
 * an intensity-weighted centroid, mean intensity, central second moments, and from them log-based
 * extent, dispersion and elongation, axis lengths and orientation. It gathers these into one array
 * per measure, indexed by object.
 */
package DImage.Measurement.Workspace;

import DImage.MetaType.LabeledObject;

import ij.IJ;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class Workspace {

	private final H5File 	h5file;     // file
	public final Group		root;
	
	/**
	 * If the HDF5 format is not available, both h5file and root stay null.
	 */
	public Workspace(final String h5fname) throws Exception{
		FileFormat fileFormat 	= FileFormat.getFileFormat(FileFormat.FILE_TYPE_HDF5);
		if (fileFormat == null) {
			System.err.println("Cannot find HDF5 FileFormat.");
			h5file	= null;
			root	= null;
			return;
		}
		h5file 	= (H5File)fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
		h5file.open();
		root 	= (Group)((DefaultMutableTreeNode)h5file.getRootNode()).getUserObject();		
	}
	
	public boolean close() throws Exception{
		h5file.close();
		return true;
	}
	
	/**
	 * Creates the group directly under the file root.
	 */
	public Group makegroup(final String grpname) throws Exception{
		return h5file.createGroup(grpname, root);
	}
	
	public Group makegroup(final String grpname, final Group pargrp) throws Exception{
		return h5file.createGroup(grpname, pargrp);		
	}
	
	public boolean addmeas(Group objgrp, Group measgrp, double[] measdata) throws Exception{
		
		int nrrow	= measdata.length;
		int nrcol	= 1;
		long[] objdim	= new long[]{nrrow,nrcol};
		long[] maxdims 	= objdim.clone();	
		long[] chunks 	= new long[] { 1,1};
		// 4-byte float in native byte order
		Datatype dtype 	= h5file.createDatatype(Datatype.CLASS_FLOAT, 4, Datatype.NATIVE, 1);

		// The dataset name is always "data", so each measurement needs its own group.
		Dataset ds = h5file.createScalarDS("data", measgrp,
				dtype, objdim, maxdims, chunks, 1, null);
		float[] fds		= new float[nrrow];
		for (int i=0;i<nrrow;i++)
			fds[i]=(float)measdata[i];

		ds.write(fds);
		return true;
	}
	
	public void writeMorphology(final int imgNr, final int seqNr, final ArrayList<LabeledObject> allobjs)
			throws Exception {

		// Index i of every array below holds the values for allobjs.get(i).
		final int ss = allobjs.size();
		final double[] allimgNr 				= new double[ss];
		final double[] allseqNr 				= new double[ss];
		final double[] allobjNr 				= new double[ss];
		final double[] allsize 					= new double[ss];
		final double[] allperi 					= new double[ss];
		final double[] allmcx 					= new double[ss];
		final double[] allmcy 					= new double[ss];
		final double[] allobjint 				= new double[ss];
		final double[] allmomExt 				= new double[ss];
		final double[] allmomDisp 				= new double[ss];
		final double[] allmomElong 				= new double[ss];
		final double[] allsemiMajorAxis 		= new double[ss];
		final double[] allsemiMinorAxis 		= new double[ss];
		final double[] allmomOri 				= new double[ss];


		for (int i=0;i < allobjs.size();i++){
			LabeledObject obj 	= allobjs.get(i);
			

			double periMeas = 0;
			double objint 	= 0;
			double meanX 	= 0;
			double meanY 	= 0;
			double sumX 	= 0;
			double sumY 	= 0;
			// obj.binary holds one [x, y] pair per pixel, and obj.intensity holds that pixel's
			// value at the same index. The centroid is intensity-weighted: pixel (0,0) with value
			// 1 and pixel (2,0) with value 3 give meanX = (0 + 6) / 4 = 1.5. sumX and sumY both
			// end up as the total intensity.
			for (int mc=0; mc<obj.binary.length; mc++) {
				final int x 	= obj.binary[mc][0];
				final int y 	= obj.binary[mc][1];
				final int pixint=obj.intensity[mc];
				objint 	+= pixint;
				meanX 	+= x*pixint;
				meanY 	+= y*pixint;
				sumX 	+= pixint;
				sumY 	+= pixint;
			}
			// objint becomes the mean intensity per pixel. An object with no pixels, or with zero
			// total intensity, gives NaN here or in the centroid.
			objint /= obj.binary.length;
			meanX /= sumX;
			meanY /= sumY;

			// calculate based on image moments
			double imgmom02 		= 0; // second order moment in second dimension
			double imgmom20 		= 0; // second order moment in first dimension
			double imgmom00 		= 0; 
			double imgmom11 		= 0; // mixed order moment in first and second dimension

			double peri 		= 0;

			// This second pass builds unweighted central moments around the weighted centroid.
			// Because pow(..., 0) is 1, imgmom00 simply counts the pixels.
			for (int mc=0; mc<obj.binary.length; mc++) {
				final int x = obj.binary[mc][0];
				final int y = obj.binary[mc][1];
				final int pixint=obj.intensity[mc];
				imgmom02 += Math.pow(x-meanX, 0)*Math.pow(y-meanY, 2);
				imgmom20 += Math.pow(x-meanX, 2)*Math.pow(y-meanY, 0);
				imgmom11 += Math.pow(x-meanX, 1)*Math.pow(y-meanY, 1);
				imgmom00 += Math.pow(x-meanX, 0)*Math.pow(y-meanY, 0);
			}

			// Dividing the second-order moments by n squared, and imgmom00 by n, gives
			// size-normalised moments. imgmomNorm00 is therefore 1 for any object with pixels.
			double imgmomNorm02 = imgmom02/Math.pow(obj.binary.length, 2);
			double imgmomNorm20 = imgmom20/Math.pow(obj.binary.length, 2);
			double imgmomNorm11 = imgmom11/Math.pow(obj.binary.length, 2);
			double imgmomNorm00 = imgmom00/Math.pow(obj.binary.length, 1);

			// mominv1 is the trace and sqrt(mominv2) the eigenvalue gap of the normalised moment
			// matrix, so d1 and d2 are 4*pi times its larger and smaller eigenvalue. With 02=1,
			// 20=3 and 11=0, mominv1=4 and sqrt(mominv2)=2, so d1=12*pi and d2=4*pi.
			double mominv1 	= imgmomNorm02+imgmomNorm20;
			double mominv2 	= Math.pow(imgmomNorm02-imgmomNorm20, 2)+4*Math.pow(imgmomNorm11, 2);
			double d1 		= 2*Math.PI*(mominv1+Math.sqrt(mominv2));
			double d2 		= 2*Math.PI*(mominv1-Math.sqrt(mominv2));

			// --------------------------
			// morphological measurements

			// [measurements] 1 Mean extent
			double momExt 		= Math.log(d1); 

			// [measurements] 4 Estimate of the dispersion
			double momDisp 		= 0.5*Math.log(d1*d2); 

			// [measurements] 5 Estimate of the elongation
			double momElong 	= 0.5*Math.log(d1/d2); 

			// [measurements] Estimate of the semi-major axis
			double semiMajorAxis = 
					2*(imgmom20 + imgmom02 + Math.sqrt(Math.pow(imgmom20 - imgmom02, 2) + 4*Math.pow(imgmom11, 2)));
			// The axis estimates use the raw moments divided by the pixel count. Two equal pixels
			// at x=0 and x=2 give m20=2, m02=0, m11=0 and n=2, so 2*(2+0+2)/2 = 4 and the axis is
			// sqrt(4) = 2.
			semiMajorAxis 		/= (imgmom00);
			semiMajorAxis 		= Math.sqrt(semiMajorAxis);

			// [measurements] 6 Estimate of the semi-minor axis
			double semiMinorAxis = 
					2*(imgmom20 + imgmom02 - Math.sqrt(Math.pow(imgmom20 - imgmom02, 2) + 4*Math.pow(imgmom11, 2)));
			// Same formula with the eigenvalue gap subtracted. In the two-pixel example this is
			// sqrt(0) = 0, and a slightly negative bracket from rounding gives NaN, which is reset
			// to 0 below.
			semiMinorAxis 		/= (imgmom00);
			semiMinorAxis = Math.sqrt(semiMinorAxis);

			// [measurements] 7 Estimate of the orientation
			double momOri 		= 2*imgmom11/(imgmom20 - imgmom02);
			// The angle is half the arctangent of 2*m11/(m20-m02), in the range -pi/4 to pi/4.
			// When the y spread dominates, it is shifted by 90 degrees into the other half-range.
			// Equal m20 and m02 with m11=0 gives 0/0 = NaN, which is reset to 0 below.
			momOri 				= ( 1.0/2.0 * Math.atan(momOri) );
			if (imgmom02 > imgmom20) {
				// rotate by +- 90°
				if (momOri < 0) {
					momOri += Math.PI/2;
				} else {
					momOri -= Math.PI/2;
				}
			}

			// sanity check
			if (Double.isInfinite(momExt) || Double.isNaN(momExt) ) {momExt = 0;}
			// A log of a zero or negative d value, for example d2 = 0 for a one-pixel-wide line,
			// gives -Infinity or NaN. Each such result is stored as 0 instead.
			if (Double.isInfinite(momDisp) || Double.isNaN(momDisp) ) {momDisp = 0;}
			if (Double.isInfinite(momElong) || Double.isNaN(momElong) ) {momElong = 0;}
			if (Double.isInfinite(semiMajorAxis) || Double.isNaN(semiMajorAxis) ) {semiMajorAxis = 0;}
			if (Double.isInfinite(semiMinorAxis) || Double.isNaN(semiMinorAxis) ) {semiMinorAxis = 0;}
			if (Double.isInfinite(momOri) || Double.isNaN(momOri) ) {momOri = 0;}

			allimgNr[i] 				= imgNr;
			allseqNr[i] 				= obj.frameNr;
			allobjNr[i] 				= obj.objIndex;
			// The size is the pixel count of the object.
			allsize[i] 					= obj.binary.length;
			allperi[i] 					= peri;
			allmcx[i] 					= meanX;
			allmcy[i] 					= meanY;
			allobjint[i] 				= objint;
			allmomExt[i] 	    		= momExt; 
			allmomDisp[i] 	    		= momDisp; 
			allmomElong[i] 	    		= momElong; 
			allsemiMajorAxis[i] 		= semiMajorAxis; 
			allsemiMinorAxis[i] 		= semiMinorAxis; 
			allmomOri[i] 	    		= momOri;

		}

		IJ.freeMemory();		
		Runtime.getRuntime().gc();
	}
}
