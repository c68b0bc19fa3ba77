/*
 * Stand-in for ncsa.hdf.object.h5.H5File (HDF-Java 2.x): an HDF5 file created, reopened and
 * closed through Debian's hdf.hdf5lib.
 */
package ncsa.hdf.object.h5;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.object.FileFormat;

public class H5File extends FileFormat {

	public H5File(String path) {
		super(path);
	}

	public FileFormat createFile(String name, int createFlag) throws Exception {
		H5File file = new H5File(name);
		file.fid = H5.H5Fcreate(name, HDF5Constants.H5F_ACC_TRUNC, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT);
		return file;
	}

	/** Opens the file for writing; a file still open stays as it is. */
	public long open() throws Exception {
		if (fid < 0) fid = H5.H5Fopen(path, HDF5Constants.H5F_ACC_RDWR, HDF5Constants.H5P_DEFAULT);
		return fid;
	}

	public void close() throws Exception {
		if (fid >= 0) H5.H5Fclose(fid);
		fid = -1;
	}
}
