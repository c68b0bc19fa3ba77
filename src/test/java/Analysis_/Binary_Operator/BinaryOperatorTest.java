/*
 * Each test draws shapes on blank 8-bit images with the IJTestSupport helpers, runs one binary
 * plug-in by its command name through IJ.run, and checks pixel values or result-table values at
 * chosen points. Tests on two-slice stacks pass the "stack" option and check every slice. Results
 * are taken from the image passed in, from newest() or from image(title).
 */
package Analysis_.Binary_Operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

import testsupport.IJTestSupport;

public class BinaryOperatorTest extends IJTestSupport {

	/** An L: a 24x6 bar with a 6x24 bar down from its left end. */
	static void ell(ImageProcessor ip, int x, int y) {
		// At (5, 10) the bars cover x 5..28, y 10..15 and x 5..10, y 10..33, so the L's hull has
		// the diagonal x + y = 43 from (28, 15) to (10, 33).
		rect(ip, x, y, 24, 6, 255);
		rect(ip, x, y, 6, 24, 255);
	}

	@Test
	public void distanceDilationGrowsObjectsUpToTheLineBetweenThem() {
		ImageStack stack = byteStack(64, 70, 2);
		for (int s = 1; s <= 2; s++) {
			disc(stack.getProcessor(s), 20, 30, 8, 255);
			disc(stack.getProcessor(s), 44, 30, 8, 255);
		}
		ImagePlus imp = show("mask", stack);
		IJ.run(imp, "Distance Dilation", "distance=10 stack");
		for (int s = 1; s <= 2; s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s);
			// The discs end at x 28 and 36: dilating by 10 reaches y 30 + 8 + 10 = 48 below the
			// left disc, and at y 30 both reach x 32, which stays 0 as the line between them.
			assertEquals(255, ip.get(20, 47));
			assertEquals(0, ip.get(20, 51));
			assertEquals(255, ip.get(30, 30));
			assertEquals(255, ip.get(34, 30));
			assertEquals(0, ip.get(32, 30));
		}
	}

	@Test
	public void distanceErosionShowsTheErodedObject() {
		ByteProcessor ip = new ByteProcessor(50, 50);
		disc(ip, 25, 25, 12, 255);
		show("mask", new ImagePlus("", ip).getStack());
		IJ.run("Distance Erosion", "distance=5");
		ImageProcessor eroded = newest().getProcessor();
		assertEquals(255, eroded.get(25, 25));
		// Radius 12 eroded by 5 leaves about 7: 6 pixels from the centre survives, 10 does not.
		assertEquals(255, eroded.get(25, 31));
		assertEquals(0, eroded.get(25, 35));
	}

	@Test
	public void netConstructorLabelsAndConnectsASkeleton() {
		ByteProcessor ip = new ByteProcessor(60, 60);
		// A one-pixel cross meeting at (30, 30); the junction must be connected and the far corner
		// (5, 5) stays empty.
		rect(ip, 10, 30, 40, 1, 255);
		rect(ip, 30, 10, 1, 40, 255);
		show("skeleton", new ImagePlus("", ip).getStack());
		IJ.run("Net Constructor", "");
		assertTrue(image("label") != null);
		ImageProcessor connected = image("connected").getProcessor();
		assertTrue(connected.get(30, 30) != 0);
		assertEquals(0, connected.get(5, 5));
	}

	@Test
	public void perObjectConvexHullFillsEachObjectsHull() {
		ImageStack stack = byteStack(100, 50, 2);
		for (int s = 1; s <= 2; s++) {
			ell(stack.getProcessor(s), 5, 10);
			ell(stack.getProcessor(s), 55, 10);
		}
		ImagePlus imp = show("mask", stack);
		IJ.run(imp, "Per Object Convex Hull", "stack");
		for (int s = 1; s <= 2; s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s);
			// inside each hull, off the L
			assertEquals(255, ip.get(15, 20));
			assertEquals(255, ip.get(65, 20));
			// outside the hulls: past the diagonal, and between the objects
			assertEquals(0, ip.get(25, 30));
			assertEquals(0, ip.get(45, 12));
		}
	}

	@Test
	public void shareBorderShowsTheLineBetweenTouchingObjects() {
		ByteProcessor ip = new ByteProcessor(60, 40);
		// The squares span x 10..29 and 31..50, leaving one empty column at x 30 where the shared
		// border is drawn.
		rect(ip, 10, 10, 20, 20, 255);
		rect(ip, 31, 10, 20, 20, 255);
		show("mask", new ImagePlus("", ip).getStack());
		IJ.run("Share Border", "");
		ImageProcessor border = newest().getProcessor();
		assertEquals(255, border.get(30, 20));
		assertEquals(0, border.get(20, 20));
		assertEquals(0, border.get(5, 5));
	}

	@Test
	public void skeletonReconstructionShowsBorders() {
		ByteProcessor ip = new ByteProcessor(60, 60);
		rect(ip, 10, 30, 40, 1, 255);
		rect(ip, 30, 10, 1, 40, 255);
		ImagePlus skel = show("skeleton", new ImagePlus("", ip).getStack());
		IJ.run("Skeleton Reconstruction", "");
		ImagePlus result = newest();
		// Only checks that a new image of the input's width appears, not its pixels.
		assertTrue(result != skel);
		assertEquals(60, result.getWidth());
	}

	@Test
	public void concaveDetectorFindsTheConcaveCorner() {
		ByteProcessor ip = new ByteProcessor(60, 60);
		ell(ip, 10, 10);
		ImagePlus outline = new ImagePlus("", ip);
		// Outline makes the L a one-pixel contour for the detector; its hull diagonal is x + y =
		// 48, so (15, 15) lies about 12.7 inside it and (24, 15) about 6.4, while (10, 25) and
		// (20, 10) lie on hull edges.
		IJ.run(outline, "Outline", "");
		show("outline", outline.getStack());
		IJ.run("Concave Detector", "");
		ResultsTable rt = ResultsTable.getResultsTable("result");
		assertTrue(rt.size() > 50);
		// the concave corner of the L lies deep inside its hull, the outer edges on it
		assertTrue(dist(rt, 15, 15) >= 4);
		assertTrue(dist(rt, 24, 15) >= 4);
		assertTrue(dist(rt, 10, 25) <= 1);
		assertTrue(dist(rt, 20, 10) <= 1);
	}

	/** The distance listed for the contour point nearest to (x, y). */
	private static double dist(ResultsTable rt, int x, int y) {
		// A linear scan; on a tie the earlier row is kept.
		int nearest = 0;
		for (int i = 0; i < rt.size(); i++)
			if (Math.hypot(rt.getValue("x", i) - x, rt.getValue("y", i) - y)
					< Math.hypot(rt.getValue("x", nearest) - x, rt.getValue("y", nearest) - y)) nearest = i;
		return rt.getValue("dist", nearest);
	}
}
