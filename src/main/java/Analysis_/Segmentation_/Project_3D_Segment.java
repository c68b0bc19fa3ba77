/*
 * Segments the active stack and shows one binary image of the labelled objects. The active image
 * is contrast-normalized and converted to 8-bit in place. A copy is then masked by WMCMaskingMT,
 * and TwoPassLabelingMT labels the mask against the converted original. Each object's mass center
 * and intensity standard deviation go into a results table.
 */
package Analysis_.Segmentation_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MinmumIntensitySTDFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Masking.WMCMaskingMT;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.Tools.VisualTools.PlotTools;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.util.ArrayList;

public class Project_3D_Segment {
	public Project_3D_Segment() throws Exception{
		UtilityFunction uf = new UtilityFunction();
		
		
		ImagePlus orgIPlus = IJ.getImage();
		
		int width = orgIPlus.getWidth();
		int height = orgIPlus.getHeight();
		
		// These two commands change the open image itself, not a copy, so the user's stack ends up
		// as normalized 8-bit.
		IJ.run(orgIPlus, "Enhance Contrast...", "saturated=0 normalize process_all use");
		IJ.run(orgIPlus,"8-bit", "stack");
		ImagePlus edgeIPlus = uf.DuplicateImagePlus(orgIPlus);
		IJ.run(edgeIPlus, "Find Edges", "stack");
		
		ImagePlus binIPlus = uf.DuplicateImagePlus(orgIPlus);
		WMCMaskingMT masker = new WMCMaskingMT();		
		
		masker.equalize = false;
		masker.paraboloid = true;
		
		masker.noise = 5;
		masker.gsize = 3;
		masker.rsize = 16;
		masker.lseed = 10;
		masker.hseed = 50;
		masker.lowbound = 0.7;
		masker.highbound = 0.8;
		binIPlus = masker.masking(binIPlus);
				
		
		TwoPassLabelingMT labeler = new TwoPassLabelingMT();
		IFObjectFilter[] filters = new IFObjectFilter[1];
		filters[0] = new MinmumIntensitySTDFilter(20);
		ArrayList<LabeledObject>[] allobjects = labeler.scan(binIPlus,orgIPlus,filters);
		
		DImageMeasurement ameas = new DImageMeasurement();
		ResultsTable rt = new ResultsTable();
		for (int i=0;i<allobjects.length;i++){
			ArrayList<LabeledObject> curobjs = allobjects[i];
			for (int j=0;j<curobjs.size();j++){
				LabeledObject aobj = curobjs.get(j);
				rt.incrementCounter();
				// i is the index of the list within the array returned by scan, and j is the
				// object's position within that list.
				rt.addValue("i", i);
				rt.addValue("j", j);
				rt.addValue("mx", ameas.MassCenterX(aobj));
				rt.addValue("my", ameas.MassCenterY(aobj));
				rt.addValue("int_std", aobj.getStdInt());
			}			
		}
		rt.show("int_std");
		
		PlotTools pt = new PlotTools();
		// Replaces the masked image with one drawn from the labelled objects at the original width
		// and height.
		binIPlus = pt.plotFrameBinary(allobjects, width, height);
		
		binIPlus.show();		
	}
}
