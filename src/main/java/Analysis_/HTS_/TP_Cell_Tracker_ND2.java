/*
 * Runs a batch ImageJ cell-tracking analysis entirely inside the constructor. Three dialogs
 * collect the file pattern, the object filters and tracking choice, and the WMC masking
 * parameters. Each xy position from start to end is then loaded, masked, labeled, tracked and
 * measured in turn. Mask, trajectory and optional single-cell TIFFs go into timestamped
 * subfolders, while measurements for every position go into one shared HDF5 file that is closed
 * after the loop. Cancelling any dialog returns before any folder or file is created.
 */
package Analysis_.HTS_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MaxSizeFilter;
import DImage.Labeling.MinIntensityFilter;
import DImage.Labeling.MinSizeFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Masking.WMCMaskingMT;
import DImage.Measurement.StandardMotilityMeas;
import DImage.Measurement.StandardPhenotypeMeas;
import DImage.Measurement.StandardTextureMeas;
import DImage.Tools.ND2Merger;
import DImage.Tracking.KDETrackingMT;
import DImage.Tracking.OverlapRatioTrackingMT;
import DImage.Tracking.TPMeanShiftTracking;
import DImage.TrajectoryVisualizationTool.ObjectVisualizationTool;
import DImage.TrajectoryVisualizationTool.TrajectoryVisualizationTool;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class TP_Cell_Tracker_ND2{
	// IMAGE J RELATED 
	private double minCellIntensity= Double.parseDouble(Prefs.get("Cell.Tracking.minCellIntensity", "10"));
	/**
	 * These defaults come from ImageJ preferences and are parsed while the object is built, so a
	 * stored value that is not a number makes parseDouble throw and construction fail.
	 */
	private double minCellSize= Double.parseDouble(Prefs.get("Cell.Tracking.minCellSize", "30"));
	private double maxCellSize= Double.parseDouble(Prefs.get("Cell.Tracking.maxCellSize", "5000"));
	private double maxDist= Double.parseDouble(Prefs.get("Cell.Tracking.maxDist", "50"));
	private double timeInterval= Double.parseDouble(Prefs.get("Cell.Tracking.timeInterval", "300"));
	private int trackMethIndex=Integer.parseInt(Prefs.get("Cell.Tracking.trackMethIndex", "0"));
	private int segMethIndex=Integer.parseInt(Prefs.get("Cell.Tracking.segMethIndex", "0"));
	
	private boolean isEqualize=false;
	private boolean isExportCell=false;
	/**
	 * After the WMC dialog, only lowSeed, highSeed, minweight and maxweight are written back to
	 * Prefs; the other preference-backed fields are read but never saved by this class.
	 */
	private double lowSeed=Double.parseDouble(Prefs.get("Cell.Masking.lowSeed", "5"));
	private double highSeed=Double.parseDouble(Prefs.get("Cell.Masking.highSeed", "50"));
	private double minweight=Double.parseDouble(Prefs.get("Cell.Masking.minweight", "0.6"));
	private double maxweight=Double.parseDouble(Prefs.get("Cell.Masking.maxweight", "0.85"));
	private double gSize=Double.parseDouble(Prefs.get("DImage.KMean.Masking.gSize", "0.5"));
	private double rSize=Double.parseDouble(Prefs.get("DImage.KMean.Masking.rSize", "6"));
	private double noiseLevel=Double.parseDouble(Prefs.get("DImage.KMean.Masking.noiseLevel", "10"));
	private double percentile=Double.parseDouble(Prefs.get("Cell.Masking.percentile", "0.95"));
	private double energyDist=Double.parseDouble(Prefs.get("Cell.Masking.energyDist", "0.1"));
	/**
	 * Not read from preferences; only the WMC dialog replaces this value.
	 */
	private double minSTD=20;
	
	
	private boolean equalize=true;

	/**
	 * Used to join every output path built below.
	 */
	private String sep=System.getProperty("file.separator");
	
	/**
	 * All dialogs, processing and output happen here. Checked exceptions from the merger, HDF5 or
	 * the file-list writer reach the caller.
	 */
	public TP_Cell_Tracker_ND2() throws Exception{
		UtilityFunction utilityFunction=new UtilityFunction();
		GenericDialog nd2gen=new GenericDialog("ND2-TIFF Merger");
		nd2gen.addStringField("folder", "");
		nd2gen.addStringField("prefix", "");
		nd2gen.addNumericField("xy_digit", 2, 0);
		nd2gen.addNumericField("xy_start", 1, 0);
		nd2gen.addNumericField("xy_end", 96, 0);
		nd2gen.addNumericField("c_digit", 1, 0);
		nd2gen.addNumericField("c_start", 1, 0);
		nd2gen.addNumericField("c_end", 2, 0);
		nd2gen.addNumericField("t_digit", 3, 0);
		nd2gen.addNumericField("t_start", 1, 0);
		nd2gen.addNumericField("t_end", 120, 0);
		nd2gen.showDialog();
		if(nd2gen.wasCanceled())return;
		
		String folder=nd2gen.getNextString();
		String prefix=nd2gen.getNextString();
		int xydigit=(int) nd2gen.getNextNumber();
		int xystart=(int) nd2gen.getNextNumber();
		int xyend=(int) nd2gen.getNextNumber();
		int cdigit=(int) nd2gen.getNextNumber();
		int cstart=(int) nd2gen.getNextNumber();
		int cend=(int) nd2gen.getNextNumber();
		int tdigit=(int) nd2gen.getNextNumber();
		int tstart=(int) nd2gen.getNextNumber();
		int tend=(int) nd2gen.getNextNumber();
		
		ND2Merger filemerger;
		// A channel digit count of 0 selects the merger form without a channel index. The same
		// test later decides whether getImage is called with a channel argument.
		if(cdigit==0){
			filemerger=new ND2Merger(folder,prefix, xydigit, xystart, xyend, tdigit, tstart, tend);
		}
		else{
			filemerger=new ND2Merger(folder,prefix, xydigit, xystart, xyend, cdigit, cstart, cend, tdigit, tstart, tend);
		}
		
		String[] trackMethodList={
				"KDE Mean Shift(backward)",
				"Overlap",
				"KDE Mean Shift(forward)"
				};
		
		String[] segMethList={"WMC"};
		
		GenericDialog gd=new GenericDialog("MeanShiftTracking Setting");
		gd.addNumericField("min intensity", minCellIntensity, 2);
		gd.addNumericField("min size", minCellSize, 2);
		gd.addNumericField("max size", maxCellSize, 2);
		gd.addNumericField("max distance", maxDist, 2);
		gd.addNumericField("time interval", timeInterval, 2);
		// Keeps a stored index inside the list: with three methods, a stored 5 gives 5+1>3, so it
		// falls back to 0.
		if(trackMethIndex+1>trackMethodList.length)
			trackMethIndex=0;
		gd.addChoice("Tracking Methods", trackMethodList, trackMethodList[2]);
		if(segMethIndex+1>segMethList.length)
			segMethIndex=0;
		gd.addChoice("Segmentation Methods", segMethList, segMethList[segMethIndex]);
		gd.addCheckbox("Export Individual Cell", false);
		gd.showDialog();
		if(gd.wasCanceled()) return;
		minCellIntensity=gd.getNextNumber();
		minCellSize=gd.getNextNumber();
		maxCellSize=gd.getNextNumber();
		maxDist=gd.getNextNumber();
		timeInterval=gd.getNextNumber();
		trackMethIndex=gd.getNextChoiceIndex();
		segMethIndex=gd.getNextChoiceIndex();
		isExportCell=gd.getNextBoolean();
		// Stays false unless the WMC dialog sets it.
		boolean binarycut=false;
		// WMC is the only listed method, so the choice index is always 0 and this dialog always
		// appears.
		switch(segMethIndex){
		case 0:	
			//WMC
			GenericDialog gdwmc=new GenericDialog("WMC Parameters");
			gdwmc.addNumericField("Low Seed", 10, 2);
			gdwmc.addNumericField("High Seed", 50, 2);
			gdwmc.addNumericField("Noise Level", 10, 2);
			gdwmc.addNumericField("Min Weight", 0.6, 2);
			gdwmc.addNumericField("Max Weight", 0.85, 2);
			gdwmc.addNumericField("Rolling Ball Size", 128, 2);
			gdwmc.addNumericField("Gaussian Size", 2, 2);
			gdwmc.addNumericField("Min STD", 0.2, 2);
			gdwmc.addCheckbox("Equalize",true);
			gdwmc.addCheckbox("Binary Cut",false);
			gdwmc.addCheckbox("Display IM Result", false);
			
			gdwmc.showDialog();
			if(gdwmc.wasCanceled()) return;
			lowSeed=gdwmc.getNextNumber();
			highSeed=gdwmc.getNextNumber();
			noiseLevel=gdwmc.getNextNumber();
			minweight=gdwmc.getNextNumber();
			maxweight=gdwmc.getNextNumber();
			rSize=gdwmc.getNextNumber();
			gSize=gdwmc.getNextNumber();
			minSTD=gdwmc.getNextNumber();
			equalize=gdwmc.getNextBoolean();
			binarycut=gdwmc.getNextBoolean();
			Prefs.set("Cell.Masking.lowSeed", lowSeed);
			Prefs.set("Cell.Masking.highSeed", highSeed);
			Prefs.set("Cell.Masking.minweight", minweight);
			Prefs.set("Cell.Masking.maxweight", maxweight);
			break;
		default:
			break;
		}
		
		//Start Processing
		String timeStamp=utilityFunction.getDateTime("yyyy-MM-dd (HH-mm-ss)");
		
		String directory=folder;
		// Every run writes under a new folder named with its second-resolution timestamp, inside
		// the input folder.
		String outputDir=directory+sep+"result("+timeStamp+")";
		
		// All three filters are handed to labeling together, so objects are bounded by intensity
		// and by both size limits.
		IFObjectFilter[] filters=new IFObjectFilter[3];
		filters[0]=new MinIntensityFilter(minCellIntensity);
		filters[1]=new MinSizeFilter(minCellSize);
		filters[2]=new MaxSizeFilter(maxCellSize);
		
		String outlineDirectory=outputDir+sep+"outline "+timeStamp+sep;
		File outlineFile=new File(outlineDirectory);
		// mkdirs also creates outputDir itself, which the params CSV and the HDF5 file need later.
		outlineFile.mkdirs();
		
		String maskDirectory=outputDir+sep+"mask "+timeStamp+sep;
		File maskFile=new File(maskDirectory);
		maskFile.mkdirs();
		
		String trajDirectory=outputDir+sep+"trajectory "+timeStamp+sep;
		File trajFile=new File(trajDirectory);
		trajFile.mkdirs();		
		
		String measDirectory=outputDir+sep+"meas "+timeStamp+sep;
		File measFile=new File(measDirectory);
		measFile.mkdirs();
			
		//Initialization Objects
		WMCMaskingMT wmcMasking=new WMCMaskingMT();
		wmcMasking.rsize=rSize;
		wmcMasking.gsize=gSize;
		wmcMasking.noise=noiseLevel;
		wmcMasking.lowbound=minweight;
		wmcMasking.highbound=maxweight;
		wmcMasking.lseed=lowSeed;
		wmcMasking.hseed=highSeed;
		wmcMasking.equalize=equalize;
		wmcMasking.paraboloid=true;
		wmcMasking.minstd=minSTD;
		//HDF5 related objects
		FileFormat fileFormat = FileFormat.getFileFormat("HDF5");
        // Returning here leaves the directories just created empty.
        if (fileFormat == null) {
            System.err.println("Cannot find HDF5 FileFormat.");
            return;
        }
		
        String h5fname=outputDir+sep+"Meas_Result("+timeStamp+").h5";
		// The create-delete flag replaces any existing file with the same name.
		H5File h5file=(H5File) fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
		
		h5file.open();
		// Per-position groups are attached under this root.
		Group root = (Group) ((DefaultMutableTreeNode) h5file.getRootNode()).getUserObject();
		
		ArrayList<String> validfnames=new ArrayList<String>();
		// closed in the finally below, also when a position fails
		try {
		
		IJ.log("Cell Migration Analysis");
		IJ.log("Started at:"+utilityFunction.getDateTime());
		//export the parameters to csv
		ResultsTable params=new ResultsTable();
		params.incrementCounter();
		params.addValue("minCellIntensity", minCellIntensity);
		params.addValue("minCellSize", minCellSize);
		params.addValue("maxCellSize", maxCellSize);
		params.addValue("maxDist", maxDist);
		params.addValue("rSize", rSize);
		params.addValue("gSize", gSize);
		params.addValue("noiseLevel", noiseLevel);
		params.addValue("minweight", minweight);
		params.addValue("maxweight", maxweight);
		params.addValue("lowSeed", lowSeed);
		params.addValue("highSeed", highSeed);
		params.addValue("equalize", equalize?1:0);
		params.addValue("binary_cut", binarycut?1:0);
		params.addValue("minSTD", minSTD);
		// The parameter row is saved before any position is processed, so it exists even if a
		// later position fails.
		params.saveAs(outputDir+sep+"Meas_Params("+timeStamp+").csv");
		
		// Both bounds are inclusive: start 1 and end 96 give 96 positions.
		for(int xy=xystart;xy<=xyend;xy++){
			IJ.log("analyzing ... xy:"+xy);	
			long startTime = System.currentTimeMillis();
			// The name is recorded before processing. Because a failure propagates out of the
			// loop, the list file is only written when every position finishes.
			validfnames.add("xy:"+xy);
			ImagePlus orgIPlus;
	        if(cdigit==0){
	        	orgIPlus=filemerger.getImage(xy);
	        }
	        else{
	        	// Only channel 1 is analysed when channels exist.
	        	orgIPlus=filemerger.getImage(xy, 1);
	        }
	        
	        // Converts in place. Labeling, tracking, texture and trajectory images all see the 8-bit
	        // stack, so the texture histogram is sized for 8 bits.
	        IJ.run(orgIPlus, "8-bit", "");
	        int bitdepth=orgIPlus.getBitDepth();
			int width=orgIPlus.getWidth();
			int height=orgIPlus.getHeight();
	       
			//Initialize related objects
			TwoPassLabelingMT tplabel=new TwoPassLabelingMT();
			StandardMotilityMeas stdmotmeas=new StandardMotilityMeas(width,height);
			StandardPhenotypeMeas stdmormeas=new StandardPhenotypeMeas();
			StandardTextureMeas stdintmeas=new StandardTextureMeas(bitdepth);

			//Processing
			ImagePlus binIPlus=utilityFunction.DuplicateImagePlus(orgIPlus);
			//Equalize
			IJ.run(binIPlus, "CLAHE ", "blocksize=256 histogram=256 maximum=5");
			
			binIPlus=wmcMasking.masking(binIPlus);
			if(binarycut){
				// Watershed splits touching objects in every slice of the binary mask before
				// labeling.
				IJ.run(binIPlus, "Watershed", "stack");
			}
			IJ.log("masking ... done");
			
			//Labeling
			ArrayList[] allObjects=tplabel.scan(binIPlus,orgIPlus, filters,true);
			IJ.log("labeling ... done");
			// Clearing these references lets the large stacks be collected before the next
			// position.
			binIPlus=null;
	        ObjectVisualizationTool objVisualizationTool=new ObjectVisualizationTool(width,height);
	        ImageStack finalMask=objVisualizationTool.displayAllObjectsMask(allObjects);
	        ImagePlus finalMaskIPlus=new ImagePlus("",finalMask);
	        // The position is zero-padded to xydigit digits: with 2 digits, xy 7 gives
	        // xy_07-mask.tif.
	        IJ.saveAs(finalMaskIPlus, "TIFF", maskDirectory+"xy_"+String.format("%0"+xydigit+"d", xy)+"-mask.tif");
	        finalMaskIPlus=null;
	        finalMask=null;
	        
			//Different Tracking Methods
			ArrayList[] allPath;
			// The dialog index is 0, 1 or 2. The default branch repeats case 0.
			switch(trackMethIndex){
				case 0:
							KDETrackingMT kdebktracker=new KDETrackingMT(allObjects, orgIPlus.getStack());
							kdebktracker.maxdist=maxDist;
							allPath=kdebktracker.getAllPaths();
							break;
					
				case 1:		OverlapRatioTrackingMT jitracker=new OverlapRatioTrackingMT(allObjects, width, height);
							
							jitracker.maxdist=maxDist;
							allPath=jitracker.getAllPaths();
							break;
				case 2:		
							// This tracker takes maxDist in its constructor and receives the
							// objects through Tracking, unlike the other two, which read maxdist
							// from a field.
							TPMeanShiftTracking kdetracker=new TPMeanShiftTracking(orgIPlus.getStack(),maxDist);
							allPath=kdetracker.Tracking(allObjects);
							break;
				default:
							KDETrackingMT dftracker=new KDETrackingMT(allObjects, orgIPlus.getStack());
							dftracker.maxdist=maxDist;
							allPath=dftracker.getAllPaths();
							break;
			}
			
			IJ.log("tracking ... done");			
	        
			//Visualize the results
			TrajectoryVisualizationTool tVisual=new TrajectoryVisualizationTool(allPath,orgIPlus.getStack());
			// false draws the trajectories as tracked; true draws the shifted form. Each is saved
			// to its own TIFF.
			ImageProcessor curTrajectory=tVisual.displayAllTrajectory(false);
			ImageProcessor curTrajectoryShifted=tVisual.displayAllTrajectory(true);
			IJ.saveAs(new ImagePlus("original trajectories",curTrajectory), "TIFF",trajDirectory+"xy_"+String.format("%0"+xydigit+"d", xy)+"-org traj.tif");
			IJ.saveAs(new ImagePlus("shifted trajectories",curTrajectoryShifted), "TIFF",trajDirectory+"xy_"+String.format("%0"+xydigit+"d", xy)+"-shifted traj.tif");
			// The stack was already handed to the trackers and to the trajectory tool, so only
			// this reference is released.
			orgIPlus=null;
			if(isExportCell){
				// The run timestamp and the method name are joined with no separator, and each
				// position gets its own individual-xy subfolder.
				String outputDirectory=outputDir+sep+"single cell "+timeStamp+trackMethodList[trackMethIndex]+sep+
				"individual-"+xy+sep;
				File outputFile=new File(outputDirectory);
				outputFile.mkdirs();
				// Each path gets its own TIFF. Contrast is normalized across all its slices before
				// saving.
				for(int xc=0;xc<allPath.length;xc++){
					ImagePlus singlePathIPlus=new ImagePlus("xy_"+String.format("%0"+xydigit+"d", xy),objVisualizationTool.displayPathObjects(allPath[xc]));
					IJ.run(singlePathIPlus, "Enhance Contrast", "saturated=0.5 normalize normalize_all use");
					IJ.saveAs(singlePathIPlus, "TIFF", outputDirectory+"xy_"+String.format("%0"+xydigit+"d", xy)+"-path-"+xc+".tif");
				}
			}
			
			// Each position adds xy_NN/cell with morphology, motility and texture groups beneath
			// it. This relies on each xy appearing once, since group names must be unique.
			Group h5img=h5file.createGroup("xy_"+String.format("%0"+xydigit+"d", xy), root);
			//measurements
			Group h5cell=h5file.createGroup("cell", h5img);
			Group morgrp=h5file.createGroup("morphology", h5cell);
			Group motgrp=h5file.createGroup("motility", h5cell);
			Group textgrp=h5file.createGroup("texture", h5cell);
			// Motility is computed from the tracked paths; morphology and texture come from the
			// labeled objects.
			stdmotmeas.writeHDF5Meas(h5file, motgrp, xy, allPath);
			stdmormeas.writeHDF5Meas(h5file, morgrp, xy, allObjects);
			stdintmeas.writeHDF5Meas(h5file, textgrp, xy, allObjects);
			IJ.log("writing result ... done");
			
			tVisual=null;
			objVisualizationTool=null;
			curTrajectory=null;
			curTrajectoryShifted=null;
			allObjects=null;
			allPath=null;
			long stopTime=System.currentTimeMillis();
			long elapsedTime=stopTime-startTime;
			// Integer division truncates: 2500 ms is logged as 2 sec.
			IJ.log("cycle: "+elapsedTime/1000+" sec");
			IJ.log("xy:"+xy+" is done");
			// Requests a collection after the references above were cleared, so the logged free
			// memory reflects this position's released data.
			Runtime.getRuntime().gc();
			String fmem=ij.IJ.freeMemory();
		    IJ.log("memory used ... "+fmem);
		}
		// The HDF5 file stays open across all positions and is closed only after the loop, or a failure.
		} finally {
		// Closing here writes out the groups from every processed position, including when a
		// position throws.
		h5file.close();
		}
		
		utilityFunction.getDateTime("yyyy-MM-dd (HH-mm-ss)");
		
		// Lists one line per position name recorded in the loop, in processing order.
		File tempfile=new File(outputDir+sep+"File_List_("+timeStamp+").txt");
    	Writer wt=new BufferedWriter(new FileWriter(tempfile));
    	for(int cc=0;cc<validfnames.size();cc++)
    	{
    		wt.write(validfnames.get(cc)+"\n");
    	}
    	wt.close();
    	IJ.log("Finished at:"+utilityFunction.getDateTime());
	}
}
