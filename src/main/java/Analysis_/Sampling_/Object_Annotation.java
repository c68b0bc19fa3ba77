/*
 * Lets a user inspect labeled objects in an 8-bit image or stack by clicking. setup labels the
 * connected objects of every slice with the multithreaded two-pass labeler and turns them into
 * per-slice label maps. run then registers this instance as a mouse listener on the image canvas.
 * From then on, mousePressed turns each click into image coordinates, looks up the label in the
 * current slice's map and logs it. A Control-click on an object also adds its area and mass centre
 * to the results table. setup must come before run, and both before any click, because
 * mousePressed reads the maps, image and canvas they set.
 */
package Analysis_.Sampling_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.measure.ResultsTable;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

public class Object_Annotation implements PlugInFilter, MouseListener, MouseMotionListener {
	DImageMeasurement ameas = new DImageMeasurement();

	ResultsTable rt;

	ImagePlus img;

	ImageCanvas canvas;

	/**
	 * One list of labeled objects per slice, indexed by slice number minus one. Label n is element
	 * n - 1.
	 */
	ArrayList<LabeledObject>[] allobjs;

	/**
	 * One label map per slice, indexed [x][y], holding 0 for background.
	 */
	ArrayList<int[][]> allmaps;

	@Override
	public void mouseDragged(MouseEvent event) {
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Appends the names of the set modifiers with no separator: Shift alone gives "[Shift]", and
	 * Shift with Control gives "[ShiftControl]". Flags of 0 return an empty string. Nonzero flags
	 * with none of these four bits give "[]". A right button sets the META bit.
	 */
	public static String modifiers(int flags) {
		String s = "[";
		if (flags == 0)
			return "";
		if ((flags & InputEvent.SHIFT_MASK) != 0)
			s += "Shift";
		if ((flags & InputEvent.CTRL_MASK) != 0)
			s += "Control";
		if ((flags & InputEvent.META_MASK) != 0)
			s += "Meta (right button)";
		if ((flags & InputEvent.ALT_MASK) != 0)
			s += "Alt";
		s += "]";
		if (s.equals("[ ]"))
			s = "[no modifiers]";
		return s;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();

		// offScreenX and offScreenY turn window coordinates into image pixel coordinates, taking
		// zoom and scrolling into account.
		int offscreenX = canvas.offScreenX(x);
		int offscreenY = canvas.offScreenY(y);

		int ss = img.getCurrentSlice();

		// Slices are 1-based and the lists 0-based. The map is indexed [x][y], and labels start at
		// 1, hence objind - 1; a background pixel (label 0) has no object.
		int[][] map = allmaps.get(ss - 1);
		int objind = map[offscreenX][offscreenY];
		LabeledObject obj = objind > 0 ? allobjs[ss - 1].get(objind - 1) : null;

		String mod = modifiers(e.getModifiers());

		// The exact "[Control]" match means the row is added only when Control is the only one of
		// the four modifiers set, and only over an object.
		if (mod.equals("[Control]") && obj != null) {
			rt.incrementCounter();
			rt.addValue("seq#", ss);
			rt.addValue("obj#", objind);
			rt.addValue("size", ameas.AreaOfObject(obj));
			rt.addValue("mcx", ameas.MassCenterX(obj));
			rt.addValue("mcy", ameas.MassCenterY(obj));
			rt.show("Results");
		}

		// x, y, slice, object index
		IJ.log(offscreenX + "," + offscreenY + "," + ss + "," + objind);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}

	@Override
	public void run(ImageProcessor ip) {
		ImageWindow win = img.getWindow();
		canvas = win.getCanvas();
		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
	}

	@Override
	public int setup(String arg, ImagePlus img) {
		rt = new ResultsTable();
		rt.show("Results");
		this.img = img;
		int imgWidth = this.img.getWidth();
		int imgHeight = this.img.getHeight();
		IJ.log("Starting Object Labeling...");
		TwoPassLabelingMT tplmt = new TwoPassLabelingMT();
		try {
			// The same image serves as both the image to label and the intensity source, with no
			// object filters. If scan throws, the trace is printed and setup goes on.
			allobjs = tplmt.scan(img, img, new IFObjectFilter[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		allmaps = TwoPassLabelingMT.toLabelArray(allobjs, imgWidth, imgHeight);
		IJ.log("Done.");
		// Limits the plugin to 8-bit grayscale images.
		return DOES_8G;
	}
}
