/*
 * Marks candidate ER folds in the current image by inverting it so dark structures become peaks,
 * normalizing contrast, smoothing, normalizing again, and reducing the result to single maxima
 * points with MaximaWatershed. A separate region-growing routine repeatedly dilates a mask, labels
 * the dilated regions against the intensity image, and keeps only objects whose intensity
 * histogram has low entropy. Each round's mask is stacked into one image.
 */
package Analysis_.Segmentation_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Masking.MaximaWatershed;
import DImage.MetaType.LabeledObject;
import DImage.Tools.VisualTools.PlotTools;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ImageCalculator;
import ij.plugin.PlugIn;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class Detect_ER_Folds_CP implements PlugIn {
	public void run(String arg) {
		ImagePlus orgIPlus=IJ.getImage();
		/*invert, normalize and smooth*/
		UtilityFunction uf=new UtilityFunction();
		ImagePlus invERIPlus=uf.DuplicateImagePlus(orgIPlus);
		IJ.run(invERIPlus, "Invert", "stack");
		// Normalizing before and after the blur keeps the full intensity range, so the noise
		// tolerance of 1 used below is measured against that range.
		IJ.run(invERIPlus, "Enhance Contrast...", "saturated=0.4 normalize process_all");
		IJ.run(invERIPlus, "Gaussian Blur...", "sigma=2 stack");
		IJ.run(invERIPlus, "Enhance Contrast...", "saturated=0.4 normalize process_all");
		
		/*find maxima*/
		MaximaWatershed watershed=new MaximaWatershed();
		watershed.noise=1;
		watershed.optype=MaximumFinder.SINGLE_POINTS;
		ImagePlus erIPlus=watershed.masking(invERIPlus);
		erIPlus.show();

	}
	
	/**
	 * region growth to find the whole ER folds
	 * @param erIP
	 * @param erMaskIP
	 * @throws Exception 
	 */
	private void regiongrowth(ImageProcessor erIP, ImageProcessor erMaskIP) throws Exception{
		int width=erIP.getWidth();
		int height=erIP.getHeight();
		
		ImageStack aStack=new ImageStack(width, height);
		int count=0;
		// The loop ends when the first slice yields no kept objects or after 20 rounds, so the
		// shown stack holds between 1 and 20 slices.
		int maxdist=20;
		while(true){
			ImagePlus erIPlus=new ImagePlus("er", erIP.duplicate());
			ImagePlus erMaskIPlus=new ImagePlus("erMask", erMaskIP.duplicate());
			ImagePlus dIPlus=new ImagePlus("dilated", erMaskIP.duplicate());
			IJ.run(dIPlus, "Dilate", "");
			ImageCalculator cal=new ImageCalculator();
			cal.run("Subtract create", dIPlus, erMaskIPlus);
			TwoPassLabelingMT tplmt=new TwoPassLabelingMT();
			IFObjectFilter[] filters={new EntropyFilter(0.5)};
			ArrayList[] allobjs=tplmt.scan(dIPlus, erIPlus, filters);
			PlotTools pt=new PlotTools();
			ImagePlus newMask=pt.plotFrameBinary(allobjs, width, height);
			// The kept objects become the mask that the next round dilates.
			erMaskIP=newMask.getProcessor();
			aStack.addSlice(newMask.getProcessor());
			count++;
			if(allobjs[0].size()<=0)
				break;
			else if(count>=maxdist)
				break;
		}
		ImagePlus finalIPlus=new ImagePlus("", aStack);
		finalIPlus.show();
	}
	
	class EntropyFilter implements IFObjectFilter{
		private final double threshold;
		public EntropyFilter(double threshold){
			this.threshold=threshold;
		}
		
		@Override
		public boolean isKept(LabeledObject aObject) {
			// Intensities fill 256 bins directly, so every value must lie in 0..255.
			double []p= new double[256];	        
	        for (int intval : aObject.intensity) {	            
	            p[intval] += 1.0;
	        }
	 
	        // sum				
			double cs = aObject.intensity.length;	
			double entropy = 0;				
	        // compute entropy
	        for(int i = 0; i < 256; i++) {
	            // normalize
	            p[i] /= cs;
	 
	            // compute entropy($-p(i)\ln(p(i))$)
	            if(p[i] > 0) entropy += p[i] * Math.log(p[i]);	            
	        }
	        
	        // Shannon entropy in natural-log units; objects at or below the threshold are kept.
	        // For example, pixels that all share one value give 0 and are kept, while two values
	        // split evenly give ln 2, about 0.69, which fails a 0.5 threshold. An object with no
	        // intensities divides 0 by 0, adds nothing and is kept.
	        entropy=-entropy;
	        if(entropy<=this.threshold)
	        	return true;
	        else
	        	return false;
		}
		
	}
	
	
	
}
