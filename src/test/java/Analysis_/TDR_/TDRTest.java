/*
 * Builds a two-section TDR data set on disk and checks the TDR plug-ins against it. The set is an
 * XML file, packed chain codes, section TIFFs and transform parameters. square, pack, chain,
 * structure and object build the pieces, and sectionSet writes them all into one folder; each
 * chain's offset points at its codes' first byte in set.pix. The tests run plug-ins through
 * IJ.run, most with the read and transform paths from options. They then check the resulting
 * tables and images, or read the transformed XML back through TDRReader, cellChain and centre.
 * sectionSet is public and static so that other tests reuse the same set.
 */
package Analysis_.TDR_;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import DImage.TDROperator.BiologyObject;
import DImage.TDROperator.Chaincode;
import DImage.TDROperator.TDRReader;
import testsupport.IJTestSupport;

public class TDRTest extends IJTestSupport {

	/** Freeman codes of a square outline of side n, clockwise from its top-left corner. */
	static int[] square(int n) {
		// There is one code per step between outline points, so 4n-4 points need 4n-5 codes; the
		// last side gets n-2 codes and the outline stops one pixel short of its start. For n = 10
		// there are 35 codes: i/9 gives nine 0s, nine 6s, nine 4s and eight 2s.
		int[] codes = new int[4 * n - 5];
		int[] dirs = { 0, 6, 4, 2 };
		for (int i = 0; i < codes.length; i++) codes[i] = dirs[i / (n - 1)];
		return codes;
	}

	static byte[] pack(int[] codes) {
		byte[] bytes = new byte[(codes.length + 1) / 2];
		// Two 3-bit codes share a byte, the even-indexed one in the low bits and the odd one
		// shifted up by 3; an odd count leaves the top half of the last byte zero. 35 codes take
		// 18 bytes, 19 take 10 and 11 take 6.
		for (int i = 0; i < codes.length; i++) bytes[i / 2] |= codes[i] << (3 * (i % 2));
		return bytes;
	}

	static String chain(int x, int y, int offset, int n) {
		// numpoints counts the start point plus one point per code, 4n-4, matching square(n).
		return "<chaincode startpoint=\"" + x + "," + y + "\" offset=\"" + offset + "\" numpoints=\"" + (4 * n - 4) + "\" />";
	}

	static String structure(String label, String name, String[] contours) {
		return "<biolstruct label=\"" + label + "\" name=\"" + name + "\" color=\"255,0,0\"><boundingbox min=\"0,0,1\" max=\"63,63,2\"/>"
				+ "<contourmodel src=\"set.pix\"><contour section=\"1\">" + contours[0] + "</contour><contour section=\"2\">"
				+ contours[1] + "</contour></contourmodel></biolstruct>";
	}

	static String object(String name, String structures) {
		return "<biolobj name=\"" + name + "\"><description>test</description>"
				+ "<sampling stepsize=\"1\" pointdist=\"1\" numberofpoints=\"64,64\" />"
				+ "<sectionset firstnum=\"1\" lastnum=\"2\"><section number=\"1\"><img src=\"s1.tif\" /></section>"
				+ "<section number=\"2\"><img src=\"s2.tif\" /></section></sectionset>" + structures + "</biolobj>";
	}

	/**
	 * Two sections; object "obj" with structures "cell" (a 10-pixel square, moved by (2,2) in
	 * section 2) and "nucleus" (6 pixels), object "pair" with structure "dot" (4 pixels).
	 */
	public static File sectionSet() throws Exception {
		File dir = folder("tdr");
		// Offsets are byte positions in set.pix, in the order written below: the 10-square's codes
		// fill bytes 0 to 17, the 6-square's 18 to 27, and the 4-square's start at 28. Both
		// sections of a structure reuse the same codes; only their start points differ.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tdrml>"
				+ object("obj", structure("1", "cell", new String[] { chain(10, 10, 0, 10), chain(12, 12, 0, 10) })
						+ structure("2", "nucleus", new String[] { chain(35, 30, 18, 6), chain(36, 31, 18, 6) }))
				+ object("pair", structure("1", "dot", new String[] { chain(50, 50, 28, 4), chain(50, 50, 28, 4) }))
				+ "</tdrml>";
		Files.write(new File(dir, "set.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		try (FileOutputStream pix = new FileOutputStream(new File(dir, "set.pix"))) {
			pix.write(pack(square(10)));
			pix.write(pack(square(6)));
			pix.write(pack(square(4)));
		}
		// Each section is grey 20 with a grey 100 square at (8+2s, 8+2s), which is (10,10) in
		// section 1 and (12,12) in section 2, the cell contour's start points.
		for (int s = 1; s <= 2; s++) {
			ByteProcessor ip = new ByteProcessor(64, 64);
			ip.set(20);
			rect(ip, 8 + 2 * s, 8 + 2 * s, 10, 10, 100);
			IJ.saveAsTiff(new ImagePlus("s" + s, ip), new File(dir, "s" + s + ".tif").getPath());
		}
		// Tab-separated rows, one per section: section 1 is untouched; section 2 is turned by
		// 1.5707963 radians (a quarter turn) at scale 1 and shifted by (5,-3).
		Files.write(new File(dir, "params.txt").toPath(),
				" \trotate\tscale\tx-shift\ty-shift\tfitness\n1\t0\t1\t0\t0\t0\n2\t1.5707963\t1\t5\t-3\t0.1\n".getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	private static String options(File dir) {
		return "read=[" + new File(dir, "set.xml").getPath() + "] transform=[" + new File(dir, "params.txt").getPath() + "]";
	}

	private static Chaincode cellChain(BiologyObject obj, int section) {
		// section is 1-based, and the object's first structure is its cell.
		return obj.biolStruct[0].contourmodel[0].allContours[section - 1].allChaincode[0];
	}

	private static double[] centre(int[][] coords) {
		double[] c = new double[2];
		for (int[] p : coords) {
			// Dividing each term by the count makes the sum the mean point.
			c[0] += p[0] / (double) coords.length;
			c[1] += p[1] / (double) coords.length;
		}
		return c;
	}

	@Test
	public void tiffStackBecomesNumberedSectionBitmaps() {
		File dir = folder("tdrseq");
		IJ.saveAsTiff(new ImagePlus("stack", byteStack(16, 16, 3)), new File(dir, "stack.tif").getPath());
		answerChooser(dir, "stack.tif");
		IJ.run("TIFF To TDR SEQ", "new=Sec");
		// Slices are named with the given prefix and a three-digit, 1-based number.
		for (int i = 1; i <= 3; i++) assertTrue(new File(dir, "Sec/Sec00" + i + ".bmp").isFile());
		// Cancel in the name dialog writes nothing
		answerChooser(dir, "stack.tif");
		pressButton("Cancel");
		runEnded("TIFF To TDR SEQ", null);
		assertFalse(new File(dir, "Image").exists());
	}

	@Test
	public void contourReaderListsEveryContourPoint() throws Exception {
		File dir = sectionSet();
		IJ.run("TDRContourReader", options(dir));
		ResultsTable rt = ResultsTable.getResultsTable("List Contour");
		// Each structure has two contours of 4n-4 points: 36 for the cell, 20 for the nucleus and
		// 12 for the dot, 136 rows in all.
		assertEquals(2 * 36 + 2 * 20 + 2 * 12, rt.size());
		assertEquals(10, rt.getValue("coord_x", 0), 0);
		assertEquals(10, rt.getValue("coord_y", 0), 0);
		// the last point of the first chain closes the square below its start
		assertEquals(10, rt.getValue("coord_x", 35), 0);
		assertEquals(11, rt.getValue("coord_y", 35), 0);
	}

	@Test
	public void multiObjectReaderDrawsEachObjectsStructures() throws Exception {
		File dir = sectionSet();
		IJ.run("TDRReaderMultiObject", options(dir));
		File cell = new File(dir, "obj/cell");
		ImagePlus mask = IJ.openImage(new File(cell, "all_mask/mask-2-2.tif").getPath());
		ImagePlus org = IJ.openImage(new File(cell, "all_org/org-2-2.tif").getPath());
		// 100 white pixels are the filled 10 x 10 cell of section 2, whose corner is (12,12).
		assertEquals(100, mask.getStatistics().histogram[255]);
		assertEquals(255, mask.getProcessor().get(12, 12));
		// The original image keeps its grey of 100 inside the mask and is 0 outside it.
		assertEquals(100, org.getProcessor().get(13, 13));
		assertEquals(0, org.getProcessor().get(30, 30));
		assertTrue(new File(cell, "all_contour/contour-1-2.tif").isFile());
		assertTrue(new File(dir, "obj/nucleus/all_mask/mask-1-2.tif").isFile());
		assertTrue(new File(dir, "pair/dot/all_mask/mask-1-2.tif").isFile());
		// Structures are written only under their own object.
		assertFalse(new File(dir, "obj/dot").exists());
		assertFalse(new File(dir, "pair/cell").exists());
	}

	@Test
	public void shiftOnlyWriterMovesSectionsAndReadsBack() throws Exception {
		File dir = sectionSet();
		IJ.run("TDRWriterShiftOnly", options(dir));
		TDRReader back = new TDRReader(dir.getPath() + "/transformed/", "set.xml-transformed.xml");
		Chaincode moved = cellChain(back.allBiolObj[0], 2);
		// This is section 2's start (12,12) plus the shift (5,-3); the quarter turn in params.txt
		// is not applied here.
		assertEquals("17,9", moved.startpoint);
		assertEquals(36, moved.coords.length);
		assertEquals("10,10", cellChain(back.allBiolObj[0], 1).startpoint);
		ImagePlus image = IJ.openImage(new File(dir, "transformed/s2.tif").getPath());
		// (17,9) is the moved square's corner; (12,20) lay inside the old square and is now
		// background 20.
		assertEquals(100, image.getProcessor().get(17, 9));
		assertEquals(20, image.getProcessor().get(12, 20));
	}

	@Test
	public void alignmentWrapperTransformsSectionsAndContours() throws Exception {
		File dir = sectionSet();
		IJ.run("TDRAlignmentWrapper", options(dir));
		TDRReader back = new TDRReader(dir.getPath() + "/transformed/", "set.xml-transformed.xml");
		assertTrue(new File(dir, "transformed/s2.tif-transformed.bmp").isFile());
		// Section 1's 36 points cover the whole perimeter of the 10..19 square, so their mean is
		// its middle.
		assertArrayEquals(new double[] { 14.5, 14.5 }, centre(cellChain(back.allBiolObj[0], 1).coords), 1);
		// section 2's square (centre 16.5,16.5) shifted by (5,-3), then turned by 90 degrees about
		// the image centre (32,32)
		int[][] moved = cellChain(back.allBiolObj[0], 2).coords;
		// Worked through: (16.5,16.5) plus (5,-3) is (21.5,13.5), which is 10.5 left of and 18.5
		// above (32,32); the quarter turn maps that point to (50.5,21.5).
		assertArrayEquals(new double[] { 50.5, 21.5 }, centre(moved), 1.5);
		// every code written was read back: the outline returns to its start
		assertArrayEquals(moved[0], moved[moved.length - 1]);
	}
}
