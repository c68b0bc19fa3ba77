/*
 * Stand-in for ncsa.hdf.object.FileFormat (HDF-Java 2.x), whose native library no registry serves.
 * Only the members the plug-ins call; the work goes to Debian's HDF5 Java binding (hdf.hdf5lib),
 * so the files written are real HDF5.
 */
package ncsa.hdf.object;

import javax.swing.tree.DefaultMutableTreeNode;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.object.h5.H5File;

public abstract class FileFormat {
	public static final String FILE_TYPE_HDF5 = "HDF5";
	/** Create a new file, replacing any file of that name. */
	public static final int FILE_CREATE_DELETE = 10;

	/** The file's id while it is open, else -1. */
	protected long fid = -1;
	protected final String path;

	protected FileFormat(String path) {
		this.path = path;
	}

	/** The format of that type ("HDF5"), or null for any other. */
	public static FileFormat getFileFormat(String type) {
		return FILE_TYPE_HDF5.equals(type) ? new H5File(null) : null;
	}

	/** Creates the file (FILE_CREATE_DELETE: an old one is replaced) and leaves it open. */
	public abstract FileFormat createFile(String name, int createFlag) throws Exception;

	public abstract long open() throws Exception;

	public abstract void close() throws Exception;

	/** The tree's root node, whose user object is the root group "/". */
	public Object getRootNode() {
		return new DefaultMutableTreeNode(new Group("/"));
	}

	public boolean canWrite() {
		return fid >= 0;
	}

	public Group createGroup(String name, Group parent) throws Exception {
		String groupPath = parent.childPath(name);
		H5.H5Gclose(H5.H5Gcreate(fid, groupPath, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT));
		return new Group(groupPath);
	}

	public Datatype createDatatype(int tclass, int tsize, int torder, int tsign) throws Exception {
		return new Datatype(tclass, tsize, torder, tsign);
	}

	/**
	 * Creates a dataset of the given shape in the group, chunked and compressed as asked; a
	 * dataset with a zero-length dimension is stored contiguous, as it has nothing to chunk.
	 */
	public Dataset createScalarDS(String name, Group group, Datatype type, long[] dims, long[] maxdims,
			long[] chunks, int gzip, Object data) throws Exception {
		String dsPath = group.childPath(name);
		long count = 1;
		for (long d : dims) count *= d;
		long space = H5.H5Screate_simple(dims.length, dims, count == 0 ? dims : maxdims);
		long plist = H5.H5Pcreate(HDF5Constants.H5P_DATASET_CREATE);
		long tid = type.toFileType();
		try {
			if (chunks != null && count > 0) {
				H5.H5Pset_chunk(plist, chunks.length, chunks);
				if (gzip > 0) H5.H5Pset_deflate(plist, gzip);
			}
			H5.H5Dclose(H5.H5Dcreate(fid, dsPath, tid, space, HDF5Constants.H5P_DEFAULT, plist,
					HDF5Constants.H5P_DEFAULT));
		} finally {
			H5.H5Tclose(tid);
			H5.H5Pclose(plist);
			H5.H5Sclose(space);
		}
		Dataset ds = new Dataset(fid, dsPath, type, (int) count);
		if (data != null) ds.write(data);
		return ds;
	}
}
