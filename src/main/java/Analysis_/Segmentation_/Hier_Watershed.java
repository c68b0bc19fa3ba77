/*
 * Segments a stack slice by slice, each slice guided by the result of the one before it. The first
 * slice is masked with WMCMaskingMT. Every mask is then split with a maxima watershed and turned
 * into a distance map, which WMCCMaskingMT takes as the hierarchy input when masking the next
 * slice. The output stack holds each slice's mask as it was before the watershed split.
 */
package Analysis_.Segmentation_;

import DImage.Masking.MaximaWatershed;
import DImage.Masking.WMCCMaskingMT;
import DImage.Masking.WMCMaskingMT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

public class Hier_Watershed {

	public Hier_Watershed() throws Exception {
		
		ImagePlus orgIPlus=IJ.getImage();
		ImageProcessor orgIP=orgIPlus.getProcessor();
		int width=orgIPlus.getWidth();
		int height=orgIPlus.getHeight();
		int ss=orgIPlus.getStackSize();

		/*parameter for 2 layer*/
		boolean excludeOnEdge=false;
		boolean isEDM=false;
		double gsize=4;
		double rsize=512;
		double lseed=10;
		double hseed=50;
		double weight=0.6;
		double noise=20;
		boolean equalize=true;
				
		
		/*lower layer segmentation*/
		WMCMaskingMT masker=new WMCMaskingMT();
		masker.lseed=lseed;
		masker.hseed=hseed;
		masker.gsize=gsize;
		masker.rsize=rsize;
		// One weight sets both bounds, here and for every later slice in the loop.
		masker.lowbound=weight;
		masker.highbound=weight;
		masker.noise=noise;
		masker.equalize=equalize;
		
		ImageStack aStack=new ImageStack(width, height);
		ImageProcessor binIP=masker.masking(orgIPlus.getStack().getProcessor(1).duplicate());
		aStack.addSlice(binIP);
		MaximaWatershed water=new MaximaWatershed();
		water.noise=10;
		water.optype=MaximumFinder.SEGMENTED;
		ImageProcessor waterIP=water.masking(binIP.duplicate());
		
		ImagePlus hierIPlus=new ImagePlus("", waterIP.duplicate());
		IJ.run(hierIPlus, "Distance Map", "");
		// Starts at 2 because slice 1 was handled above; a one-slice image skips the loop and
		// yields a one-slice result.
		for(int i=2;i<=ss;i++){
			//segment the hierachical
			ImagePlus engIPlus=new ImagePlus("engIPlus", orgIPlus.getStack().getProcessor(i).duplicate());
			
			WMCCMaskingMT wmcc=new WMCCMaskingMT();
			wmcc.gsize=gsize;
			wmcc.rsize=rsize;
			wmcc.lseed=lseed;
			wmcc.hseed=hseed;
			wmcc.lowbound=weight;
			wmcc.highbound=weight;
			wmcc.noise=noise;
			wmcc.equalize=equalize;
			
		
			ImagePlus binIPlus=wmcc.masking(hierIPlus, engIPlus, engIPlus);
			aStack.addSlice(binIPlus.getProcessor().duplicate());
			waterIP=water.masking(binIPlus.getProcessor().duplicate());
			
			hierIPlus=new ImagePlus("", waterIP.duplicate());
			IJ.run(hierIPlus, "Distance Map", "");
		}
		ImagePlus resultIPlus=new ImagePlus("result", aStack);
		resultIPlus.show();
	}

}
