/*
 * Runs the image-study and sample plug-ins through IJ.run with macro options on small synthetic
 * images, then checks the ResultsTable rows or pixel values they leave behind. Each test builds
 * its own inputs, so no test depends on another's state.
 */
package Analysis_.Image_Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;

import java.io.File;

import org.junit.Test;

import testsupport.IJTestSupport;

/** The image studies and the sample plug-ins. */
public class StudyAndSampleTest extends IJTestSupport {

	@Test
	public void cdrMeasureComparesConsecutiveSections() {
		File dir = folder("cdr");
		for (int i = 1; i <= 3; i++) {
			ByteProcessor ip = new ByteProcessor(40, 40);
			ip.setValue(255);
			// The filled rectangle is 10 + 2i pixels wide, so the three sections are 12, 14 and 16
			// columns wide and differ from their neighbour by 2 columns each.
			ip.setRoi(10, 10, 10 + 2 * i, 10);
			ip.fill();
			IJ.saveAsTiff(new ImagePlus("s" + i, ip), new File(dir, "s" + i + ".tif").getPath());
		}
		answerChooser(dir, "s1.tif", "s2.tif", "s3.tif");
		IJ.run("TP CDR Measure", "subsample=1");
		ResultsTable rt = ResultsTable.getResultsTable("CDR result");
		// Three sections give two consecutive pairs, so the table has one row per pair.
		assertEquals(2, rt.size());
		// sections 12 and 14 pixels wide: 2 of 14 columns differ
		assertEquals(2.0 / 14, rt.getValue("CDR", 0), 1e-9);
		// Sections 14 and 16 pixels wide: 2 of 16 columns differ.
		assertEquals(2.0 / 16, rt.getValue("CDR", 1), 1e-9);
	}

	@Test
	public void foregroundToBackgroundRatioPerSlice() {
		ImageStack mask = byteStack(40, 40, 2), gray = byteStack(40, 40, 2);
		for (int s = 1; s <= 2; s++) {
			disc(mask.getProcessor(s), 20, 20, 6, 255);
			// Background 10, a disc of 100 on slice 1 and 200 on slice 2, and one stray background
			// pixel of 30 at (3,3); the expected ratios are 100 and 200, which equal the disc
			// values.
			gray.getProcessor(s).set(10);
			disc(gray.getProcessor(s), 20, 20, 6, 100 * s);
			gray.getProcessor(s).set(3, 3, 30);
		}
		// with the mask alone open, it is both images
		show("mask", mask);
		IJ.run("TP FtoB Ratio", "binary=mask gray=mask");
		// Used as both binary and gray, the mask's foreground value 255 is the expected ratio.
		assertEquals(255, ResultsTable.getResultsTable("FtoB Ratio").getValue("fint/fc", 0), 1e-9);
		show("gray", gray);
		IJ.run("TP FtoB Ratio", "binary=mask gray=gray");
		ResultsTable rt = ResultsTable.getResultsTable("FtoB Ratio");
		assertEquals(2, rt.size());
		assertEquals(100, rt.getValue("fint/fc", 0), 1e-9);
		assertEquals(200, rt.getValue("fint/fc", 1), 1e-9);
		// One disc on each of two slices gives two object rows.
		assertEquals(2, ResultsTable.getResultsTable("object_analysis").size());
	}

	@Test
	public void samplePlugInsRunOnTheActiveImage() throws Exception {
		ImagePlus imp = show("sample", byteStack(20, 20, 2));
		imp.getStack().getProcessor(1).set(100);
		imp.getStack().getProcessor(2).set(60);
		imp.getStack().getProcessor(2).set(0, 0, 120);
		// The expected values are half the inputs: 100 becomes 50 and 60 becomes 30.
		IJ.run(imp, "SamplePlugInFilter", "stack");
		assertEquals(50, imp.getStack().getProcessor(1).get(5, 5));
		assertEquals(30, imp.getStack().getProcessor(2).get(5, 5));
		ImagePlus single = show("single", byteStack(20, 20, 1));
		// Pixel i gets i*60/400, a ramp from 0 to 59; the last pixel (19,19) holds 59 before the
		// command and is expected to reach 255 after it.
		for (int i = 0; i < 400; i++) single.getProcessor().set(i, i * 60 / 400);
		IJ.run(single, "SampleRunCommand", "");
		assertEquals(255, single.getProcessor().get(19, 19));
		// The printed output must echo the min_size and max_size options as 4.0 and 64.0.
		assertTrue(output(() -> IJ.run(imp, "SampleExtendedPlugInFilter", "min_size=4 max_size=64")).contains("4.0 64.0"));
		IJ.run(imp, "SamplePlugIn", "");
		IJ.run(imp, "SampleExtractObjects", "");
	}
}
