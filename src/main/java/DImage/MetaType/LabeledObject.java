package DImage.MetaType;

import ij.gui.PointRoi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.Serializable;
import java.util.Vector;

/**
 * This class stores complete information for a single labeled object.<br>
 * Important: <b>Currently there is no check, to ensure that integer variable
 * objIndex is unique </b>.
 */
public class LabeledObject implements Serializable {

	/**
	 * Frames are written to disk with Java serialization, so changing this value or the fields
	 * makes frame files written earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Index of this object (-1 if not set).
	 */
	public int objIndex = -1;
	/**
	 * Pixels ([[x_1,y_1],[x_2,y_2],...,[x_N,y_N]]), that define this object.
	 */
	public int[][] binary;
	/**
	 * Intensity values ([int_1,int_2,...,int_N]) in the original image, that
	 * correspond to binary.
	 */
	public int[] intensity;
	public int frameNr;
	public int sectionNr;
	public int imgWidth = 512;
	public int imgHeight = 512;

	private double minInt;
	private double maxInt;
	private double meanInt;
	private double stdInt;

	/**
	 * Creates new labeled object
	 * 
	 * @param binary
	 *            An n*2 array including all the pixels ([[x_1, y_1], [x_2, y_2],
	 *            ... [x_n, y_n]]). The first value for each pixel corresponds to
	 *            the x-axis, the second to the y-axis
	 * @param intensity
	 *            An 1*n array including the intensities of the pixel, in the
	 *            order corresponding to the binary
	 * @param objIndex
	 *            Index for this object
	 * @param frameNr
	 *            Frame (time), where labeled object occurs
	 * @param sectionNr
	 *            Section (space), where labeled object occurs
	 * @param imgWidth
	 *            Width of the image
	 * @param imgHeight
	 *            Height of the image
	 */
	public LabeledObject(int[][] binary, int[] intensity, int objIndex, int frameNr, int sectionNr, int imgWidth,
			int imgHeight) {

		super();

		// clone copies only the outer arrays, so the [x, y] pairs in binary stay shared with the
		// caller; intensity holds primitives and is fully copied.
		this.binary = binary.clone();
		this.intensity = intensity.clone();
		this.objIndex = objIndex;
		this.frameNr = frameNr;
		this.sectionNr = sectionNr;

		// Statistics are computed once here; later changes to intensity do not update them.
		getStatData(this.intensity);
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;

	}

	/**
	 * Creates new labeled object
	 * 
	 * @param binary
	 * @param aImage
	 * @param frameNr
	 * @param sectionNr
	 */
	public LabeledObject(int[][] binary, ImageProcessor aImage, int frameNr, int sectionNr) {

		// getIntArray returns the pixels indexed [x][y], the layout the delegated constructor
		// reads. objIndex stays -1.
		this(binary, aImage.getIntArray(), frameNr, sectionNr, aImage.getWidth(), aImage.getHeight());

	}

	/**
	 * Creates new labeled object, that is the result of an binary version of an
	 * original image. The intensities are taken from the original image.
	 * 
	 * @param binary
	 * @param orgImage
	 * @param frameNr
	 * @param sectionNr
	 * @param imgWidth
	 * @param imgHeight
	 */
	public LabeledObject(int[][] binary, int[][] orgImage, int frameNr, int sectionNr, int imgWidth, int imgHeight) {

		super();

		// The caller's array is kept as is, not copied. Every coordinate must lie inside orgImage,
		// or the lookup throws.
		this.binary = binary;
		intensity = new int[binary.length];

		for (int i = 0; i < binary.length; i++) {
			// orgImage is indexed [x][y], so binary[i][0] is the column and binary[i][1] the row.
			intensity[i] = orgImage[this.binary[i][0]][this.binary[i][1]];
		}

		getStatData(intensity);

		this.frameNr = frameNr;
		this.sectionNr = sectionNr;
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;

	}

	/**
	 * Creates new labeled object from a vector, with pixels primitives
	 * 
	 * @param pixelList
	 *            The pixel list, as a vector of pixels.<br>
	 *            The pixels are defined as [x, y] primitive arrays
	 * @param aImage
	 *            The source image
	 * @param frameNr
	 *            Frame (time), where labeled object occurs
	 * @param sectionNr
	 *            Section (space), where labeled object occurs
	 */
	public LabeledObject(Vector pixelList, ImageProcessor aImage, int frameNr, int sectionNr) {

		this(pixelList, aImage.getIntArray(), frameNr, sectionNr, aImage.getWidth(), aImage.getHeight());

	}

	/**
	 * Creates new labeled object from a vector, with pixels primitives
	 * 
	 * @param pixelList
	 *            The pixel list, as a vector of pixels.<br>
	 *            The pixels are defined as [x, y] primitive arrays
	 * @param orgImage
	 *            The source image
	 * @param frameNr
	 *            Frame (time), where labeled object occurs
	 * @param sectionNr
	 *            Section (space), where labeled object occurs
	 * @param imgWidth
	 * @param imgHeight
	 */
	public LabeledObject(Vector pixelList, int[][] orgImage, int frameNr, int sectionNr, int imgWidth, int imgHeight) {

		// objIndex is not set here and stays -1.
		intensity = new int[pixelList.size()];
		binary = new int[pixelList.size()][2];

		for (int i = 0; i < pixelList.size(); i++) {

			// Each element must be an int[] with at least two entries; anything else fails the
			// cast or the index.
			int[] curPtn = (int[]) pixelList.elementAt(i);
			binary[i][0] = curPtn[0];
			binary[i][1] = curPtn[1];
			intensity[i] = orgImage[curPtn[0]][curPtn[1]];

		}

		getStatData(intensity);

		this.frameNr = frameNr;
		this.sectionNr = sectionNr;
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;

	}

	/**
	 * Creates a copy of this object with copied pixel and intensity arrays.
	 */
	@Override
	public LabeledObject clone() {
		// Goes through the first constructor, which copies the outer arrays and recomputes the
		// statistics.
		LabeledObject newObject = new LabeledObject(binary, intensity, objIndex,
				frameNr, sectionNr, imgWidth, imgHeight);
		return newObject;			
	}
	

	/**
	 * Generates a PointRoi for this object. <br>
	 * This allows to display the object in an ImagePlus, for example.
	 * 
	 * @return The PointRoi
	 */
	public PointRoi getPointRoi() {

		int[] x = new int[binary.length];
		int[] y = new int[binary.length];

		int length = binary.length;

		for (int i = 0; i < length; i++) {

			x[i] = binary[i][0];
			y[i] = binary[i][1];

		}

		return new PointRoi(x, y, length);

	}

	/**
	 * Computes minimum, maximum, mean and standard deviation of the intensities.
	 * 
	 * @param intensity
	 */
	private void getStatData(int[] intensity) {

		// An empty array throws here, so every object needs at least one pixel.
		minInt = intensity[0];
		maxInt = intensity[0];
		meanInt = 0;

		for (int i = 0; i < intensity.length; i++) {

			int curInt = intensity[i];

			if (minInt > curInt) {
				minInt = curInt;
			}
			if (maxInt < curInt) {
				maxInt = curInt;
			}

			meanInt += curInt;

		}

		// Population statistics divide by n, not n - 1. For intensities 2, 4, 6 the mean is 4 and
		// the deviation is sqrt((4 + 0 + 4) / 3), about 1.63.
		meanInt /= intensity.length;

		for (int i = 0; i < intensity.length; i++) {

			// stdInt starts from its field value, which is 0 on a new object. This method runs
			// once per object, so nothing is carried over.
			stdInt += Math.pow(intensity[i] - meanInt, 2);

		}

		stdInt = Math.sqrt(stdInt / intensity.length);

	}


	/**
	 * Dilate this mask using connectivity <code>conn</code>
	 * 
	 * @param conn
	 *            Use connectivity 4 or 8
	 * @return Vector with additional objects attached
	 */
	public Vector<int[]> dilate(int conn) {

		// The result starts with all of this object's own pixels, and binary itself is left
		// unchanged. Each membership check is a linear search, so the cost grows with the square
		// of the pixel count.
		Vector<int[]> maskvec = MasktoVector(binary);

		for (int z = 0; z < binary.length; z++) {
			int x = binary[z][0];
			int y = binary[z][1];
			for (int i = -1; i <= 1; i++) {
				for (int j = -1; j <= 1; j++) {
					int newX = x + i;
					int newY = y + j;
					int[] coords = { newX, newY };
					// Any conn other than 4 is treated as 8.
					switch (conn) {
					case 4:
						// i * j == 0 keeps only the centre and the four orthogonal offsets; the
						// centre is already in the vector.
						if ((i * j == 0) && !isPixelInVector(coords, maskvec)) {
							// New coordinates are not clipped, so pixels on the image border yield
							// negative or out-of-image positions.
							maskvec.add(coords);
						}
						break;
					default: // case 8
						if (!isPixelInVector(coords, maskvec)) {
							maskvec.add(coords);
						}
						break;
					}

				}
			}
		}

		return maskvec;

	}

	/**
	 * Converts a binary mask into a vector including all coordinates, given as
	 * x-y coordinates
	 * 
	 * @param binarymask
	 * @return
	 */
	private Vector<int[]> MasktoVector(int[][] binarymask) {

		Vector<int[]> result = new Vector<int[]>();

		for (int i = 0; i < binarymask.length; i++) {
			int[] coords = { binarymask[i][0], binarymask[i][1] };
			result.add(coords);
		}

		return result;

	}

	/**
	 * Checks if a pixel is in vector
	 * 
	 * @param coords
	 * @param vec
	 * @return
	 */
	public boolean isPixelInVector(int[] coords, Vector<int[]> vec) {

		boolean isIn = false;

		for (int i = 0; i < vec.size(); i++) {
			int[] oldcoords = vec.elementAt(i);
			if ((oldcoords[0] == coords[0]) && (oldcoords[1] == coords[1])) {
				isIn = true;
				// Setting i past the end stops the scan at the first match.
				i = vec.size();
			}
		}

		return isIn;

	}

	/**
	 * Checks if a pixel is part of this object.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean isPixelInObject(int x, int y) {

		return isPixelInObject(new int[] { x, y }); // method below

	}

	/**
	 * Checks if a pixel is part of this object.
	 * 
	 * @param coords
	 * @return
	 */
	public boolean isPixelInObject(int[] coords) {

		boolean isIn = false;

		for (int i = 0; i < binary.length; i++) {
			if ((binary[i][0] == coords[0]) && (binary[i][1] == coords[1])) {
				isIn = true;
				// Same early exit; the search is linear in the pixel count.
				i = binary.length;
			}
		}

		return isIn;

	}

	public double getMinInt() {
		return minInt;
	}

	public double getMaxInt() {
		return maxInt;
	}

	public double getMeanInt() {
		return meanInt;
	}

	public double getStdInt() {
		return stdInt;
	}

	/**
	 * Converts this object into a bitmap ByteProcessor with the given dimension
	 * 
	 * @param width
	 * @param height
	 * @param binary
	 *            If true, object pixels are set to 255, otherwise to their
	 *            intensity
	 * @return
	 */
	public ByteProcessor toByteProcessor(int width, int height, boolean binary) {
		// The parameter binary hides the field, hence this.binary for the pixel list.
		ByteProcessor bIP = new ByteProcessor(width, height);
		
		for (int i = 0; i < this.binary.length; i++) {
			int[] c = this.binary[i];
			int intval = intensity[i];
			// Pixels outside width x height are skipped.
			if(c[0]>=0 && c[0]< width && c[1]>=0 && c[1]< height){
				if(binary)
					bIP.set(c[0], c[1], 255);
				else
					bIP.set(c[0], c[1], intval);
			}
			
		}
		
		return bIP;
	}

	
}
