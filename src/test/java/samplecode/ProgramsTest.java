package samplecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.ImageStack;
import ij.Macro;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;

import Analysis_.Image_Study.Sums_;
import Analysis_.TDR_.TDRTest;
import DImage.CP.MD5_Test;
import DImage.Measurement.MABodyPart;
import DImage.Measurement.MABodyPartJoint;
import DImage.Measurement.MABodyPartMT;
import DImage.Measurement.MABodyPartV2;
import DImage.Measurement.Workspace.IJWorkspace;
import DImage.TDROperator.readtest;
import DImage.Tools.ND2Merger;
import testsupport.IJTestSupport;

/** The programs (mains), run on the files their code names, made in the working directory. */
public class ProgramsTest extends IJTestSupport {

	@Test
	public void sumsPrintsEachRangeSum() throws Exception {
		String out = output(() -> Sums_.main(new String[0]));
		assertTrue(out.contains("0.0 10.0 55.0"));
		assertTrue(out.contains("990.0 1000.0 10945.0"));
	}

	@Test
	public void md5TestPrintsTheDigest() throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-512").digest("AlexSampleName".getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		assertTrue(output(() -> MD5_Test.main(new String[0])).contains("digested(hex):" + hex));
	}

	@Test
	public void ijWorkspaceWritesOneFilePerFeature() throws Exception {
		folder("k:\\ijtest\\");
		IJWorkspace.main(new String[0]);
		File[] files = new File("k:\\ijtest\\", "Object_CellBody").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("FEAT_SIZE_"));
		assertEquals(10000, Files.readAllLines(files[0].toPath()).size());
	}

	@Test
	public void nd2MergerShowsOneMovieAPosition() throws Exception {
		// the code joins the folder's Windows name and the file name with the platform separator
		File dir = new File("U:\\Research Data\\Sample ND2\\TIFF");
		dir.mkdirs();
		for (int xy = 1; xy <= 48; xy++)
			for (int t = 1; t <= 97; t++) {
				ImagePlus frame = new ImagePlus("", byteStack(4, 4, 1));
				frame.getProcessor().set(t);
				IJ.saveAsTiff(frame, new File(dir, String.format("rcm gfpcells exp6xy%02dt%02d.tif", xy, t)).getAbsolutePath());
			}
		ND2Merger.main(new String[0]);
		ImagePlus last = newest();
		assertEquals(97, last.getStackSize());
		assertEquals(97, last.getStack().getProcessor(97).get(0, 0));
	}

	@Test
	public void openImageHeadlessReadsTheNamedFile() throws Exception {
		new File("e:").mkdirs();
		IJ.saveAsTiff(new ImagePlus("", byteStack(5, 4, 2)), new File("e:/test.tif").getAbsolutePath());
		SampleOpenImageHeadless.main(new String[0]);
	}

	@Test
	public void silentModeBlursTheImageInEveryWorker() throws Exception {
		saveWindowsNamed(new ImagePlus("", byteStack(20, 20, 2)), "k:\\test.tif");
		String pluginsDir = System.getProperty("plugins.dir");
		try {
			String out = output(() -> CallIJPluginsSilentMode.main(new String[0]));
			for (int w = 1; w < 10; w++) assertTrue(out.contains("worker_" + w + " loop:9"));
		} finally {
			System.setProperty("plugins.dir", pluginsDir);
		}
	}

	@Test
	public void readTestWritesContourAndOriginalImages() throws Exception {
		File dir = TDRTest.sectionSet();
		// the file dialog is answered as in a macro, whose thread ImageJ knows by its name
		Thread.currentThread().setName("Run$_main");
		Macro.setOptions(Thread.currentThread(), "read=[" + new File(dir, "set.xml").getPath() + "]");
		readtest.main(new String[0]);
		assertTrue(new File(dir, "all_contour/contour-2-2.tif").isFile());
		assertTrue(new File(dir, "all_org/org-2-2.tif").isFile());
	}

	/**
	 * Cell masks (30 x 12 pixels) moving left by 3 pixels a frame, with nuclei (radius 4) at their
	 * rear; four cells, five frames. The first cell has no nucleus in frame noNucleus (0: in none).
	 */
	static void cellMovies(String cells, String nuclei, int noNucleus) {
		for (File old : new File(".").listFiles((d, name) -> name.contains("part_map"))) old.delete();
		ImageStack cb = byteStack(160, 120, 5), nc = byteStack(160, 120, 5);
		for (int f = 1; f <= 5; f++)
			for (int c = 0; c < 4; c++) {
				int x = 60 - 3 * f + 70 * (c % 2), y = 30 + 55 * (c / 2);
				ImageProcessor ip = cb.getProcessor(f);
				ip.setColor(255);
				ip.fillOval(x - 15, y - 6, 30, 12);
				if (c > 0 || f != noNucleus) disc(nc.getProcessor(f), x + 7, y, 4, 255);
			}
		saveWindowsNamed(new ImagePlus("", cb), cells);
		saveWindowsNamed(new ImagePlus("", nc), nuclei);
	}

	private static void assertPartMap(String path) {
		ImagePlus map = IJ.openImage(new File(path).getAbsolutePath());
		assertEquals(5, map.getStackSize());
		// red: the cone behind the cell
		assertConeOnBothSides(map, 0xff0000, true);
	}

	/**
	 * Pixels of that colour in frame 3 lie above and below the first cell's axis (y 30), about as
	 * many, and behind its nucleus (x 58) as it moves left, or else ahead of it.
	 */
	private static void assertConeOnBothSides(ImagePlus map, int colour, boolean behind) {
		int[] n = new int[2];
		double sumX = 0;
		ImageProcessor ip = map.getStack().getProcessor(3);
		for (int y = 22; y <= 38; y++)
			for (int x = 0; x < 90; x++)
				if ((ip.get(x, y) & 0xffffff) == colour && y != 30) {
					n[y < 30 ? 0 : 1]++;
					sumX += x;
				}
		assertTrue(n[0] + " above, " + n[1] + " below", Math.min(n[0], n[1]) > Math.max(n[0], n[1]) / 2);
		assertTrue("mean x " + sumX / (n[0] + n[1]), sumX / (n[0] + n[1]) > 58 == behind);
	}

	@Test
	public void maBodyPartMapsHeadsMiddlesAndTails() throws Exception {
		cellMovies("E:\\HeadMiddleTail\\cb_mask001_100.tif", "E:\\HeadMiddleTail\\nc_mask001_100.tif", 0);
		MABodyPart.main(new String[0]);
		assertPartMap("E:\\HeadMiddleTail\\part_map001_100.tif");
	}

	@Test
	public void maBodyPartMTMapsHeadsMiddlesAndTails() throws Exception {
		cellMovies("E:\\HeadMiddleTail\\cb_mask001_101.tif", "E:\\HeadMiddleTail\\nc_mask001_101.tif", 0);
		MABodyPartMT.main(new String[0]);
		assertPartMap("E:\\HeadMiddleTail\\part_map001_101.tif");
	}

	@Test
	public void maBodyPartV2MapsHeadsMiddlesAndTails() throws Exception {
		String dir = "E:\\HeadMiddleTail\\good\\";
		cellMovies(dir + "2011-11-23_tirf h1299_mock 2_05.cell04.tif", dir + "2011-11-23_tirf h1299_mock 2_05.nc04.tif", 5);
		MABodyPartV2.main(new String[0]);
		// the last path's parts, a slice a frame
		assertEquals(5, newest().getStackSize());
		// the sectors, shown before: red, the sector ahead of the cell (a direction of exactly 0,
		// as behind a cell moving straight left, draws none)
		assertConeOnBothSides(WindowManager.getImage(newest().getID() + 1), 0xff0000, false);
	}

	@Test
	public void maBodyPartJointMapsHeadsAndTails() throws Exception {
		cellMovies("E:\\HeadMiddleTail\\cb_mask001_121.tif", "E:\\HeadMiddleTail\\nc_mask001_121.tif", 0);
		MABodyPartJoint.main(new String[0]);
		assertTrue(new File("E:\\HeadMiddleTail\\part_map001_121.tif").isFile());
	}
}
