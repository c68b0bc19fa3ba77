package DImage.Masking;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Maths.PRTool.KMeanClustering;
import DImage.MetaType.LabeledObject;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.filter.MaximumFinder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * MA masking is a weighted KMC masking method that takes every image as input.
 * Each slice is split into objects by a maxima watershed and every qualified
 * object is binarized with a weighted K-means clustering of its intensities.
 */
public class MAMaskingMT implements IFObjectMasker {
	/**
	 * Dimensions and stack size of the stack given to the constructor. The per-slice statistics
	 * below are indexed against this stack.
	 */
	private int width;
	private int height;
	private int ss;

	// Prior informations. All this infomations will be calculated in constructor.
	private double allipstd[];
	private double allipmean[];
	private double sallipstd[];
	private double sallipmean[];
	private double maxipstd;
	private double minipstd;
	private double maxipmean;
	private double minipmean;
	private double meanipstd;
	private ImagePlus imp;

	/**
	 * Masks one slice. Each Masker has its own TwoPassLabeling, so several can run at once in the
	 * thread pool. gsize, rsize, noise and the other public fields are read when call() runs, not
	 * when the Masker is built.
	 */
	private class Masker implements Callable<ImageProcessor> {
		TwoPassLabeling tpl = new TwoPassLabeling();
		final ImageProcessor orgIP;

		public Masker(ImageProcessor orgIP) {
			this.orgIP = orgIP;
		}

		@Override
		public ImageProcessor call() throws Exception {
			// Prior information is already calculated in the constructor. Just need to
			// pick up the correct parameter that is suitable for current image.
			// For the ip parameter
			int slicenr = orgIP.getSliceNumber();
			int width = orgIP.getWidth();
			int height = orgIP.getHeight();
			KMeanClustering aKMean = new KMeanClustering();
			UtilityFunction aUF = new UtilityFunction();
			MaximumFinder aMaxFinder = new MaximumFinder();

			// Create preprocessed image plus, paying more to the highly contrasted region.
			ImagePlus waterIPlus = new ImagePlus("waterIPlus", orgIP.duplicate());
			// 1. Median filter to remove speckles
			IJ.run(waterIPlus, "Despeckle", "stack");
			// 2. Contrast enhancement
			IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0 normalize");
			// 3. Gaussian Blur
			IJ.run(waterIPlus, "Gaussian Blur...", "sigma=" + gsize + " stack");
			// 4. background subtraction
			IJ.run(waterIPlus, "Subtract Background...", "rolling=" + rsize + " stack");
			// 5. Contrast enhancement
			IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0 normalize");

			ImagePlus engIPlus = new ImagePlus("engIPlus", orgIP.duplicate());
			// 1. Median filter to remove speckles
			IJ.run(engIPlus, "Despeckle", "stack");
			// 2. Contrast enhancement
			IJ.run(engIPlus, "Enhance Contrast...", "saturated=0 normalize");
			// 3. Gaussian Blur
			IJ.run(engIPlus, "Gaussian Blur...", "sigma=" + gsize + " stack");
			// 4. background subtraction
			IJ.run(engIPlus, "Subtract Background...", "rolling=" + rsize + " stack");
			// 5. Contrast enhancement
			IJ.run(engIPlus, "Enhance Contrast...", "saturated=0 normalize");

			// 6. Watershed on the waterIPlus to split out target objects
			double ipmean = allipmean[slicenr - 1];
			double ipstd = allipstd[slicenr - 1];
			// Noise of water shed should be relative to the overall condition of the
			// object.
			// It should be smaller if the ip is not so bright.
			double wnoise = noise + noise * (((ipmean - minipmean) / (maxipmean - minipmean)) - 0.5);
			// Scales noise by where this slice's mean sits between the dimmest and brightest
			// slice. With noise = 10: the dimmest slice gets 5, a mid slice 10, the brightest 15.
			// If every slice has the same mean the ratio is 0/0 = NaN, so plain noise is used.
			if (Double.isNaN(wnoise)) {
				wnoise = noise;
			}
			// Output type 2 gives the watershed-segmented image. Its objects are then labelled
			// against the enhanced copy.
			ImageProcessor waterIP = aMaxFinder.findMaxima(waterIPlus.getProcessor(), wnoise, ImageProcessor.NO_THRESHOLD, MaximumFinder.SEGMENTED, false, false);

			// 1. Run KMC for two pass maximum with custumized weight
			// 2. Composite KMC binary image into an binary image Plus
			ArrayList<LabeledObject> objs = tpl.scan(waterIP, engIPlus.getProcessor(), 0, 0, new IFObjectFilter[] {},
					true);
			double allobjstd[] = new double[objs.size()];
			double allobjmean[] = new double[objs.size()];

			for (int z = 0; z < objs.size(); z++) {
				LabeledObject curObj = objs.get(z);
				allobjstd[z] = curObj.getStdInt();
				allobjmean[z] = curObj.getMeanInt();
			}

			// A slice with no region gives an empty mask.
			if (objs.isEmpty())
				return new ByteProcessor(width, height);
			double sallobjstd[] = allobjstd.clone();
			double sallobjmean[] = allobjmean.clone();
			Arrays.sort(sallobjstd);
			double maxobjstd = sallobjstd[allobjstd.length - 1];
			double minobjstd = sallobjstd[0];
			double medobjstd = sallobjstd[sallobjstd.length / 2];
			Arrays.sort(sallobjmean);
			double maxobjmean = sallobjmean[allobjmean.length - 1];
			double minobjmean = sallobjmean[0];
			double medobjmean = sallobjmean[sallobjmean.length / 2];

			// Calculate IP based seeds of KMC: like the noise above, from -flut/2 on the dimmest slice
			// to +flut/2 on the brightest, and the plain seeds when all slices share one mean.
			double clseed = lseed
					+ (lseed * flut * ((allipmean[slicenr - 1] - minipmean) / (maxipmean - minipmean) - 0.5));
			double chseed = hseed
					+ (hseed * flut * ((allipmean[slicenr - 1] - minipmean) / (maxipmean - minipmean) - 0.5));
			if (Double.isNaN(clseed)) {
				clseed = lseed;
				chseed = hseed;
			}

			// A new ByteProcessor is all zero, so pixels of skipped objects stay background.
			ByteProcessor bIP = new ByteProcessor(width, height);

			for (int z = 0; z < objs.size(); z++) {
				LabeledObject curObj = objs.get(z);
				double objstd = allobjstd[z];
				double objmean = allobjmean[z];
				double ipweight;
				double seeds[][] = new double[2][1];

				// Skip objects whose intensity spread or mean is too low relative to the slice.
				if (!(objstd >= ipstd * minstd && objmean >= ipmean * minstd)) {
					continue;
				}

				// Calculate seed for KMC
				ipweight = (ipmean - minipstd) / (maxipstd - minipstd);
				seeds[0][0] = clseed;
				seeds[1][0] = chseed;

				// Calculate weight for KMC
				double nweight = lowbound;
				if (stdadapt) {
					// Interpolates the weight by the object's std among all objects on this slice.
					// The lowest std gets lowbound (0.6) and the highest gets highbound (0.8).
					nweight = lowbound + (highbound - lowbound) * (objstd - minobjstd) / (maxobjstd - minobjstd);
				}
				// The two weights always sum to 1. The first pairs with seeds[0] and the second
				// with seeds[1].
				// objects of equal std give 0/0: the low bound is used
				if (Double.isNaN(nweight)) nweight = lowbound;
				double weights[] = new double[] { nweight, 1 - nweight };

				// Calculate dataset for KMC
				double dataset[][] = new double[curObj.intensity.length][1];
				for (int mc = 0; mc < curObj.intensity.length; mc++) {
					dataset[mc][0] = curObj.intensity[mc];
				}

				// aKMean is shared across objects, so its weights must be set before every run.
				aKMean.weights = weights;
				aKMean.KMeanClust(dataset, seeds);

				// labels[lc] is mapped to pixel curObj.binary[lc]. Both follow the order of
				// curObj.intensity used to build the dataset.
				int labels[] = aKMean.label;
				// Export the label back to the target IP.
				for (int lc = 0; lc < labels.length; lc++) {
					if (labels[lc] == 1) {
						bIP.setColor(Color.WHITE);
						bIP.drawDot(curObj.binary[lc][0], curObj.binary[lc][1]);
					}
				}
			}

			return bIP;
		}
	}

	/**
	 * Gaussian blur parameter: sigma
	 */
	public double gsize = 0.5;
	/**
	 * Background subtraction parameter: rolling ball radius
	 */
	public double rsize = 2.0;
	/**
	 * 
	 * Watershed parameter (noise): noise
	 */
	public double noise = 10;
	/**
	 * KMC parameter
	 */
	public double lseed = 50;
	/**
	 * KMC parameter
	 */
	public double hseed = 100;
	/**
	 * KMC weight
	 */
	public double lowbound = 0.6;
	/**
	 * KMC weight
	 */
	public double highbound = 0.8;
	/**
	 * Minimum intensity standard deviation to split target. If lower, the target is
	 * not qualified for further split and it won't be considered when the final
	 * mask combined with other objects.
	 */
	public double minstd = 0.2;
	/**
	 * The KMC seed will flucante according to the overall brightness of the field.
	 */
	public double flut = 0.1;

	/**
	 * Standard deviation of the target will be considered to choose the best
	 * lowbound.
	 */
	public boolean stdadapt = false;

	/**
	 * Global ImageJ setting. It applies to all later binary commands, not just this instance.
	 */
	public MAMaskingMT(ImagePlus orgIPlus) {
		Prefs.blackBackground = true;
		this.constPriorInfo(orgIPlus);
	}

	/**
	 * Stack-wide per-slice mean and std. Their min and max are used to normalise each slice's
	 * noise in call().
	 */
	private void constPriorInfo(ImagePlus orgIPlus) {
		this.imp = orgIPlus;
		this.width = orgIPlus.getWidth();
		this.height = orgIPlus.getHeight();
		this.ss = orgIPlus.getStackSize();
		this.allipstd = new double[ss];
		this.allipmean = new double[ss];
		meanipstd = 0;
		for (int i = 1; i <= ss; i++) {
			allipstd[i - 1] = ipavgstd(orgIPlus.getStack().getProcessor(i));
			allipmean[i - 1] = ipavgint(orgIPlus.getStack().getProcessor(i));
			meanipstd += allipstd[i - 1];
		}
		sallipstd = allipstd.clone();
		sallipmean = allipmean.clone();
		Arrays.sort(sallipstd);
		// The sorted copies give min at index 0 and max at the last index.
		maxipstd = sallipstd[allipstd.length - 1];
		minipstd = sallipstd[0];
		Arrays.sort(sallipmean);
		maxipmean = sallipmean[allipmean.length - 1];
		minipmean = sallipmean[0];
		meanipstd = meanipstd / ss;
	}

	@Override
	public ImageProcessor masking(ImageProcessor... imgs) {

		// Only the first processor is masked. It runs on the calling thread; any failure prints a
		// trace and returns null.
		ImageProcessor aIP = imgs[0];
		Masker amasker = new Masker(aIP);
		try {
			return amasker.call();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public ImagePlus masking(ImagePlus... imgs) {
		try {
			ImagePlus aIPlus = imgs[0];
			int width = aIPlus.getWidth();
			int height = aIPlus.getHeight();
			int ss = aIPlus.getStackSize();
			ImageStack aStack = new ImageStack(width, height);

			ArrayList<Masker> allmaskers = new ArrayList<Masker>();
			for (int i = 1; i <= ss; i++) {
				// Each slice is duplicated so the filters in call() leave the input stack
				// unchanged.
				ImageProcessor aIP = aIPlus.getStack().getProcessor(i).duplicate();
				aIP.setSliceNumber(i);
				Masker amasker = new Masker(aIP);
				allmaskers.add(amasker);
			}

			// invokeAll blocks until every slice is done, so shutdown only releases the threads.
			ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
			List<Future<ImageProcessor>> results = executor.invokeAll(allmaskers);
			executor.shutdown();

			for (int i = 1; i <= ss; i++) {
				// Futures come back in task order, so output slice i matches input slice i. If any
				// slice failed, get throws and the whole call returns null.
				aStack.addSlice(results.get(i - 1).get());
			}
			return new ImagePlus("binary mask", aStack);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private double ipavgstd(ImageProcessor aIP) {
		int width = aIP.getWidth();
		int height = aIP.getHeight();
		double avgint = ipavgint(aIP);
		double result = 0;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				result += Math.pow(aIP.get(i, j) - avgint, 2);
			}
		}
		// Population std: divides by the pixel count, not by count - 1.
		return Math.sqrt(result / (width * height));
	}

	private double ipavgint(ImageProcessor aIP) {
		int width = aIP.getWidth();
		int height = aIP.getHeight();
		double result = 0;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				result += aIP.get(i, j);
			}
		}
		return result / (width * height);
	}

}
