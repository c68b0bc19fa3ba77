package DImage.Labeling;

import ij.process.ImageProcessor;

import java.util.ArrayList;

/**
 * <p>
 * Title: ContourWalker
 * </p>
 * 
 * <p>
 * Description: Ordered contour walker
 * 
 * </p>
 */
public class ContourWalker {
	/**
	 * A value of 4 allows only horizontal and vertical steps. Any other value allows all eight
	 * neighbours.
	 */
	public int conn = 4;

	public ContourWalker(int conn) {
		this.conn = conn;
	}

	/**
	 * Walking along a contour. This will return an arraylist of all contours.
	 * Each contour is a list of all points that are walked
	 * 
	 * @param outlineIP
	 *            ImageProcessor
	 * @return ArrayList
	 */
	public ArrayList<ArrayList<int[]>> walk(ImageProcessor outlineIP) {
		int width = outlineIP.getWidth();
		int height = outlineIP.getHeight();
		// flags is indexed [x][y] and shared across walks, so each pixel joins at most one
		// contour.
		int[][] flags = new int[width][height];

		// ---- Loop
		ArrayList<ArrayList<int[]>> result = new ArrayList<ArrayList<int[]>>();
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Only pixels exactly equal to 255 count as contour. With x as the outer loop,
				// each walk starts at the leftmost, then topmost, unvisited pixel.
				if (outlineIP.get(x, y) == 255 && flags[x][y] == 0) {
					ArrayList<int[]> vec = this.walk(x, y, outlineIP, flags);
					// ---- Add the vector to list
					result.add(vec);
				}
			}
		}
		return result;
	}

	/**
	 * Follow one contour from a start point, marking visited points in flags
	 * 
	 * @param x
	 *            int
	 * @param y
	 *            int
	 * @param outlineIP
	 *            ImageProcessor
	 * @param flags
	 *            int[][]
	 * @return ArrayList
	 */
	private ArrayList<int[]> walk(int x, int y, ImageProcessor outlineIP, int[][] flags) {
		int width = outlineIP.getWidth();
		int height = outlineIP.getHeight();

		// ---- New vector
		ArrayList<int[]> vec = new ArrayList<int[]>();

		// ---- Create new point on the contour
		int curx = x;
		int cury = y;
		boolean go = true;

		// ---- Save the first point
		vec.add(new int[] { curx, cury });
		flags[curx][cury] = 1;

		while (go) {
			go = false;
			// The walk takes the first unvisited neighbour, scanning x then y from the top-left.
			// The centre is already flagged, so it is skipped.
			for (int xx = curx - 1; xx <= curx + 1; xx++) {
				for (int yy = cury - 1; yy <= cury + 1; yy++) {
					if (xx >= 0 && xx < width && yy >= 0 && yy < height) {
						if (this.conn == 4) {
							if (xx == curx || yy == cury) {
								if (flags[xx][yy] == 0 && outlineIP.get(xx, yy) == 255) {
									vec.add(new int[] { xx, yy });
									flags[xx][yy] = 1;
									go = true;

									// ---- Break out the square
									xx = curx + 2;
									yy = cury + 2;
								}
							}
						} else {
							if (flags[xx][yy] == 0 && outlineIP.get(xx, yy) == 255) {
								vec.add(new int[] { xx, yy });
								flags[xx][yy] = 1;
								go = true;

								// ---- Break out the square
								xx = curx + 2;
								yy = cury + 2;
							}
						}
					}
				}
			}
			// The walk stops when no unvisited neighbour is left and does not backtrack. Pixels it
			// leaves behind start new walks in the outer loop.
			if (go) {
				curx = vec.get(vec.size() - 1)[0];
				cury = vec.get(vec.size() - 1)[1];
			}
		}
		return vec;
	}
}
