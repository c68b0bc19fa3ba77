package Analysis_.HTS_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Masking.CytoNucleiMaskingMT;
import DImage.Measurement.StandardMotilityMeas;
import DImage.Measurement.StandardPhenotypeMeas;
import DImage.Tracking.OverlapRatioTrackingMT;
import DImage.TrajectoryVisualizationTool.TrajectoryVisualizationTool;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.VirtualStack;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.awt.image.ColorModel;
import java.io.File;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

/**
 * Batch plugin. For each xy position it reads a nuclei and a cytoplasm time series, then segments,
 * labels and tracks both. Mask and trajectory TIFFs go into a timestamped output folder, and the
 * measurements go into one HDF5 file there.
 */
public class Nuclei_Cyto_Foci_Meas implements PlugIn {
	UtilityFunction utilityFunction = new UtilityFunction();
	String sep = System.getProperty("file.separator");

	// overall parameters
	private String indir = "";
	private String prefix = "";
	private int startxy = 1;
	private int endxy = 1;
	private int xynd = 2;
	private int startt = 1;
	private int endt = 1;
	private int tnd = 2;

	// nuclei masking parameters
	private double ncmsize = 4D;
	private double ncgsize = 2D;
	private double ncrsize = 256D;
	private double nclowseed = 10D;
	private double nchighseed = 50D;
	private double ncnoise = 50D;

	// cytoplasm masking parameters
	private double cytogsize = 2D;
	private double cytorsize = 256D;
	private double cytolowseed = 10D;
	private double cytohighseed = 50D;
	private double cytonoise = 20D;
	private double cytodilate = 0D;

	// border construction parameters
    private boolean isncequalize;
    private boolean iscytoequalize;
    
    public void run(String arg0) {
		if (!displaydialog())
			return;

		// channel info
		int ncchind = 1;
		int cytochind = 2;

		// initialization
		String timeStamp = utilityFunction.getDateTime("yyyy-MM-dd (HH-mm-ss)");
		IJ.log("analysis on [" + indir + "] is started at:" + utilityFunction.getDateTime());

		try {
			String outputdir = indir + sep + "nuclei_cyto_foci_meas" + "(" + timeStamp + ")";
			File outputfile = new File(outputdir);
			// mkdirs results are not checked; a missing folder shows up only when saving.
			outputfile.mkdirs();

			// nuclei mask image folder
			String maskncdir = outputdir + sep + "mask_nc";
			File maskncfile = new File(maskncdir);
			maskncfile.mkdirs();

			// cytoplasm mask image folder
			String maskcytodir = outputdir + sep + "mask_cyto";
			File maskcytofile = new File(maskcytodir);
			maskcytofile.mkdirs();

			// nuclei trajectory image folder
			String trajncdir = outputdir + sep + "trajectory_nc";
			File trajncfile = new File(trajncdir);
			trajncfile.mkdirs();
			
			// cytoplasm trajectory image folder
			String trajcytodir = outputdir + sep + "trajectory_cyto";
			File trajcytofile = new File(trajcytodir);
			trajcytofile.mkdirs();

			// initialize hdf5 data instance
			// retrieve the HDF5 file format
			FileFormat fileFormat = FileFormat.getFileFormat("HDF5");
			// Stopping here leaves the output folders already created.
			if (fileFormat == null) {
			    System.err.println("Cannot find HDF5 FileFormat.");
			    return;
			}

			// create a new file with a given file name.
			String h5fname = outputdir + sep + "Meas_Result" + "(" + timeStamp + ")" + ".h5";
			// FILE_CREATE_DELETE replaces any existing file of the same name.
			H5File h5file = (H5File)fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
			h5file.open(); // open the file and use it for i/o
			// closed in the finally below, also when a position fails
			try {
			
			// root data group
			Group root = (Group)((DefaultMutableTreeNode)h5file.getRootNode()).getUserObject();
			
			// process image (xy)
			for (int xy=startxy ; xy<=endxy ; xy++) {
				// get image stack plus
				ImagePlus nucleiIPlus = readImageVS(xy, xynd ,tnd, ncchind);
				ImagePlus cytoIPlus = readImageVS(xy, xynd ,tnd, cytochind);
				// Motility uses the cytoplasm size and tracking uses the nuclei size, so both
				// channels are expected to match.
				int width = cytoIPlus.getWidth();
				int height = cytoIPlus.getHeight();
				
				// set nuclei-cytoplasm border construction parameters
				CytoNucleiMaskingMT cytoncmask = new CytoNucleiMaskingMT();
				cytoncmask.isncequalize = this.isncequalize;
				cytoncmask.ncmsize = this.ncmsize;
				cytoncmask.ncgsize = this.ncgsize;
				cytoncmask.ncrsize = this.ncrsize;								
				cytoncmask.nclowseed = this.nclowseed;
				cytoncmask.nchighseed = this.nchighseed;
				cytoncmask.ncnoise = this.ncnoise;
				cytoncmask.iscytoequalize = this.iscytoequalize;
				cytoncmask.cytogsize = this.cytogsize;
				cytoncmask.cytorsize = this.cytorsize;								
				cytoncmask.cytolowseed = this.cytolowseed;
				cytoncmask.cytohighseed = this.cytohighseed;
				cytoncmask.cytonoise = this.cytonoise;
				cytoncmask.cytodilate = this.cytodilate;
				
				// progress
				String fname = prefix + "xy" + String.format("%0" + xynd + "d", xy);
				IJ.log("starting: " + fname);

				// image information
				int imgWidth = nucleiIPlus.getWidth();
				int imgHeight = nucleiIPlus.getHeight();
				
				// image (nuclei-cytoplasm) border construction                
                // For nuclei: apply segmentation to get a binary image                
                IJ.run(nucleiIPlus, "8-bit", "");
                IJ.run(cytoIPlus, "8-bit", "");
                
                // Segmentation runs on a duplicate, so nucleiIPlus keeps grey values for cytoplasm
                // masking and trajectory drawing.
                ImagePlus ncBinIPlus = utilityFunction.DuplicateImagePlus(nucleiIPlus);
                IJ.run(ncBinIPlus, "8-bit", "");                
                // Option keys must match the command's dialog field names. ncmsize, ncnoise and
                // isncequalize are not used here; they reach only CytoNucleiMaskingMT.
                IJ.run(ncBinIPlus, "Hysteresis Segment", "g_size="+ncgsize+" r_size="+ncrsize+" low_edge="+nclowseed+" high_edge="+nchighseed);
                IJ.run(ncBinIPlus, "Watershed", "stack");
                
                // save nuclei mask image
                IJ.saveAs(ncBinIPlus, "TIFF", maskncdir + sep + fname + "_mask_nc.tif");
				IJ.log("nuclei masking ... done");
 				
                // cytoplasm masking (based on nuclei masking)
				ImagePlus cytoBinIPlus = cytoncmask.masking(nucleiIPlus, cytoIPlus);
                
				// save cytoplasm mask image
				IJ.saveAs(cytoBinIPlus, "TIFF", maskcytodir + sep + fname + "_mask_cyto.tif");
				IJ.log("ctyo masking ... done");
                				
				// nuclei-cytoplasm labeling
				TwoPassLabelingMT tplmt = new TwoPassLabelingMT();
				// Intensities come from freshly opened channel stacks, not the 8-bit converted
				// ones. The empty filter array drops no objects.
				ArrayList[] allncs = tplmt.scan(ncBinIPlus, readImageVS(xy, xynd ,tnd, ncchind), new IFObjectFilter[] {});
				IJ.log("nc labeling ... done");
				
				ArrayList[] allcytos = tplmt.scan(cytoBinIPlus, readImageVS(xy, xynd ,tnd, cytochind), new IFObjectFilter[] {});
				IJ.log("ctyo labeling ... done");
				
				// nuclei tracking (based on nuclei labeling)
				OverlapRatioTrackingMT ncovtmt = new OverlapRatioTrackingMT(allncs, imgWidth, imgHeight);
				// Tracking parameters are fixed here and not asked in the dialog.
				ncovtmt.maxdist = 100;
				ncovtmt.minlength = 3;
				ncovtmt.minji = 0.3;
				ncovtmt.gappenalty = 0.8;
				ArrayList[] allncpaths = ncovtmt.getAllPaths();
				
				// save tracking result
				TrajectoryVisualizationTool nctvtool = new TrajectoryVisualizationTool(allncpaths, nucleiIPlus.getStack());
				ImagePlus trajncIPlus = new ImagePlus(fname + "traj_nc", nctvtool.displayAllTrajectory(false));                
                IJ.saveAs(trajncIPlus, "TIFF", trajncdir + sep + fname + "_traj_org_nc.tif");
				IJ.log("nuclei tracking ... done");
				
				// cytoplasm tracking (based on cytoplasm labeling)
				OverlapRatioTrackingMT cytoovtmt = new OverlapRatioTrackingMT(allcytos, imgWidth, imgHeight);
				cytoovtmt.maxdist = 100;
				cytoovtmt.minlength = 3;
				cytoovtmt.minji = 0.3;
				cytoovtmt.gappenalty = 0.8;
				ArrayList[] allcytopaths = cytoovtmt.getAllPaths();
				
				// save tracking result
				TrajectoryVisualizationTool cytotvtool = new TrajectoryVisualizationTool(allcytopaths, cytoIPlus.getStack());
				ImagePlus trajcytoIPlus = new ImagePlus(fname + "traj_cyto", cytotvtool.displayAllTrajectory(false));                
                IJ.saveAs(trajcytoIPlus, "TIFF", trajcytodir + sep + fname + "_traj_org_ctyo.tif");
				IJ.log("cyto tracking ... done");
               
				// generate measurement
				StandardMotilityMeas motmeas = new StandardMotilityMeas(width, height);
				StandardPhenotypeMeas mormeas = new StandardPhenotypeMeas();
				
				// image group
				Group imggrp = h5file.createGroup(fname, root);
				
				// nuclei
				// nuclei group
				Group ncgrp = h5file.createGroup("nuclei", imggrp);
				
				// nuclei motility measurement
				Group ncmotmeasgrp = h5file.createGroup("motility", ncgrp);
				// nuclei morphology measurement				
				Group ncmormeasgrp = h5file.createGroup("morphology", ncgrp);
				// Zero-based position index: start_xy 1 is written as 0.
				motmeas.writeHDF5Meas(h5file, ncmotmeasgrp, xy-1, allncpaths);
				IJ.log("nuclei motility measuring ... done");
				
				mormeas.writeHDF5Meas(h5file, ncmormeasgrp, xy-1, allncs);
				IJ.log("nuclei morphology measuring ... done");
				
				// cytoplasm measurement
				// cyto group
				Group cytogrp = h5file.createGroup("cytoplasm", imggrp);
				
				// cytoplasm motility measurement
				Group cytomotmeasgrp = h5file.createGroup("motility", cytogrp);
				// cytoplasm morphology measurement				
				Group cytomormeasgrp = h5file.createGroup("morphology", cytogrp);
				motmeas.writeHDF5Meas(h5file, cytomotmeasgrp, xy-1, allcytopaths);
				IJ.log("cyto motility measuring ... done");			
				
				mormeas.writeHDF5Meas(h5file, cytomormeasgrp, xy-1, allcytos);
				IJ.log("cyto morphology measuring ... done");
				
				// progress
				IJ.log("ending: " + fname);
			}
		
			// close the hdf5 file
			} finally {
			h5file.close();
			}

			IJ.log("analysis on [" + indir + "] is finished at:" + utilityFunction.getDateTime());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a virtual stack of one channel over time points startt..endt inclusive. Example name:
	 * "exp_xy03c1t01.tif". The startt frame is opened in full only for its size and colour model;
	 * the other frames load from indir when accessed.
	 */
	private ImagePlus readImageVS(int xy, int xynd , int tnd, int c) {
		ImagePlus tpIPlus = IJ.openImage(
				indir + sep + prefix + "xy" + String.format("%0" + xynd + "d", xy) + "c" + c +
				"t" + String.format("%0" + tnd + "d", startt) + ".tif");
		int imgWidth = tpIPlus.getWidth();
		int imgHeight = tpIPlus.getHeight();
		ColorModel cm = tpIPlus.getProcessor().getColorModel();		
		VirtualStack vs = new VirtualStack(imgWidth, imgHeight, cm, indir);
		
		// If endt is below startt, no slices are added.
		for (int tp = startt; tp <= endt; tp++) {
			vs.addSlice(prefix + "xy" + String.format("%0" + xynd + "d", xy) + "c" + c
					+ "t" + String.format("%0" + tnd + "d", tp) + ".tif");
		}
		
		return new ImagePlus(prefix + "xy" + String.format("%0" + xynd + "d", xy), vs);
	}
	
	/**
	 * Returns false if either dialog is cancelled; values read before a cancel of the second
	 * dialog are already stored.
	 */
	private boolean displaydialog() {
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addStringField("directory", indir); // input directory
		gd.addStringField("prefix", prefix); // input prefix
		gd.addNumericField("start_xy", startxy, 0);
		gd.addNumericField("end_xy", endxy, 0);
		gd.addNumericField("xy_nd", xynd, 0);
		gd.addNumericField("start_t", startt, 0);
		gd.addNumericField("end_t", endt, 0);
		gd.addNumericField("t_nd", tnd, 0);
		
		gd.showDialog();
		if (gd.wasCanceled())
			return false;

		// overall parameters
		indir = gd.getNextString(); // directory
		prefix = gd.getNextString(); // prefix
		// Numbers are truncated to int. xynd and tnd set the zero-padding width, e.g. 2 turns 3
		// into "03".
		startxy = (int) gd.getNextNumber(); // start xy
		endxy = (int) gd.getNextNumber(); //  end xy
		xynd = (int) gd.getNextNumber(); // xy nd
		startt = (int) gd.getNextNumber(); // start t
		endt = (int) gd.getNextNumber(); //  end t
		tnd = (int) gd.getNextNumber(); // t nd
				
		// get border construction parameters
        GenericDialog bcgd = new GenericDialog("Border Construction Parameters");
        bcgd.addCheckbox("nc_equalize", isncequalize);
		bcgd.addNumericField("nc_m_size", ncmsize, 2); // smoothing parameters for nuclei                
        bcgd.addNumericField("nc_g_size", ncgsize, 2); // lower radius for removal of region growing
        bcgd.addNumericField("nc_r_size", ncrsize, 2); // upper radius for break two big touching nuclei
        bcgd.addNumericField("nc_low_seed", nclowseed, 2); // low grey level for region growing        
        bcgd.addNumericField("nc_high_seed", nchighseed, 2); // high grey level for region growing
        bcgd.addNumericField("nc_noise", ncnoise, 2); // noise threshold for removal of small area
        bcgd.addCheckbox("cyto_equalize", iscytoequalize);
        bcgd.addNumericField("cyto_g_size", cytogsize, 2); // lower radius for hole filling                
        bcgd.addNumericField("cyto_r_size", cytorsize, 2); // upper radius for binary coincidence
        bcgd.addNumericField("cyto_low_seed", cytolowseed, 2); // low grey level for entire area reconstruction
        bcgd.addNumericField("cyto_high_seed", cytohighseed, 2); // high grey level for entire area reconstruction
        bcgd.addNumericField("cyto_noise", cytonoise, 2); // noise threshold for entire area reconstruction        
        bcgd.addNumericField("dilate_distance", cytodilate, 2); // distance expand threshold for cytoplasm reconstruction

		bcgd.showDialog();
		if (bcgd.wasCanceled())
			return false;
		
		// GenericDialog returns values in the order the fields were added, so this sequence must
		// follow the add calls above.
		isncequalize = bcgd.getNextBoolean();
		ncmsize = bcgd.getNextNumber();
		ncgsize = bcgd.getNextNumber();
		ncrsize = bcgd.getNextNumber();
		nclowseed = bcgd.getNextNumber();
		nchighseed = bcgd.getNextNumber();
		ncnoise = bcgd.getNextNumber();		
		iscytoequalize = bcgd.getNextBoolean();
		cytogsize = bcgd.getNextNumber();
		cytorsize = bcgd.getNextNumber();		
		cytolowseed = bcgd.getNextNumber();
		cytohighseed = bcgd.getNextNumber();
		cytonoise = bcgd.getNextNumber();
		cytodilate = bcgd.getNextNumber();
		
		return true;
	}
}
