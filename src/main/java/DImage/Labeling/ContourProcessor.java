package DImage.Labeling;

import DImage.MetaType.LabeledObject;

import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Vector;

/**
 * <p>
 * Title: ContourProcessor
 * </p>
 */
public class ContourProcessor {
	private final TwoPassLabeling tpl = new TwoPassLabeling();

	/**
	 * Convert a stack of contours into a series of ArrayList of LabeledObject
	 * Boundaries must be correctly set
	 * 
	 * @param contourStack
	 *            ImageStack
	 * @param filters
	 *            IFObjectFilter[]
	 * @return ArrayList<LabeledObject>[]
	 */
	public ArrayList<LabeledObject>[] contourToLabeledObject(ImageStack contourStack, IFObjectFilter[] filters) {
		// There is one list per slice. Slice i+1 of the stack maps to index i, and the section
		// number is always 0.
		ArrayList<LabeledObject>[] result = new ArrayList[contourStack.getSize()];
		for (int i = 0; i < contourStack.getSize(); i++) {
			ImageProcessor contourIP = contourStack.getProcessor(i + 1).duplicate();

			result[i] = this.contourToLabeledObject(contourIP, i, 0, filters);
		}
		return result;
	}

	/**
	 * Convert a stack of contours into a series of ArrayList of LabeledObject
	 * Boundaries must be correctly set
	 * 
	 * @param contourStack
	 *            ImageStack
	 * @param orgStack
	 *            ImageStack
	 * @param filters
	 *            IFObjectFilter[]
	 * @return ArrayList<LabeledObject>[]
	 */
	public ArrayList<LabeledObject>[] contourToLabeledObject(ImageStack contourStack, ImageStack orgStack, IFObjectFilter[] filters) {
		// The size comes from orgStack, so contourStack must have at least that many slices.
		ArrayList<LabeledObject>[] result = new ArrayList[orgStack.getSize()];
		for (int i = 0; i < orgStack.getSize(); i++) {
			ImageProcessor contourIP = contourStack.getProcessor(i + 1).duplicate();
			ImageProcessor orgIP = orgStack.getProcessor(i + 1).duplicate();

			result[i] = this.contourToLabeledObject(contourIP, orgIP, i, 0, filters);
		}
		return result;
	}

	/**
	 * Find contours from a gray scale/binary scale ImageProcessor and generate
	 * the object tree
	 * 
	 * @param contourIP
	 *            ImageProcessor
	 * @param frameNr
	 *            int
	 * @param sectionNr
	 *            int
	 * @param filters
	 *            IFObjectFilter[]
	 * @return ArrayList
	 */
	public ArrayList<LabeledObject> contourToLabeledObject(ImageProcessor contourIP, int frameNr, int sectionNr, IFObjectFilter[] filters) {
		ArrayList<LabeledObject> aPath = new ArrayList<LabeledObject>();
		// The contour image is passed as both the contour and the original, with keepAll set to
		// true.
		ArrayList<LabeledObject> contourObj = this.tpl.scan(contourIP, contourIP, frameNr, sectionNr, filters, true);

		for (int i = 0; i < contourObj.size(); i++) {
			LabeledObject curObj = contourObj.get(i);
			// The object index is the position in the scan result.
			aPath.add(this.contourToLabeledObject(curObj.binary, i, frameNr, sectionNr, contourIP.getWidth(), contourIP.getHeight()));
		}
		return aPath;
	}

	public ArrayList<LabeledObject> contourToLabeledObject(ImageProcessor contourIP, ImageProcessor orgIP, int frameNr, int sectionNr,
			IFObjectFilter[] filters) {
		ArrayList<LabeledObject> aPath = new ArrayList<LabeledObject>();
		ArrayList<LabeledObject> contourObj = this.tpl.scan(contourIP, contourIP, frameNr, sectionNr, filters, true);

		for (int i = 0; i < contourObj.size(); i++) {
			LabeledObject curObj = contourObj.get(i);
			aPath.add(this.contourToLabeledObject(curObj.binary, orgIP, i, frameNr, sectionNr));
		}
		return aPath;
	}

	/**
	 * Conver a contour form object to grid object with a fixed intensity of
	 * 255
	 * 
	 * @param contour
	 *            int[][]
	 * @return LabeledObject
	 */
	public LabeledObject contourToLabeledObject(int[][] contour, int objind, int frameNr, int sectionNr, int imgWidth, int imgHeight) {
		// Every point gets intensity 255, whatever the pixel value is.
		int[][] binary = this.contourToMask(contour);
		int[] intensity = new int[binary.length];
		for (int i = 0; i < binary.length; i++) {
			intensity[i] = 255;
		}
		return new LabeledObject(binary, intensity, objind, frameNr, sectionNr, imgWidth, imgHeight);
	}

	/**
	 * Conver a contour form object to grid object
	 * 
	 * @param contour
	 *            int[][]
	 * @param aIP
	 *            ImageProcessor
	 * @return LabeledObject
	 */
	public LabeledObject contourToLabeledObject(int[][] contour, ImageProcessor aIP, int objind, int frameNr, int sectionNr) {
		int[][] binary = this.contourToMask(contour);
		int[] intensity = new int[binary.length];
		for (int i = 0; i < binary.length; i++) {
			int curX = binary[i][0];
			int curY = binary[i][1];

			// Raw pixel values are read at each mask point.
			intensity[i] = aIP.get(curX, curY);
		}
		return new LabeledObject(binary, intensity, objind, frameNr, sectionNr, aIP.getWidth(), aIP.getHeight());
	}

	/**
	 * Convert a contour coordinates to mask coordinates
	 * 
	 * @param contour
	 *            int[][]
	 * @param curobj
	 *            LabeledObject
	 * @return LabeledObject
	 */
	public LabeledObject contourToMask(int[][] contour, LabeledObject curobj) {
		// curobj's intensity array is reused as is, not recomputed for the new mask points.
		return new LabeledObject(this.contourToMask(contour), curobj.intensity, curobj.objIndex, curobj.frameNr, curobj.sectionNr,
				curobj.imgWidth, curobj.imgHeight);
	}

	/**
	 * Convert a contour coordinates to mask coordinates
	 * 
	 * @param contour
	 *            int[][]
	 * @return int[][]
	 */
	public int[][] contourToMask(int[][] contour) {
		Vector mask = new Vector();

		// ---- Find four extremes
		int[] corner = this.fourCorner(contour);

		// ---- Scan with the box
		for (int i = corner[3]; i <= corner[1]; i++) {
			for (int j = corner[2]; j <= corner[0]; j++) {
				if (this.isWithinContour(contour, i, j)) {
					int[] curCoord = { i, j };
					mask.add(curCoord);
				}
			}
		}
		int[][] result = new int[mask.size()][2];
		for (int i = 0; i < mask.size(); i++) {
			result[i] = (int[]) mask.elementAt(i);
		}
		return result;
	}

	/**
	 * If within a closed polygen
	 * 
	 * @param coord
	 *            int[][]
	 * @param x
	 *            int
	 * @param y
	 *            int
	 * @return boolean
	 */
	private boolean isWithinContour(int[][] coord, int x, int y) {
		boolean isIn = false;
		boolean top = false;
		boolean bottom = false;
		boolean left = false;
		boolean right = false;

		// A point counts as inside when contour points exist above and below it in its column and
		// left and right of it in its row. The tests are inclusive, so contour pixels themselves
		// count as inside.
		for (int i = 0; i < coord.length; i++) {
			// ---- Contour points in the same column, below and above
			if (coord[i][0] == x) {
				if (coord[i][1] >= y) {
					bottom = true;
				}
				if (coord[i][1] <= y) {
					top = true;
				}
			}
			// ---- Contour points in the same row, right and left
			if (coord[i][1] == y) {
				if (coord[i][0] >= x) {
					right = true;
				}
				if (coord[i][0] <= x) {
					left = true;
				}
			}
			// The scan returns as soon as all four directions are found.
			if (top && bottom && left && right) {
				isIn = true;

				return isIn;
			}

		}

		return isIn;
	}

	/**
	 * Find four corners of this box
	 * 
	 * @param coord
	 *            int[][]
	 * @return int[]
	 */
	private int[] fourCorner(int[][] coord) {
		// The extremes start from coord[0], so an empty contour throws
		// ArrayIndexOutOfBoundsException.
		int[] result = new int[4];

		// ---- Find four extremes
		int top = coord[0][1];
		int left = coord[0][0];
		int bottom = coord[0][1];
		int right = coord[0][0];
		for (int i = 0; i < coord.length; i++) {
			int curX = coord[i][0];
			int curY = coord[i][1];
			if (top < curY) {
				top = curY;
			}
			if (bottom > curY) {
				bottom = curY;
			}
			if (left < curX) {
				left = curX;
			}
			if (right > curX) {
				right = curX;
			}
		}
		result[0] = top;
		result[1] = left;
		result[2] = bottom;
		result[3] = right;
		return result;
	}
}
