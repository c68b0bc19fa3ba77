/*
 * Runs a three-channel cell motility analysis on each chosen TIFF movie. The three channels are
 * used as cell body (red), matrix adhesions (green) and nuclei (blue). The constructor does all
 * the work: dialogs collect parameters, then for every movie and every time partition it masks,
 * labels, tracks and measures the adhesions, then the nuclei, then the cell bodies, in that fixed
 * order. Masks, trajectory images and per-object pixel data go into timestamped folders and one
 * HDF5 file whose groups are keyed by position and partition. The public helpers derive contour,
 * skeleton, retraction and protrusion masks from the cell-body mask and read the current partition
 * label from the shared strpart field, so it must be set before they run.
 */
package Analysis_.HTS_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MaxSizeFilter;
import DImage.Labeling.MinIntensityFilter;
import DImage.Labeling.MinSizeFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Masking.MAMaskingMT;
import DImage.Masking.WMCMaskingMT;
import DImage.Measurement.MABodyPartJoint;
import DImage.Measurement.StandardMotilityMeas;
import DImage.Measurement.StandardPhenotypeMeas;
import DImage.Measurement.TPFAMeasWithCBV2;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;
import DImage.StandardGUI.MultiImageOpener;
import DImage.Tools.VisualTools.PlotTools;
import DImage.Tracking.OverlapRatioTrackingMT;
import DImage.Tracking.TPEDLTracking;
import DImage.TrajectoryVisualizationTool.ObjectVisualizationTool;
import DImage.TrajectoryVisualizationTool.TrajectoryVisualizationTool;
import DImage.Utility.ChannelFilter;
import DImage.Utility.TiffFilter;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.VirtualStack;
import ij.gui.GenericDialog;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.image.ColorModel;
import java.io.File;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class TP_MA_Tracker_RGB{
	/**
	 * Morphology writer shared by the adhesion, nucleus and cell-body stages; each call gets its
	 * own target group.
	 */
	private StandardPhenotypeMeas pMeas=new StandardPhenotypeMeas();
	/**
	 * Lineage writer, called once per partition after every object collection and body-part split
	 * is ready.
	 */
	private TPFAMeasWithCBV2 faMeas=new TPFAMeasWithCBV2();
	/**
	 * Image calculator shared by the constructor (stack averaging) and the mask helpers (slice
	 * subtraction).
	 */
	private ImageCalculator aCal=new ImageCalculator();
	private PlotTools ptt=new PlotTools();
	private String sep=System.getProperty("file.separator");
	/**
	 * Partition label such as "095_200", set at the top of each partition pass and used by the
	 * helpers to name saved slices.
	 */
	private String strpart;

	private final TwoPassLabelingMT tpl=new TwoPassLabelingMT();
	
	
	/**
	 * A cancelled dialog returns before any folder is made; a missing HDF5 format returns after
	 * the folders already exist.
	 */
	public TP_MA_Tracker_RGB() throws Exception{
		
		MultiImageOpener aFileOpenDG=new MultiImageOpener("FA Movie",new TiffFilter());
		if(aFileOpenDG.isCanceled) return;
		
		String [] chlist={"ch1","ch2","ch3"};
		GenericDialog fgd=new GenericDialog("File Locator");
		fgd.addStringField("Directory", "");
		fgd.addStringField("Prefix", "");
		fgd.addNumericField("start_XY", 0, 0);
		fgd.addNumericField("end_XY", 0, 0);
		fgd.addNumericField("XY_digit", 1, 0);

		fgd.addNumericField("Start_T", 0, 0);
		fgd.addNumericField("End_T", 0, 0);
		fgd.addNumericField("T_digit", 3, 0);
		fgd.addNumericField("Partition_Size", 100, 0);

		fgd.addChoice("MA_Ch", chlist, chlist[0]);
		fgd.addChoice("CB_Ch", chlist, chlist[2]);
		fgd.addChoice("NC_Ch", chlist, chlist[1]);
		
		
		fgd.showDialog();
		if(fgd.wasCanceled()){ return;}
		String imgdir=fgd.getNextString();
		String prefix=fgd.getNextString();
		// start_XY is stored zero-based, so 1 becomes 0.
		int firstxy=(int)fgd.getNextNumber()-1;
		int lastxy=(int)fgd.getNextNumber();
		int xydigit=(int)fgd.getNextNumber();
		
		int ostartt=(int)fgd.getNextNumber();
		int oendt=(int)fgd.getNextNumber();	
		int tdigit=(int)fgd.getNextNumber();
		int partstep=(int)fgd.getNextNumber();
		
		// The three channel choices are read but their indexes are not kept; channels are taken by
		// position below.
		fgd.getNextChoiceIndex();
		fgd.getNextChoiceIndex();
		fgd.getNextChoiceIndex();

		
		//Dialog for tracking
		String [] segMethList=new String[6];
		// The chosen segmentation method is read and discarded, so adhesions always go through MA
		// masking.
		segMethList[0]="K Mean Global";
		segMethList[1]="K Mean Watershed";
		segMethList[2]="MA Masking";
		segMethList[3]="ISODATA";
		segMethList[4]="No Masking";
		segMethList[5]="WMC LowSNR ";
		
		String [] trkmethlist=new String[2];
		trkmethlist[0]="MGD";
		trkmethlist[1]="Overlap";
		GenericDialog gd=new GenericDialog("Tracking Setting");
		gd.addNumericField("Max Distance", 30, 0);
		gd.addNumericField("Gaussian Filter Size", 0.5, 2);
		gd.addNumericField("Rolling Ball Size",2 ,2 );
		gd.addNumericField("Low Edge", 5000, 2);
		gd.addNumericField("High Edge",10000 ,2 );
		gd.addNumericField("K-mean Weight Factor", 0.5, 2);
		gd.addNumericField("Maxima Noise Level", 1000, 2);
		gd.addNumericField("Flut Rate", 0.2, 2);	
		gd.addNumericField("Min FA Size", 4, 2);
		gd.addNumericField("Max FA Size",512 , 2);
		gd.addNumericField("Min FA Int", 1000, 2);
		gd.addNumericField("Kernel Size", 3, 0);
		gd.addNumericField("Energy Threshold", 0.5, 2);
		gd.addNumericField("Overlap Weight", 0.5, 2);
		gd.addNumericField("Linearity Weight", 0.4, 2);
		gd.addNumericField("Distance Weight", 0.1, 2);
		gd.addChoice("Methods", segMethList, segMethList[2]);
		gd.addChoice("Tracking", trkmethlist, trkmethlist[0]);
		gd.addCheckbox("Merging", false);
		gd.addCheckbox("Export Individual Trajectory", false);	
		gd.addCheckbox("Advanced Parameter", false);
	    gd.showDialog();
	    if(gd.wasCanceled()){return;}
		UtilityFunction aUF=new UtilityFunction();
		// GenericDialog returns values in the order the fields were added, so these reads must
		// keep that order exactly.
		double maxDist=gd.getNextNumber();
		double magsize=gd.getNextNumber();//1
		double marsize=gd.getNextNumber();//2			
		double malseed=gd.getNextNumber();//3
		double mahseed=gd.getNextNumber();//4	
		double maweight=gd.getNextNumber();//5
		double manoise=gd.getNextNumber();//6
		double maflut=gd.getNextNumber();//7
		
		double minFASize=gd.getNextNumber();//8
		double maxFASize=gd.getNextNumber();//9
		double minFAint=gd.getNextNumber();//10
		// Fields 11 to 15 are read only to advance past them to the choice and checkbox values.
		gd.getNextNumber();//11
		gd.getNextNumber();//12
		gd.getNextNumber();//13
		gd.getNextNumber();//14
		gd.getNextNumber();//15
	
		// Nucleus masking defaults, replaced only when the advanced dialog is shown and confirmed.
		double ngsize=4;
		double nrsize=512;
		double nlowseed=5000;
		double nhighseed=10000;
		double nweight=0.5;
		double nnoise=7500;

		// Cell-body masking defaults, likewise replaced only through the advanced dialog.
		double cbgsize=6;
		double cbrsize=512;
		double cblowseed=2000;
		double cbhighseed=5000;
		double cbweight=0.7;
		double cbnoise=7500;
		boolean cbequalize=false;
		
		gd.getNextChoiceIndex();
		// Index 0 ("MGD") falls to the default branch of the tracking switch; index 1 selects
		// overlap tracking.
		int trkmethod=gd.getNextChoiceIndex();
		// The merging checkbox is read only to reach the next two checkboxes.
		gd.getNextBoolean(); 
		boolean isIndividual=gd.getNextBoolean();
		boolean isAdvParam=gd.getNextBoolean();
		
		
	
		if(isAdvParam){
			GenericDialog ncb=new GenericDialog("Adv Param Nucleus Channel");
			ncb.addNumericField("Nucleus GSize", ngsize, 2);
			ncb.addNumericField("Nucleus RSize",nrsize, 2);
			ncb.addNumericField("Nucleus Low Seed", nlowseed, 2);
			ncb.addNumericField("Nucleus High Seed", nhighseed, 2);
			ncb.addNumericField("Nucleus Weight", nweight, 2);	
			ncb.addNumericField("Nucleus Noise", nnoise, 2);
			ncb.showDialog();
			if(ncb.wasCanceled()){return;}
			
			ngsize=ncb.getNextNumber();
			nrsize=ncb.getNextNumber();
			nlowseed=ncb.getNextNumber();
			nhighseed=ncb.getNextNumber();
			nweight=ncb.getNextNumber();	
			nnoise=ncb.getNextNumber();
			GenericDialog gdcb=new GenericDialog("Adv Param Cell Body");
			gdcb.addNumericField("CB GSize", cbgsize, 2);
			gdcb.addNumericField("CB RSize",cbrsize, 2);
			gdcb.addNumericField("CB Low Seed", cblowseed, 2);
			gdcb.addNumericField("CB High Seed", cbhighseed, 2);
			gdcb.addNumericField("CB Weight", cbweight, 2);	
			gdcb.addNumericField("CB Noise", cbnoise, 2);	
			gdcb.addCheckbox("CB_Equalize", cbequalize);
			
			gdcb.showDialog();
			if(gdcb.wasCanceled()){return;}
			
			cbgsize=gdcb.getNextNumber();
			cbrsize=gdcb.getNextNumber();
			cblowseed=gdcb.getNextNumber();
			cbhighseed=gdcb.getNextNumber();
			cbweight=gdcb.getNextNumber();	
			cbnoise=gdcb.getNextNumber();
			cbequalize=gdcb.getNextBoolean();
		}

		// Every output folder and the HDF5 name carry this timestamp, so runs started in different
		// seconds write to separate trees.
		String timeStamp=aUF.getDateTime("(yyyy-MM-dd (HH-mm-ss))");
		// Output goes under the directory typed in the dialog, not the folder of the opened
		// movies.
		String opdir=imgdir+sep+"result"+ timeStamp;
		String maskDirectory=opdir+sep+"mask "+timeStamp+sep;
		File maskFile=new File(maskDirectory);
		maskFile.mkdirs();
		String trajDirectory=opdir+sep+"trajectory "+timeStamp+sep;
		File trajFile=new File(trajDirectory);
		trajFile.mkdirs();
		String errlogdir=opdir+sep+"error_log.txt";
		File errFile=new File(errlogdir);
		
		// Per-trajectory binary images land here and in the individual_ma folder, only when
		// "Export Individual Trajectory" is checked.
		String indCBDir=opdir+sep+"individual_cell"+timeStamp+sep;
		File indCBFile=new File(indCBDir);
		indCBFile.mkdirs();
		
		String indMADir=opdir+sep+"individual_ma"+timeStamp+sep;
		File indMAFile=new File(indMADir);
		indMAFile.mkdirs();		


		// A failure to create the error log is only shown as a message; processing continues.
		try {
			errFile.createNewFile();
	    } catch (Exception e1) {
			IJ.showMessage(e1.toString());
		}
		String indvdir=opdir+sep+"individual "+timeStamp+sep;	
		
	    FileFormat fileFormat=FileFormat.getFileFormat(FileFormat.FILE_TYPE_HDF5);
    	  if (fileFormat == null) {
    	   System.err.println("Cannot find HDF5 FileFormat.");
    	   return;
    	  }
    	  
    	  String h5fname=opdir+sep+"Meas_Result("+timeStamp+").h5";
    	  
    	  // FILE_CREATE_DELETE replaces any existing file at this path before it is opened.
    	  H5File h5file=(H5File)fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
    	  h5file.open();
    	  // closed in the finally below, also when a movie fails
    	  try {
    	  // The HDF5 root group is the user object of the file's tree root node.
    	  Group root=(Group)((DefaultMutableTreeNode)h5file.getRootNode()).getUserObject();
		ArrayList<String> usedfiles=new ArrayList<String>();
		IJ.log("MA 3-CH Analysis");
		IJ.log("Started at:"+ aUF.getDateTime());
		
		// These size and intensity filters apply only to adhesion labeling; the nucleus and
		// cell-body collections get empty filter arrays.
		IFObjectFilter [] filters=new IFObjectFilter[3];
		filters[0]=new MinSizeFilter(minFASize);
		filters[1]=new MaxSizeFilter(maxFASize);
		filters[2]=new MinIntensityFilter(minFAint);
		File [] imgfiles=aFileOpenDG.getFiles();
		
		// xx counts every chosen file, so a missing file is skipped but still uses up its number;
		// the third file is always named xy3.
		for(int xx=0; xx<imgfiles.length;xx++){
			File imgfile=imgfiles[xx];
			if(!imgfile.exists()) continue;
			String fname=prefix+"xy"+(xx+1);
			String indmaskdir=maskDirectory+sep+fname;
			File indmaskfile=new File(indmaskdir);
			indmaskfile.mkdirs();
			
			IJ.log("Analyzing ... "+fname);
			//create group 					

    		Group h5gen=h5file.createGroup(fname,root);
				
			// partstep must be positive for the loop to advance. With start 0, end 250 and step
			// 100, partint is 0, 100 and 200, giving labels 000_100, 095_200 and 195_250. Each
			// partition after the first reaches five frames back.
			for(int partint=ostartt; partint<=oendt; partint+=partstep){
				int newstartt=Math.max(ostartt, partint-5);
				int newendt=Math.min(oendt, partint+partstep);
						
				// strpart must be set here before getCBCMask and the other helpers run, since they
				// read it for their file names.
				strpart=String.format("%03d",newstartt)+"_"+String.format("%03d",newendt);
				IJ.log("Partition:"+strpart);
				//create group 
				Group h5img=h5file.createGroup("part_"+strpart, h5gen);
				Group h5fagrp=h5file.createGroup("matrix_adhesion", h5img);
				Group h5cbgrp=h5file.createGroup("cell_body", h5img);
				Group h5nkgrp=h5file.createGroup("nucleus", h5img);
				Group h5cbcgrp=h5file.createGroup("body_contour",h5img);
				Group h5skgrp=h5file.createGroup("body_skeleton",h5img);
				Group h5regrp=h5file.createGroup("body_retraction",h5img);
				Group h5prgrp=h5file.createGroup("body_protrusion",h5img);
				
				ChannelFilter cf=new ChannelFilter();
				// The whole movie file is reopened on every partition pass; the three returned
				// images are used as red, green and blue.
				ImagePlus orgIPlus=IJ.openImage(imgfile.getAbsolutePath());
				ImagePlus[] allimgs=cf.getChannelImagePlus(orgIPlus);
				ImagePlus redIPlus=allimgs[0];
				ImagePlus greenIPlus=allimgs[1];
				ImagePlus blueIPlus=allimgs[2];
				

				int width=blueIPlus.getWidth();
				int height=blueIPlus.getHeight();
				StandardMotilityMeas mMeas=new StandardMotilityMeas(width,height);
				// Contrast is normalised on the originals, which also serve later as intensity
				// sources and trajectory backgrounds.
				IJ.run(redIPlus, "Enhance Contrast...", "saturated=0 normalize");
				IJ.run(greenIPlus, "Enhance Contrast...", "saturated=0 normalize");
				IJ.run(blueIPlus, "Enhance Contrast...", "saturated=0 normalize");
    		
				String fatpodir=indmaskdir+sep+"FA_Mask";
				File fatpofile=new File(fatpodir);
				fatpofile.mkdirs();

				// Masking works on a duplicate so greenIPlus keeps raw intensities for labeling
				// and trajectory display.
				ImagePlus binIPlus=aUF.DuplicateImagePlus(greenIPlus);
				MAMaskingMT mamasker=new MAMaskingMT(greenIPlus);
				mamasker.gsize=magsize;
				mamasker.rsize=marsize;
				mamasker.noise=manoise;
				mamasker.lseed=malseed;
				mamasker.hseed=mahseed;
				// Both bounds take the same weight value.
				mamasker.lowbound=maweight;
				mamasker.highbound=maweight;
				mamasker.flut=maflut;
				mamasker.minstd=0.0;
				mamasker.stdadapt=false;				
				binIPlus=mamasker.masking(binIPlus);
				
				// The mask is turned to 8-bit before it is saved and labeled.
				IJ.run(binIPlus, "8-bit", "");

				
				IJ.saveAs(binIPlus, "TIFF", indmaskdir+sep+"fa_mask"+strpart+".tif");
				
				
				
				// Each stage ends with a garbage-collection request and a free-memory log line, to
				// show where memory runs short.
				Runtime.getRuntime().gc();
				IJ.log("FA masking ... "+IJ.freeMemory());
				//tplabeling
				ArrayList<LabeledObject>[] allFAK=tpl.scan(binIPlus, greenIPlus, filters,true); 
				ObjectVisualizationTool aObjTool=new ObjectVisualizationTool(width, height);
				ImagePlus famask=new ImagePlus(fname, aObjTool.displayAllObjectsMask(allFAK));
				IJ.saveAs(famask, "TIFF", indmaskdir+sep+"filtered_fa_mask_"+strpart+".tif");
				
				Group h5famorgrp=h5file.createGroup("morphology",h5fagrp);//create group
    			
				// Morphology is written from the labeled objects before tracking, so it does not
				// depend on the tracking result.
				pMeas.writeHDF5Meas(h5file,h5famorgrp,xx,allFAK);
				ArrayList<LabeledObject>[] allpath;
				switch(trkmethod){
					case 1:
						OverlapRatioTrackingMT ovtrack=new OverlapRatioTrackingMT(allFAK,width,height);
						allpath=ovtrack.getAllPaths();
						break;
					default://Spatial temporal tracker
						// MGD tracking is bounded by the user's Max Distance.
						TPEDLTracking optracker=new TPEDLTracking(maxDist,0.01,width,height);
						allpath=optracker.tracking(allFAK);
						break;
				}
				PlotTools cptool=new PlotTools();
				if(isIndividual){
					for(int jj=0;jj<allpath.length;jj++){
						// Path images span the full requested time range, not just this partition.
						ImagePlus tp=cptool.plotPathBinary(allpath[jj],ostartt-1,oendt-1,width,height);
						IJ.saveAs(tp, "TIFF",indMADir+fname+"_ma_path_"+jj+"_"+strpart+".tif");
					}
				}
				

				Runtime.getRuntime().gc();
				IJ.log("FA tracking ... "+IJ.freeMemory());
    			// Trajectories are drawn over the green stack; the false and true variants are
    			// saved as the org and shift images.
    			TrajectoryVisualizationTool maTVTool=new TrajectoryVisualizationTool(allpath,greenIPlus.getStack());	

    			ImageProcessor matIP=maTVTool.displayAllTrajectory(false);
    			ImagePlus macurTIP=new ImagePlus("traj_org_"+fname+".tif",matIP);
				ImageProcessor matsIP=maTVTool.displayAllTrajectory(true);
    			ImagePlus macurTSIP=new ImagePlus("traj_shift_"+fname+".tif",matsIP);
				IJ.saveAs(macurTIP, "TIFF", trajDirectory+sep+fname+"ma_org_traj_"+strpart+".tif");
				IJ.saveAs(macurTSIP, "TIFF", trajDirectory+sep+fname+"ma_shift_traj_"+strpart+".tif");
				Runtime.getRuntime().gc();
				IJ.log("Writing MA Trajectories ... "+IJ.freeMemory());
	    	    Group h5famotgrp=h5file.createGroup("motility",h5fagrp);
	    	    mMeas.writeHDF5Meas(h5file,h5famotgrp,xx,allpath);
	    	    // Paths are dropped once their motility is written; the labeled objects are kept
	    	    // because the lineage step needs them.
	    	    allpath=null;
    	    	writeObjsToHDF5(h5file,h5file.createGroup("label",h5fagrp),allFAK);

				Runtime.getRuntime().gc();
				IJ.log("Writing FA Data ... "+IJ.freeMemory());


				//nucleus channel
				String nctpodir=indmaskdir+sep+"NC_Mask";
				File nctpofile=new File(nctpodir);
				nctpofile.mkdirs();
				// The nucleus mask is built from a duplicate of blue. The same mask is later
				// reused as the anchor for cell-body masking, so it must be 8-bit before then.
				ImagePlus nucleiIPlus=aUF.DuplicateImagePlus(blueIPlus);				
				
				WMCMaskingMT ncmasker=new WMCMaskingMT();

				ncmasker.gsize=ngsize;
				ncmasker.rsize=nrsize;
				ncmasker.noise=nnoise;
				ncmasker.lseed=nlowseed;
				ncmasker.hseed=nhighseed;
				ncmasker.lowbound=nweight;
				ncmasker.highbound=nweight;
				ncmasker.equalize=false;				
				nucleiIPlus=ncmasker.masking(nucleiIPlus);

				IJ.run(nucleiIPlus, "8-bit", "");
				
				IJ.saveAs(nucleiIPlus, "TIFF", indmaskdir+sep+"nc_mask"+strpart+".tif");
				
				Runtime.getRuntime().gc();
				IJ.log("NC masking ... "+IJ.freeMemory());
				String ncobjtpodir=nctpodir+sep+"allobjs";
				File ncobjtpofile=new File(ncobjtpodir);
				ncobjtpofile.mkdirs();
				// Nuclei are collected from the mask with blue as the intensity source and no
				// filters; the directory receives the per-object output.
				ObjectCollection allnuke=new ObjectCollection(nucleiIPlus, blueIPlus,new IFObjectFilter[0],ncobjtpodir);
				writeObjsToHDF5(h5file,h5file.createGroup("label",h5nkgrp),allnuke);
				// Nuclei are tracked by overlap: minimum length 0, minimum overlap 0.1, maximum
				// distance 30.
				OverlapRatioTrackingMT nctracker=new OverlapRatioTrackingMT(allnuke,width,height);
				nctracker.minlength=0;
				nctracker.minji=0.1;
				nctracker.maxdist=30;
				ArrayList<LabeledObject> [] allnkpath=nctracker.getAllPaths();
				
				Runtime.getRuntime().gc();
				IJ.log("NC tracking ... "+IJ.freeMemory());
				TrajectoryVisualizationTool ncTVTool=new TrajectoryVisualizationTool(allnkpath,blueIPlus.getStack());	
    			
    			ImageProcessor nctIP=ncTVTool.displayAllTrajectory(false);
    			ImagePlus nccurTIP=new ImagePlus("traj_org_"+fname+".tif",nctIP);
				ImageProcessor nctsIP=ncTVTool.displayAllTrajectory(true);
    			ImagePlus nccurTSIP=new ImagePlus("traj_shift_"+fname+".tif",nctsIP);
				IJ.saveAs(nccurTIP, "TIFF", trajDirectory+sep+fname+"nc_org_traj_"+strpart+".tif");
				IJ.saveAs(nccurTSIP, "TIFF", trajDirectory+sep+fname+"nc_shift_traj_"+strpart+".tif");
				Runtime.getRuntime().gc();
				IJ.log("Writing NC Trajectories ... "+IJ.freeMemory());
    			
				Group h5nkmotgrp=h5file.createGroup("motility",h5nkgrp);
				Group h5nkmorgrp=h5file.createGroup("morphology",h5nkgrp);
				// Nucleus morphology is written from the collection and motility from the tracked
				// paths.
				pMeas.writeHDF5Meas(h5file,h5nkmorgrp,xx,allnuke);
				mMeas.writeHDF5Meas(h5file,h5nkmotgrp,xx,allnkpath);
				allnkpath=null;
	    		Runtime.getRuntime().gc();
				IJ.log("Writing NC Data ... "+IJ.freeMemory());
				
	    		
				String cbtpodir=indmaskdir+sep+"CB_Mask";
				File cbtpofile=new File(cbtpodir);
				cbtpofile.mkdirs();
				// The cell-body image starts as a duplicate of red.
				ImagePlus cbIPlus=aUF.DuplicateImagePlus(redIPlus);				
				ImagePlus anchIPlus=nucleiIPlus.duplicate();
				IJ.run(anchIPlus, "Distance Map", "stack");
				IJ.run(anchIPlus, "Enhance Contrast...","saturated=0.4 normalize process_all");
				// Without a "create" flag, the calculator writes the average of red and the
				// nucleus mask back into cbIPlus. This raises cell-body intensity inside nuclei
				// before masking.
				aCal.run("Average stack", cbIPlus, nucleiIPlus);

				WMCMaskingMT cbmasker=new WMCMaskingMT();
				cbmasker.gsize=cbgsize;
				cbmasker.rsize=cbrsize;
				cbmasker.lseed=cblowseed;
				cbmasker.hseed=cbhighseed;
				cbmasker.noise=cbnoise;
				cbmasker.minstd=0.1;
				cbmasker.lowbound=cbweight;
				cbmasker.highbound=cbweight;
				cbmasker.equalize=cbequalize;				
				// Cell-body masking uses minstd 0.1 and, unlike nuclei, honours the equalize
				// option.
				cbIPlus=cbmasker.masking(cbIPlus);
				IJ.run(cbIPlus, "8-bit", "");
				IJ.saveAs(cbIPlus, "TIFF", indmaskdir+sep+"cb_mask"+strpart+".tif");
				
				Runtime.getRuntime().gc();
				IJ.log("CB masking ... "+IJ.freeMemory());
				
	    		String cbobjtpodir=cbtpodir+sep+"allobjs";
				File cbobjtpofile=new File(cbobjtpodir);
				
				cbobjtpofile.mkdirs();
				// The binary mask is its own intensity source, so recorded intensities are mask
				// values rather than red-channel values.
				ObjectCollection allcb=new ObjectCollection(cbIPlus,cbIPlus,new IFObjectFilter[0],cbobjtpodir);
				
				writeObjsToHDF5(h5file,h5file.createGroup("label",h5cbgrp),allcb);




				Group h5cbmorgrp=h5file.createGroup("morphology",h5cbgrp);
				pMeas.writeHDF5Meas(h5file,h5cbmorgrp,xx,allcb);
				
				//track
				OverlapRatioTrackingMT cbtracker=new OverlapRatioTrackingMT(allcb,width,height);
				cbtracker.minlength=0;
				cbtracker.minji=0.1;
				cbtracker.maxdist=30;

				// These cell-body paths feed both motility output and the head, middle and tail
				// split further down.
				ArrayList<LabeledObject> [] allcbpaths=cbtracker.getAllPaths();
				if(isIndividual){
					for(int jj=0;jj<allcbpaths.length;jj++){
						ImagePlus tp=cptool.plotPathBinary(allcbpaths[jj],ostartt-1,oendt-1,width,height);
						IJ.saveAs(tp, "TIFF",indCBDir+fname+"_cb_path_"+jj+"_"+strpart+".tif");
					}
				}
				
    			TrajectoryVisualizationTool cbTVTool=new TrajectoryVisualizationTool(allcbpaths,redIPlus.getStack());	

    			ImageProcessor cbtIP=cbTVTool.displayAllTrajectory(false);
    			ImagePlus cbcurTIP=new ImagePlus("traj_org_"+fname+".tif",cbtIP);
				ImageProcessor cbtsIP=cbTVTool.displayAllTrajectory(true);
    			ImagePlus cbcurTSIP=new ImagePlus("traj_shift_"+fname+".tif",cbtsIP);
				IJ.saveAs(cbcurTIP, "TIFF", trajDirectory+sep+fname+"cb_org_traj_"+strpart+".tif");
				IJ.saveAs(cbcurTSIP, "TIFF", trajDirectory+sep+fname+"cb_shift_traj_"+strpart+".tif");
				Runtime.getRuntime().gc();
				IJ.log("Writing NC Trajectories ... "+IJ.freeMemory());
				
				
				
			
				Runtime.getRuntime().gc();
				IJ.log("CB tracking ... "+IJ.freeMemory());
				Group h5cbmotgrp=h5file.createGroup("motility",h5cbgrp);
				mMeas.writeHDF5Meas(h5file,h5cbmotgrp,xx,allcbpaths);
				
	    		Runtime.getRuntime().gc();
				IJ.log("Writing CB Data ... "+IJ.freeMemory());
				
				String cbctpodir=indmaskdir+sep+"CBC_Mask";
				File cbctpofile=new File(cbctpodir);
				cbctpofile.mkdirs();
				// The contour, skeleton, retraction and protrusion masks all derive from the same
				// 8-bit cell-body mask, each written slice by slice into its own folder.
				ImagePlus cbcIPlus=getCBCMask(cbIPlus,cbctpodir);

				
				String cbcobjtpodir=cbctpodir+sep+"allobjs";
				File cbcobjtpofile=new File(cbcobjtpodir);
				
				cbcobjtpofile.mkdirs();
				ObjectCollection allcbc=new ObjectCollection(cbcIPlus,cbcIPlus,new IFObjectFilter[0],cbcobjtpodir);
				
				writeObjsToHDF5(h5file,h5file.createGroup("label",h5cbcgrp),allcbc);
				
				Runtime.getRuntime().gc();
				IJ.log("Writing CBC Mask ... "+IJ.freeMemory());
				String cstpodir=indmaskdir+sep+"CS_Mask";
				File cstpofile=new File(cstpodir);
				cstpofile.mkdirs();

				ImagePlus csIPlus=getCBSMask(cbIPlus,cstpodir);
	    		String csobjtpodir=cstpodir+sep+"allobjs";
				File csobjtpofile=new File(csobjtpodir);
				
				csobjtpofile.mkdirs();
				ObjectCollection allcs=new ObjectCollection(csIPlus,csIPlus,new IFObjectFilter[0],csobjtpodir);
				
				writeObjsToHDF5(h5file,h5file.createGroup("label",h5skgrp),allcs);
				
				Runtime.getRuntime().gc();
				IJ.log("Writing CS Mask ... "+IJ.freeMemory());
				String retpodir=indmaskdir+sep+"RE_Mask";
				File retpofile=new File(retpodir);
				retpofile.mkdirs();
				ImagePlus reIPlus=getRetractRegion(cbIPlus,retpodir);

	    		String reobjtpodir=retpodir+sep+"allobjs";
				File reobjtpofile=new File(reobjtpodir);
				reobjtpofile.mkdirs();
				
				ObjectCollection allre=new ObjectCollection(reIPlus,reIPlus,new IFObjectFilter[0],reobjtpodir);
				
				writeObjsToHDF5(h5file,h5file.createGroup("label",h5regrp),allre);
				
				
				Runtime.getRuntime().gc();
				IJ.log("Writing RE Mask ... "+IJ.freeMemory());
				String prtpodir=indmaskdir+sep+"PR_Mask";
				File prtpofile=new File(prtpodir);
				prtpofile.mkdirs();
				ImagePlus prIPlus=getProtrusionRegion(cbIPlus,prtpodir);
				String probjtpodir=prtpodir+sep+"allobjs";
				File probjtpofile=new File(probjtpodir);
				probjtpofile.mkdirs();
				
				ObjectCollection allpr=new ObjectCollection(prIPlus,prIPlus,new IFObjectFilter[0],probjtpodir);
				
				writeObjsToHDF5(h5file,h5file.createGroup("label",h5prgrp),allpr);
				Runtime.getRuntime().gc();
				IJ.log("Writing PR Mask ... "+IJ.freeMemory());

				//split the tracked cell bodies into head, middle and tail parts
				Group cbpartgrp=h5file.createGroup("cbparts",h5cbgrp);
				Group cbheadgrp=h5file.createGroup("head",cbpartgrp);
				Group cbmiddlegrp=h5file.createGroup("middle",cbpartgrp);
				Group cbtailgrp=h5file.createGroup("tail",cbpartgrp);
				// Splits each tracked cell body into head, unknown and tail parts using the
				// nuclei; the unknown parts are stored as "middle".
				MABodyPartJoint mbp=new MABodyPartJoint(width,height);
				mbp.dfrate=0.005;
				mbp.doRecognition(allcbpaths,allnuke,true);
				ArrayList<LabeledObject>[] allheads=mbp.allheads;
				ArrayList<LabeledObject>[] allmiddles=mbp.allunknowns;
				ArrayList<LabeledObject>[] alltails=mbp.alltails;
				ImagePlus headmask=new ImagePlus(fname, aObjTool.displayAllObjectsMask(allheads));
				IJ.saveAs(headmask, "TIFF", indmaskdir+sep+"cyto_head_mask_"+strpart+".tif");
				writeObjsToHDF5(h5file,cbheadgrp,allheads);
				ImagePlus middlemask=new ImagePlus(fname, aObjTool.displayAllObjectsMask(allmiddles));
				IJ.saveAs(middlemask, "TIFF", indmaskdir+sep+"cyto_middle_mask_"+strpart+".tif");
				writeObjsToHDF5(h5file,cbmiddlegrp,allmiddles);
				ImagePlus tailmask=new ImagePlus(fname, aObjTool.displayAllObjectsMask(alltails));
				IJ.saveAs(tailmask, "TIFF", indmaskdir+sep+"cyto_tail_mask_"+strpart+".tif");
				writeObjsToHDF5(h5file,cbtailgrp,alltails);

				Group h5falgrp=h5file.createGroup("lineage",h5fagrp);
				// The lineage writer takes every collection from this partition together, so it
				// must run after all of them exist.
				faMeas.writeHDF5Meas(h5file,h5falgrp,width,height,xx,allFAK,allcb,allnuke,allcbc,allcs,
						allre,allpr,allheads,allmiddles,alltails);
				IJ.log("Writing lineage data ... "+IJ.freeMemory());
				// Records the file index and name for each finished partition pass.
				usedfiles.add(xx+","+fname);
			   		
					// References are cleared so the next partition's images and objects can be
					// reclaimed before it loads the movie again.
					redIPlus=null;
					greenIPlus=null;
					blueIPlus=null;
					binIPlus=null;
					cbIPlus=null;
					nucleiIPlus=null;
					cbcIPlus=null;
					csIPlus=null;
					prIPlus=null;
					reIPlus=null;
					headmask=null;
					middlemask=null;
					tailmask=null;
					csIPlus=null;
			   		
					allFAK=null;
					allcb=null;
					allcbc=null;
					allnuke=null;
					allcs=null;
					allre=null;
					allpr=null;
					allheads=null;
					allmiddles=null;
					alltails=null;
			   		
			   		
			   		h5img=null;
			   		h5fagrp=null;
			   		h5cbgrp=null;
			   		h5nkgrp=null;
			   		h5cbcgrp=null;
			   		h5skgrp=null;
			   		h5regrp=null;
			   		h5prgrp=null;
			   		
			   		h5famorgrp=null;
			   		h5famotgrp=null;
			   		h5cbmorgrp=null;
			   		h5cbmotgrp=null;
			   		h5nkmorgrp=null;
			   		h5nkmotgrp=null;
			   		
			   		h5falgrp=null;
					IJ.freeMemory();
					Runtime.getRuntime().gc();
				
				}
					
			}
		// The file is closed only after all positions and partitions are written, or a failure.
		} finally {
		// Closing in finally keeps the HDF5 file consistent even when a movie throws partway
		// through.
		h5file.close();
		}
		IJ.log("Finished at:"+aUF.getDateTime());
	}
	/**
	 * Builds a contour mask per slice by subtracting the eroded mask from the mask itself. On
	 * 8-bit masks, 255-255 gives 0 inside and 255-0 gives 255 on the rim, so only boundary pixels
	 * stay. Each slice is saved as CBC_mask_<strpart>_00000001.tif and so on, then read back
	 * through a virtual stack.
	 */
	public ImagePlus getCBCMask(ImagePlus cbIPlus,String tpodir){
		int width=cbIPlus.getWidth();
		int height=cbIPlus.getHeight();
    	int ss=cbIPlus.getStackSize();

    	// The virtual stack is rooted at the same folder the slices are saved into, so the bare
    	// file names passed to addSlice resolve there.
    	VirtualStack vs=new VirtualStack(width,height,cbIPlus.getProcessor().getColorModel(),tpodir);
    	for(int i=1;i<=ss;i++){
    		ImagePlus cbcIPlus=new ImagePlus("cbc",cbIPlus.getStack().getProcessor(i).duplicate());
    		ImagePlus inner=new ImagePlus("cbc",cbIPlus.getStack().getProcessor(i).duplicate());
    		// The erosion runs on a single-slice copy so the source stack stays unchanged.
    		IJ.run(inner, "Erode", "stack");
    		aCal.run("Subtract stack", cbcIPlus, inner);
    		String outfname="CBC_mask_"+strpart+"_"+String.format("%08d",i)+".tif";
    		IJ.saveAs(cbcIPlus, "TIFF", tpodir+sep+outfname);
    		vs.addSlice(outfname);
    	
    	}
    	return new ImagePlus("CBC Mask",vs);
		
	}
	/**
	 * Skeletonizes each cell-body mask slice separately, saves it into tpodir and returns the
	 * saved slices as a virtual stack in the same order.
	 */
	public ImagePlus getCBSMask(ImagePlus cbIPlus,String tpodir){
		int width=cbIPlus.getWidth();
		int height=cbIPlus.getHeight();
    	int ss=cbIPlus.getStackSize();

    	VirtualStack vs=new VirtualStack(width,height,cbIPlus.getProcessor().getColorModel(),tpodir);
    	for(int i=1;i<=ss;i++){
    		ImagePlus csIPlus=new ImagePlus("",cbIPlus.getStack().getProcessor(i).duplicate());
    		IJ.run(csIPlus, "Skeletonize", "stack");
    		String outfname="CS_mask_"+strpart+"_"+String.format("%08d",i)+".tif";
    		IJ.saveAs(csIPlus, "TIFF", tpodir+sep+outfname);
    		vs.addSlice(outfname);
    	}
    	return new ImagePlus("CS Mask",vs);
	}
	/**
	 * For each 255 pixel not on the image border, counts 255 pixels in its 3x3 block including
	 * itself and stores that count minus one. An end point gives 1, a line pixel 2 and a branch
	 * point 3 or more. Border and background pixels stay 0, and the result is kept in memory only.
	 */
	public ImagePlus getSkeletonNeighbor(ImagePlus csIPlus){
		int width=csIPlus.getWidth();
		int height=csIPlus.getHeight();
    	ImageStack resultStack=new ImageStack(width,height);
    	for(int xx=1;xx<=csIPlus.getStackSize();xx++){
    		ImageProcessor aIP=csIPlus.getStack().getProcessor(xx);
    		ByteProcessor bIP=new ByteProcessor(width,height);
    		for(int x=1; x<width-1;x++){
    			for(int y=1;y<height-1; y++){
    				    if(aIP.get(x,y)==255){
    				    	   int nc=0;
    				    	   for(int i=x-1; i<=x+1; i++){
    				    		   for(int j=y-1;j<=y+1;j++){
    				    			   if(aIP.get(i,j)==255) nc++;
    				    		   }
    				    	   }
    				    	  bIP.set(x,y, nc-1);
    				    	}
    			}
    		}
    		resultStack.addSlice("xx", bIP);
    	}
    	return new ImagePlus("",resultStack);
		
		
	}
	/**
	 * Protrusion mask per slice: the current mask minus the previous one, keeping pixels newly
	 * covered. 8-bit subtraction clamps at zero, so 0-255 stays 0. Slice 1 is compared with itself
	 * and comes out empty. Opening removes specks, and three dilations widen what remains.
	 */
	public ImagePlus getProtrusionRegion(ImagePlus cbIPlus,String tpodir){
			int width=cbIPlus.getWidth();
			int height=cbIPlus.getHeight();
	    	int ss=cbIPlus.getStackSize();
	    	VirtualStack vs=new VirtualStack(width,height,cbIPlus.getProcessor().getColorModel(),tpodir);
	    	for(int i=1;i<=ss;i++){
	    		ImagePlus preIPlus,nextIPlus;
	    		// For the first slice the previous frame is taken to be the slice itself.
	    		if(i>1) preIPlus=new ImagePlus("pre",cbIPlus.getStack().getProcessor(i-1).duplicate());
	    		else preIPlus=new ImagePlus("pre",cbIPlus.getStack().getProcessor(i).duplicate());
	    		nextIPlus=new ImagePlus("next",cbIPlus.getStack().getProcessor(i).duplicate());
	    		aCal.run("Subtract stack", nextIPlus, preIPlus);
	    		IJ.run(nextIPlus, "Open", "stack");
	    		IJ.run(nextIPlus, "Dilate", "stack");
	    		IJ.run(nextIPlus, "Dilate", "stack");
	    		IJ.run(nextIPlus, "Dilate", "stack");
	    		
	    		String outfname="PR_mask_"+strpart+"_"+String.format("%08d",i)+".tif";
	    		IJ.saveAs(nextIPlus, "TIFF", tpodir+sep+outfname);
	    		vs.addSlice(outfname);
	    	}
	    	return new ImagePlus("PR mask",vs);
    }
	/**
	 * Retraction mask per slice: the previous mask minus the current one, keeping pixels no longer
	 * covered. Slice 1 again yields an empty difference before the same open and triple dilate.
	 */
	public ImagePlus getRetractRegion(ImagePlus cbIPlus,String tpodir){
    	int width=cbIPlus.getWidth();
    	int height=cbIPlus.getHeight();
    	int ss=cbIPlus.getStackSize();

    	VirtualStack vs=new VirtualStack(width,height,cbIPlus.getProcessor().getColorModel(),tpodir);
    	
    	for(int i=1;i<=ss;i++){
    		ImagePlus preIPlus,nextIPlus;
    		if(i>1) preIPlus=new ImagePlus("pre",cbIPlus.getStack().getProcessor(i-1).duplicate());
    		else preIPlus=new ImagePlus("pre",cbIPlus.getStack().getProcessor(i).duplicate());
    		nextIPlus=new ImagePlus("next",cbIPlus.getStack().getProcessor(i).duplicate());
    		// The operand order is the reverse of getProtrusionRegion, which is what turns gained
    		// area into lost area.
    		aCal.run("Subtract stack", preIPlus,nextIPlus);
    		IJ.run(preIPlus, "Open", "stack");
    		IJ.run(preIPlus, "Dilate", "stack");
    		IJ.run(preIPlus, "Dilate", "stack");
    		IJ.run(preIPlus, "Dilate", "stack");
    		
    		String outfname="RE_mask_"+strpart+"_"+String.format("%08d",i)+".tif";
    		IJ.saveAs(preIPlus, "TIFF", tpodir+sep+outfname);
    		vs.addSlice(outfname);
    	
    	}
    	return new ImagePlus("RE Mask",vs);
	}
	/**
	 * Builds a virtual stack of one channel for frames startt to endt from separate files. The
	 * first frame's file must exist, since its size and colour model define the stack. Later
	 * frames whose files are missing are skipped, so the stack can hold fewer slices than
	 * endt-startt+1.
	 */
	private ImagePlus readchannel(String imgdir, String prefix, int startt, int endt, int xy, int c, int tdigit, int xydigit){

		String fname=fnamegen(prefix, startt, xy, c, tdigit, xydigit);
		System.out.println(fname);
		String fpath=imgdir+sep+fname;
		ImagePlus orgIPlus=IJ.openImage(fpath);
		int width=orgIPlus.getWidth();
		int height=orgIPlus.getHeight();
		ColorModel cm=orgIPlus.getProcessor().getColorModel();
		VirtualStack aStack=new VirtualStack(width,height,cm,imgdir);
		for(int t=startt; t<=endt; t++){
			fname=fnamegen(prefix, t, xy, c, tdigit, xydigit);
			File imgfile=new File(imgdir+sep+fname);
			if(imgfile.exists()) aStack.addSlice(fname);
		}
		IJ.freeMemory();
		ImagePlus rIPlus=new ImagePlus("",aStack);		
		return rIPlus;
	}
	/**
	 * Example: prefix "A", t 5, xy 2, c 1, tdigit 3, xydigit 1 gives "Axy2c1t005.tif".
	 */
	private String fnamegen(String prefix, int t, int xy, int c, int tdigit, int xydigit){
		return prefix+"xy"+String.format("%0"+xydigit+"d",xy)+"c"+c+"t"+String.format("%0"+tdigit+"d",t)+".tif";
	}
	/**
	 * Writes each list as group seq_0000, seq_0001 and so on, with one dataset per object of shape
	 * pixels by 3 holding 4-byte unsigned values.
	 */
	private void writeObjsToHDF5(FileFormat h5file,Group h5grp,ArrayList<LabeledObject> [] allobjs) throws Exception{
		
		for(int i=0; i<allobjs.length; i++){
	    	ArrayList<LabeledObject> objs=allobjs[i];
	    	Group seqgrp=h5file.createGroup("seq_"+String.format("%04d",i), h5grp);
	    	for(int mc=0 ; mc<objs.size(); mc++){
	    		LabeledObject obj=objs.get(mc);
	    		// Null entries are skipped but still use up their index, so dataset names can have
	    		// gaps.
	    		if(obj==null) continue;
	    		Datatype dtype=h5file.createDatatype(Datatype.CLASS_INTEGER, 4, Datatype.NATIVE, Datatype.SIGN_NONE);
	    		//one row per pixel: x, y, intensity
	    		long [] objdim={obj.binary.length,3};
	    		long [] maxobjdim=objdim.clone();
	    		long [] chunksize=objdim.clone();
	    		Dataset ds=h5file.createScalarDS("obj_"+String.format("%08d",mc), seqgrp, dtype, objdim, maxobjdim, chunksize,1,null);
	    		// Reading the new dataset supplies an int buffer of the right length, which is
	    		// filled row by row and written back.
	    		Object mem=ds.read();
	    		int [] mask=(int [])mem;
	
	    		for(int bc=0; bc<obj.binary.length; bc++){
	    			mask[bc*3+0]=obj.binary[bc][0];
	    			mask[bc*3+1]=obj.binary[bc][1];
	    			mask[bc*3+2]=obj.intensity[bc];
	    		}
	    		
	    		ds.write(mask);
	    		mask=null;
	    		
	    	}
	    }
	}
	/**
	 * Same layout as the array version, but iterates the collection's nrframe frames and does not
	 * skip null objects.
	 */
	private void writeObjsToHDF5(FileFormat h5file,Group h5grp,ObjectCollection allobjs) throws Exception{
		
		for(int i=0; i<allobjs.nrframe; i++){
	    	ArrayList<LabeledObject> objs=allobjs.getobjs(i);
	    	Group seqgrp=h5file.createGroup("seq_"+String.format("%04d",i), h5grp);
	    	for(int mc=0 ; mc<objs.size(); mc++){
	    		LabeledObject obj=objs.get(mc);
	    		Datatype dtype=h5file.createDatatype(Datatype.CLASS_INTEGER, 4, Datatype.NATIVE, Datatype.SIGN_NONE);
	    		long [] objdim={obj.binary.length,3};
	    		long [] maxobjdim=objdim.clone();
	    		long [] chunksize=objdim.clone();
	    		Dataset ds=h5file.createScalarDS("obj_"+String.format("%08d",mc), seqgrp, dtype, objdim, maxobjdim, chunksize,1,null);
	    		Object mem=ds.read();
	    		int [] mask=(int [])mem;
	
	    		for(int bc=0; bc<obj.binary.length; bc++){

	    			mask[bc*3+0]=obj.binary[bc][0];
	    			mask[bc*3+1]=obj.binary[bc][1];
	    			mask[bc*3+2]=obj.intensity[bc];

	    		}
	    		
	    		ds.write(mask);
	    		mask=null;

	    		
	    	}
	    }
	}
	/**
	 * Puts each non-null path object into the frame list at its frameNr; every index it can reach
	 * must already hold a list.
	 */
	private void pathToFrame(ArrayList<LabeledObject> path, ArrayList<LabeledObject> [] frames){
		for(int i=0; i<path.size(); i++){
			LabeledObject aobj=path.get(i);
			if(aobj==null) continue;
			frames[aobj.frameNr].add(aobj);
		}		
	}

}
