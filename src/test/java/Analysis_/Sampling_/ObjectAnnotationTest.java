package Analysis_.Sampling_;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;

import org.junit.Test;

import testsupport.IJTestSupport;

public class ObjectAnnotationTest extends IJTestSupport {

	@Test
	public void objectAnnotationListsTheObjectsControlClickedOn() throws Exception {
		ImageStack mask = byteStack(80, 60, 1);
		disc(mask.getProcessor(1), 20, 20, 6, 255);
		disc(mask.getProcessor(1), 55, 35, 9, 255);
		ImagePlus imp = new ImagePlus("objects", mask);
		// a user clicks in ImageJ itself, whose "Results" window shows the rows
		if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
		// the clicks need the image in a window of its own
		ij.macro.Interpreter.batchMode = false;
		ij.gui.ImageWindow win = new ij.gui.ImageWindow(imp);
		try {
			IJ.run(imp, "Object Annotation", "");
			java.awt.Canvas canvas = win.getCanvas();
			// clicks arrive on the event dispatch thread, as a user's do; the first is on background
			java.awt.EventQueue.invokeAndWait(() -> {
				for (int[] p : new int[][] { { 5, 5 }, { 55, 35 }, { 20, 20 }, { 56, 36 } }) {
					int mods = p[0] == 56 ? 0 : java.awt.event.InputEvent.CTRL_DOWN_MASK;
					canvas.dispatchEvent(new java.awt.event.MouseEvent(canvas, java.awt.event.MouseEvent.MOUSE_PRESSED,
							System.currentTimeMillis(), mods, p[0], p[1], 1, false));
				}
			});
			ResultsTable rt = ResultsTable.getResultsTable();
			assertEquals(2, rt.size());
			assertEquals(253, rt.getValue("size", 0), 0);
			assertEquals(55, rt.getValue("mcx", 0), 1e-9);
			assertEquals(20, rt.getValue("mcy", 1), 1e-9);
		} finally {
			imp.changes = false;
			win.close();
			ij.macro.Interpreter.batchMode = true;
		}
	}
}
