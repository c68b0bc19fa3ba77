/*
 * Labels the objects in the active binary image and shows them in four ways: an outline view with
 * each object's number in red, a region view with each object filled in a random color, the label
 * map from TwoPassLabelingMT, and a table of mass centers. The constructor does all of this at
 * once, slice by slice, numbering objects from 1 within each slice.
 */
package Analysis_.Image_Tool;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Random;

public class Object_Labeling {
	private UtilityFunction	aUF=new UtilityFunction();
	public Object_Labeling()throws Exception{
		ImagePlus binIPlus=IJ.getImage();
		ImagePlus outIPlus=aUF.DuplicateImagePlus(binIPlus);
		IJ.run(outIPlus, "Outline", "stack");
		int width=binIPlus.getWidth();
		int height=binIPlus.getHeight();
		int ss=binIPlus.getStackSize();
		DImageMeasurement ameas=new DImageMeasurement();
		TwoPassLabelingMT tplmt=new TwoPassLabelingMT();
		IFObjectFilter[] filters=new IFObjectFilter[0];
		ArrayList[] allobjs=tplmt.scan(binIPlus, binIPlus, filters);
		LabeledObject obj;
		ArrayList<LabeledObject> objs;
		ResultsTable rt=new ResultsTable();
		ImageStack aStack=new ImageStack(width,height);
		ImageStack bStack=new ImageStack(width,height);
		Random generator=new Random();
		for(int i=1;i<=ss;i++){
			ColorProcessor cIP=new ColorProcessor(width,height);
			ColorProcessor jIP=new ColorProcessor(width,height);
			ImageProcessor outIP=outIPlus.getStack().getProcessor(i);
			cIP.setColor(Color.GREEN);
			for(int x=0;x<width;x++){
				for(int y=0;y<height;y++){
					// Pixels at 255 in the outlined copy become green dots.
					if(outIP.get(x, y)==255){
						cIP.drawDot(x, y);
					}
				}
			}
			cIP.setColor(Color.RED);
			objs=allobjs[i-1];
			obj=null;
			for(int j=0;j<objs.size();j++){
				obj=objs.get(j);
				int mcx=(int)ameas.MassCenterX(obj);
				int mcy=(int)ameas.MassCenterY(obj);
				rt.incrementCounter();
				rt.addValue("seq#", i);
				rt.addValue("obj#",j+1);
				rt.addValue("mcx", mcx);
				rt.addValue("mcy", mcy);
				String label=""+(j+1);
				// The label is shifted left by about half its width, at 5 pixels per character,
				// and drawn 5 pixels lower. For example, "12" starts 5 pixels left of the center.
				cIP.drawString(label, mcx-(5*label.length()/2), mcy+5);
				// Each color channel falls between 50 and 250, which keeps the colors away from
				// black.
				Color c=new Color(generator.nextInt(201)+50,generator.nextInt(201)+50,generator.nextInt(201)+50);
				jIP.setColor(c);
				for(int[] b:obj.binary){
					jIP.drawDot(b[0], b[1]);
				}
			}
			aStack.addSlice(cIP);
			bStack.addSlice(jIP);
		}
		ImagePlus resultIPlus=new ImagePlus("Object Laeling",aStack);
		resultIPlus.show();
		ImagePlus compIPlus=new ImagePlus("Object Region",bStack);
		compIPlus.show();
		ImagePlus objmapIPlus=TwoPassLabelingMT.toImagePlus(allobjs, width, height);
		objmapIPlus.show();
		rt.show("Object List");
	}
}
