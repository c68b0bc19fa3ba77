/*
 * Turns a grey-level stack into a binary mask. Each slice is first split into watershed regions,
 * and a weighted two-class k-means then separates pixels within each region. Per-slice mean and
 * standard deviation, gathered over the whole stack, shift the maxima noise and the k-means seeds
 * by each slice's brightness relative to the dimmest and brightest slices. Those statistics are
 * set in the constructor and recomputed by the stack masking method. The single-processor method
 * looks them up by the processor's slice number, which must therefore lie within the stack last
 * analysed. Construction also sets Prefs.blackBackground to true globally.
 */
package DImage.Masking;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.Maths.PRTool.KMeanClustering;
import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

public class MAMasking implements IFObjectMasker {

    private int width;
    private int height;
    private int ss;
    /**
     * Per-slice statistics indexed by slice number minus one. The s-prefixed copies are sorted so
     * their first and last elements give the minimum and maximum.
     */
    private double[] allipstd;
    private double[] allipmean;
    private double[] sallipstd;
    private double[] sallipmean;
    private double maxipstd;
    private double minipstd;
    private double maxipmean;
    private double minipmean;
    private double meanipstd;
    private ImagePlus imp;
    public double gsize = 0.5;
    public double rsize = 2;
    public double noise = 10;
    public double lseed = 50;
    public double hseed = 100;
    public double lowbound = 0.6; // adapted by object std
    public double minstd = 0.2; // relative to ip std and mean
    public double highbound = 0.8; // adapted by object std
    public double flut = 0.1; // control by fluorescence intensity
    /**
     * When false, every kept region uses lowbound as its first k-means weight.
     */
    public boolean stdadapt = true;
    private TwoPassLabeling tpl = new TwoPassLabeling();

    public MAMasking(ImagePlus orgIPlus) {
        Prefs.blackBackground = true;
        constPriorInfo(orgIPlus);
    }

    /**
     * For every slice, computes the pixel mean and population standard deviation, records their
     * stack extremes, and averages the standard deviations.
     */
    private void constPriorInfo(ImagePlus orgIPlus) { // analyze the whole image first

        imp = orgIPlus;
        width = orgIPlus.getWidth();
        height = orgIPlus.getHeight();
        ss = orgIPlus.getStackSize();

        allipstd = new double[ss];
        allipmean = new double[ss];
        meanipstd = 0;
        for (int i = 1; i <= ss; i++) {
            allipstd[i - 1] = ipavgstd(orgIPlus.getStack().getProcessor(i));
            allipmean[i - 1] = ipavgint(orgIPlus.getStack().getProcessor(i));
            meanipstd += allipstd[i - 1];
        }

        sallipstd = allipstd.clone();
        sallipmean = allipmean.clone();

        Arrays.sort(sallipstd);
        maxipstd = sallipstd[allipstd.length - 1];
        minipstd = sallipstd[0];

        Arrays.sort(sallipmean);
        maxipmean = sallipmean[allipmean.length - 1];
        minipmean = sallipmean[0];

        meanipstd = meanipstd / ss;
    }

    @Override
    public ImagePlus masking(ImagePlus... imgs) {
        ImagePlus aIPlus = imgs[0];

        // Replaces the constructor's statistics with those of this image, so the slice numbers set
        // below index matching arrays.
        constPriorInfo(aIPlus);

        ImageStack aStack = new ImageStack(this.width, this.height);
        for (int i = 1; i <= this.ss; i++) {
            // Each slice is duplicated and tagged with its 1-based number, which the processor
            // method uses for lookups. The input stack is not overwritten.
            ImageProcessor aIP = aIPlus.getStack().getProcessor(i).duplicate();
            aIP.setSliceNumber(i);
            aStack.addSlice(masking(aIP));
        }

        return new ImagePlus("binary mask", aStack);
    }

    @Override
    public ImageProcessor masking(ImageProcessor... imgs) {
        ImageProcessor orgIP = imgs[0];
        // The slice number must be between 1 and the size of the stack last analysed, or the array
        // lookups below throw.
        int slicenr = orgIP.getSliceNumber();

        KMeanClustering aKMean = new KMeanClustering();

        MaximumFinder aMaxFinder = new MaximumFinder();

        // Two identically preprocessed copies: waterIPlus feeds the maxima finder and engIPlus is
        // passed to the labeling as the intensity image.
        ImagePlus waterIPlus = new ImagePlus("waterIPlus", orgIP.duplicate());
        IJ.run(waterIPlus, "Despeckle", "stack");
        IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0 normalize");
        IJ.run(waterIPlus, "Gaussian Blur...", "sigma=" + gsize + " stack");
        IJ.run(waterIPlus, "Subtract Background...", "rolling=" + rsize + " stack");
        IJ.run(waterIPlus, "Enhance Contrast...", "saturated=0 normalize");

        ImagePlus engIPlus = new ImagePlus("engIPlus", orgIP.duplicate());
        IJ.run(engIPlus, "Despeckle", "stack");
        IJ.run(engIPlus, "Enhance Contrast...", "saturated=0 normalize");
        IJ.run(engIPlus, "Gaussian Blur...", "sigma=" + gsize + " stack");
        IJ.run(engIPlus, "Subtract Background...", "rolling=" + rsize + " stack");
        IJ.run(engIPlus, "Enhance Contrast...", "saturated=0 normalize");

        double ipmean = allipmean[slicenr - 1];
        double ipstd = allipstd[slicenr - 1];

        // The slice mean, scaled to 0..1 over the stack and minus 0.5, scales noise by 0.5 to 1.5.
        // Example: noise 10, slice means from 20 to 60, this slice 50 gives 10 + 10 * (0.75 - 0.5)
        // = 12.5. Equal means across all slices give 0/0, which is NaN.
        double wnoise = noise + noise * ((ipmean - minipmean) / (maxipmean - minipmean) - 0.5);
        if (Double.isNaN(wnoise)) {
            wnoise = noise;
        }

        // findMaxima returns a new processor, so waterIPlus is only read. The labeling then turns
        // each segmented region into an object whose intensity and binary arrays are used index
        // for index below.
        ImageProcessor bIP = aMaxFinder.findMaxima(waterIPlus.getProcessor(), wnoise, ImageProcessor.NO_THRESHOLD, MaximumFinder.SEGMENTED, false, false);
        ArrayList<LabeledObject> objs = tpl.scan(bIP, engIPlus.getProcessor(), 0, 0, new IFObjectFilter[0], true);

        double[] allobjstd = new double[objs.size()];
        double[] allobjmean = new double[objs.size()];

        for (int z = 0; z < objs.size(); z++) {
            LabeledObject curObj = objs.get(z);

            allobjstd[z] = curObj.getStdInt();
            allobjmean[z] = curObj.getMeanInt();
        }

        // A slice with no region gives an empty mask.
        if (objs.isEmpty()) {
            orgIP.setIntArray(new int[width][height]);
            return orgIP;
        }
        double[] sallobjstd = allobjstd.clone();
        double[] sallobjmean = allobjmean.clone();

        Arrays.sort(sallobjstd);
        double maxobjstd = sallobjstd[allobjstd.length - 1];
        double minobjstd = sallobjstd[0];
        double medobjstd = sallobjstd[sallobjstd.length / 2];

        Arrays.sort(sallobjmean);
        double maxobjmean = sallobjmean[allobjmean.length - 1];
        double minobjmean = sallobjmean[0];
        double medobjmean = sallobjmean[sallobjmean.length / 2];

        // Like the noise, from -flut/2 on the dimmest slice to +flut/2 on the brightest, and the
        // plain seeds when all slices share one mean.
        double clseed = lseed + lseed * flut * ((allipmean[slicenr - 1] - minipmean) / (maxipmean - minipmean) - 0.5);
        double chseed = hseed + hseed * flut * ((allipmean[slicenr - 1] - minipmean) / (maxipmean - minipmean) - 0.5);
        if (Double.isNaN(clseed)) {
            clseed = lseed;
            chseed = hseed;
        }

        // The input processor is zeroed and reused as the output, so the caller's processor is
        // overwritten; the stack method passes duplicates for this reason.
        orgIP.setIntArray(new int[width][height]);

        for (int z = 0; z < objs.size(); z++) {
            LabeledObject curObj = objs.get(z);

            double objstd = allobjstd[z];
            double objmean = allobjmean[z];

            double[][] seeds = new double[2][1];
            // A region whose std or mean falls below minstd times the slice std or mean stays
            // black. Example: minstd 0.2 and slice mean 40 drop regions with mean below 8.
            if (objstd >= ipstd * minstd && objmean >= ipmean * minstd) {
                double ipweight = (ipmean - minipstd) / (maxipstd - minipstd);

                seeds[0][0] = clseed;
                seeds[1][0] = chseed;

                double nweight = lowbound;
                if (stdadapt) {
                    // The first weight rises linearly with region std, from lowbound for the least
                    // varied region to highbound for the most varied. Example: bounds 0.6 and 0.8,
                    // std range 2..10, region std 6 gives 0.6 + 0.2 * 0.5 = 0.7, so weights are
                    // {0.7, 0.3}.
                    nweight = lowbound + (highbound - lowbound) * (objstd - minobjstd) / (maxobjstd - minobjstd);
                }

                // objects of equal std give 0/0: the low bound is used
                if (Double.isNaN(nweight)) nweight = lowbound;
                double[] weights = new double[]{nweight, 1 - nweight};
                // Each pixel intensity is one single-value sample. Seed row 0 holds the low seed
                // and row 1 the high seed.
                double[][] dataset = new double[curObj.intensity.length][1];
                for (int mc = 0; mc < curObj.intensity.length; mc++) {
                    dataset[mc][0] = curObj.intensity[mc];
                }
                aKMean.weights = weights;
                aKMean.KMeanClust(dataset, seeds);
                int[] labels = aKMean.label;
                // Pixels labelled 1 are drawn white. Label index lc addresses binary rows, so the
                // labels must follow the dataset's row order.
                for (int lc = 0; lc < labels.length; lc++) {
                    if (labels[lc] == 1) {
                        orgIP.setColor(Color.WHITE);
                        orgIP.drawDot(curObj.binary[lc][0], curObj.binary[lc][1]);
                    }
                }
            }
        }

        return orgIP;
    }

    /**
     * Population standard deviation, which divides the summed squared deviations by the pixel
     * count rather than by the count minus one.
     */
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

        return Math.sqrt(result / (width * height));
    }

    /**
     * Plain mean of all pixel values; the divisor width * height is an int product.
     */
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
