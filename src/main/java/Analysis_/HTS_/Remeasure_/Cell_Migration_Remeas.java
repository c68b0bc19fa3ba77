/*
 * Pairs each gray time-lapse TIFF with a binary mask TIFF from a second folder. It labels the
 * masked cells, tracks them over the frames and stores motility, morphology and texture
 * measurements in one HDF5 file. The dialog method must run first, because it fills the two sorted
 * file lists and the maximum tracking distance that run then reads. Run writes everything into a
 * timestamped folder inside the gray directory, with trajectory images in a subfolder and a text
 * list of the processed pairs. Images are paired only by their position in the two sorted lists.
 */
package Analysis_.HTS_.Remeasure_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Measurement.StandardMotilityMeas;
import DImage.Measurement.StandardPhenotypeMeas;
import DImage.Measurement.StandardTextureMeas;
import DImage.Tracking.KDETrackingMT;
import DImage.TrajectoryVisualizationTool.TrajectoryVisualizationTool;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class Cell_Migration_Remeas implements PlugIn{
	private String ingraydir = "";
	private String inmaskdir = "";
	private ArrayList<File> grayimgs;
	private ArrayList<File> maskimgs;
	private double maxdist;
	private UtilityFunction aUF = new UtilityFunction();
	private final String sep = System.getProperty("file.separator");
	
	public void run(String arg) {
		if(!displaydialog()){
			return;
		}
		
		try{
			String timeStamp = aUF.getDateTime("yyyy-MM-dd (HH-mm-ss)");
			IJ.log("analysis on ["+this.ingraydir +"] is started at:"+aUF.getDateTime());
			String outputdir = this.ingraydir+sep+"cell_migration_meas("+timeStamp+")";
			File outputfile = new File(outputdir);
			outputfile.mkdirs();
			
			/** creating subfolder for saving trajectory images */
			String trajDirectory = outputdir+sep+"trajectory "+timeStamp+sep;
			File trajFile = new File(trajDirectory);
			trajFile.mkdirs();

			FileFormat fileFormat = FileFormat.getFileFormat("HDF5");
			if(fileFormat == null){
				System.err.println("Cannot find HDF5 FileFormat.");
				return;
			}
			String h5fname =outputdir+sep+"Meas_Result("+timeStamp+").h5";
			// FILE_CREATE_DELETE overwrites an existing file with this name instead of failing.
			H5File h5file = (H5File) fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
			h5file.open();
            Group root = (Group) ((DefaultMutableTreeNode) h5file.getRootNode()).getUserObject();
			
			TwoPassLabelingMT tplmt = new TwoPassLabelingMT();
			FileOutputStream fos = new FileOutputStream(outputdir+sep+"file_list.txt");
			OutputStreamWriter out = new OutputStreamWriter(fos,"UTF-8");
			// closed in the finally below, also when a pair fails
			try {
			
			// The mask list drives the loop, so the gray folder needs at least as many TIFFs as
			// the mask folder. An index past the end of the gray list throws, the finally block
			// closes the outputs, the catch logs the trace, and the remaining pairs are skipped.
			for(int imgc = 0;imgc<this.maskimgs.size();imgc++){
				String fname = this.grayimgs.get(imgc).getName();
				String graypath = this.ingraydir+this.sep+this.grayimgs.get(imgc).getName();
				String maskpath = this.inmaskdir+this.sep+this.maskimgs.get(imgc).getName();
				ImagePlus orgIPlus = IJ.openImage(graypath);
				IJ.run(orgIPlus,"8-bit","");
				ImagePlus maskIPlus = IJ.openImage(maskpath);
				
				// Read after the 8-bit conversion, so the texture measurement receives 8 here.
				int bitdepth = orgIPlus.getBitDepth();

				int width = maskIPlus.getWidth();
				int height = maskIPlus.getHeight();
				
				//preparing measurement objects
				StandardMotilityMeas motmeas = new StandardMotilityMeas(width,height);
				StandardPhenotypeMeas mormeas = new StandardPhenotypeMeas();
				StandardTextureMeas textmeas = new StandardTextureMeas(bitdepth);
			
				//preform labeling and tracking
				ArrayList[] allobjs = tplmt.scan(maskIPlus,orgIPlus,new IFObjectFilter[]{});
				KDETrackingMT kde = new KDETrackingMT(allobjs,orgIPlus.getStack());
				kde.maxdist = this.maxdist;
				ArrayList[] allpaths = kde.getAllPaths();
				
				TrajectoryVisualizationTool tVisual = new TrajectoryVisualizationTool(allpaths,orgIPlus.getStack());
				ImageProcessor curTrajectory = tVisual.displayAllTrajectory(false);
				ImageProcessor curTrajectoryShifted = tVisual.displayAllTrajectory(true);
				IJ.saveAs(new ImagePlus("original trajectories",curTrajectory),"TIFF",trajDirectory+fname+"-org traj.tif");
				IJ.saveAs(new ImagePlus("shifted trajectories",curTrajectoryShifted),"TIFF",trajDirectory+fname+"-shifted traj.tif");
				
				//h5 file creation
	            Group imggrp = h5file.createGroup(fname,root);
	            Group cpgrp = h5file.createGroup("cell",imggrp);
	            Group motgrp = h5file.createGroup("motility",cpgrp);
	            Group morgrp = h5file.createGroup("morphology",cpgrp);
	            Group textgrp = h5file.createGroup("texture",cpgrp);
				
	            //measurements are performed
				motmeas.writeHDF5Meas(h5file, motgrp, imgc, allpaths);
				mormeas.writeHDF5Meas(h5file, morgrp, imgc, allobjs);
				textmeas.writeHDF5Meas(h5file, textgrp, imgc, allobjs);
				
				IJ.log(fname+ "... Done");
				Runtime.getRuntime().gc();
				// A pair is listed only after all its outputs are written, so file_list.txt holds
				// exactly the completed pairs as gray,mask lines.
				out.write(graypath+",");
				out.write(maskpath+"\n");
			}
			} finally {
			out.close();
			fos.close();
			h5file.close();
			}
			// Reached only when every pair succeeded.
			IJ.log("analysis on ["+this.ingraydir +"] is finished at:"+aUF.getDateTime());
		}
		catch(Exception e){
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			IJ.log(errors.toString());
		}
	}
	
	/**
	 * Reads the gray folder, mask folder and maximum distance in the order the fields were added,
	 * then collects the TIFFs of each folder. Returns false on cancel or when either path is not a
	 * directory, which makes run exit.
	 */
	private boolean displaydialog(){
		GenericDialog gd = new GenericDialog("params");
		gd.addStringField("img_gray", "");
		gd.addStringField("img_mask", "");
		gd.addNumericField("max_dist",30, 0);
		gd.showDialog();
		if(gd.wasCanceled()){
			return false;
		}
		this.ingraydir = gd.getNextString();
		this.inmaskdir = gd.getNextString();
		this.maxdist = gd.getNextNumber();
		
		File folder = new File(this.ingraydir);
		this.grayimgs = new ArrayList<File>();
		if(folder.isDirectory()){
			File[] listOfFiles = folder.listFiles();
			// Sorting makes the list order, and therefore the gray-to-mask pairing, follow the
			// file paths.
			Arrays.sort(listOfFiles);
		    for (File afile : listOfFiles) {
		        // The suffix check is case-sensitive, so files ending in .TIF are not picked up.
		        if(afile.getName().endsWith(".tif")||afile.getName().endsWith(".tiff")){
		        	this.grayimgs.add(afile);
		        }
		    }
		}
		else{
			IJ.log("gray directory is invalid");
			return false;
		}
		
		folder = new File(this.inmaskdir);
		this.maskimgs = new ArrayList<File>();
		if(folder.isDirectory()){
			File[] listOfFiles = folder.listFiles();
			Arrays.sort(listOfFiles);
		    for (File afile : listOfFiles) {
		        if(afile.getName().endsWith(".tif")||afile.getName().endsWith(".tiff")){
		        	this.maskimgs.add(afile);
		        }
		    }
		}
		else{
			IJ.log("mask directory is invalid");
			return false;
		}
		
		return true;
	}
	
}
