package Analysis_.Image_Tool;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import org.junit.Test;

import testsupport.IJTestSupport;

public class ImageToolTest extends IJTestSupport {

	private ImagePlus numberedStack(String title, int slices) {
		ImageStack stack = byteStack(8, 8, slices);
		for (int i = 1; i <= slices; i++) stack.getProcessor(i).set(i * 10);
		return show(title, stack);
	}

	@Test
	public void stackReverseCopiesSlicesLastToFirst() {
		IJ.run(numberedStack("movie", 3), "Stack Reverse", "");
		ImageStack out = image("movie+reversed").getStack();
		assertEquals(3, out.getSize());
		assertEquals(30, out.getProcessor(1).get(0, 0));
		assertEquals(10, out.getProcessor(3).get(0, 0));
	}

	@Test
	public void imageSubsampleTakesEveryStepthSlice() {
		IJ.run(numberedStack("movie", 10), "Image Subsample", "start=1 end=10 step=3");
		ImageStack out = image("movie_subsampled").getStack();
		assertEquals(4, out.getSize());
		assertEquals(10, out.getProcessor(1).get(0, 0));
		assertEquals(40, out.getProcessor(2).get(0, 0));
		assertEquals(100, out.getProcessor(4).get(0, 0));
	}
}
