/*
 * Checks helper classes on small inputs: numbered file names, RGB channel extraction, trajectory
 * drawing across null gaps, and the motion of a lone virtual cell.
 */
package DImage.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.process.ColorProcessor;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.Test;

import DImage.MetaType.LabeledObject;
import DImage.TrajectoryVisualizationTool.TrajectoryVisualizationTool;
import DImage.VirtualCell.VirtualCell;
import testsupport.IJTestSupport;

/** File names, channels, trajectory drawing and virtual cells that the jobs rest on. */
public class UtilityTest extends IJTestSupport {

	@Test
	public void numberedNamesShareOneWidth() {
		UtilityFunction uf = new UtilityFunction();
		String[] names = uf.filenameGenerator("f<%number%>.tif", 9, 10, true);
		// Both numbers are padded to the width of the largest, 10, so 9 becomes 09.
		assertArrayEquals(new String[] { "f09.tif", "f10.tif" }, names);
		assertEquals("000", uf.convertNumberWithZero(0, 3));
		assertEquals("007", uf.convertNumberWithZero(7, 3));
	}

	@Test
	public void channelKeepsItsValues() {
		ColorProcessor rgb = new ColorProcessor(4, 4);
		rgb.setColor(new java.awt.Color(200, 100, 50));
		rgb.fill();
		ChannelFilter cf = new ChannelFilter();
		// Channel 1 returns the red 200 and channel 3 the blue 50, unchanged.
		assertEquals(200, cf.getChannelProcessor(rgb, 1).get(1, 1));
		assertEquals(50, cf.getChannelProcessor(rgb, 3).get(1, 1));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void trajectoriesWithGapsAreDrawnFromTheirFirstObject() {
		ArrayList<LabeledObject> gap = new ArrayList<LabeledObject>(), nulls = new ArrayList<LabeledObject>();
		gap.add(new LabeledObject(new int[][] { { 5, 5 } }, new int[] { 1 }, 0, 0, 0, 40, 40));
		// A null marks frame 1 as having no object, and the second path holds only a null.
		gap.add(null);
		gap.add(new LabeledObject(new int[][] { { 9, 5 } }, new int[] { 1 }, 0, 2, 0, 40, 40));
		gap.add(new LabeledObject(new int[][] { { 19, 5 } }, new int[] { 1 }, 0, 3, 0, 40, 40));
		nulls.add(null);
		TrajectoryVisualizationTool tool = new TrajectoryVisualizationTool(new ArrayList[] { gap, nulls }, byteStack(40, 40, 4));
		// shifted, the path starts at the centre (19, 19): its last step runs from x 23 to 33
		ColorProcessor shifted = (ColorProcessor) tool.displayAllTrajectory(true);
		// The 0xffffff mask drops the alpha byte. x 22 lies between the first object and the one
		// after the gap and must stay black, while x 28 lies on the last step.
		assertEquals(0, shifted.get(22, 19) & 0xffffff);
		assertEquals(true, (shifted.get(28, 19) & 0xffffff) != 0);
	}

	@Test
	public void aCellWithNoOtherCellStaysWhereItIs() {
		VirtualCell cell = new VirtualCell(30, 40, 5, 1, 3, 4, 6, 0, 100, 100);
		Vector list = new Vector();
		list.add(cell);
		// With the cell as the list's only entry, h and k must keep the constructor's 30 and 40.
		cell.selfMotion(list, true, 0, 100, 100);
		assertEquals(30, cell.h);
		assertEquals(40, cell.k);
	}
}
