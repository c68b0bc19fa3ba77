package DImage.Masking;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.ImageCalculator;
import ij.process.ImageProcessor;

public class SZ_Segment {
	public boolean equalize = true;
	public double gsize = 4;
	public double rsize = 512;
	public double lseed = 10;
	public double hseed = 50;
	public double lowbound = 0.6;
	public double highbound = 0.8;
	public double minstd = 5;

	public ImageProcessor segment(ImageProcessor engIP, ImageProcessor regionIP){
		try {
			ImageCalculator cal = new ImageCalculator();
			RegionBasedMaskingMT masker = new RegionBasedMaskingMT();
			masker.equalize = equalize;
			masker.gsize = gsize;
			masker.rsize = rsize;
			masker.lseed = lseed;
			masker.hseed = hseed;
			masker.lowbound = lowbound;
			masker.highbound = highbound;
			masker.minstd = minstd;

			// Masking duplicates each slice, so the mask is built from the region before it is
			// inverted below; the inverted region is a copy, so the caller's stays as it was.
			ImagePlus engIPlus = new ImagePlus("", engIP);
			ImagePlus regionIPlus = new ImagePlus("", regionIP.duplicate());

			ImagePlus binIPlus = masker.masking(engIPlus, regionIPlus);

			// These binary commands rely on blackBackground, which the masker constructor sets to
			// true.
			IJ.run(binIPlus, "Close-", "");
			IJ.run(binIPlus, "Fill Holes", "");

			// Inverted, the outside of the region is white, so subtracting it clears mask pixels
			// outside the region.
			IJ.run(regionIPlus, "Invert", "");
			cal.run("Subtract", binIPlus, regionIPlus);

			return binIPlus.getProcessor();
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}


	}
}
