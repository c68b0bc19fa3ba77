/*
 * Stand-in for ncsa.hdf.object.Datatype (HDF-Java 2.x): the class, size and sign of a dataset's
 * elements, mapped onto HDF5 types of Debian's hdf.hdf5lib.
 */
package ncsa.hdf.object;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

public class Datatype {
	public static final int CLASS_INTEGER = 0;
	public static final int CLASS_FLOAT = 1;
	public static final int CLASS_STRING = 3;
	public static final int NATIVE = -1;
	public static final int SIGN_NONE = 0;

	final int tclass, tsize, tsign;

	public Datatype(int tclass, int tsize, int torder, int tsign) {
		this.tclass = tclass;
		this.tsize = tsize;
		this.tsign = tsign;
	}

	/** The element type in memory (float[], int[] or the bytes of fixed-length strings). */
	long memoryType() throws Exception {
		switch (tclass) {
		case CLASS_FLOAT:
			return HDF5Constants.H5T_NATIVE_FLOAT;
		case CLASS_INTEGER:
			return tsign == SIGN_NONE ? HDF5Constants.H5T_NATIVE_UINT : HDF5Constants.H5T_NATIVE_INT;
		case CLASS_STRING:
			return HDF5Constants.H5T_C_S1;
		default:
			throw new Exception("Datatype class not supported: " + tclass);
		}
	}

	/** A new type id for the file, to be closed by the caller. */
	long toFileType() throws Exception {
		long tid = H5.H5Tcopy(memoryType());
		if (tclass == CLASS_STRING) H5.H5Tset_size(tid, tsize);
		return tid;
	}
}
