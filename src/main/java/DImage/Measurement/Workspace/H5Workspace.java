/*
 * Creates a new HDF5 file, replacing any existing file at that path, and builds the group path
 * Measurements/<timestamp> under the file root, so each run's measurements go into their own
 * group. writeMeas stores one double array as a column dataset of 4-byte native floats, named
 * after the feature, inside that timestamp group. The constructor already opens the file, and open
 * and close pass straight through to the file's own calls.
 */
package DImage.Measurement.Workspace;

import ij.ImagePlus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class H5Workspace implements IFWorkspace {
	
	private final String h5fname;
	private final String timestamp;
	
	private H5File 	h5file;
	private	Group	sysroot,root,measgrp;

	
	public H5Workspace(String h5fname) throws Exception{

		this.h5fname 	= h5fname;
		// The timestamp has second resolution and hyphen-separated fields, so it can serve as a
		// group name.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date date = new Date();
		timestamp 	= dateFormat.format(date);
		FileFormat fileFormat 	= FileFormat.getFileFormat(FileFormat.FILE_TYPE_HDF5);
		if (fileFormat == null) {
			System.err.println("Cannot find HDF5 FileFormat.");
			return;
		}

		// FILE_CREATE_DELETE replaces any existing file at this path rather than adding to it.
		h5file 		= (H5File)fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
		h5file.open();
		sysroot 	= (Group)((DefaultMutableTreeNode)h5file.getRootNode()).getUserObject();
		root 		= h5file.createGroup("Measurements", sysroot);
		measgrp 	= h5file.createGroup(timestamp, root);
		
	}	

	public void open() throws Exception {
		h5file.open();
	}
	
	public void close() throws Exception {
		h5file.close();		
	}

	@Override
	public boolean writeImage(String imgname, ImagePlus imp) {
		return false;
	}

	@Override
	public boolean writeMeas(String featname, double[] featmeas) throws Exception {
		if (h5file.canWrite()){
			int nrrow	= featmeas.length;
			int nrcol	= 1;
			// The shape is rows by 1, so 5 values give a 5x1 dataset. maxdims equals the shape, so
			// the dataset cannot grow later.
			long[] objdim	= new long[]{nrrow,nrcol};
			long[] maxdims 	= objdim.clone();	
			// Each chunk holds a single element. The 1 passed after the chunks below is the gzip
			// level applied to them.
			long[] chunks 	= new long[] { 1,1};
			// 4-byte float in native byte order
			Datatype dtype 	= h5file.createDatatype(Datatype.CLASS_FLOAT, 4, Datatype.NATIVE, 1);

			Dataset ds = h5file.createScalarDS(featname, measgrp,
					dtype, objdim, maxdims, chunks, 1, null);
			float[] fds		= new float[nrrow*nrcol];
			for (int i=0;i<featmeas.length;i++){
				fds[i]=(float)featmeas[i];
			}

			ds.write(fds);
			fds=null;
			Runtime.getRuntime().gc();
		}	
		return false;
	}

}
