package testsupport;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the job tests: ImageJ's command table is filled from the packaged plug-ins
 * (-Dplugins.dir); the jobs run as in a batch-mode macro, each test starting with no image open
 * and "Black background" on.
 */
public abstract class IJTestSupport {

	/**
	 * Fills ImageJ's command table once, as its start does before any plug-in runs; else a job's
	 * threads that run commands at once each begin to fill it, and one may not find its command.
	 */
	@BeforeClass
	public static void startImageJ() {
		IJ.run("Close All");
	}

	@Before
	public void setUpImageJ() {
		Interpreter.batchMode = true;
		Prefs.blackBackground = true;
		// file names without a folder are found in the working directory, as at start
		ij.io.OpenDialog.setDefaultDirectory(new File("").getAbsolutePath() + File.separator);
		closeImages();
	}

	@After
	public void closeImages() {
		int[] ids = WindowManager.getIDList();
		if (ids != null) for (int id : ids) {
			ImagePlus imp = WindowManager.getImage(id);
			imp.changes = false;
			imp.close();
		}
	}

	/** An empty 8-bit stack of the given size. */
	public static ImageStack byteStack(int width, int height, int slices) {
		ImageStack stack = new ImageStack(width, height);
		for (int i = 0; i < slices; i++) stack.addSlice(new ByteProcessor(width, height));
		return stack;
	}

	/** Fills a rectangle of the given value. */
	public static void rect(ImageProcessor ip, int x, int y, int width, int height, double value) {
		ip.setRoi(x, y, width, height);
		ip.setValue(value);
		ip.fill();
		ip.resetRoi();
	}

	/** Fills a disc of the given value. */
	public static void disc(ImageProcessor ip, int cx, int cy, int r, double value) {
		for (int y = cy - r; y <= cy + r; y++)
			for (int x = cx - r; x <= cx + r; x++)
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) ip.putPixelValue(x, y, value);
	}

	/**
	 * Blobs on a dim, slightly noisy background: slice s holds discs at (24+2s, 28), (66, 60+s)
	 * and (28, 72), of intensity 150, 190 and 120 (times 100 for 16-bit).
	 */
	public static ImageStack blobs(int slices, int bitDepth) {
		ImageStack stack = new ImageStack(96, 96);
		java.util.Random rand = new java.util.Random(3);
		for (int s = 1; s <= slices; s++) {
			ImageProcessor ip = new ij.process.FloatProcessor(96, 96);
			for (int i = 0; i < 96 * 96; i++) ip.setf(i, 15 + rand.nextInt(6));
			disc(ip, 24 + 2 * s, 28, 11, 150);
			disc(ip, 66, 60 + s, 13, 190);
			disc(ip, 28, 72, 9, 120);
			ip.blurGaussian(1.5);
			if (bitDepth == 16) ip.multiply(100);
			stack.addSlice(bitDepth == 16 ? ip.convertToShort(false) : ip.convertToByte(false));
		}
		return stack;
	}

	/**
	 * Saves an image under a Windows name that the code opens. ImageJ reads such a name as the
	 * file of that whole name (for its type) and as a file in the folder named up to the last
	 * backslash (for its pixels), so both are made in the working directory.
	 */
	public static void saveWindowsNamed(ImagePlus imp, String name) {
		int cut = name.lastIndexOf('\\') + 1;
		new File(name.substring(0, cut)).mkdirs();
		IJ.saveAsTiff(imp, new File(name).getAbsolutePath());
		IJ.saveAsTiff(imp, new File(name.substring(0, cut), name.substring(cut)).getAbsolutePath());
	}

	public interface Program {
		void run() throws Exception;
	}

	/** What a program prints. */
	public static String output(Program program) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			program.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}

	/** The image shown last. */
	public static ImagePlus newest() {
		int[] ids = WindowManager.getIDList();
		int min = 0;
		for (int id : ids) min = Math.min(min, id);
		return WindowManager.getImage(min);
	}

	/** Shows an image the way a user opens one. */
	public static ImagePlus show(String title, ImageStack stack) {
		ImagePlus imp = new ImagePlus(title, stack);
		imp.show();
		return imp;
	}

	/** The open image of that title, or null. */
	public static ImagePlus image(String title) {
		return WindowManager.getImage(title);
	}

	/** A fresh folder under the working directory. */
	public static File folder(String name) {
		File dir = new File(name).getAbsoluteFile();
		deleteTree(dir);
		dir.mkdirs();
		return dir;
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteTree(c);
		f.delete();
	}

	/**
	 * Answers the next file chooser the way a user would: goes to the folder, selects the files
	 * and approves. Runs in the background until the chooser appears.
	 */
	public static Thread answerChooser(final File dir, final String... names) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				long end = System.currentTimeMillis() + 300000;
				while (System.currentTimeMillis() < end) {
					for (Window w : Window.getWindows()) {
						final JFileChooser fc = w.isShowing() ? find(w) : null;
						if (fc == null) continue;
						try {
							EventQueue.invokeAndWait(new Runnable() {
								public void run() {
									File[] files = new File[names.length];
									for (int i = 0; i < names.length; i++) files[i] = new File(dir, names[i]);
									fc.setCurrentDirectory(dir);
									fc.setSelectedFiles(files);
									fc.approveSelection();
								}
							});
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						return;
					}
					IJ.wait(100);
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Answers the next dialog that has a button of that label by pressing it, as a user would,
	 * again until the dialog has closed.
	 */
	public static Thread pressButton(final String label) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				long end = System.currentTimeMillis() + 300000;
				Window pressed = null;
				while (System.currentTimeMillis() < end && (pressed == null || pressed.isShowing())) {
					for (Window w : Window.getWindows()) {
						final java.awt.Button b = w.isShowing() ? findButton(w, label) : null;
						if (b == null) continue;
						pressed = w;
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								for (java.awt.event.ActionListener l : b.getActionListeners())
									l.actionPerformed(new java.awt.event.ActionEvent(b, java.awt.event.ActionEvent.ACTION_PERFORMED, label));
							}
						});
					}
					IJ.wait(300);
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Answers ImageJ dialogs as a user would, in the order given: each entry is the dialog's title,
	 * then what to type into its text fields (numeric fields first, then string fields; null keeps
	 * a field) and "true"/"false" for its checkboxes after them; then it presses OK.
	 */
	public static Thread answerDialogs(final String[]... dialogs) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				for (final String[] answer : dialogs) {
					long end = System.currentTimeMillis() + 300000;
					ij.gui.GenericDialog found = null;
					while (found == null && System.currentTimeMillis() < end) {
						for (Window w : Window.getWindows())
							if (w instanceof ij.gui.GenericDialog && w.isShowing() && answer[0].equals(((ij.gui.GenericDialog) w).getTitle()))
								found = (ij.gui.GenericDialog) w;
						IJ.wait(100);
					}
					if (found == null) return;
					final ij.gui.GenericDialog gd = found;
					try {
						EventQueue.invokeAndWait(new Runnable() {
							public void run() {
								java.util.List<Object> fields = new java.util.ArrayList<Object>();
								for (java.util.Vector<?> v : new java.util.Vector<?>[] { gd.getNumericFields(), gd.getStringFields(), gd.getCheckboxes() })
									if (v != null) fields.addAll(v);
								for (int i = 1; i < answer.length && i - 1 < fields.size(); i++) {
									Object f = fields.get(i - 1);
									if (answer[i] == null) continue;
									if (f instanceof java.awt.TextField) ((java.awt.TextField) f).setText(answer[i]);
									else ((java.awt.Checkbox) f).setState(Boolean.parseBoolean(answer[i]));
								}
							}
						});
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					Thread ok = pressButton("OK");
					try {
						ok.join();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Runs a command whose dialog is canceled, or that shows an error: ImageJ then ends the
	 * calling macro, here the test's run.
	 */
	public static void runEnded(String command, String options) {
		try {
			IJ.run(command, options);
		} catch (RuntimeException e) {
			if (!ij.Macro.MACRO_CANCELED.equals(e.getMessage())) throw e;
		}
	}

	/** Runs a command that tells the user what is wrong: ImageJ's last error message holds this text. */
	public static void assertMessage(String text, String command, String options) {
		runEnded(command, options);
		String message = IJ.getErrorMessage();
		org.junit.Assert.assertTrue(message, message != null && message.contains(text));
	}

	private static java.awt.Button findButton(Component c, String label) {
		if (c instanceof java.awt.Button && label.equals(((java.awt.Button) c).getLabel().trim())) return (java.awt.Button) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				java.awt.Button b = findButton(child, label);
				if (b != null) return b;
			}
		return null;
	}

	private static JFileChooser find(Component c) {
		if (c instanceof JFileChooser) return (JFileChooser) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JFileChooser fc = find(child);
				if (fc != null) return fc;
			}
		return null;
	}
}
