/*
 * Checks the connected-component labelers and the masking classes on small synthetic images.
 * edgeMask and sizes drive the labeling test, which compares only sorted object sizes, so label
 * order does not matter. oneDiscThenBlank and assertDiscThenBlank drive every masker, and each
 * call gets a freshly built image. The last two tests check two things: segmenting leaves its
 * region input as it was, and cytoplasm masking gives null when the nucleus images have fewer
 * slices than the cytoplasm stack.
 */
package DImage.Masking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import DImage.CP.CytoNCMask;
import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;
import testsupport.IJTestSupport;

/** The labeling and masking rules the segmentation and tracking jobs rest on. */
public class MaskingAndLabelingTest extends IJTestSupport {

	/** An object in the corner (3 pixels), one in the last column (1 pixel) and a diagonal pair. */
	private static ImagePlus edgeMask() {
		ImageStack mask = byteStack(10, 8, 1);
		ImageProcessor ip = mask.getProcessor(1);
		// The corner object is (0,0), (1,0) and (0,1); (9,4) is a single pixel on the right edge;
		// (4,4) and (5,5) touch only diagonally.
		for (int[] p : new int[][] { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 9, 4 }, { 4, 4 }, { 5, 5 } }) ip.set(p[0], p[1], 255);
		return new ImagePlus("mask", mask);
	}

	private static int[] sizes(ArrayList<LabeledObject> objs) {
		int[] sizes = new int[objs.size()];
		// An object's size is its pixel count, the length of binary; sorting removes each
		// labeler's own ordering.
		for (int i = 0; i < sizes.length; i++) sizes[i] = objs.get(i).binary.length;
		java.util.Arrays.sort(sizes);
		return sizes;
	}

	@Test
	public void labelingKeepsEdgePixelsAndJoinsDiagonalsOnlyWhenAsked() throws Exception {
		ImagePlus mask = edgeMask();
		ImageProcessor ip = mask.getProcessor();
		IFObjectFilter[] none = new IFObjectFilter[0];
		for (boolean conn8 : new boolean[] { true, false }) {
			// 8-connectivity joins the diagonal pair, giving sizes 1, 2 and 3, while
			// 4-connectivity splits it into 1, 1, 1 and 3; edge pixels count in both.
			int[] expected = conn8 ? new int[] { 1, 2, 3 } : new int[] { 1, 1, 1, 3 };
			org.junit.Assert.assertArrayEquals(expected, sizes(new TwoPassLabeling().scan(ip, ip, 0, 0, none, conn8)));
			org.junit.Assert.assertArrayEquals(expected, sizes(new TwoPassLabelingMT().scan(ip, ip, 0, 0, none, conn8)));
			// The stack form returns one list per slice, and [0] is slice 1.
			org.junit.Assert.assertArrayEquals(expected, sizes(new TwoPassLabelingMT().scan(mask, mask, none, conn8)[0]));
		}
		File dir = folder("objects");
		// The collection is expected to join diagonal pixels, as in the 8-connected case.
		org.junit.Assert.assertArrayEquals(new int[] { 1, 2, 3 }, sizes(new ObjectCollection(mask, mask, none, dir.getPath()).getobjs(0)));
	}

	/** Slice 1: one bright disc on black; slice 2: black. */
	private static ImagePlus oneDiscThenBlank() {
		ImageStack stack = byteStack(64, 64, 2);
		// A disc of radius 10 at grey 200, blurred with sigma 1.5 so that its edge is soft.
		disc(stack.getProcessor(1), 30, 32, 10, 200);
		stack.getProcessor(1).blurGaussian(1.5);
		return new ImagePlus("disc", stack);
	}

	private static void assertDiscThenBlank(ImagePlus mask) {
		assertNotNull(mask);
		assertEquals(255, mask.getStack().getProcessor(1).get(30, 32));
		assertEquals(0, mask.getStack().getProcessor(1).get(3, 3));
		// Slice 2's maximum must be 0: nothing may be masked on a blank slice.
		assertEquals(0, new ij.process.StackStatistics(new ImagePlus("", mask.getStack().getProcessor(2))).max, 0);
	}

	@Test
	public void maskersKeepALoneObjectAndLeaveABlankSliceEmpty() throws Exception {
		assertDiscThenBlank(new WMCMaskingMT().masking(oneDiscThenBlank()));
		ImagePlus imp = oneDiscThenBlank();
		assertDiscThenBlank(new WMCCMaskingMT().masking(imp, imp, imp));
		imp = oneDiscThenBlank();
		// a region over the whole first slice, none on the second
		ImagePlus region = new ImagePlus("region", byteStack(64, 64, 2));
		// All of slice 1 lies inside the region, and slice 2 stays 0.
		region.getStack().getProcessor(1).set(255);
		assertDiscThenBlank(new RegionBasedMaskingMT().masking(imp, region));
		// the adhesion maskers with a rolling ball larger than the disc, weights adapted to std
		imp = oneDiscThenBlank();
		MAMaskingMT ma = new MAMaskingMT(imp);
		// rsize 50 is larger than the disc's radius of 10.
		ma.rsize = 50;
		ma.stdadapt = true;
		assertDiscThenBlank(ma.masking(imp));
		imp = oneDiscThenBlank();
		MAMasking single = new MAMasking(imp);
		single.rsize = 50;
		assertDiscThenBlank(single.masking(imp));
		imp = oneDiscThenBlank();
		assertDiscThenBlank(new PropagationMaskingMT(oneDiscThenBlank(), imp).masking());
		imp = oneDiscThenBlank();
		assertDiscThenBlank(new PropagationMasking(oneDiscThenBlank(), imp).masking(imp));
	}

	@Test
	public void regionSegmentLeavesTheCallersRegionAsItWas() {
		ImagePlus imp = oneDiscThenBlank();
		ImageProcessor region = imp.getStack().getProcessor(2);
		region.set(255);
		new SZ_Segment().segment(imp.getStack().getProcessor(1), region);
		// region was 255 everywhere, so a 255 still at (5,5) shows that segment did not write into
		// it.
		assertEquals(255, region.get(5, 5));
	}

	@Test
	public void cytoMaskingGivesNoStackWhenASliceFails() {
		// nucleus mask and gray of one slice for a cytoplasm stack of two: the second slice fails
		ImageStack cyto = byteStack(64, 64, 2);
		for (int s = 1; s <= 2; s++) disc(cyto.getProcessor(s), 30, 32, 16, 120);
		ImageProcessor nc = byteStack(64, 64, 1).getProcessor(1);
		// A nucleus of radius 6 inside the cytoplasm disc of radius 16, on a single slice.
		disc(nc, 30, 32, 6, 255);
		ImagePlus ncIPlus = new ImagePlus("nc", nc);
		// The second cytoplasm slice has no matching nucleus slice, and the expected result is
		// null rather than a partial stack.
		assertNull(new CytoNCMask().masking(ncIPlus, ncIPlus, new ImagePlus("cyto", cyto)));
	}
}
