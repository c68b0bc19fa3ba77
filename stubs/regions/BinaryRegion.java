/*
 * Stand-in for the outside region type regions.BinaryRegion (a textbook library's class that no
 * registry serves). Callers only hand regions in and read their points.
 */
package regions;

import java.awt.Point;
import java.util.Collection;

public interface BinaryRegion {
	/** The pixels of the region. */
	Collection<Point> getPoints();
}
