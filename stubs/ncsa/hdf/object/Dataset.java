/*
 * Stand-in for ncsa.hdf.object.Dataset (HDF-Java 2.x): a dataset of an HDF5 file read and written
 * whole, through Debian's hdf.hdf5lib.
 */
package ncsa.hdf.object;

import java.nio.charset.StandardCharsets;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

public class Dataset {
	private final long fid;
	private final String path;
	private final Datatype type;
	private final int count;

	Dataset(long fid, String path, Datatype type, int count) {
		this.fid = fid;
		this.path = path;
		this.type = type;
		this.count = count;
	}

	/** All values: String[] for strings, float[] for floats, int[] for integers. */
	public Object read() throws Exception {
		boolean string = type.tclass == Datatype.CLASS_STRING;
		// Integers always come back as int[] and floats as float[], whatever the datatype's size.
		// The library picks the array type from the element size, for example double[] for 8-byte
		// floats.
		Object buf = string ? new byte[count * type.tsize]
				: type.tclass == Datatype.CLASS_FLOAT ? (Object) new float[count] : new int[count];
		if (count > 0) transfer(buf, false);
		if (!string) return buf;
		byte[] bytes = (byte[]) buf;
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			int start = i * type.tsize, end = start;
			while (end < start + type.tsize && bytes[end] != 0) end++;
			values[i] = new String(bytes, start, end - start, StandardCharsets.UTF_8);
		}
		return values;
	}

	/** Writes all values, given as read() returns them. */
	public void write(Object data) throws Exception {
		if (count == 0) return;
		if (data instanceof String[]) {
			String[] values = (String[]) data;
			byte[] bytes = new byte[count * type.tsize];
			for (int i = 0; i < values.length && i < count; i++) {
				if (values[i] == null) continue;
				byte[] b = values[i].getBytes(StandardCharsets.UTF_8);
				System.arraycopy(b, 0, bytes, i * type.tsize, Math.min(b.length, type.tsize - 1));
			}
			data = bytes;
		}
		transfer(data, true);
	}

	private void transfer(Object buf, boolean write) throws Exception {
		long did = H5.H5Dopen(fid, path, HDF5Constants.H5P_DEFAULT);
		long tid = type.tclass == Datatype.CLASS_STRING ? type.toFileType() : H5.H5Tcopy(type.memoryType());
		try {
			if (write)
				H5.H5Dwrite(did, tid, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, buf);
			else
				H5.H5Dread(did, tid, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, buf);
		} finally {
			H5.H5Tclose(tid);
			H5.H5Dclose(did);
		}
	}
}
