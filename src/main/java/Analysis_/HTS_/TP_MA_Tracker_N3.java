/*
 * Runs a three-channel time-lapse analysis for a range of stage positions, driven entirely from
 * the constructor. Dialogs collect file naming, channel roles, masking, labeling and tracking
 * settings. For each position and each overlapping time partition, it builds three masks from the
 * channel stacks. The masks are for matrix adhesions, nuclei and cell bodies. It labels and tracks
 * the masked objects, then derives contour, skeleton, retraction, protrusion and head/middle/tail
 * regions from the cell body mask. Mask and trajectory images go to TIFF files, and object pixels
 * and measurements go to one HDF5 file. The field strpart carries the current partition label into
 * the mask helper methods.
 */
package Analysis_.HTS_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MaxSizeFilter;
import DImage.Labeling.MinIntensityFilter;
import DImage.Labeling.MinSizeFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Masking.MAMaskingMT;
import DImage.Masking.WMCCMaskingMT;
import DImage.Masking.WMCMaskingMT;
import DImage.Measurement.MABodyPartJoint;
import DImage.Measurement.StandardMotilityMeas;
import DImage.Measurement.StandardPhenotypeMeas;
import DImage.Measurement.TPFAMeasWithCBV2;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;
import DImage.Tools.VisualTools.PlotTools;
import DImage.Tracking.OverlapRatioTrackingMT;
import DImage.Tracking.TPEDLTracking;
import DImage.TrajectoryVisualizationTool.ObjectVisualizationTool;
import DImage.TrajectoryVisualizationTool.TrajectoryVisualizationTool;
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

/**
 * Instances hold no results: constructing one performs the whole run, and the remaining public
 * methods are the per-slice mask derivations it calls.
 */
public class TP_MA_Tracker_N3 {
       
    /**
     * Shared morphology writer, used for the adhesion, nucleus and cell body objects of every
     * partition.
     */
    private StandardPhenotypeMeas pMeas = new StandardPhenotypeMeas();
    /**
     * Lineage writer; it is called once per partition with every object set built in that
     * partition.
     */
    private TPFAMeasWithCBV2  faMeas = new TPFAMeasWithCBV2();
    /**
     * ImageCalculator operations here write their result into the first image argument, which is
     * why inputs are duplicated before adding or subtracting.
     */
    private ImageCalculator aCal = new ImageCalculator();  
    private PlotTools ptt = new PlotTools();
    private String sep = System.getProperty("file.separator"); 
    /**
     * Partition label such as "096_201", set at the start of each partition. getCBCMask,
     * getCBSMask, getRetractRegion and getProtrusionRegion put it in their file names, so they
     * must run after it is set.
     */
    private String strpart;
    /**
     * One labeler reused for the adhesion channel of every partition.
     */
    private final TwoPassLabelingMT tpl = new TwoPassLabelingMT();
    
    /**
     * Everything from parameter entry to the final HDF5 close happens here. A cancel in any dialog
     * returns before any directory or file is created.
     */
    public TP_MA_Tracker_N3() throws Exception
    {
        // The chosen index plus one becomes the c number in the image file names, so ch1 to ch3
        // map to c1 to c3.
        String[] chlist = {"ch1","ch2","ch3"};
        /*
         * Set File Locating Parameters
         */
        GenericDialog fgd = new GenericDialog("File Locator");
        fgd.addStringField("Directory","");
        fgd.addStringField("Prefix","");
        fgd.addNumericField("start_XY",0,0);
        fgd.addNumericField("end_XY",0,0);
        fgd.addNumericField("XY_digit",1,0);
        fgd.addNumericField("Start_T",0,0);
        fgd.addNumericField("End_T",0,0);
        fgd.addNumericField("T_digit",3,0);
        fgd.addNumericField("Partition_Size",100,0);
        // Defaults assign adhesions to c1, cell body to c3 and nucleus to c2; each role is read
        // independently, so two roles may name the same channel.
        fgd.addChoice("MA_Ch",chlist, chlist[0]);
        fgd.addChoice("CB_Ch",chlist, chlist[2]);
        fgd.addChoice("NC_Ch",chlist, chlist[1]);
        fgd.showDialog();
        if (fgd.wasCanceled()) return;
        String imgdir=fgd.getNextString();
        String prefix= fgd.getNextString();
        // The start field is one-based and turned into a zero-based loop start, while the end
        // field is used as an exclusive bound. For example, start 1 and end 3 give xx = 0, 1, 2,
        // which reads positions xy1 to xy3.
        int firstxy=(int)fgd.getNextNumber()-1;
        int lastxy=(int)fgd.getNextNumber();
        int xydigit=(int)fgd.getNextNumber();
        int ostartt=(int)fgd.getNextNumber();
        int oendt=(int)fgd.getNextNumber();
        int tdigit=(int)fgd.getNextNumber();
        // Step between partition starts. The partition loop only advances when this is positive.
        int partstep=(int)fgd.getNextNumber();
        int machind=fgd.getNextChoiceIndex();
        int cbchind=fgd.getNextChoiceIndex();
        int ncchind=fgd.getNextChoiceIndex();
        
        
        String[] segMethList={"K Mean Global","K Mean Watershed","MA Masking","ISODATA","No Masking","WMC LowSNR "};
        String[] trkmethlist={"MGD","Overlap"};
        GenericDialog gd = new GenericDialog("Tracking Setting");
        gd.addNumericField("Max Distance",30,0);
        gd.addNumericField("Gaussian Filter Size",0.5,2);
        gd.addNumericField("Rolling Ball Size",2,2);
        
        gd.addNumericField("Low Edge",5000,2);
        gd.addNumericField("High Edge",10000,2);
        gd.addNumericField("K-mean Weight Factor",0.5,2);
        gd.addNumericField("Maxima Noise Level",1000,2);
        gd.addNumericField("Flut Rate",0.2,2);
        gd.addNumericField("Min FA Size",4,2);
        gd.addNumericField("Max FA Size",512,2);
        gd.addNumericField("Min FA Int",1000,2);
        
        gd.addNumericField("Kernel Size",3,0);
        gd.addNumericField("Energy Threshold",0.5,2);
        gd.addNumericField("Overlap Weight",0.5,2);
        gd.addNumericField("Linearity Weight",0.4,2);
        gd.addNumericField("Distance Weight",0.1,2);
        
        gd.addChoice("Methods",segMethList,segMethList[2]);
        gd.addChoice("Tracking",trkmethlist,trkmethlist[0]);
        gd.addCheckbox("Merging",false);
        gd.addCheckbox("Export Individual Trajectory",false);
        gd.addCheckbox("Advanced Parameter",false); 
        gd.showDialog();
        if (gd.wasCanceled()) return;
        /*
         * Extract parameters from dialog
         */
        UtilityFunction aUF = new UtilityFunction();
        // GenericDialog returns values by position, so any field added above must be read here in
        // the same order.
        double maxDist=gd.getNextNumber();
        double magsize=gd.getNextNumber();
        double marsize=gd.getNextNumber();
        double malseed=gd.getNextNumber();
        double mahseed=gd.getNextNumber();
        double maweight=gd.getNextNumber();
        double manoise=gd.getNextNumber();
        double maflut=gd.getNextNumber();
        double minFASize=gd.getNextNumber();
        double maxFASize=gd.getNextNumber();
        double minFAint=gd.getNextNumber();
        double kernelSize=gd.getNextNumber();
        double energyThreshold=gd.getNextNumber();
        double overlapWeight=gd.getNextNumber();
        double linearityWeight=gd.getNextNumber();
        double distanceWeight=gd.getNextNumber();
        int methindex=gd.getNextChoiceIndex();
        int trkmethod=gd.getNextChoiceIndex();
        boolean isMerge=gd.getNextBoolean();
        boolean isIndividual=gd.getNextBoolean();
        boolean isAdvParam=gd.getNextBoolean();
        /*
         * Extract advanced parameter
         */
        double ngsize=4,nrsize=512,nlowseed=5000, nhighseed=10000, nweight=0.5,nnoise=7500;
        double cbgsize=6,cbrsize=512,cblowseed=2000, cbhighseed=5000, cbweight=0.7,cbnoise=10;
        boolean cbequalize=false;
        // The two advanced dialogs are shown only on request. Their fields start from the defaults
        // above, so accepting them unedited gives the same result.
        if(isAdvParam){
            GenericDialog ncb = new GenericDialog("Adv Param Nucleus Channel"); 
            ncb.addNumericField("Nucleus GSize", ngsize, 2);
            ncb.addNumericField("Nucleus RSize", nrsize, 2);
            ncb.addNumericField("Nucleus Low Seed", nlowseed, 2);
            ncb.addNumericField("Nucleus High Seed", nhighseed, 2);
            ncb.addNumericField("Nucleus Weight", nweight, 2);
            ncb.addNumericField("Nucleus Noise", nnoise, 2);
            ncb.showDialog();
            if(ncb.wasCanceled()) return;
            ngsize=ncb.getNextNumber();
            nrsize=ncb.getNextNumber();
            nlowseed=ncb.getNextNumber();
            nhighseed=ncb.getNextNumber();
            nweight=ncb.getNextNumber();
            nnoise=ncb.getNextNumber();
            
            GenericDialog gdcb = new GenericDialog("Adv Param Cell Body"); 
            gdcb.addNumericField("CB GSize", cbgsize, 2);
            gdcb.addNumericField("CB RSize", cbrsize, 2);
            gdcb.addNumericField("CB Low Seed", cblowseed, 2);
            gdcb.addNumericField("CB High Seed", cbhighseed, 2);
            gdcb.addNumericField("CB Weight", cbweight, 2);
            gdcb.addNumericField("CB Noise", cbnoise, 2);
            gdcb.addCheckbox("CB_Equalize", cbequalize);
            gdcb.showDialog();
            if(gdcb.wasCanceled()) return;
            cbgsize=gdcb.getNextNumber();
            cbrsize=gdcb.getNextNumber();
            cblowseed=gdcb.getNextNumber();
            cbhighseed=gdcb.getNextNumber();
            cbweight=gdcb.getNextNumber();
            cbnoise=gdcb.getNextNumber();
            cbequalize=gdcb.getNextBoolean();
        }
        //specify the directory and file for write the segmented mask.
        String timeStamp = aUF.getDateTime("(yyyy-MM-dd (HH-mm-ss))");
        String opdir= imgdir+sep+"result"+timeStamp;
        /* Create mask output file  */
        String maskDirectory = opdir+sep+"mask "+timeStamp+sep;
        File maskFile = new File(maskDirectory);
        // mkdirs also creates the enclosing result directory, which the later error log and HDF5
        // file rely on.
        maskFile.mkdirs();
        /* Create trajectory output file  */
        String trajDirectory = opdir+sep+"trajectory "+timeStamp+sep;
        File trajFile = new File(trajDirectory);
        trajFile.mkdirs();
        String errlogdir=opdir+sep+"error_log.txt";
        File errFile = new File(errlogdir);
        
        String indCBDir=opdir+sep+"individual_cell"+timeStamp+sep;
        File indCBFile = new File(indCBDir);
        indCBFile.mkdirs();
        String indMADir=opdir+sep+"individual_ma"+timeStamp+sep;
        File indMAFile= new File(indMADir);
        indMAFile.mkdirs();
        
        // A failure to create the log file is only shown to the user; the run continues.
        try{errFile.createNewFile();} 
        catch(Exception e) {IJ.showMessage(e.toString());}

        String individualDir=opdir+sep+"individual "+timeStamp+sep;
        /* Create HDF5 File*/      
        FileFormat fileFormat = FileFormat.getFileFormat("HDF5");
        // The directories have already been created at this point, so this early return leaves
        // them empty.
        if (fileFormat == null) {
            System.err.println("Cannot find HDF5 FileFormat.");
            return;
        }
         
        String h5fname = opdir+sep+"Meas_Result("+timeStamp+").h5";
        // FILE_CREATE_DELETE replaces any file of that name; the timestamped path normally makes
        // it new.
        H5File h5file = (H5File) fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
        h5file.open();
        // closed in the finally below, also when a position fails
        try {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) h5file.getRootNode();
        Group rootgrp=(Group) root.getUserObject();
        ArrayList<String> usedfiles=new ArrayList();
        /*
         * Start Measurement processing
         */    
        IJ.log("MA 3-CH Analysis");
        IJ.log("Started at:"+aUF.getDateTime());    
        // One filter set, built once, applies to the adhesion labeling of every position and
        // partition. Nucleus and cell body labeling pass an empty filter array instead.
        IFObjectFilter[] filters={new MinSizeFilter(minFASize), new MaxSizeFilter(maxFASize), new MinIntensityFilter(minFAint)};
        /*
         * Measure each xy position
         */
        for(int xx=firstxy;xx<lastxy;xx++)
        {
            // Unlike fnamegen, this name is not zero-padded, so it names output folders and HDF5
            // groups rather than input files.
            String fname = prefix+"xy"+(xx+1);
            
            String indmaskdir=maskDirectory+sep+fname;
            File indmaskfile = new File(indmaskdir);
            indmaskfile.mkdirs();
            
            IJ.log("Analyzing ... "+fname);
            // One HDF5 group per position holds a subgroup for each of its partitions.
            Group h5gen=h5file.createGroup(fname,rootgrp);
            /*
             * Measure each partition
             */
            for(int partint=ostartt;partint<=oendt;partint+=partstep)
            {
                // Each partition reaches five frames before its nominal start and ends at the next
                // start, so neighbouring partitions overlap. With start 1, end 250 and step 100,
                // the partitions are 1-101, 96-201 and 196-250.
                int newstartt=Math.max(ostartt, (partint-5));
                int newendt=Math.min(oendt, partint+partstep);
                // Three-digit padding gives labels like "096_201"; these name the partition's HDF5
                // group and are embedded in every mask file name.
                strpart=String.format("%03d",newstartt)+"_"+String.format("%03d",newendt);
                IJ.log("Partition:"+strpart);
                // Create Image Subgroup
                Group h5img=h5file.createGroup("part_"+strpart,h5gen);
                Group h5fagrp=h5file.createGroup("matrix_adhesion",h5img);
                Group h5cbgrp=h5file.createGroup("cell_body",h5img);
                Group h5nkgrp=h5file.createGroup("nucleus",h5img);
                Group h5cbcgrp=h5file.createGroup("body_contour",h5img);
                Group h5skgrp=h5file.createGroup("body_skeleton",h5img);
                Group h5regrp=h5file.createGroup("body_retraction",h5img);
                Group h5prgrp=h5file.createGroup("body_protrusion",h5img);
                /*
                * Get the stack for measurements
                */     
                // Red CB cytoplasm, Green FA, Blue NC
                ImagePlus redIPlus = readchannel(imgdir, prefix, newstartt, newendt, xx+1, cbchind+1, tdigit, xydigit);
                ImagePlus greenIPlus = readchannel(imgdir, prefix, newstartt, newendt, xx+1, machind+1, tdigit, xydigit);
                ImagePlus blueIPlus = readchannel(imgdir, prefix, newstartt, newendt, xx+1, ncchind+1, tdigit, xydigit);
                // Frame size is taken from the nucleus stack and used for every tool below, so all
                // three channels are expected to share it.
                int width=blueIPlus.getWidth();
                int height=blueIPlus.getHeight();
                // Define Motility Measurement
                StandardMotilityMeas mMeas= new StandardMotilityMeas(width,height);
                IJ.run(redIPlus, "Enhance Contrast...", "saturated=0 normalize");
                IJ.run(greenIPlus, "Enhance Contrast...", "saturated=0 normalize");
                IJ.run(blueIPlus, "Enhance Contrast...", "saturated=0 normalize");
                /*
                * Get FA masks
                */
                // Create FA mask directory
                String fatpodir = indmaskdir+sep+"FA_Mask";
                File fatpofile = new File(fatpodir);
                fatpofile.mkdirs();                 
                // The copy is masked while greenIPlus stays as acquired, because it later supplies
                // intensities for labeling and the background for trajectory plots.
                ImagePlus binIPlus = aUF.DuplicateImagePlus(greenIPlus);
                MAMaskingMT mamasker = new MAMaskingMT (greenIPlus);
                mamasker.gsize=magsize;
                mamasker.rsize=marsize;
                // Masking
                mamasker.noise=manoise;
                mamasker.lseed=malseed;
                mamasker.hseed=mahseed;
                // Low and high bound both receive the single weight factor from the dialog.
                mamasker.lowbound=maweight;
                mamasker.highbound=maweight;
                mamasker.flut=maflut;
                mamasker.minstd=0.0;
                mamasker.stdadapt=false;
                binIPlus=mamasker.masking(binIPlus);  
                // The mask is converted to 8-bit before it is saved and labeled.
                IJ.run(binIPlus, "8-bit", "");
                IJ.saveAs(binIPlus, "TIFF", maskDirectory+sep+fname+sep+"fa_mask"+strpart+".tif");
                Runtime.getRuntime().gc();
                IJ.log("FA masking ... "+IJ.freeMemory());
               
                // Label the mask, applying the size and intensity filters
                ArrayList<LabeledObject>[] allFAK = tpl.scan(binIPlus, greenIPlus, filters, true);
                ObjectVisualizationTool aObjTool =new ObjectVisualizationTool(width, height);
                // Only objects that passed the filters appear in this mask, unlike the fa_mask
                // file saved above.
                ImagePlus famask = new ImagePlus(fname,aObjTool.displayAllObjectsMask(allFAK));
                IJ.saveAs(famask,"TIFF",indmaskdir+sep+"filtered_fa_mask_"+strpart+".tif");
                /*
                * Measure FA
                */
               Group h5famorgrp=h5file.createGroup("morphology",h5fagrp);
               pMeas.writeHDF5Meas(h5file, h5famorgrp, xx, allFAK);
               // Tracking     
               ArrayList[] allpath= null;
               // Choice index 1 ("Overlap") selects overlap-ratio tracking; any other index,
               // including the default "MGD", uses TPEDLTracking.
               switch(trkmethod)
               {
                   case 1: OverlapRatioTrackingMT ovtrack= new OverlapRatioTrackingMT(allFAK, width, height);
                              allpath= ovtrack.getAllPaths();
                          break;
                   default:
                       // The maximum distance from the dialog bounds how far an object may move
                       // between frames.
                       TPEDLTracking optracker = new TPEDLTracking(maxDist, 0.01, width, height);
                        allpath= optracker.tracking(allFAK);
                       break;    
               }
                
               PlotTools cptool = new PlotTools();
               if(isIndividual){
                // Each path is drawn on its own binary image. The frame range passed is the whole
                // run's start and end minus one, not the partition's, so every partition's images
                // share one time axis.
                for(int jj=0;jj<allpath.length;jj++)
                {
                    ImagePlus tp = cptool.plotPathBinary(allpath[jj],ostartt-1,oendt-1,width,height);
                    IJ.saveAs(tp,"TIFF",indMADir+fname+"_ma_path_"+jj+"_"+strpart+".tif");    
                }
               }
               Runtime.getRuntime().gc();    
               IJ.log("FA tracking ... "+IJ.freeMemory());    
               // Plot Trajectories
              TrajectoryVisualizationTool maTVTool =new TrajectoryVisualizationTool(allpath, greenIPlus.getStack());
              ImageProcessor matIP=maTVTool.displayAllTrajectory(false);
              ImagePlus macurTIP=new ImagePlus("traj_org_"+fname+".tif",matIP);
              ImageProcessor matsIP=maTVTool.displayAllTrajectory(true);
              ImagePlus macurTSIP=new ImagePlus("traj_shift_"+fname+".tif",matsIP);  
              IJ.saveAs(macurTIP,"TIFF",trajDirectory+sep+fname+"ma_org_traj_"+strpart+".tif");
              IJ.saveAs(macurTSIP,"TIFF",trajDirectory+sep+fname+"ma_shift_traj_"+strpart+".tif");
              
                 
            // Process motility here, release paths after writting.                  
              // Export FA Paths
              Runtime.getRuntime().gc();  
              IJ.log("Writing MA Trajectories ... "+IJ.freeMemory());
              Group h5famotgrp=h5file.createGroup("motility",h5fagrp);                
              // Motility is written before allpath is dropped, since the path list is not needed
              // after this point.
              mMeas.writeHDF5Meas(h5file, h5famotgrp, xx, allpath); 
              // Export FA Objects
              allpath=null;
              // Pixel data of every filtered adhesion object is stored under
              // matrix_adhesion/label, grouped by frame.
              writeObjsToHDF5(h5file, h5file.createGroup("label", h5fagrp), allFAK);
              // Release mask
              Runtime.getRuntime().gc();
              IJ.log("Writing FA Data ... "+IJ.freeMemory());                
              /*
               * Get nc Masks
               */
              // Create NC mask Directory
              String nctpodir = indmaskdir+sep+"NC_Mask";
              File nctpofile = new File(nctpodir);
              nctpofile.mkdirs();
              // Get MASK
              ImagePlus nucleiIPlus= aUF.DuplicateImagePlus(blueIPlus);

              WMCMaskingMT ncmasker=new WMCMaskingMT();
              ncmasker.gsize=ngsize;
              ncmasker.rsize=nrsize;
              ncmasker.noise=nnoise;
              ncmasker.lseed=nlowseed;
              ncmasker.hseed=nhighseed;
              ncmasker.lowbound=nweight;
              // As with the adhesion masker, one weight sets both bounds.
              ncmasker.highbound=nweight;
              ncmasker.equalize=false;
              
              nucleiIPlus = ncmasker.masking(nucleiIPlus);
              IJ.run(nucleiIPlus, "8-bit", "");
              IJ.saveAs(nucleiIPlus, "TIFF", maskDirectory+sep+fname+sep+"nc_mask"+strpart+".tif");
              Runtime.getRuntime().gc();
              IJ.log("NC masking ... "+IJ.freeMemory());
              /*
               * Measure NC
               */
                // Label
              String ncobjtpodir = nctpodir +sep+"allobjs";
              File ncobjtpofile = new File(ncobjtpodir);
              ncobjtpofile.mkdirs();
              // Nucleus objects combine the mask with the raw blue stack for intensities and apply
              // no filters.
              ObjectCollection allnuke = new ObjectCollection(nucleiIPlus,blueIPlus,new IFObjectFilter[0],ncobjtpodir);
              writeObjsToHDF5(h5file, h5file.createGroup("label", h5nkgrp), allnuke);
               //Tracking
              OverlapRatioTrackingMT nctracker = new OverlapRatioTrackingMT (allnuke,width,height);
              ArrayList[] allnkpath = nctracker.getAllPaths();   
              Runtime.getRuntime().gc();
              IJ.log("NC tracking ... "+IJ.freeMemory());
              // Plot Trajectories
              TrajectoryVisualizationTool ncTVTool =new TrajectoryVisualizationTool(allnkpath, blueIPlus.getStack());
              ImageProcessor nctIP=ncTVTool.displayAllTrajectory(false);
              ImagePlus nccurTIP=new ImagePlus("traj_org_"+fname+".tif",nctIP);
              ImageProcessor nctsIP=ncTVTool.displayAllTrajectory(true);
              ImagePlus nccurTSIP=new ImagePlus("traj_shift_"+fname+".tif",nctsIP);                    
              IJ.saveAs(nccurTIP,"TIFF",trajDirectory+sep+fname+"nc_org_traj_"+strpart+".tif");
              IJ.saveAs(nccurTSIP,"TIFF",trajDirectory+sep+fname+"nc_shift_traj_"+strpart+".tif");
              // Export Nuke
              Runtime.getRuntime().gc();
              IJ.log("Writing NC Trajectories ... "+IJ.freeMemory());
              Group h5nkmotgrp = h5file.createGroup("motility", h5nkgrp);
              Group h5nkmorgrp =h5file.createGroup("morphology",h5nkgrp);
              pMeas.writeHDF5Meas(h5file, h5nkmorgrp, xx, allnuke);
              mMeas.writeHDF5Meas(h5file, h5nkmotgrp, xx, allnkpath);
              allnkpath=null;
              Runtime.getRuntime().gc();
              IJ.log("Writing NC Data ... "+IJ.freeMemory());              

              /*
               * Generate masks and write to label files
               */
              // Generate Mask
              String cbtpodir=indmaskdir+sep+"CB_Mask";
              File cbtpofile = new File(cbtpodir);
              cbtpofile.mkdirs();
              // The cell body input is the red stack with the blue stack added into the copy, so
              // nuclear signal is part of the image the masker sees.
              ImagePlus cbIPlus=aUF.DuplicateImagePlus(redIPlus);
              aCal.run("Add stack",cbIPlus,blueIPlus);
              //masking.

              WMCCMaskingMT cbmasker = new WMCCMaskingMT();
              cbmasker.gsize=cbgsize;
              cbmasker.rsize=cbrsize;
              // Masking
              cbmasker.lseed=cblowseed;
              cbmasker.hseed=cbhighseed;
              cbmasker.noise=cbnoise;
              cbmasker.minstd=0.1;
              cbmasker.lowbound=cbweight;
              cbmasker.highbound=cbweight;
              cbmasker.equalize=cbequalize;
              // The nucleus mask built above is passed along with the combined stack, and the
              // combined stack is also the image being masked.
              cbIPlus=cbmasker.masking(nucleiIPlus, cbIPlus, cbIPlus);
              IJ.run(cbIPlus, "8-bit", "");
              IJ.saveAs(cbIPlus, "TIFF", maskDirectory+sep+fname+sep+"cb_mask"+strpart+".tif");
              Runtime.getRuntime().gc();
              IJ.log("CB masking ... "+IJ.freeMemory());
              // Measure segmented cell  
              // Label segmented masks.
              String cbobjtpodir =cbtpodir+sep+"allobjs";
              File cbobjtpofile=new File(cbobjtpodir);
              cbobjtpofile.mkdirs();
              // Write to HDF5
              ObjectCollection allcb= new ObjectCollection(cbIPlus,cbIPlus,new IFObjectFilter[0],cbobjtpodir);
              writeObjsToHDF5(h5file, h5file.createGroup("label",h5cbgrp), allcb);        
              // Write Feature
              Group h5cbmorgrp =h5file.createGroup("morphology", h5cbgrp);
              pMeas.writeHDF5Meas(h5file, h5cbmorgrp, xx, allcb);  
               //Tracking
              OverlapRatioTrackingMT cbtracker = new OverlapRatioTrackingMT (allcb,width,height);
              ArrayList[] allcbpaths = cbtracker.getAllPaths();           
              if(isIndividual){
              for(int jj=0;jj<allcbpaths.length;jj++)
              {
                  ImagePlus tp = cptool.plotPathBinary(allcbpaths[jj],ostartt-1,oendt-1,width,height);
                  IJ.saveAs(tp,"TIFF",indCBDir+fname+"_cb_path_"+jj+"_"+strpart+".tif");    
              }
              }
              // Plot Trajectories
              TrajectoryVisualizationTool cbTVTool =new TrajectoryVisualizationTool(allcbpaths, redIPlus.getStack());
              ImageProcessor cbtIP=cbTVTool.displayAllTrajectory(false);
              ImagePlus cbcurTIP=new ImagePlus("traj_org_"+fname+".tif",cbtIP);
              ImageProcessor cbtsIP=cbTVTool.displayAllTrajectory(true);
              ImagePlus cbcurTSIP=new ImagePlus("traj_shift_"+fname+".tif",cbtsIP);                                  
              IJ.saveAs(cbcurTIP,"TIFF",trajDirectory+sep+fname+"cb_org_traj_"+strpart+".tif");
              IJ.saveAs(cbcurTSIP,"TIFF",trajDirectory+sep+fname+"cb_shift_traj_"+strpart+".tif");  
         
              Runtime.getRuntime().gc();
              IJ.log("Writing NC Trajectories ... "+IJ.freeMemory());
              Runtime.getRuntime().gc();
              IJ.log("CB tracking ... "+IJ.freeMemory()); 
              // Write Motility
              Group h5cbmotgrp=h5file.createGroup("motility",h5cbgrp);
              mMeas.writeHDF5Meas(h5file, h5cbmotgrp, xx, allcbpaths);                
              // Release
              Runtime.getRuntime().gc();
              IJ.log("Writing CB Data ... "+IJ.freeMemory());
              /*
               *Extract & Write CBC mask
               */
              String cbctpodir=indmaskdir+sep+"CBC_Mask";
              File cbctpofile = new File(cbctpodir);
              cbctpofile.mkdirs();
              // The contour, skeleton, retraction and protrusion masks all derive from the same
              // cell body mask. Each is saved slice by slice into its own directory and then
              // labeled without filters.
              ImagePlus cbcIPlus=getCBCMask(cbIPlus, cbctpodir);
              String cbcobjtpodir =cbctpodir+sep+"allobjs";
              File cbcobjtpofile=new File(cbcobjtpodir);
              cbcobjtpofile.mkdirs();
              // Write to HDF5
              ObjectCollection allcbc= new ObjectCollection(cbcIPlus,cbcIPlus,new IFObjectFilter[0],cbcobjtpodir);
              writeObjsToHDF5(h5file, h5file.createGroup("label",h5cbcgrp), allcbc); 
              Runtime.getRuntime().gc();
              IJ.log("Writing CBC Mask ... "+IJ.freeMemory());

              /*
               * Extract & Write Skeleton
               */              
              // Thinning
              String cstpodir=indmaskdir+sep+"CS_Mask";
              File cstpofile = new File(cstpodir);
              cstpofile.mkdirs();
              ImagePlus csIPlus =getCBSMask(cbIPlus,cstpodir);
              String csobjtpodir = cstpodir+sep+"allobjs";
              File csobjtpofile=new File(csobjtpodir);
              csobjtpofile.mkdirs();
              // Write to HDF5
              ObjectCollection allcs = new ObjectCollection(csIPlus,csIPlus,new IFObjectFilter[0],csobjtpodir);
              writeObjsToHDF5(h5file, h5file.createGroup("label", h5skgrp), allcs);
              Runtime.getRuntime().gc();
              IJ.log("Writing CS Mask ... "+IJ.freeMemory());
              /*
               * Extract adn WRite Retract Region
               */
              String retpodir=indmaskdir+sep+"RE_Mask";
              File retpofile = new File(retpodir);
              retpofile.mkdirs();
              // Retraction regions come from pixels present in the previous frame but not in the
              // current one.
              ImagePlus reIPlus=getRetractRegion(cbIPlus,retpodir);
              String reobjtpodir = retpodir+sep+"allobjs";
              File reobjtpofile=new File(reobjtpodir);
              reobjtpofile.mkdirs();
              // Write to HDF5
              ObjectCollection allre = new ObjectCollection(reIPlus,reIPlus, new IFObjectFilter[0],reobjtpodir);
              writeObjsToHDF5(h5file, h5file.createGroup("label",h5regrp), allre);
              Runtime.getRuntime().gc();
              IJ.log("Writing RE Mask ... "+IJ.freeMemory());
              /*
               * Extract and Write Protrusion Region to HDF5
               */
              String prtpodir=indmaskdir+sep+"PR_Mask";
              File prtpofile = new File(prtpodir);
              prtpofile.mkdirs();
              // Protrusion regions come from pixels present in the current frame but not in the
              // previous one.
              ImagePlus prIPlus=getProtrusionRegion(cbIPlus,prtpodir);
              String probjtpodir=prtpodir+sep+"allobjs";
              File probjtpofile=new File(probjtpodir);
              probjtpofile.mkdirs();
              // Write to HDF5
              ObjectCollection allpr = new ObjectCollection(prIPlus,prIPlus, new IFObjectFilter[0],probjtpodir);
              writeObjsToHDF5(h5file, h5file.createGroup("label",h5prgrp), allpr); 
              Runtime.getRuntime().gc();
              IJ.log("Writing PR Mask ... "+IJ.freeMemory());
              // Create the group
              Group cbpartgrp=h5file.createGroup("cbparts",h5cbgrp);
              Group cbheadgrp=h5file.createGroup("head",cbpartgrp);
              Group cbmiddlegrp=h5file.createGroup("middle",cbpartgrp);
              Group cbtailgrp=h5file.createGroup("tail",cbpartgrp);
              /*
               * Work on parts
               */
              // Recognize each object
              MABodyPartJoint mbp = new MABodyPartJoint(width, height);
              mbp.dfrate=0.005;
              mbp.doRecognition(allcbpaths, allnuke, true);
              ArrayList<LabeledObject>[] allheads=mbp.allheads;
              // Objects left as unknown by the recognizer are what is written as the middle part.
              ArrayList<LabeledObject>[] allmiddles=mbp.allunknowns;
              ArrayList<LabeledObject>[] alltails=mbp.alltails;
              // Write Mask
              ImagePlus headmask = new ImagePlus (fname,aObjTool.displayAllObjectsMask(allheads));
              IJ.saveAs(headmask,"TIFF",indmaskdir+sep+"cyto_head_mask_"+strpart+".tif");
              writeObjsToHDF5(h5file, cbheadgrp, allheads);
              ImagePlus middlemask=new ImagePlus (fname,aObjTool.displayAllObjectsMask(allmiddles));
              IJ.saveAs(middlemask,"TIFF",indmaskdir+sep+"cyto_middle_mask_"+strpart+".tif");
              writeObjsToHDF5(h5file, cbmiddlegrp, allmiddles);
              ImagePlus tailmask=new ImagePlus (fname,aObjTool.displayAllObjectsMask(alltails));
              IJ.saveAs(tailmask,"TIFF",indmaskdir+sep+"cyto_tail_mask_"+strpart+".tif");
              writeObjsToHDF5(h5file, cbtailgrp, alltails);

              /*
               * Calculate lineage data
               */
              Group h5falgrp = h5file.createGroup("lineage",h5fagrp);
              // Lineage is written last because it takes every object set of the partition at
              // once.
              faMeas.writeHDF5Meas(h5file, h5falgrp, width, height, xx, allFAK, allcb, allnuke, allcbc, allcs, allre, allpr, allheads, allmiddles, alltails);
              IJ.log("Writing lineage data ... "+IJ.freeMemory());              
              
              usedfiles.add(xx+","+fname);
              // Free all image handlers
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
              // Free all object handler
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
              // Free all Hgroups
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
        // The HDF5 file is closed only once, after all positions and partitions or a failure.
        } finally {
        h5file.close();
        }
        IJ.log("Finished at:"+aUF.getDateTime());
    }
    // Contour of the cell body mask: each slice minus its erosion.
    public ImagePlus getCBCMask(ImagePlus cbIPlus, String tpodir) {
        int width = cbIPlus.getWidth();
        int height = cbIPlus.getHeight();
        int ss = cbIPlus.getStackSize();
        // The returned stack is backed by the TIFF files written into tpodir, so its slices are
        // read back from disk rather than held in memory.
        VirtualStack vs = new VirtualStack(width,height,cbIPlus.getProcessor().getColorModel(), tpodir);
        for(int i=1;i<=ss;i++)
        {
            ImagePlus cbcIPlus = new ImagePlus("cbc",cbIPlus.getStack().getProcessor(i).duplicate());
            ImagePlus inner = new ImagePlus("cbc",cbIPlus.getStack().getProcessor(i).duplicate());
            // Each slice is eroded on its own copy. Subtracting the eroded copy from the untouched
            // one leaves only the outer ring of each object.
            IJ.run(inner,"Erode","stack");
            aCal.run("Subtract stack", cbcIPlus, inner);
            String outfname="CBC_mask_"+strpart+"_"+String.format("%08d",i)+".tif";
            IJ.saveAs(cbcIPlus,"TIFF",tpodir+sep+outfname);
            vs.addSlice(outfname);
        }
        return new ImagePlus("CBC Mask",vs);
    }
    /**
     * Skeletonizes each cell body mask slice on a copy and writes it to tpodir. The result is
     * returned as a file-backed stack in the same way as the contour mask.
     */
    public ImagePlus getCBSMask(ImagePlus cbIPlus, String tpodir) {
        int width = cbIPlus.getWidth();
        int height = cbIPlus.getHeight();
        int ss = cbIPlus.getStackSize();
        VirtualStack vs = new VirtualStack(width,height,cbIPlus.getProcessor().getColorModel(), tpodir);
        for(int i=1;i<=ss;i++)
        {
            ImagePlus csIPlus=new ImagePlus("",cbIPlus.getStack().getProcessor(i).duplicate());
            IJ.run(csIPlus, "Skeletonize", "stack");
            String outfname="CS_mask_"+strpart+"_"+String.format("%08d",i)+".tif";
            IJ.saveAs(csIPlus,"TIFF",tpodir+sep+outfname);
            vs.addSlice(outfname);
        }
        return new ImagePlus("CS Mask",vs);
    }
    /**
     * For every foreground pixel (value 255) away from the image border, stores how many of its
     * eight neighbours are also foreground. Background and border pixels stay 0.
     */
    public ImagePlus getSkeletonNeighbor (ImagePlus csIPlus)
    {
        int width = csIPlus.getWidth();
        int height = csIPlus.getHeight();
        ImageStack resultStack = new ImageStack(width,height);
        for(int xx=1;xx<=csIPlus.getStackSize();xx++)
        {
            ImageProcessor aIP=csIPlus.getStack().getProcessor(xx);
            ByteProcessor bIP =new ByteProcessor(width, height);
           
            for(int x=1;x<width-1;x++)
                for(int y=1;y<height-1;y++)
                {
                    if(aIP.get(x, y)==255)
                    {
                        int nc=0;
                        for(int i=x-1;i<=x+1;i++)
                            for(int j=y-1;j<=y+1;j++)
                            {
                                if(aIP.get(i, j)==255) nc=nc+1;
                            }
                        // The 3x3 count includes the centre pixel, hence the minus one. For
                        // example, a skeleton endpoint with one foreground neighbour counts 2 and
                        // stores 1, and a branch point stores 3 or more.
                        bIP.set(x, y, nc-1);
                    }
                }
            resultStack.addSlice("xx",bIP);
        }
        return new ImagePlus("",resultStack);
    }
    /**
     * Marks, for each frame, where the cell body mask appears that was absent in the previous
     * frame, then cleans and grows those regions. Each slice is saved to tpodir and returned as a
     * file-backed stack.
     */
    public ImagePlus getProtrusionRegion(ImagePlus cbIPlus, String tpodir) {
        int width = cbIPlus.getWidth();
        int height = cbIPlus.getHeight();
        int ss = cbIPlus.getStackSize();
        VirtualStack vs = new VirtualStack(width,height,cbIPlus.getProcessor().getColorModel(), tpodir);
        
        for(int i=1;i<=ss;i++)
        {
            ImagePlus preIPlus,nextIPlus;
            // The first slice has no predecessor and is compared with itself, so its difference,
            // and therefore its protrusion mask, is empty.
            if(i>1) preIPlus =new ImagePlus("pre",cbIPlus.getStack().getProcessor(i-1).duplicate());
            else preIPlus = new ImagePlus("pre",cbIPlus.getStack().getProcessor(i).duplicate());
            nextIPlus = new ImagePlus("next",cbIPlus.getStack().getProcessor(i).duplicate());    
            // With 8-bit images the subtraction clamps at zero, so a pixel 255 now and 0 before
            // stays 255, while 0 now and 255 before becomes 0 rather than negative.
            aCal.run("Subtract stack",nextIPlus,preIPlus);
            // Dilation           
            IJ.run(nextIPlus,"Open","stack");        
            IJ.run(nextIPlus,"Dilate","stack");
            IJ.run(nextIPlus,"Dilate","stack");   
            IJ.run(nextIPlus,"Dilate","stack");
            String outfname="PR_mask_"+strpart+"_"+String.format("%08d",i)+".tif";
            IJ.saveAs(nextIPlus,"TIFF",tpodir+sep+outfname);
            vs.addSlice(outfname);
        }
        return new ImagePlus("PR mask", vs);
    }
    /**
     * Mirror of getProtrusionRegion with the subtraction reversed: pixels in the previous frame
     * but missing from the current one remain.
     */
    public ImagePlus getRetractRegion(ImagePlus cbIPlus, String tpodir) {
        int width = cbIPlus.getWidth();
        int height = cbIPlus.getHeight();
        int ss = cbIPlus.getStackSize();
        VirtualStack vs = new VirtualStack(width,height,cbIPlus.getProcessor().getColorModel(), tpodir);
        
        for(int i=1;i<=ss;i++)
        {
            ImagePlus preIPlus,nextIPlus;
            if(i>1) preIPlus =new ImagePlus("pre",cbIPlus.getStack().getProcessor(i-1).duplicate());
            else preIPlus = new ImagePlus("pre",cbIPlus.getStack().getProcessor(i).duplicate());
            nextIPlus = new ImagePlus("next",cbIPlus.getStack().getProcessor(i).duplicate());    
            // Here the previous slice is the one modified, so the cleaned, dilated difference is
            // written from preIPlus.
            aCal.run("Subtract stack",preIPlus,nextIPlus);
            // Dilation           
            IJ.run(preIPlus,"Open","stack");        
            IJ.run(preIPlus,"Dilate","stack");
            IJ.run(preIPlus,"Dilate","stack");   
            IJ.run(preIPlus,"Dilate","stack");
            String outfname="RE_mask_"+strpart+"_"+String.format("%08d",i)+".tif";
            IJ.saveAs(preIPlus,"TIFF",tpodir+sep+outfname);
            vs.addSlice(outfname);
        }
        return new ImagePlus("RE Mask", vs);
    }
    /**
     * Builds a file-backed stack of one channel at one position over frames startt to endt, adding
     * slices by file name relative to imgdir.
     */
    private ImagePlus readchannel (String imgdir, String prefix, int startt, int endt, int xy, int c, int tdigit,int xydigit)
    {    
        String fname=fnamegen(prefix, startt, xy, c, tdigit, xydigit);
        System.out.println(fname);
        String fpath=imgdir+sep+fname;
        // The start frame is opened only to get the frame size and colour model, so that file has
        // to exist and be readable.
        ImagePlus orgIPlus = IJ.openImage(fpath);
        int width=orgIPlus.getWidth();
        int height=orgIPlus.getHeight();
        ColorModel cm=orgIPlus.getProcessor().getColorModel();
        VirtualStack aStack= new VirtualStack (width, height, cm, imgdir);
        for(int t=startt;t<=endt;t++)
        {
            fname=fnamegen(prefix, t,xy, c, tdigit, xydigit);
            File imgfile= new File (imgdir+sep+fname);
            // Absent frames are skipped silently. Slice index then no longer equals t - startt + 1
            // for the frames after a gap.
            if(imgfile.exists())  
                aStack.addSlice(fname);
        }
        IJ.freeMemory();
        ImagePlus rIPlus = new ImagePlus ("",aStack);
        return rIPlus;
    }
    private String fnamegen (String prefix, int t, int xy, int c, int tdigit, int xydigit)        
    {
        // Builds a name such as prefix "A", xy 2, c 1, t 5, xydigit 1 and tdigit 3, giving
        // "Axy2c1t005.tif".
        return prefix+"xy"+String.format("%0"+xydigit+"d",xy)+"c"+c+"t"+String.format("%0"+tdigit+"d",t)+".tif";
    }
    /**
     * Writes one group per frame, named seq_0000 onward. Inside each group goes one integer
     * dataset per object with three columns per pixel: the two values of its binary row and its
     * intensity.
     */
    private void writeObjsToHDF5(FileFormat h5file, Group h5grp, ArrayList<LabeledObject>[] allobjs) throws Exception
    {
        
        for(int i=0;i<allobjs.length;i++)
        {
            ArrayList<LabeledObject> objs=allobjs[i];
            Group seqgrp=h5file.createGroup("seq_"+String.format("%04d",i), h5grp);
            for(int mc=0;mc<objs.size();mc++)
            {
                LabeledObject obj=objs.get(mc);
                // Null entries get no dataset but still use up their index, so dataset names
                // within a frame can have gaps.
                if(obj!=null){
                Datatype dtype = h5file.createDatatype(Datatype.CLASS_INTEGER, 4, Datatype.NATIVE, 1);
                long[] objdim={obj.binary.length,3};
                long[] maxobjdim=objdim.clone();
                long[] chunksize=objdim.clone();
                // Chunk and maximum size equal the data size, so each dataset holds exactly one
                // object's pixels and cannot grow.
                Dataset ds = h5file.createScalarDS("obj_"+String.format("%08d", mc), seqgrp, dtype, objdim, maxobjdim, chunksize, 1, null);
                // Reading the freshly created dataset yields a flat int buffer of rows times three
                // entries, which is filled and written back.
                int[] mask= (int[]) ds.read();
                for(int bc=0;bc<obj.binary.length;bc++)
                {
                    // The buffer is row-major, so pixel bc occupies entries bc*3 to bc*3+2.
                    mask[bc*3+0]=obj.binary[bc][0];
                    mask[bc*3+1]=obj.binary[bc][1];
                    mask[bc*3+2]=obj.intensity[bc];
                }
                ds.write(mask);
                mask=null;
                }
            }
        }
    }
    /**
     * Same layout as the array variant, but frames come from the collection's nrframe and getobjs.
     * Every object is written, with no null check.
     */
    private void writeObjsToHDF5(FileFormat h5file, Group h5grp, ObjectCollection allobjs) throws Exception
    {
        
        for(int i=0;i<allobjs.nrframe;i++)
        {
            ArrayList<LabeledObject> objs =allobjs.getobjs(i);
            Group seqgrp=h5file.createGroup("seq_"+String.format("%04d",i), h5grp);
            for(int mc=0;mc<objs.size();mc++)
            {
                LabeledObject obj=objs.get(mc);
                Datatype dtype = h5file.createDatatype(Datatype.CLASS_INTEGER, 4, Datatype.NATIVE, 1);
                long[] objdim={obj.binary.length,3};
                long[] maxobjdim=objdim.clone();
                long[] chunksize=objdim.clone();
                Dataset ds = h5file.createScalarDS("obj_"+String.format("%08d", mc), seqgrp, dtype, objdim, maxobjdim, chunksize, 1, null);
                int[] mask= (int[]) ds.read();
                for(int bc=0;bc<obj.binary.length;bc++)
                {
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
     * Moves the objects of one path into per-frame lists, indexed by each object's frameNr. The
     * frames array must already hold a list for every frame number that occurs, and null entries
     * in the path are skipped.
     */
    private void pathToFrame(ArrayList<LabeledObject> path, ArrayList<LabeledObject>[] frames)
    {
        for(int i=0;i<path.size();i++)
        {
            LabeledObject aobj=path.get(i);
            if(aobj!=null)
             frames[aobj.frameNr].add(aobj);      
        }
    }

}
