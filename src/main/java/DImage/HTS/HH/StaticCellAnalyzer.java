/*
 * Masks one image with a WMCMaskingMT and saves the result. displayGUI reads every parameter from
 * a dialog into the public fields and copies them onto the shared masker, so it must be called
 * before run for the dialog values and outputfolder to apply. run builds a Task on the image,
 * which duplicates it, masks the copy, writes it as a TIFF into outputfolder and shows it.
 */
package DImage.HTS.HH;

import DImage.Masking.WMCMaskingMT;
import DImage.Utility.NotGrayScaleImageException;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;

import java.util.concurrent.ExecutionException;

/**
 * <p>
 * Title: StaticCellAnalyzer
 * </p>
 */
public class StaticCellAnalyzer implements IFAnalyzer {

	/**
	 * Preprocessing Parameters
	 */
	public double noise = 10;

	/**
	 * WMC Segmentation
	 */
	public double lseed = 10;
	public double hseed = 50;
	public double lowbound = 0.6;
	public double highbound = 0.8;
	public double gsize = 2.0;
	public double rsize = 256.0;
	public boolean paraboloid = false;
	public boolean equalize = false;
	public double minstd = 0.2;

	public String outputfolder;
	private String sep = System.getProperty("file.separator");

	/**
	 * One masker is shared by every Task of this analyzer, and only displayGUI updates its
	 * parameters.
	 */
	private final WMCMaskingMT masker = new WMCMaskingMT();

	public boolean displayGUI() throws Exception {
		GenericDialog gd = new GenericDialog("Params");
		gd.addStringField("output_folder", "");
		gd.addNumericField("g_size", gsize, 2);
		gd.addNumericField("r_size", rsize, 2);
		gd.addNumericField("noise", this.noise, 0);
		gd.addNumericField("low_seed", this.lseed, 0);
		gd.addNumericField("high_seed", this.hseed, 0);
		gd.addNumericField("low_bound", this.lowbound, 2);
		gd.addNumericField("high_bound", this.highbound, 2);
		gd.addNumericField("min_std", this.minstd, 2);
		gd.addCheckbox("is_equalize", this.equalize);
		gd.addCheckbox("use_paraboloid", this.paraboloid);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return false;
		}

		// The getNext calls must follow the order in which the fields were added; reordering
		// either list silently swaps values.
		this.outputfolder = gd.getNextString();
		this.gsize = gd.getNextNumber();
		this.rsize = gd.getNextNumber();
		this.noise = gd.getNextNumber();
		this.lseed = gd.getNextNumber();
		this.hseed = gd.getNextNumber();
		this.lowbound = gd.getNextNumber();
		this.highbound = gd.getNextNumber();
		this.minstd = gd.getNextNumber();
		this.equalize = gd.getNextBoolean();
		this.paraboloid = gd.getNextBoolean();

		// Only these copies reach the masker; changing the public fields after displayGUI does not
		// change its settings.
		this.masker.gsize = this.gsize;
		this.masker.rsize = this.rsize;
		this.masker.noise = this.noise;
		this.masker.lseed = this.lseed;
		this.masker.hseed = this.hseed;
		this.masker.lowbound = this.lowbound;
		this.masker.highbound = this.highbound;
		this.masker.minstd = this.minstd;
		this.masker.equalize = this.equalize;
		this.masker.paraboloid = this.paraboloid;

		return true;
	}

	public boolean run(ImagePlus img) throws Exception {
		StaticCellAnalyzer.Task newTask = new Task(img);
		// Calling run rather than start executes the Task on this thread, so this method returns
		// after the save; it returns true even when masking failed inside the Task.
		newTask.run();
		return true;
	}

	class Task extends Thread {

		private ImagePlus img;

		public Task(ImagePlus img) {
			super(img.getTitle());
			this.img = img;
		}

		public void run() {
			UtilityFunction uf = new UtilityFunction();
			ImagePlus binIPlus = uf.DuplicateImagePlus(this.img);

			try {
				// The masker receives the duplicate, not img; any caught exception skips the save
				// and show below.
				binIPlus = masker.masking(binIPlus);
				// With outputfolder "/out", separator "/" and title "a.tif", the mask is written
				// to /out/a.tif_wmc_mask.tif.
				IJ.saveAs(binIPlus, "TIFF", outputfolder + sep + this.img.getTitle()
						+ "_wmc_mask.tif");
				binIPlus.show();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (NotGrayScaleImageException e) {
				e.printStackTrace();
			}
		}

	}
}
