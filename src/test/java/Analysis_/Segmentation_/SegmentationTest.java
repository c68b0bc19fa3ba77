/*
 * Runs each segmentation command on synthetic blobs, cells, ramps and seed/energy pairs, then
 * checks the resulting masks at fixed points inside and outside the objects. The blobs() checks go
 * through assertBlobMask, which reads the mask's white value from one disc, checks that all pixels
 * are 0 or that value, and then probes known disc and background positions. The cell tests share
 * the CYTO option string and assertCellMask; the others build inputs and expected points of their
 * own.
 */
package Analysis_.Segmentation_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Test;

import testsupport.IJTestSupport;

public class SegmentationTest extends IJTestSupport {

	/**
	 * Slice s of a blobs() stack made into a mask: the discs white (255, or the top of the display
	 * range on 16-bit), the background 0.
	 */
	static void assertBlobMask(ImageProcessor ip, int s) {
		// The white value is read from a disc pixel instead of being fixed, because a 16-bit mask
		// may use the top of its display range rather than 255.
		int white = ip.get(66, 60 + s);
		assertTrue(white == 255 || ip.getBitDepth() == 16 && white > 0);
		for (int i = 0; i < ip.getPixelCount(); i++) assertTrue("binary", ip.get(i) == 0 || ip.get(i) == white);
		// The probed disc centres move with the slice (x = 24 + 2s here, y = 60 + s above), so
		// each slice is checked at its own positions.
		assertEquals(white, ip.get(24 + 2 * s, 28));
		assertEquals(white, ip.get(28, 72));
		assertEquals(0, ip.get(3, 3));
		assertEquals(0, ip.get(90, 10));
	}

	static void assertBlobMasks(ImagePlus imp) {
		for (int s = 1; s <= imp.getStackSize(); s++) assertBlobMask(imp.getStack().getProcessor(s), s);
	}

	/**
	 * " stack" is appended to the options so the command processes every slice, not only the
	 * current one.
	 */
	private ImagePlus filter(String command, int bitDepth, String options) {
		ImagePlus imp = show("blobs", blobs(2, bitDepth));
		IJ.run(imp, command, options + " stack");
		return imp;
	}

	// On 16-bit images the seeds are given in the 16-bit range the images are normalised to.
	@Test
	public void wmcSegmentMasks16BitStack() {
		// noise and low_seed are 2570 = 10 × 257 and high_seed is 12850 = 50 × 257: the 8-bit
		// values 10 and 50 scaled by 65535 / 255 = 257.
		assertBlobMasks(filter("WMC Segment", 16, "g_size=2 r_size=256 noise=2570 low_seed=2570 high_seed=12850 low_bound=0.6 high_bound=0.8 min_std=0.2"));
	}

	@Test
	public void wmcSegmentBasicMasks16BitStack() {
		assertBlobMasks(filter("WMC Segment Basic", 16, "g_size=2 r_size=256 noise=2570 low_seed=2570 high_seed=12850 low_bound=0.6 min_std=0.2"));
	}

	@Test
	public void ncSegmentHiResMasks16BitStack() {
		assertBlobMasks(filter("NC Segment HiRes", 16, "g_size=2 r_size=256 noise=2570 low_seed=2570 high_seed=12850 low_bound=0.6 high_bound=0.8"));
	}

	@Test
	public void cbSegmentMasks16BitStack() {
		// Unlike the other 16-bit runs, this command's seeds and noise are given as plain 8-bit
		// values (10, 50, 10).
		assertBlobMasks(filter("CB Segment", 16, "g_size=2 r_size=128 low_seed=10 high_seed=50 noise=10 minstd=0.2 low_bound=0.5 high_bound=0.8"));
	}

	@Test
	public void maSegmentMasks16BitStack() {
		// The seeds 12850 and 25700 are 50 and 100 times 257.
		assertBlobMasks(filter("MA Segment", 16, "g_size=0.5 r_size=64 noise=2570 l_seed=12850 h_seed=25700 weight=0.5 minstd=0 flut=0.2 std_adapt"));
	}

	@Test
	public void hysteresisSegmentKeepsWhatConnectsToABrightSeed() {
		ImageStack stack = new ImageStack(120, 60);
		for (int s = 1; s <= 2; s++) {
			ImageProcessor ip = new ij.process.FloatProcessor(120, 60);
			// The background is a ramp 1000 + 20x, from 1000 at x = 0 to 3380 at x = 119, so a
			// fixed threshold alone cannot separate objects from background.
			for (int x = 0; x < 120; x++)
				for (int y = 0; y < 60; y++) ip.setf(x, y, 1000 + 20 * x);
			// This disc is 31000 + 12500 = 43500, far above the local background of 1000 + 500 =
			// 1500; it is the bright seed.
			disc(ip, 25, 30, 10, 31000 + 500 * 25);
			// The bar spans x 33 to 54 and so overlaps both the seed disc (which reaches x = 35)
			// and the disc at x = 60 (which starts at x = 52); its value of 7880 is 6000 above the
			// ramp at its centre (1880).
			ip.setRoi(33, 28, 22, 5);
			ip.setValue(7000 + 20 * 44);
			ip.fill();
			// Like the bar, 6000 above the local ramp (8200 against 2200), and connected to the
			// seed through the bar.
			disc(ip, 60, 30, 8, 7000 + 20 * 60);
			// Just as bright relative to its background (9000 against 3000), but it touches
			// nothing, so only this disc should be dropped; its y shifts with s so the two slices
			// differ.
			disc(ip, 100, 30 + s, 8, 7000 + 20 * 100);
			// No scaling on conversion: every value, 43500 at most, fits in 16 bits unchanged.
			stack.addSlice(ip.convertToShort(false));
		}
		ImagePlus imp = show("hysteresis", stack);
		IJ.run(imp, "Hysteresis Segment", "g_size=1 r_size=30 low_edge=20 high_edge=100 noise=-1 stack");
		for (int s = 1; s <= 2; s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s);
			assertEquals(255, ip.get(25, 30));
			assertEquals(255, ip.get(44, 30));
			assertEquals(255, ip.get(60, 30));
			assertEquals(0, ip.get(100, 30 + s));
			assertEquals(0, ip.get(10, 5));
			assertEquals(0, ip.get(110, 55));
		}
	}

	@Test
	public void recursiveWmcMaskingMasksStack() {
		assertBlobMasks(filter("Recursive WMC Masking", 8, "init_g_size=2 init_r_size=256 init_noise_size=5 nr_iter=3"));
	}

	@Test
	public void maximaWatershedSplitsTouchingObjects() {
		ImageStack stack = byteStack(80, 60, 2);
		for (int s = 1; s <= 2; s++) {
			// The centres are 25 apart with radius 15, so the discs overlap into one blob; the
			// Distance Map command that follows gives it two maxima for the watershed to split at.
			disc(stack.getProcessor(s), 25, 30, 15, 255);
			disc(stack.getProcessor(s), 50, 30, 15, 255);
		}
		ImagePlus imp = show("mask", stack);
		IJ.run(imp, "Distance Map", "stack");
		IJ.run(imp, "Maxima Watershed", "noise=1");
		for (int s = 1; s <= 2; s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s);
			assertEquals(255, ip.get(25, 30));
			assertEquals(255, ip.get(50, 30));
			int line = 0;
			// Counts the zero pixels between the centres along row 30; 1 to 3 of them means a thin
			// cut rather than a gap or no split.
			for (int x = 30; x <= 45; x++) if (ip.get(x, 30) == 0) line++;
			assertTrue("a line between the two", line >= 1 && line <= 3);
		}
	}

	/** Cells: nuclei in blue (radius 7) inside cytoplasm in green (radius 18), two cells a slice. */
	static ImageStack cells(int slices) {
		// The red channel stays 0; green (cytoplasm, 130 on 10) and blue (nucleus, 200 on 10) are
		// blurred by 1 to soften their edges, and the cell centres move by s on each slice.
		ImageStack stack = new ImageStack(120, 100);
		for (int s = 1; s <= slices; s++) {
			ByteProcessor red = new ByteProcessor(120, 100), green = new ByteProcessor(120, 100), blue = new ByteProcessor(120, 100);
			green.add(10);
			blue.add(10);
			for (int[] c : new int[][] { { 35 + s, 40 }, { 85, 60 - s } }) {
				disc(green, c[0], c[1], 18, 130);
				disc(blue, c[0], c[1], 7, 200);
			}
			green.blurGaussian(1);
			blue.blurGaussian(1);
			ColorProcessor cp = new ColorProcessor(120, 100);
			cp.setRGB((byte[]) red.getPixels(), (byte[]) green.getPixels(), (byte[]) blue.getPixels());
			stack.addSlice(cp);
		}
		return stack;
	}

	static final String CYTO = "nc_m_size=2 nc_g_size=2 nc_r_size=128 nc_low_seed=10 nc_high_seed=50 nc_noise=50 "
			+ "cyto_g_size=2 cyto_r_size=256 cyto_low_seed=10 cyto_high_seed=50 cyto_noise=20 dilate_distance=0";

	static void assertCellMask(ImageProcessor ip, int s) {
		assertTrue(ip.get(35 + s, 40) != 0);
		// 13 pixels from the centre lies outside the nucleus (radius 7) but inside the cytoplasm
		// (radius 18), so this checks that the mask covers the cytoplasm, not only the nucleus.
		assertTrue(ip.get(35 + s + 13, 40) != 0);
		assertTrue(ip.get(85, 60 - s) != 0);
		// The & 0xffffff keeps the 24 colour bits, so a black pixel reads 0 whether the result is
		// gray or RGB.
		assertEquals(0, ip.get(3, 3) & 0xffffff);
		assertEquals(0, ip.get(60, 95) & 0xffffff);
	}

	@Test
	public void cytoSegmentRgbMasksEachSlice() {
		ImagePlus imp = show("cells", cells(2));
		IJ.run(imp, "Cyto Segment RGB Img", CYTO);
		for (int s = 1; s <= 2; s++) assertCellMask(imp.getStack().getProcessor(s), s);
	}

	@Test
	public void cytoSegmentCpMasksTheNamedImages() {
		ImagePlus rgb = new ImagePlus("cells", cells(1));
		// The split channels come in red, green, blue order, so index 2 is the nuclei and index 1
		// the cytoplasm.
		ImagePlus[] channels = ij.plugin.ChannelSplitter.split(rgb);
		channels[2].setTitle("nuclei");
		channels[2].show();
		channels[1].setTitle("cyto");
		channels[1].show();
		IJ.run("Cyto Segment CP", "nc_cpimg_name=nuclei cyto_cpimg_name=cyto " + CYTO);
		assertCellMask(newest().getProcessor(), 1);
	}

	@Test
	public void dilateSegmentMasksEachSliceAndListsObjects() {
		show("cells", cells(2));
		// the command asks whether to process every slice of the stack
		pressButton("Yes");
		IJ.run("Dilate Segment", "");
		ImagePlus mask = newest();
		assertEquals(2, mask.getStackSize());
		for (int s = 1; s <= 2; s++) assertTrue(mask.getStack().getProcessor(s).get(35 + s, 40) != 0);
		assertEquals(0, mask.getStack().getProcessor(1).get(3, 3));
	}

	@Test
	public void multiLayerSegmentMasksCurrentSlice() {
		show("blobs", blobs(2, 8));
		IJ.run("Multi Layer Segment", "");
		// The command masks only the current slice, so the result is checked against slice 1's
		// blob positions.
		assertBlobMask(newest().getProcessor(), 1);
	}

	@Test
	public void project3DSegmentListsStdAndShowsMask() {
		show("blobs", blobs(3, 8));
		IJ.run("Project 3D Segment", "");
		ImagePlus bin = newest();
		assertTrue(bin.getProcessor().get(66, 61) != 0);
		assertEquals(0, bin.getProcessor().get(3, 3));
		assertTrue(ResultsTable.getResultsTable("int_std").size() > 0);
	}

	@Test
	public void propagationSegmentPairsEachChildSliceWithItsParentSlice() throws Exception {
		// with no image open it says so
		assertMessage("no images open", "Propagation Segment", "");
		show("parent", blobs(2, 8));
		show("child", blobs(2, 8));
		IJ.run("Propagation Segment", "parent_image=parent child_image=child");
		assertBlobMasks(newest());
	}

	@Test
	public void seededWatershedSplitsAtTheMeetingLine() {
		ByteProcessor seed = new ByteProcessor(80, 50), energy = new ByteProcessor(80, 50);
		disc(seed, 25, 25, 4, 200);
		// Two small blurred seeds 30 pixels apart; the energy discs (radius 16) overlap, since 30
		// is less than 32, into one region that the seeds must split.
		disc(seed, 55, 25, 4, 200);
		seed.blurGaussian(2);
		disc(energy, 25, 25, 16, 150);
		disc(energy, 55, 25, 16, 150);
		energy.blurGaussian(3);
		show("seed", new ImagePlus("", seed).getStack());
		show("energy", new ImagePlus("", energy).getStack());
		IJ.run("Watershed Customize Seeded", "seed=seed energy=energy noise=10");
		ImageProcessor regions = newest().getProcessor();
		assertEquals(255, regions.get(25, 25));
		assertEquals(255, regions.get(55, 25));
		int line = 0;
		// Keeps the last zero along row 25, which must lie at the midpoint x = 40, give or take
		// one pixel.
		for (int x = 30; x <= 50; x++) if (regions.get(x, 25) == 0) line = x;
		assertEquals(40, line, 1);
	}

	@Test
	public void wmccSegmentMasksFromSeedEnergyAndGray() throws Exception {
		ImagePlus gray = show("gray", blobs(1, 8));
		// The seed is a blurred copy of the gray image (sigma 4).
		ImagePlus seed = new ImagePlus("seed", gray.getProcessor().duplicate());
		IJ.run(seed, "Gaussian Blur...", "sigma=4");
		seed.show();
		// a title that no window has is reported
		assertMessage("No open image has one of the titles", "WMCC Segment", "seed_img=seed eng_img=grey gray_img=gray");
		IJ.run("WMCC Segment", "seed_img=seed eng_img=gray gray_img=gray");
		ImageProcessor mask = newest().getProcessor();
		assertTrue(mask.get(66, 61) != 0);
		assertEquals(0, mask.get(3, 3));
	}

	@Test
	public void hierWatershedMasksEachSliceFromThePrevious() {
		show("blobs", blobs(3, 8));
		IJ.run("Hier Watershed", "");
		ImagePlus result = newest();
		assertEquals(3, result.getStackSize());
		for (int s = 1; s <= 3; s++) {
			// The probe point follows the blob, which moves down one pixel on each slice.
			assertTrue(result.getStack().getProcessor(s).get(66, 60 + s) != 0);
			assertEquals(0, result.getStack().getProcessor(s).get(3, 3));
		}
	}

	@Test
	public void perObjectSegmentMasksTheNamedFiles() {
		String dir = "E:\\Image Data\\Sample User\\test input ICAM1 zoom2\\test\\";
		ImageProcessor region = new ByteProcessor(96, 96);
		disc(region, 66, 61, 18, 255);
		disc(region, 26, 28, 16, 255);
		// The region discs cover the blob positions used elsewhere ((66,61) and (26,28) on slice
		// 1), so the mask is expected inside them.
		saveWindowsNamed(new ImagePlus("", region), dir + "point 3_00_cyto_region.tiff");
		saveWindowsNamed(new ImagePlus("", blobs(1, 8)), dir + "point 3_00_cyto_gray.tiff");
		IJ.run("Per Object Segment", "");
		ImageProcessor mask = newest().getProcessor();
		assertTrue(mask.get(66, 61) != 0);
		assertEquals(0, mask.get(3, 3));
	}

	@Test
	public void detectErFoldsShowsFoldPoints() {
		ImagePlus er = show("er", blobs(1, 8));
		IJ.run("Detect ER Folds CP", "");
		ImagePlus folds = newest();
		// The folds must come out as a new image, not as the er window changed in place.
		assertTrue(folds != er);
		assertEquals(96, folds.getWidth());
	}
}
