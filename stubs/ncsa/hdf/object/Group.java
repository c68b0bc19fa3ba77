/*
 * Stand-in for ncsa.hdf.object.Group (HDF-Java 2.x): a group of an HDF5 file, known by its path.
 */
package ncsa.hdf.object;

public class Group {
	private final String path;

	public Group(String path) {
		this.path = path;
	}

	String childPath(String name) {
		return path.endsWith("/") ? path + name : path + "/" + name;
	}
}
