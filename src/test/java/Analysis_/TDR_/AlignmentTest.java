package Analysis_.TDR_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import DImage.TDROperator.TDRReader;

import testsupport.IJTestSupport;

public class AlignmentTest extends IJTestSupport {

	/**
	 * A section with large objects (so that a near shift correlates better than a far one) and a
	 * fine texture (so that only the right shift correlates well).
	 */
	static ByteProcessor texture(int size) {
		ByteProcessor ip = new ByteProcessor(size, size);
		Random rand = new Random(7);
		for (int i = 0; i < 12; i++) disc(ip, rand.nextInt(size), rand.nextInt(size), 15 + rand.nextInt(25), 30 + rand.nextInt(30));
		for (int i = 0; i < size * size / 50; i++) disc(ip, rand.nextInt(size), rand.nextInt(size), 2 + rand.nextInt(3), 130 + rand.nextInt(120));
		ip.blurGaussian(1.2);
		return ip;
	}

	static ImageProcessor shifted(ImageProcessor ip, int dx, int dy) {
		ImageProcessor out = ip.duplicate();
		out.setColor(0);
		out.fill();
		out.insert(ip, dx, dy);
		return out;
	}

	private File sections(ImageProcessor... ips) {
		File dir = folder("sections");
		for (int i = 0; i < ips.length; i++)
			IJ.saveAsTiff(new ImagePlus("s" + i, ips[i]), new File(dir, "s" + i + ".tif").getPath());
		return dir;
	}

	private ResultsTable runAlignment(String command, File dir) {
		answerChooser(dir, "s0.tif", "s1.tif", "s2.tif");
		// the dialog keeps its defaults (one run of 500 iterations, shifts within 100 pixels)
		IJ.run(command, "repeat=1 evaluation=500");
		return ResultsTable.getResultsTable("all params");
	}

	/** Saves the "all params" table as File > Save As in its window does. */
	private static void saveFromWindow(File file) {
		((TextWindow) WindowManager.getWindow("all params")).getTextPanel().saveAs(file.getPath());
	}

	/** The shift the plug-ins apply: whole pixels, truncated. */
	private static int shift(ResultsTable rt, int column, int row) {
		return (int) rt.getValueAsDouble(column, row);
	}

	@Test
	public void shiftOnlyAlignmentFindsTheShiftsAndWritesThem() throws Exception {
		ByteProcessor first = texture(256);
		ImageProcessor second = shifted(first, 6, -4);
		File dir = sections(first, second, shifted(second, -5, 3));
		ResultsTable rt = runAlignment("PearsonMask3DShiftOnlyAlignment", dir);
		assertEquals(3, rt.size());
		assertEquals(-6, shift(rt, 3, 1), 1);
		assertEquals(4, shift(rt, 4, 1), 1);
		assertEquals(5, shift(rt, 3, 2), 1);
		assertEquals(-3, shift(rt, 4, 2), 1);

		File[] files = dir.listFiles((d, name) -> name.startsWith("align_param_shift"));
		assertEquals(1, files.length);
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals(3, lines.size());
		String[] row = lines.get(1).split(",");
		assertEquals(rt.getValueAsDouble(3, 1), Double.parseDouble(row[3]), 1e-9);
		assertEquals(rt.getValueAsDouble(4, 1), Double.parseDouble(row[4]), 1e-9);

		// the table saved from its window (File > Save As) moves a section set's section 2
		File set = TDRTest.sectionSet(), saved = new File(set, "all params.txt");
		saveFromWindow(saved);
		IJ.run("TDRWriterShiftOnly", "read=[" + new File(set, "set.xml").getPath() + "] transform=[" + saved.getPath() + "]");
		int dx = shift(rt, 3, 1), dy = shift(rt, 4, 1);
		TDRReader back = new TDRReader(set.getPath() + "/transformed/", "set.xml-transformed.xml");
		// a contour's start point moves by the image's whole-pixel shift
		assertEquals((12 + dx) + "," + (12 + dy), back.allBiolObj[0].biolStruct[0].contourmodel[0].allContours[1].allChaincode[0].startpoint);
		ImagePlus image = IJ.openImage(new File(set, "transformed/s2.tif").getPath());
		assertEquals(100, image.getProcessor().get(12 + dx, 12 + dy));
		assertEquals(20, image.getProcessor().get(11 + dx, 11 + dy));
	}

	@Test
	public void rigidAlignmentFindsRotationAndShift() throws Exception {
		ByteProcessor first = texture(256);
		ImageProcessor second = shifted(first, 4, 3);
		ImageProcessor third = second.duplicate();
		third.setBackgroundValue(0);
		third.rotate(8);
		ResultsTable rt = runAlignment("PearsonMask3DRigidAlignment", sections(first, second, third));
		assertEquals(3, rt.size());
		assertEquals(-4, shift(rt, 3, 1), 1);
		assertEquals(-3, shift(rt, 4, 1), 1);
		double angle = Math.toDegrees(rt.getValueAsDouble(1, 2));
		assertTrue("rotation " + angle, Math.abs(Math.abs(angle) - 8) < 3);
		// the writers read rotate from the second field of a saved row
		File saved = new File(folder("rigid"), "all params.txt");
		saveFromWindow(saved);
		assertEquals(rt.getValueAsDouble(1, 2), Double.parseDouble(Files.readAllLines(saved.toPath()).get(3).split("\t")[1]), 1e-3);
	}
}
