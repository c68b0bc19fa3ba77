package Analysis_.HTS_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Test;

import testsupport.IJTestSupport;

/** The HTS measurement and tracking plug-ins, each on a tiny movie of moving blobs. */
public class HTSTest extends IJTestSupport {

	/** Frames of blobs (at most three), each moving 2 pixels right and 1 down a frame, on a dim background. */
	static ImageStack movie(int frames, int blobs) {
		ImageStack stack = new ImageStack(96, 80);
		java.util.Random rand = new java.util.Random(5);
		int[][] discs = { { 20, 20, 8, 170 }, { 60, 25, 9, 200 }, { 35, 55, 7, 140 } };
		for (int f = 0; f < frames; f++) {
			ImageProcessor ip = new ij.process.FloatProcessor(96, 80);
			for (int i = 0; i < 96 * 80; i++) ip.setf(i, 12 + rand.nextInt(5));
			for (int b = 0; b < blobs; b++) disc(ip, discs[b][0] + 2 * f, discs[b][1] + f, discs[b][2], discs[b][3]);
			ip.blurGaussian(1.5);
			stack.addSlice(ip.convertToByte(false));
		}
		return stack;
	}

	/** The one folder a run made, whose name starts so. */
	static File made(File dir, String prefix) {
		File[] found = dir.listFiles((d, name) -> name.startsWith(prefix));
		assertEquals(1, found.length);
		return found[0];
	}

	static long open(File h5) throws Exception {
		return H5.H5Fopen(h5.getPath(), HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
	}

	static boolean exists(long fid, String path) throws Exception {
		return H5.H5Lexists(fid, path, HDF5Constants.H5P_DEFAULT);
	}

	/** A cell tracker's tables: the third path, texture up to frame 3, and the blobs of that frame. */
	static void assertCellTables(File h5, String cells, String frame, double... xs) throws Exception {
		long fid = open(h5);
		try {
			assertTrue(exists(fid, cells + "motility/meas_chunk/path_00000002"));
			assertTrue(exists(fid, cells + "texture/meas_chunk/frame_00000003"));
			assertBlobCentres(fid, cells + "morphology/meas_chunk/" + frame, xs);
		} finally {
			H5.H5Fclose(fid);
		}
	}

	/** TP Cell Tracker run on a movie of three blobs that the user picks; its result folder. */
	static File trackMovie(String name, String options) {
		File dir = folder(name);
		IJ.saveAsTiff(new ImagePlus("movie", movie(4, 3)), new File(dir, "movie.tif").getPath());
		answerChooser(dir, "movie.tif");
		IJ.run("TP Cell Tracker", options);
		return made(dir, "result(");
	}

	@Test
	public void cellTrackerWritesMasksTrajectoriesParametersAndHdf5() throws Exception {
		File result = trackMovie("tracker", "time=1");
		assertEquals(4, IJ.openImage(new File(made(result, "mask "), "movie.tif-mask.tif").getPath()).getStackSize());
		assertTrue(new File(made(result, "trajectory "), "movie.tif-org traj.tif").isFile());
		assertTrue(made(result, "Meas_Params(").length() > 0);
		assertCellTables(made(result, "Meas_Result("), "/movie.tif/cell/", "frame_00000000", 20, 35, 60);
	}

	@Test
	public void cellTrackerSegmentsWithTheChosenMethodsSettings() throws Exception {
		// plain WMC (the default choice) with a min STD (key min_0) that no blob reaches
		File result = trackMovie("tracker-wmc", "time=1 min_0=100");
		ImagePlus mask = IJ.openImage(new File(made(result, "mask "), "movie.tif-mask.tif").getPath());
		assertEquals(0, new ij.process.StackStatistics(mask).max, 0);
	}

	@Test
	public void nd2CellTrackerTracksEachPositionOfExportedFiles() throws Exception {
		File dir = folder("nd2");
		ImageStack frames = movie(4, 3);
		for (int t = 1; t <= 4; t++) {
			ImagePlus frame = new ImagePlus("", frames.getProcessor(t).convertToShort(false));
			frame.getProcessor().multiply(100);
			frame.getProcessor().resetMinAndMax();
			IJ.saveAsTiff(frame, new File(dir, String.format("Pxy01c1t%03d.tif", t)).getPath());
		}
		IJ.run("TP Cell Tracker ND2", "folder=[" + dir + "] prefix=P xy_digit=2 xy_start=1 xy_end=1 c_digit=1 c_start=1 c_end=1 "
				+ "t_digit=3 t_start=1 t_end=4 time=1 export");
		File result = made(dir, "result(");
		File[] masks = made(result, "mask ").listFiles();
		assertEquals(1, masks.length);
		assertEquals(4, IJ.openImage(masks[0].getPath()).getStackSize());
		assertEquals(2, made(result, "trajectory ").list().length);
		assertEquals(3, new File(made(result, "single cell "), "individual-1").list().length);
		assertCellTables(made(result, "Meas_Result("), "/xy_01/cell/", "frame_00000003", 26, 41, 66);
	}

	/** The header that h5dump, another program, prints of these datasets while this JVM still runs. */
	static String dumpedHeader(File h5, String... datasets) throws Exception {
		java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList("h5dump", "-H"));
		for (String d : datasets) command.addAll(java.util.Arrays.asList("-d", d));
		command.add(h5.getPath());
		Process dump = new ProcessBuilder(command).redirectErrorStream(true).start();
		String header = new java.util.Scanner(dump.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(header, 0, dump.waitFor());
		return header;
	}

	/** The well numbers of a folder's files, in the order the folder lists them. */
	static String listed(File dir) {
		StringBuilder wells = new StringBuilder();
		for (String name : dir.list()) wells.append(name.charAt(4));
		return wells.toString();
	}

	@Test
	public void cellMigrationRemeasurementPairsFilesByNameAndLeavesAReadableFile() throws Exception {
		File gray = folder("remeas/gray"), masks = folder("remeas/mask");
		ImagePlus[] wellMasks = new ImagePlus[4];
		for (int k = 1; k <= 3; k++) {
			// the tracker keeps paths longer than three frames
			ImageStack well = movie(5, k);
			IJ.saveAsTiff(new ImagePlus("", well), new File(gray, "well" + k + ".tif").getPath());
			wellMasks[k] = new ImagePlus("", well.duplicate());
			for (int f = 1; f <= 5; f++) wellMasks[k].getStack().getProcessor(f).threshold(60);
		}
		// mask names that make the two folders list their wells in different orders
		String suffix = "_mask";
		do {
			for (File old : masks.listFiles()) old.delete();
			for (int k = 1; k <= 3; k++) IJ.saveAsTiff(wellMasks[k], new File(masks, "well" + k + suffix + ".tif").getPath());
			suffix += "x";
		} while (listed(gray).equals(listed(masks)));
		IJ.run("Cell Migration Remeas", "img_gray=[" + gray + "] img_mask=[" + masks + "] max_dist=30");
		File result = made(gray, "cell_migration_meas(");
		assertEquals(6, made(result, "trajectory ").list().length);
		assertTrue(made(result, "file_list").length() > 0);
		String header = dumpedHeader(made(result, "Meas_Result("), "/well3.tif/cell/motility/meas_chunk/path_00000002",
				"/well1.tif/cell/morphology/meas_chunk/frame_00000000", "/well2.tif/cell/morphology/meas_chunk/frame_00000000",
				"/well3.tif/cell/morphology/meas_chunk/frame_00000004");
		String[] objects = header.split("frame_");
		for (int k = 1; k <= 3; k++) assertTrue(objects[k], objects[k].contains("( " + k + ", 14 )"));
	}

	/**
	 * An RGB movie of two cells moving 1 pixel right a frame: nuclei in blue (radius 7) inside
	 * cytoplasm in green (radius 18), with actin spots in red.
	 */
	static ImageStack cellMovie(int frames) {
		ImageStack stack = new ImageStack(120, 100);
		for (int f = 0; f < frames; f++) {
			ByteProcessor red = new ByteProcessor(120, 100), green = new ByteProcessor(120, 100), blue = new ByteProcessor(120, 100);
			green.add(10);
			blue.add(10);
			for (int[] c : new int[][] { { 35 + f, 40 }, { 85 + f, 60 } }) {
				disc(green, c[0], c[1], 18, 130);
				disc(blue, c[0], c[1], 7, 200);
				for (int[] d : new int[][] { { -11, 0 }, { 0, 11 }, { 11, -4 } }) disc(red, c[0] + d[0], c[1] + d[1], 2, 220);
			}
			green.blurGaussian(1);
			blue.blurGaussian(1);
			red.blurGaussian(0.7);
			ColorProcessor cp = new ColorProcessor(120, 100);
			cp.setRGB((byte[]) red.getPixels(), (byte[]) green.getPixels(), (byte[]) blue.getPixels());
			stack.addSlice(cp);
		}
		return stack;
	}

	@Test
	public void actinMeasurementMasksTracksAndWritesEachChannel() throws Exception {
		File dir = folder("actin");
		IJ.saveAsTiff(new ImagePlus("", cellMovie(5)), new File(dir, "cells.tif").getPath());
		IJ.run("Actin Meas", "directory=[" + dir + "] cb_ind=Green nc_ind=Blue");
		File result = made(dir, "nuclei_cyto_foci_meas(");
		for (String mask : new String[] { "mask_nc/cells.tif_mask_nc.tif", "mask_actin/cells.tif_mask_actin.tif", "mask_cyto/cells.tif_mask_cyto.tif" })
			assertEquals(5, IJ.openImage(new File(result, mask).getPath()).getStackSize());
		assertTrue(new File(result, "trajectory_nc/cells.tif_traj_org_nc.tif").isFile());
		long fid = open(made(result, "Meas_Result("));
		try {
			assertTrue(exists(fid, "/cells.tif/actin/texture"));
			assertTrue(exists(fid, "/cells.tif/cytoplasm/motility/meas_chunk/path_00000001"));
			assertBlobCentres(fid, "/cells.tif/nuclei/morphology/meas_chunk/frame_00000000", 35, 85);
		} finally {
			H5.H5Fclose(fid);
		}
	}

	@Test
	public void nucleiCytoFociMeasurementReadsTheChannelFiles() throws Exception {
		File dir = folder("foci");
		ImageStack cells = cellMovie(5);
		for (int t = 1; t <= 5; t++) {
			ColorProcessor cp = (ColorProcessor) cells.getProcessor(t);
			IJ.saveAsTiff(new ImagePlus("", cp.getChannel(3, null)), new File(dir, String.format("expxy01c1t%02d.tif", t)).getPath());
			IJ.saveAsTiff(new ImagePlus("", cp.getChannel(2, null)), new File(dir, String.format("expxy01c2t%02d.tif", t)).getPath());
		}
		// position 2 has no files: the run stops there, and the file holds position 1, closed
		IJ.run("Nuclei Cyto Foci Meas", "directory=[" + dir + "] prefix=exp start_xy=1 end_xy=2 xy_nd=2 start_t=1 end_t=5 t_nd=2");
		File result = made(dir, "nuclei_cyto_foci_meas(");
		dumpedHeader(made(result, "Meas_Result("), "/expxy01/nuclei/morphology/meas_chunk/frame_00000004");
		assertEquals(5, IJ.openImage(new File(result, "mask_nc/expxy01_mask_nc.tif").getPath()).getStackSize());
		assertTrue(new File(result, "mask_cyto/expxy01_mask_cyto.tif").isFile());
		assertTrue(new File(result, "trajectory_cyto/expxy01_traj_org_ctyo.tif").isFile());
		long fid = open(made(result, "Meas_Result("));
		try {
			assertTrue(exists(fid, "/expxy01/cytoplasm/motility/meas_chunk/path_00000001"));
			assertBlobCentres(fid, "/expxy01/nuclei/morphology/meas_chunk/frame_00000004", 39, 89);
		} finally {
			H5.H5Fclose(fid);
		}
	}

	/**
	 * 16-bit channel files of two cells moving 3 pixels left and 1 down a frame: c1 adhesions (spots),
	 * c2 nuclei, c3 cell bodies; named as the MA trackers read them, e.g. "maxy1c1t001.tif".
	 */
	static void maChannels(File dir, int frames) {
		for (int t = 1; t <= frames; t++) {
			ImageProcessor[] ch = new ImageProcessor[3];
			for (int c = 0; c < 3; c++) {
				ch[c] = new ij.process.FloatProcessor(120, 100);
				ch[c].add(500);
			}
			for (int[] p : new int[][] { { 39 - 3 * t, 39 + t }, { 89 - 3 * t, 59 + t } }) {
				disc(ch[2], p[0], p[1], 20, 8000);
				disc(ch[1], p[0], p[1], 7, 20000);
				for (int[] d : new int[][] { { -14, 0 }, { 0, 14 }, { 13, -6 }, { -8, -13 } }) disc(ch[0], p[0] + d[0], p[1] + d[1], 2, 30000);
			}
			for (int c = 0; c < 3; c++) {
				ch[c].blurGaussian(1);
				IJ.saveAsTiff(new ImagePlus("", ch[c].convertToShort(false)), new File(dir, String.format("maxy1c%dt%03d.tif", c + 1, t)).getPath());
			}
		}
	}

	@Test
	public void maTrackerN3LabelsTracksAndWritesBodyParts() throws Exception {
		File dir = folder("man3");
		maChannels(dir, 5);
		IJ.run("TP MA Tracker N3", "directory=[" + dir + "] prefix=ma start_xy=1 end_xy=1 xy_digit=1 start_t=1 end_t=5 t_digit=3 partition_size=100");
		assertMaTrackerResult(made(dir, "result"), "maxy1", "/maxy1/part_001_005");
	}

	@Test
	public void maTrackerRgbLabelsTracksAndWritesBodyParts() throws Exception {
		File dir = folder("margb");
		maChannels(dir, 5);
		// red cell bodies, green adhesions, blue nuclei, each channel scaled to 8 bits
		ImageStack rgb = new ImageStack(120, 100);
		for (int t = 1; t <= 5; t++) {
			byte[][] ch = new byte[3][];
			int[] file = { 3, 1, 2 };
			for (int c = 0; c < 3; c++)
				ch[c] = (byte[]) IJ.openImage(new File(dir, String.format("maxy1c%dt%03d.tif", file[c], t)).getPath()).getProcessor().convertToByte(true).getPixels();
			ColorProcessor cp = new ColorProcessor(120, 100);
			cp.setRGB(ch[0], ch[1], ch[2]);
			rgb.addSlice(cp);
		}
		IJ.saveAsTiff(new ImagePlus("", rgb), new File(dir, "movie.tif").getPath());
		answerChooser(dir, "movie.tif");
		// 8-bit channels take 8-bit seeds: the dialogs are filled in as a user would
		answerDialogs(new String[] { "File Locator", "1", "1", "1", "1", "5", "3", "100", dir.getPath(), "ma" },
				new String[] { "Tracking Setting", "30", "0.5", "2", "20", "60", "0.5", "20", "0.2", "4", "512", "20", null, null, null,
						null, null, "false", "false", "true" },
				new String[] { "Adv Param Nucleus Channel", "4", "512", "20", "40", "0.5", "30" },
				new String[] { "Adv Param Cell Body", "6", "512", "10", "20", "0.7", "30" });
		IJ.run("TP MA Tracker RGB");
		assertMaTrackerResult(made(dir, "result"), "maxy1", "/maxy1/part_001_005");
	}

	/** Masks, head and tail, trajectories, and the adhesions, cell bodies and nuclei (at x 36 and 86 in frame 1) in the HDF5 file. */
	static void assertMaTrackerResult(File result, String name, String part) throws Exception {
		File masks = new File(made(result, "mask "), name);
		for (String mask : new String[] { "nc_mask001_005.tif", "fa_mask001_005.tif", "cb_mask001_005.tif" })
			assertEquals(5, IJ.openImage(new File(masks, mask).getPath()).getStackSize());
		assertTrue(new File(made(result, "trajectory "), name + "ma_org_traj_001_005.tif").isFile());
		// in frame 2 each cell (left and right of x 60) has its head ahead (-x) and its tail
		// behind, each about half of its body
		ImageProcessor[] parts = new ImageProcessor[3];
		String[] files = { "cb_mask001_005.tif", "cyto_head_mask_001_005.tif", "cyto_tail_mask_001_005.tif" };
		for (int p = 0; p < 3; p++) parts[p] = IJ.openImage(new File(masks, files[p]).getPath()).getStack().getProcessor(2);
		for (int left = 0; left <= 60; left += 60) {
			double[] n = new double[3], x = new double[3];
			for (int i = 0; i < 60 * 100; i++)
				for (int p = 0; p < 3; p++)
					if (parts[p].get(left + i % 60, i / 60) > 0) {
						n[p]++;
						x[p] += left + i % 60;
					}
			assertTrue(n[1] > 0.4 * n[0] && n[2] > 0.4 * n[0]);
			assertTrue(x[1] / n[1] < x[0] / n[0] - 5 && x[2] / n[2] > x[0] / n[0] + 5);
		}
		long fid = open(made(result, "Meas_Result("));
		try {
			assertTrue(exists(fid, part + "/matrix_adhesion/motility/meas_chunk/path_00000000"));
			assertTrue(exists(fid, part + "/matrix_adhesion/lineage/meas_chunk/frame_00000004"));
			assertTrue(exists(fid, part + "/cell_body/motility/meas_chunk/path_00000001"));
			assertBlobCentres(fid, part + "/cell_body/morphology/meas_chunk/frame_00000000", 36, 86);
			assertTrue(exists(fid, part + "/cell_body/cbparts/head"));
			assertBlobCentres(fid, part + "/nucleus/morphology/meas_chunk/frame_00000000", 36, 86);
		} finally {
			H5.H5Fclose(fid);
		}
	}

	/** A morphology table (14 columns, one row an object) whose mass centres x (column 5) are these. */
	static void assertBlobCentres(long fid, String path, double... xs) throws Exception {
		long did = H5.H5Dopen(fid, path, HDF5Constants.H5P_DEFAULT);
		float[] rows = new float[xs.length * 14];
		H5.H5Dread(did, HDF5Constants.H5T_NATIVE_FLOAT, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, rows);
		H5.H5Dclose(did);
		double[] found = new double[xs.length];
		for (int i = 0; i < xs.length; i++) found[i] = rows[i * 14 + 5];
		java.util.Arrays.sort(found);
		org.junit.Assert.assertArrayEquals(xs, found, 1.5);
	}
}
