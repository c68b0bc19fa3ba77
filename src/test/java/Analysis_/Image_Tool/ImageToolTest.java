/*
 * Runs the image-tool commands (stack reorder, AVI export, channel split, stacking, labeling,
 * thumbnails, table conversion) on generated stacks, AVI files and folders, then checks the
 * images, files or tables they produce. Inputs are tagged with values that identify their source,
 * so a pixel read back shows which slice, frame or channel ended up where. The file-based tests
 * answer the file chooser before each command runs.
 */
package Analysis_.Image_Tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.plugin.filter.AVI_Writer;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Test;

import testsupport.IJTestSupport;

public class ImageToolTest extends IJTestSupport {

	/**
	 * Slice i is filled with 10i, so any pixel tells which input slice it came from: 10, 20, 30
	 * and so on.
	 */
	private ImagePlus numberedStack(String title, int slices) {
		ImageStack stack = byteStack(8, 8, slices);
		for (int i = 1; i <= slices; i++) stack.getProcessor(i).set(i * 10);
		return show(title, stack);
	}

	@Test
	public void stackReverseCopiesSlicesLastToFirst() {
		IJ.run(numberedStack("movie", 3), "Stack Reverse", "");
		// The reversed copy opens as a new image titled with the source title plus "+reversed";
		// its first slice holds the old last slice (30).
		ImageStack out = image("movie+reversed").getStack();
		assertEquals(3, out.getSize());
		assertEquals(30, out.getProcessor(1).get(0, 0));
		assertEquals(10, out.getProcessor(3).get(0, 0));
	}

	@Test
	public void imageSubsampleTakesEveryStepthSlice() {
		// start=1, end=10, step=3 picks slices 1, 4, 7 and 10, so the output has 4 slices with
		// values 10, 40, 70 and 100.
		IJ.run(numberedStack("movie", 10), "Image Subsample", "start=1 end=10 step=3");
		ImageStack out = image("movie_subsampled").getStack();
		assertEquals(4, out.getSize());
		assertEquals(10, out.getProcessor(1).get(0, 0));
		assertEquals(40, out.getProcessor(2).get(0, 0));
		assertEquals(100, out.getProcessor(4).get(0, 0));
	}

	/** A small RGB movie: frame f has red 10f, green 100 and blue 200 (frame 2 of 4 differs). */
	static ImageStack rgbMovie(int frames) {
		ImageStack stack = new ImageStack(16, 12);
		for (int f = 1; f <= frames; f++) {
			ColorProcessor cp = new ColorProcessor(16, 12);
			cp.setColor(new java.awt.Color(10 * f, 100, 200));
			cp.fill();
			stack.addSlice(cp);
		}
		return stack;
	}

	static void writeAvi(ImageStack stack, File file) throws Exception {
		new AVI_Writer().writeImage(new ImagePlus("movie", stack), file.getPath(), AVI_Writer.NO_COMPRESSION, 0);
	}

	@Test
	public void aviToTiffWritesTheFramesIntoTheRangeFolder() throws Exception {
		File dir = folder("avi");
		writeAvi(rgbMovie(4), new File(dir, "m.avi"));
		answerChooser(dir, "m.avi");
		IJ.run("AVI to TIFF", "start=1 end=3 filter=0.5");
		// The frames are written under a folder named after the start and end options, here
		// "tiff(1_3)".
		ImagePlus out = IJ.openImage(new File(dir, "tiff(1_3)/m.avi.tif").getPath());
		assertEquals(3, out.getStackSize());
		// Bits 16 to 23 of a packed RGB pixel are red; frame 3 has red 10 × 3 = 30.
		assertEquals(30, (out.getStack().getProcessor(3).get(5, 5) >> 16) & 0xff);
	}

	@Test
	public void spliterWritesOneTiffPerChannelAndFrame() throws Exception {
		File dir = folder("split");
		writeAvi(rgbMovie(2), new File(dir, "m.avi"));
		answerChooser(dir, "m.avi");
		// Two frames times three colour channels give 6 files, named from the prefix, a 2-digit xy
		// index, a 1-digit channel and a 3-digit frame number.
		IJ.run("Spliter", "prefix=P xy_digit=2 t_digit=3 c_digit=1");
		File[] out = dir.listFiles((d, name) -> name.startsWith("P("));
		assertEquals(1, out.length);
		assertEquals(6, out[0].list().length);
		// Channel 1 is red, so frame 2 reads 20; channel 3 is blue, which is 200 in every frame.
		assertEquals(20, IJ.openImage(new File(out[0], "Pxy01c1t002.tif").getPath()).getProcessor().get(3, 3));
		assertEquals(200, IJ.openImage(new File(out[0], "Pxy01c3t001.tif").getPath()).getProcessor().get(3, 3));
	}

	@Test
	public void multilayerTiffConstructorStacksTheChosenFiles() {
		File dir = folder("layers");
		for (int i = 1; i <= 3; i++) {
			ImagePlus imp = new ImagePlus("l" + i, byteStack(8, 8, 1));
			// Each layer is filled with its own index, so slice 3 of the combined stack must read
			// 3.
			imp.getProcessor().set(i);
			IJ.saveAsTiff(imp, new File(dir, "l" + i + ".tif").getPath());
		}
		answerChooser(dir, "l1.tif", "l2.tif", "l3.tif");
		IJ.run("Multilayer Tiff Constructor", "");
		ImagePlus combined = newest();
		assertTrue(combined.getTitle().endsWith("combined.tif"));
		assertEquals(3, combined.getStackSize());
		assertEquals(3, combined.getStack().getProcessor(3).get(0, 0));
	}

	@Test
	public void dataVisualCountsAndSizesObjects() {
		ImageStack ma = byteStack(60, 60, 1), cb = byteStack(60, 60, 1);
		// One large cb disc (radius 20) encloses the two small ma discs, giving objects inside a
		// larger region.
		disc(cb.getProcessor(1), 30, 30, 20, 255);
		disc(ma.getProcessor(1), 25, 25, 3, 255);
		disc(ma.getProcessor(1), 36, 34, 4, 255);
		show("ma", ma);
		show("cb", cb);
		IJ.run("Data Visual", "ma=ma cb=cb");
		assertTrue(image("count data") != null);
		assertTrue(image("size data") != null);
	}

	@Test
	public void objectLabelingListsEachObject() {
		ImageStack mask = byteStack(60, 60, 2);
		for (int s = 1; s <= 2; s++) {
			// Two discs on each of two slices give the four listed objects.
			disc(mask.getProcessor(s), 15, 15, 5, 255);
			disc(mask.getProcessor(s), 40, 40, 7, 255);
		}
		show("mask", mask);
		IJ.run("Object Labeling", "");
		assertEquals(4, ResultsTable.getResultsTable("Object List").size());
		assertTrue(image("obj_map") != null);
	}

	@Test
	public void virtualFocalAdhesionMakesMovieAndTrueMask() {
		// the dialog reads its own fields, so a macro gets its defaults: 128 x 128, 100 images
		IJ.run("Virtual Static Focal Adhesion", "width=128");
		ImagePlus gray = image("Virtual Focal Adhesion"), mask = image("True Mask");
		assertEquals(128, gray.getWidth());
		assertEquals(100, gray.getStackSize());
		assertEquals(gray.getStackSize(), mask.getStackSize());
		assertTrue(mask.getStatistics().max > 0);
	}

	@Test
	public void thumbnailMakerScalesTheNamedStack() {
		ImageStack stack = byteStack(400, 300, 2);
		saveWindowsNamed(new ImagePlus("", stack), "u:\\stack_test.tif");
		Thumbnail_Maker.main(new String[0]);
		ImagePlus nail = newest();
		assertTrue(nail.getWidth() < 400);
		// The input is 400 by 300, a 4:3 shape; width × 3 equal to height × 4 within 4 checks that
		// the scaled thumbnail keeps that shape.
		assertEquals(nail.getWidth() * 3, nail.getHeight() * 4, 4);
	}

	@Test
	public void resultTableCorrectionSavesRhodamineTablesAsCsv() throws Exception {
		File in = folder("xls"), out = folder("csv");
		ResultsTable rt = new ResultsTable();
		rt.incrementCounter();
		rt.addValue("Area", 12);
		rt.save(new File(in, "a_Result_Rhodamine.xls").getPath());
		// Only the table whose name contains "_Result_Rhodamine" is converted, so the output
		// folder holds exactly one file, named with ".csv" after the full input name.
		rt.save(new File(in, "b_other.xls").getPath());
		IJ.run("IJ ResultTable Correction", "in_root=[" + in + "] out_root=[" + out + "]");
		assertTrue(new File(out, "a_Result_Rhodamine.xls.csv").isFile());
		assertEquals(1, out.list().length);
	}
}
