/*
 * Segments cells from the current RGB image as soon as the class is constructed. The blue channel
 * is segmented with the WMC Segment command, split by watershed and dilated by 30 pixels to form
 * cell regions. The green channel is blurred and normalized to supply intensities. Each labeled
 * region is measured into a results table and drawn into a per-slice binary mask, either whole or,
 * when its intensity varies widely, only the pixels that a two-cluster k-means labels 1.
 */
package Analysis_.Segmentation_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Maths.PRTool.KMeanClustering;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.Utility.ChannelFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class Dilate_Segment {

	public Dilate_Segment() throws Exception {
		ImagePlus orgIPlus=IJ.getImage();
		int width=orgIPlus.getWidth();
		int height=orgIPlus.getHeight();
		
		ChannelFilter cf=new ChannelFilter();
		KMeanClustering aKMean=new KMeanClustering();
		ImagePlus[] images=cf.getChannelImagePlus(orgIPlus);
		ImagePlus redIPlus=images[0];
		ImagePlus greenIPlus=images[1];
		ImagePlus blueIPlus=images[2];
		
		IJ.run(blueIPlus, "WMC Segment", "g_size=2 r_size=256 noise=10 low_seed=10 high_seed=50 low_bound=0.5 high_bound=0.5 min_std=0.20");
		IJ.run(blueIPlus, "Watershed", "");
		IJ.run(blueIPlus, "Distance Dilation", "distance=30");
		blueIPlus.show();
		
		IJ.run(greenIPlus, "Gaussian Blur...", "sigma=5");
		IJ.run(greenIPlus, "Enhance Contrast...", "saturated=0.5 normalize");
		
		/*segmentation*/
		TwoPassLabelingMT lb=new TwoPassLabelingMT();
		IFObjectFilter []filters={};
		ArrayList[] allobjs=lb.scan(blueIPlus, greenIPlus, filters);		
		DImageMeasurement ameas=new DImageMeasurement();
		ImageStack aStack=new ImageStack(width, height);
		ResultsTable rt=new ResultsTable();
		for(ArrayList<LabeledObject> objs:allobjs){
			ByteProcessor bIP=new ByteProcessor(width, height);
			for(LabeledObject obj:objs){
				double objstd=obj.getStdInt();
				rt.incrementCounter();
				rt.addValue("int_std", objstd);
				rt.addValue("int_avg", obj.getMeanInt());
				rt.addValue("int_min", obj.getMinInt());
				rt.addValue("int_max", obj.getMaxInt());
				rt.addValue("x", ameas.MassCenterX(obj));
				rt.addValue("y", ameas.MassCenterY(obj));
				
				// A standard deviation above 5 marks a region uneven enough to split into two
				// intensity clusters; flatter regions are drawn in full.
				if(objstd>5.0){
					//use cluster method
					double [][]seeds={{10}, {50}};
					double weight=0.8;
					// Weights 0.8 and 0.2 pair with seeds 10 and 50 in the same order.
					double []weights={weight, 1.0-weight};
					double [][] dataset=new double[obj.intensity.length][1];
					for(int mc=0;mc<obj.intensity.length;mc++){
						dataset[mc][0]=obj.intensity[mc];
					}
					
					aKMean.weights=weights;
					aKMean.KMeanClust(dataset, seeds);
					int []labels=aKMean.label;
					// labels runs parallel to the intensity array, and the intensity array to
					// binary, so label lc selects the pixel at binary[lc].
					for(int lc=0;lc<labels.length;lc++){
						if(labels[lc]==1){
							bIP.setColor(Color.WHITE);
							bIP.drawDot(obj.binary[lc][0], obj.binary[lc][1]);
						}
					}					
				}
				else{
					for(int []coord:obj.binary){
						bIP.setColor(Color.WHITE);
						bIP.drawDot(coord[0], coord[1]);
					}
				}
			}
			aStack.addSlice(bIP);
		}
		ImagePlus result=new ImagePlus("", aStack);
		result.show();
		rt.show("info");
	}

}
