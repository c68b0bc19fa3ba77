/*
 * Runs batch cell tracking over user-chosen TIFF time-lapse movies. Two dialogs collect the
 * filter, tracking and WMC masking parameters. Each movie is converted to 8-bit, segmented on a
 * copy, labelled per slice and tracked, and its mask and trajectory images are saved as TIFFs.
 * Morphology, motility and texture measurements go into one HDF5 file shared by the whole run. The
 * parameter CSV, the HDF5 file and a list of the files processed share one timestamp so their
 * outputs stay together.
 */
package Analysis_.HTS_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MaxSizeFilter;
import DImage.Labeling.MinIntensityFilter;
import DImage.Labeling.MinSizeFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Measurement.StandardMotilityMeas;
import DImage.Measurement.StandardPhenotypeMeas;
import DImage.Measurement.StandardTextureMeas;
import DImage.StandardGUI.MultiImageOpener;
import DImage.Tracking.KDETrackingMT;
import DImage.Tracking.OverlapRatioTrackingMT;
import DImage.Tracking.TPMeanShiftTracking;
import DImage.TrajectoryVisualizationTool.ObjectVisualizationTool;
import DImage.TrajectoryVisualizationTool.TrajectoryVisualizationTool;
import DImage.Utility.TiffFilter;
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

/**
 * Batch cell tracking application using recursive WMC segmentation 
 */
public class TP_Cell_Tracker {

	/**
	 * Defaults come from ImageJ Prefs by key; a stored value that is not numeric makes parseDouble
	 * throw while the object is still being constructed.
	 */
	private double minCellIntensity =Double.parseDouble(Prefs.get("Cell.Tracking.minCellIntensity", "10")) ;
	private double minCellSize = Double.parseDouble(Prefs.get("Cell.Tracking.minCellSize", "30")) ;
	private double maxCellSize = Double.parseDouble(Prefs.get("Cell.Tracking.maxCellSize", "5000")) ;
	private double maxDist = Double.parseDouble(Prefs.get("Cell.Tracking.maxDist", "50")) ;
	private double timeInterval = Double.parseDouble(Prefs.get("Cell.Tracking.timeInterval", "300")) ;
	/**
	 * Index into the constructor's tracking method list: 0 backward KDE, 1 overlap, 2 forward mean
	 * shift.
	 */
	private int trackMethIndex = Integer.parseInt(Prefs.get("Cell.Tracking.trackMethIndex", "0")) ;
	/**
	 * Index into the segmentation list: 0 WMC, 1 recursive WMC.
	 */
	private int segMethIndex = Integer.parseInt(Prefs.get("Cell.Tracking.segMethIndex", "0")) ;
	private boolean isEqualize = false;
	private boolean isExportCell = false;

	/* variable for masking*/
	private double lowSeed = Double.parseDouble(Prefs.get("Cell.Masking.lowSeed", "5")) ;
	private double highSeed = Double.parseDouble(Prefs.get("Cell.Masking.highSeed", "50")) ;
	private double minweight = Double.parseDouble(Prefs.get("Cell.Masking.minweight", "0.6")) ;    
	private double maxweight = Double.parseDouble(Prefs.get("Cell.Masking.maxweight", "0.85")) ;
	private double gSize = Double.parseDouble(Prefs.get("DImage.KMean.Masking.gSize", "0.5")) ;
	private double rSize = Double.parseDouble(Prefs.get("DImage.KMean.Masking.rSize", "6")) ;
	private double noiseLevel = Double.parseDouble(Prefs.get("DImage.KMean.Masking.noiseLevel", "10")) ;
	private double percentile = Double.parseDouble(Prefs.get("Cell.Masking.percentile", "0.95")) ;
	private double energyDist = Double.parseDouble(Prefs.get("Cell.Masking.energyDist", "0.1")) ;
	private double minSTD = 20;
	private boolean equalize=true;

	/**
	 * Platform path separator used to build every output path.
	 */
	private String sep =System.getProperty("file.separator");
	/**
	 * All work happens in the constructor, so creating the object runs the whole batch; cancelling
	 * any dialog returns early and leaves nothing written.
	 */
	public TP_Cell_Tracker() throws Exception
	{
		UtilityFunction aUF = new UtilityFunction();		 
		/* 1. ask for the input tif files and the parameters */
		String path; 			
		String directory;
		String[] allfilename;  	
		MultiImageOpener aFileOpenDG = new MultiImageOpener ("Choose Cell Movies: (Tiff)", new TiffFilter());
		if (aFileOpenDG.isCanceled)
		{
			return;
		}

		String[] trackMethodList={"KDE Mean Shift(backward)", "Overlap", "KDE Mean Shift(forward)"};
		String[] segMethList={"WMC","Recursive WMC"};
		GenericDialog gd;
		gd = new GenericDialog("MeanShiftTracking Setting");

		gd.addNumericField("min intensity", minCellIntensity, 2);
		gd.addNumericField("min size", minCellSize, 2);
		gd.addNumericField("max size", maxCellSize, 2);
		gd.addNumericField("max distance", maxDist, 2);
		gd.addNumericField("time interval", timeInterval, 2);


		// An index past the end of the list, such as 3 for the three methods, is reset to 0 so the
		// lookup cannot go out of bounds.
		if ((trackMethIndex+1)>trackMethodList.length) 
		{
			trackMethIndex=0;
		}

		gd.addChoice("Tracking Methods", trackMethodList, trackMethodList[2]);
		if ((segMethIndex+1)>segMethList.length) 
		{
			segMethIndex=0;
		}
		gd.addChoice("Segmentation Methods", segMethList, segMethList[segMethIndex]);

		gd.addCheckbox("Export Individual Cell", false);
		gd.showDialog();		
		if (gd.wasCanceled())
		{
			return;
		}

		// The getNext calls must follow the same order in which the fields were added to the
		// dialog, since GenericDialog hands values back in sequence.
		minCellIntensity = gd.getNextNumber();
		minCellSize = gd.getNextNumber();
		maxCellSize = gd.getNextNumber();
		maxDist = gd.getNextNumber();	
		timeInterval = gd.getNextNumber();
		trackMethIndex= gd.getNextChoiceIndex();
		segMethIndex= gd.getNextChoiceIndex();
		isExportCell = gd.getNextBoolean();		

		boolean binarycut = false;

		// The segmentation choice index picks the masking command: 0 runs "WMC Segment" and any
		// other value runs "Recursive WMC Masking".
		int maskmode = segMethIndex;

		GenericDialog gdwmc;
		gdwmc = new GenericDialog("WMC Parameters");

		// These defaults are literals, not the fields loaded from Prefs.
		gdwmc.addNumericField("Low Seed", 10, 2);
		gdwmc.addNumericField("High Seed", 50, 2);			
		gdwmc.addNumericField("Noise Level", 10, 2);
		gdwmc.addNumericField("Min Weight", 0.6, 2);
		gdwmc.addNumericField("Max Weight", 0.85, 2);
		gdwmc.addNumericField("Rolling Ball Size", 128, 2);  	
		gdwmc.addNumericField("Gaussian Size", 2, 2);
		gdwmc.addNumericField("Min STD", 0.2, 2);
		gdwmc.addCheckbox("Equalize", true);
		gdwmc.addCheckbox("Binary Cut", false);
		gdwmc.addCheckbox("Display IM Result", false);
		gdwmc.showDialog();		
		if (gdwmc.wasCanceled())
		{
			return;
		}
		// Values are read back in the order they were added: six numbers, then the minSTD number,
		// then the two checkboxes; the display checkbox is never read.
		lowSeed = gdwmc.getNextNumber();
		highSeed = gdwmc.getNextNumber();
		noiseLevel = gdwmc.getNextNumber();
		minweight = gdwmc.getNextNumber();
		maxweight = gdwmc.getNextNumber();
		rSize = gdwmc.getNextNumber();	
		gSize = gdwmc.getNextNumber();
		minSTD = gdwmc.getNextNumber();
		equalize = gdwmc.getNextBoolean();
		binarycut = gdwmc.getNextBoolean();

		/* save parameter information*/					
		Prefs.set("Cell.Masking.lowSeed", lowSeed);	
		// Only these four masking values are stored, under the same keys the fields read when the
		// next instance is built.
		Prefs.set("Cell.Masking.highSeed", highSeed);	
		Prefs.set("Cell.Masking.minweight", minweight);	
		Prefs.set("Cell.Masking.maxweight", maxweight);


		/* 2. Prepare the output directory (use time stamp to ensures that each processing has an unique folder)*/
		String timeStamp = aUF.getDateTime("yyyy-MM-dd (HH-mm-ss)");		
		directory = aFileOpenDG.directory; 		
		// Every output of this run sits under one timestamped folder, e.g.
		// "<dir>/result(2000-01-01 (12-00-00))", so repeated runs do not overwrite one another.
		String outputDir = directory +sep+"result("+timeStamp+")";
		allfilename= aFileOpenDG.filenames;	
		// Objects are passed through these three filters during labelling: a minimum intensity,
		// then minimum and maximum size.
		IFObjectFilter[] filters =new IFObjectFilter [3];

		filters[0]=new MinIntensityFilter(minCellIntensity);
		filters[1]=new MinSizeFilter(minCellSize);	
		filters[2]=new MaxSizeFilter(maxCellSize);	


		/* create a folder ...*/	
		String outlineDirectory = 	outputDir +sep+"outline "+timeStamp+sep;
		File outlineFile = new File(outlineDirectory);
		// mkdirs also creates the missing result folder above each subfolder.
		outlineFile.mkdirs();

		String maskDirectory = 	outputDir +sep+"mask "+timeStamp+sep;
		File maskFile = new File(maskDirectory);
		maskFile.mkdirs();

		String trajDirectory =  outputDir +sep+"trajectory "+timeStamp+sep;
		File trajFile = new File(trajDirectory);
		trajFile.mkdirs();

		String measDirectory = outputDir +sep+"meas "+timeStamp+sep;
		File measFile = new File(measDirectory);
		measFile.mkdirs();		
		/*3. create an HDF5 file to write all the measurements */
		FileFormat fileFormat = FileFormat.getFileFormat(FileFormat.FILE_TYPE_HDF5);
		if (fileFormat == null)
		{
			System.err.println("Cannot find HDF5 FileFormat.");
			return;
		}
		String h5fname = outputDir +sep+"Meas_Result("+timeStamp+")"+".h5";
		// FILE_CREATE_DELETE replaces any existing file with this name.
		H5File h5file = (H5File)fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
		h5file.open();
		// The root group is the user object of the tree's root node; each image gets its own group
		// under it.
		Group root = (Group)((javax.swing.tree.DefaultMutableTreeNode)h5file.getRootNode()).getUserObject();

		// Holds only the names of files that existed and were analysed; it is written to the file
		// list after the loop.
		ArrayList validfnames=new ArrayList();
		// closed in the finally below, also when an image fails
		try {
		/*summary information*/
		IJ.log("Cell Migration Analysis");     	
		IJ.log("Started at:"+aUF.getDateTime());

		/* save parameter information*/		
		ResultsTable params = new ResultsTable();
		params.incrementCounter();
		params.addValue("minCellIntensity",minCellIntensity);
		params.addValue("minCellSize",minCellSize);
		params.addValue("maxCellSize", maxCellSize);
		params.addValue("maxDist", maxDist);
		params.addValue("rSize", rSize);
		params.addValue("gSize", gSize);
		params.addValue("noiseLevel", noiseLevel);
		params.addValue("minweight", minweight);
		params.addValue("maxweight", maxweight);
		params.addValue("lowSeed", lowSeed);
		params.addValue("highSeed", highSeed);		
		params.addValue("equalize", (equalize?1:0));
		params.addValue("binary_cut", (binarycut?1:0));
		params.addValue("minSTD", minSTD);

		// Saves a one-row CSV recording the parameters actually used in this run.
		params.saveAs(outputDir +sep+"Meas_Params("+timeStamp+")"+".csv");


		/* 4. Go through all images one by one*/
		for (int i=0; i<allfilename.length; i++)
		{
			// The name is appended straight to the directory with no separator, so the directory
			// string must already end with one.
			path = directory + allfilename[i];
			String fname = allfilename[i];

			//check whether the file exist or not
			File f = new File(path);   				
			// A missing file is skipped without being recorded, though it is still logged as done
			// below.
			if (f.exists()==false)
			{

			}
			else 
			{	
				/* 5. analyzing one image by one */
				IJ.log ("analyzing ... "+ fname);     				
				/* Timer begins*/
				long startTime = System.currentTimeMillis(); 				
				validfnames.add(fname);
				//5.1 Read the tif time lapse image
				ImagePlus orgIPlus = IJ.openImage(path);

				//5.2 convert the stack to 8-bit; the texture histogram is sized for the converted stack it measures
				IJ.run(orgIPlus,"8-bit","");
				// After the 8-bit conversion this is 8, so the texture measure's histogram matches
				// the stack it measures.
				int bitdepth = orgIPlus.getBitDepth();
				int width = orgIPlus.getWidth();
				int height = orgIPlus.getHeight();

				TwoPassLabelingMT tplabel = new TwoPassLabelingMT ();
				StandardMotilityMeas stdmotmeas = new StandardMotilityMeas(width, height);
				StandardPhenotypeMeas stdmormeas = new StandardPhenotypeMeas();
				StandardTextureMeas stdintmeas = new StandardTextureMeas(bitdepth);
				/* duplicate one to do segmentation*/				
				ImagePlus binIPlus = aUF.DuplicateImagePlus(orgIPlus);

				// Both commands run on the whole stack with a paraboloid background; equalize adds
				// the "is_equalize" option, and the recursive variant reuses the same sizes for
				// its initial and WMC stages with three iterations.
				if (maskmode==0)
					IJ.run(binIPlus, "WMC Segment", "g_size="+gSize+" r_size="+rSize+" noise="+noiseLevel+" low_seed="+lowSeed+" high_seed="+highSeed+" low_bound="+ minweight+" high_bound="+maxweight+" min_std="+minSTD+(equalize?" is_equalize":"")+" use_paraboloid");
				else
					IJ.run(binIPlus, "Recursive WMC Masking", "init_g_size="+gSize+" init_r_size="+rSize+" init_noise_size="+noiseLevel+" wmc_g_size="+ gSize +" wmc_r_size="+rSize+" wmc_low_seed="+lowSeed+" wmc_high_seed="+highSeed+" wmc_low_bound="+ minweight+" wmc_high_bound="+maxweight+" nr_iter=3"+(equalize?" is_equalize":"")+" use_paraboloid");
				// Watershed splits touching objects in every slice of the binary mask.
				if(binarycut)
					IJ.run(binIPlus, "Watershed", "stack");

				IJ.log("masking ... done");
				/* 5.3 label the objects in every slice of the mask stack */
				ArrayList[] allObjects = tplabel.scan(binIPlus, orgIPlus, filters, true);	
				IJ.log("labeling ... done");
				binIPlus = null;
				//5.4 export mask as tif
				ObjectVisualizationTool aObjVT = new ObjectVisualizationTool(width,height);
				// Rebuilds a mask stack from only the objects that passed the filters.
				ImageStack finalMask = aObjVT.displayAllObjectsMask(allObjects);
				ImagePlus finalMaskIPlus = new ImagePlus("" ,finalMask);				
				IJ.saveAs(finalMaskIPlus, "TIFF",maskDirectory+allfilename[i]+"-mask.tif" );	

				//clean
				finalMaskIPlus = null;
				finalMask = null;
				//5.5 Object tracking				
				ArrayList[] allPath;

				// Each branch sets maxDist on its tracker; the default case repeats case 0 so
				// allPath is always assigned.
				switch (trackMethIndex)
				{
					case 0: 
					{
						KDETrackingMT kdebktracker = new KDETrackingMT (allObjects, orgIPlus.getStack());
						kdebktracker.maxdist= maxDist;
						allPath = kdebktracker.getAllPaths();
					}break;

					case 1: 
					{					
						OverlapRatioTrackingMT jitracker = new OverlapRatioTrackingMT (allObjects,width,height);
						jitracker.maxdist = maxDist;
						allPath = jitracker.getAllPaths();
					}break;

					case 2: 
					{	
						// The forward mean-shift tracker takes maxDist in its constructor and the
						// objects in Tracking, unlike the two trackers above.
						TPMeanShiftTracking kdetracker = new TPMeanShiftTracking (orgIPlus.getStack(),maxDist);	
						allPath = kdetracker.Tracking(allObjects);
					}break;
					default:
					{					
						KDETrackingMT dftracker = new KDETrackingMT (allObjects,orgIPlus.getStack());
						dftracker.maxdist = maxDist;
						allPath = dftracker.getAllPaths();
					}
				}
				IJ.log("tracking ... done");

				//5.6 Visualize the trajectory				
				TrajectoryVisualizationTool tVisual = new TrajectoryVisualizationTool (allPath, orgIPlus.getStack());				
				// Draws two trajectory images, one with the flag false and one with it true, saved
				// as the original and shifted trajectories.
				ImageProcessor curTrajectory = tVisual.displayAllTrajectory(false);
				ImageProcessor curTrajectoryShifted = tVisual.displayAllTrajectory(true);				
				IJ.saveAs(new ImagePlus("original trajectories",curTrajectory), "TIFF",trajDirectory+allfilename[i]+"-org traj.tif" );
				IJ.saveAs(new ImagePlus("shifted trajectories",curTrajectoryShifted), "TIFF",trajDirectory+allfilename[i]+"-shifted traj.tif" );
				// The original image is released only now, since the trackers and trajectory tool
				// above used its stack.
				orgIPlus =null;

				//5.7 export each individual cell trajectories as tif
				if (isExportCell)
				{
					// Each movie gets its own folder, named after its loop index and the chosen
					// tracking method, holding one TIFF per path.
					String outputDirectory =outputDir+sep+"single cell "+timeStamp+trackMethodList[trackMethIndex]+sep+"individual-"+i+sep;
					File outputFile = new File(outputDirectory);
					outputFile.mkdirs();
					for (int xc = 0;xc<allPath.length;xc++ )
					{
						ImagePlus singlePathIPlus = new ImagePlus(allfilename[i] , aObjVT.displayPathObjects(allPath[xc]));
						// Contrast is normalised across the whole single-path stack before saving.
						IJ.run(singlePathIPlus, "Enhance Contrast", "saturated=0.5 normalize normalize_all use");
						IJ.saveAs(singlePathIPlus, "TIFF",outputDirectory+allfilename[i]+"-path-"+xc+".tif" );
					}
				}
				/* 6. write all the measurements to hdf5 file*/
				Group h5img = h5file.createGroup(allfilename[i], root);
				Group h5cell = h5file.createGroup("cell", h5img);
				Group morgrp = h5file.createGroup("morphology", h5cell);
				Group motgrp = h5file.createGroup("motility", h5cell);
				Group textgrp = h5file.createGroup("texture", h5cell);

				// Motility is measured from the tracked paths, while morphology and texture use
				// the labelled objects.
				stdmotmeas.writeHDF5Meas(h5file, motgrp, i, allPath);				
				stdmormeas.writeHDF5Meas(h5file, morgrp, i, allObjects);
				stdintmeas.writeHDF5Meas(h5file, textgrp, i, allObjects);

				IJ.log ("writing result ... done");
				//clean every thing
				tVisual =null;
				aObjVT =null;
				curTrajectory =null;
				curTrajectoryShifted = null;
				allObjects = null;
				allPath = null;

				long stopTime = System.currentTimeMillis();
				long elapsedTime = stopTime - startTime;
				// Integer division truncates, so 2999 ms logs as "2 sec".
				IJ.log("cycle: "+elapsedTime/1000+" sec");
			}			
			IJ.log (fname + " ... done");
			// Requests a collection after each file, whether analysed or skipped, and logs memory
			// use.
			Runtime.getRuntime().gc();
			String fmem = IJ.freeMemory(); 
			IJ.log("memory used ... "+fmem);
		}

		// The HDF5 file is closed only after every image's groups have been written, or a failure.
		} finally {
		// Runs on success and on any exception thrown inside the loop, so the HDF5 file is closed
		// either way.
		h5file.close();
		}
		String dtime = aUF.getDateTime("yyyy-MM-dd (HH-mm-ss)");
		File tempfile = new File( outputDir+sep+"File_List_("+timeStamp+")"+".txt");
		// Writes the analysed file names one per line; the list is only written if the whole loop
		// completed.
		Writer wt = new  BufferedWriter(new FileWriter(tempfile));		
		for (int cc=0; cc<validfnames.size(); cc++)
			wt.write((String)validfnames.get(cc)+"\n");		
		wt.close();
		IJ.log("Finished at:"+aUF.getDateTime());

	}
}
