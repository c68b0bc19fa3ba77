/*
 * An ImageJ plugin that asks for a folder and a set of parameters, then processes each TIFF in
 * that folder. For each image it splits the channels and segments nuclei, actin and cytoplasm. It
 * labels the objects, dropping any that fail the size and intensity filters, and tracks nuclei and
 * cytoplasm objects into paths. It saves masks and trajectory overlays as TIFFs and writes
 * motility, morphology, texture and correlative measurements into a single HDF5 file. `run` does
 * nothing unless `displaydialog` returns true, because the dialog fills the fields that `run`
 * reads: the directory, the channel indices, the segmentation parameters, the filter thresholds
 * and `imgfiles`.
 */
package Analysis_.HTS_.Actin_;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.MaxSizeFilter;
import DImage.Labeling.MinIntensityFilter;
import DImage.Labeling.MinSizeFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.Masking.CytoNucleiMaskingMT;
import DImage.Measurement.StandardCorrelativeMeas;
import DImage.Measurement.StandardMotilityMeas;
import DImage.Measurement.StandardPhenotypeMeas;
import DImage.Measurement.StandardTextureMeas;
import DImage.Tracking.OverlapRatioTrackingMT;
import DImage.TrajectoryVisualizationTool.ObjectVisualizationTool;
import DImage.TrajectoryVisualizationTool.TrajectoryVisualizationTool;
import DImage.Utility.ChannelFilter;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class Actin_Meas implements PlugIn{

	UtilityFunction aUF = new UtilityFunction();
	String sep = System.getProperty("file.separator");
	private String indir = "";
	/**
	 * Channel indices into the array from `ChannelFilter`, in the dialog order Red=0, Green=1,
	 * Blue=2, so the defaults pick green for the cell body and blue for nuclei; the dialog always
	 * overwrites them.
	 */
	private int cbind = 1;
	private int ncind = 2;
	/**
	 * Defaults shown in the dialogs; values the user enters replace them, and they persist on this
	 * instance between runs.
	 */
	private double ncmsize = 4, ncgsize = 2, ncrsize = 256, nclowseed = 10, nchighseed = 50, ncnoise = 50;
	private double cytogsize = 2, cytorsize = 256, cytolowseed = 10, cytohighseed = 50, cytonoise = 20,cytodilate = 0;
	private boolean isncequalize, iscytoequalize;
	private double actingsize = 1, actinrsize = 6, actinnoise = 5, actinlseed = 50, actinhseed = 100, actinweight = 0.5;

	/**
	 * Stays null until `displaydialog` finds a directory, and is rebuilt on every call.
	 */
	private ArrayList <File> imgfiles;
	/**
	 * Cytoplasm objects have both a lower and an upper size bound, while nuclei have only a lower
	 * one.
	 */
	private double mincytoint = 5, mincytosize = 16, maxcytosize = 8100, minncint = 10, minncsize = 9;

	@Override
	public void run(String arg0) {

		// Returns false on any cancel or when the path is not a directory, so no output folder is
		// created in those cases.
		if (displaydialog()==false) return;
		// Second-resolution timestamp that names both the output folder and the HDF5 file, so
		// separate runs write to separate places.
		String aTimeStamp = aUF.getDateTime("yyyy-MM-dd (HH-mm-ss)");

		IJ.log("analysis on [" + indir +  "] is started at:" + aUF.getDateTime());
		String outputdir = indir + sep + "nuclei_cyto_foci_meas" + "(" + aTimeStamp + ")";
		File outputfile = new File(outputdir);
		outputfile.mkdirs();
		String maskncdir = outputdir + sep + "mask_nc";
		File maskncfile = new File(maskncdir);
		maskncfile.mkdirs();
		String maskactindir = outputdir + sep + "mask_actin";
		File maskactinfile = new File(maskactindir);
		maskactinfile.mkdirs();
		String maskcytodir = outputdir + sep + "mask_cyto";
		File maskcytofile = new File(maskcytodir);
		maskcytofile.mkdirs();
		String trajncdir = outputdir + sep + "trajectory_nc";
		File trajncfile = new File(trajncdir);
		trajncfile.mkdirs();
		String trajcytodir = outputdir + sep + "trajectory_cyto";
		File trajcytofile = new File(trajcytodir);
		trajcytofile.mkdirs();

		IFObjectFilter[] cytofilters = new IFObjectFilter[3]; 
		cytofilters[0] = new MinIntensityFilter(this.mincytoint);
		cytofilters[1] = new MinSizeFilter(this.mincytosize);
		cytofilters[2] = new MaxSizeFilter(this.maxcytosize);

		IFObjectFilter[] ncfilters = new IFObjectFilter[2]; 
		ncfilters[0] = new MinIntensityFilter(this.minncint);
		ncfilters[1] = new MinSizeFilter(this.minncsize);

		try{
			// Each image name is appended only after all its measurements are written, so this
			// list records the images that finished.
			FileOutputStream fos = new FileOutputStream(outputdir + sep + "file_list" + ".txt");
			OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
			FileFormat fileFormat = FileFormat.getFileFormat("HDF5");
			if (fileFormat == null) {
				System.err.println("Cannot find HDF5 FileFormat.");
				return;
			}
			String h5fname = outputdir + sep + "Meas_Result" + "(" + aTimeStamp + ")" + ".h5";
			// `FILE_CREATE_DELETE` replaces any existing file at that path.
			H5File h5file = (H5File)fileFormat.createFile(h5fname, FileFormat.FILE_CREATE_DELETE);
			h5file.open();
			Group root = (Group) ((javax.swing.tree.DefaultMutableTreeNode) h5file.getRootNode()).getUserObject();
			// closed in the finally below, also on Escape or when a file fails
			try {

			// `xy` is 1-based, and `xy-1` is the index handed to every measurement writer.
			for (int xy=1;xy<=imgfiles.size();xy++){

				// Pressing Escape ends the run between images; the finally block still closes the
				// HDF5 file and the list, but the "finished" log line is skipped.
				if (IJ.escapePressed()) return;

				ChannelFilter cf = new ChannelFilter();
				// The name is joined to `indir` again, which works because `imgfiles` holds only
				// direct children of that folder.
				ImagePlus orgIPlus = IJ.openImage(indir + sep + imgfiles.get(xy-1).getName());
				ImagePlus[] allchs = cf.getChannelImagePlus(orgIPlus);
				ImagePlus nucleiIPlus = allchs[ncind];
				// Copies are taken before the in-place 8-bit conversion below, so nuclei and
				// cytoplasm labeling read the original intensities.
				ImagePlus orgNCIPlus = aUF.DuplicateImagePlus(nucleiIPlus);
				ImagePlus cytoIPlus = allchs[cbind];
				ImagePlus orgCytoIPlus = aUF.DuplicateImagePlus(cytoIPlus);

				// Dimensions, bit depth and stack size all come from the cell-body channel and are
				// used for the nuclei objects as well.
				int bitdepth = cytoIPlus.getBitDepth();
				int width = cytoIPlus.getWidth();
				int height = cytoIPlus.getHeight();
				int ss = cytoIPlus.getStackSize();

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

				String fname = imgfiles.get(xy-1).getName();
				IJ.log("starting: " + fname);

				// Converts in place, so masking, actin segmentation, actin intensities and the
				// trajectory overlays all work on 8-bit data.
				IJ.run(nucleiIPlus, "8-bit", "");
				IJ.run(cytoIPlus, "8-bit", "");
				// Segmenting a duplicate leaves `nucleiIPlus` intact for `cytoncmask.masking` and
				// for the nuclei overlay; Watershed then splits touching nuclei in every slice.
				ImagePlus ncBinIPlus = aUF.DuplicateImagePlus(nucleiIPlus);
				IJ.run(ncBinIPlus, "8-bit", "");
				IJ.run(ncBinIPlus, "Hysteresis Segment", 
						"g_size=" + this.ncgsize + " r_size=" +this.ncrsize + " low_edge=" + this.nclowseed + " high_edge=" + this.nchighseed + " noise=" + this.ncnoise);
				IJ.run(ncBinIPlus, "Watershed", "stack");
				IJ.log("nuclei masking ... done");

				ImagePlus actinBinIPlus = aUF.DuplicateImagePlus(cytoIPlus);
				// Uses the actin parameters from the optional dialog; `minstd` and `flut` are
				// fixed here and cannot be set by the user.
				IJ.run(actinBinIPlus, "MA Segment", 
						"g_size=" + this.actingsize + " r_size=" + this.actinrsize + " noise=" + this.actinnoise + " l_seed=" + this.actinlseed + " h_seed=" + this.actinhseed
						+ " weight=" + this.actinweight + " minstd=0 flut=0.20");
				IJ.log("actin masking ... done");
				ImagePlus cytoBinIPlus = cytoncmask.masking(nucleiIPlus, cytoIPlus);
				IJ.log("ctyo masking ... done");

				ObjectVisualizationTool aObjTool = new ObjectVisualizationTool(width, height);
				TwoPassLabelingMT tplmt = new TwoPassLabelingMT();
				// The mask is redrawn from the labeled objects, so the saved nuclei mask shows
				// only objects that passed `ncfilters`.
				ArrayList [] allncs = tplmt.scan(ncBinIPlus, orgNCIPlus, ncfilters);
				ncBinIPlus = new ImagePlus(fname, aObjTool.displayAllObjectsMask(allncs));
				IJ.saveAs(ncBinIPlus, "TIFF", maskncdir + sep + fname + "_mask_nc" + ".tif");
				IJ.log("nc labeling ... done");

				@SuppressWarnings("rawtypes")
				ArrayList [] allactin = tplmt.scan(actinBinIPlus, cytoIPlus, new IFObjectFilter[0]);
				IJ.saveAs(actinBinIPlus, "TIFF", maskactindir + sep + fname + "_mask_actin" + ".tif");
				IJ.log("actin labeling ... done");

				ArrayList [] allcytos = tplmt.scan(cytoBinIPlus, orgCytoIPlus, cytofilters);
				cytoBinIPlus = new ImagePlus(fname, aObjTool.displayAllObjectsMask(allcytos));
				IJ.saveAs(cytoBinIPlus, "TIFF", maskcytodir + sep + fname + "_mask_cyto" + ".tif");
				IJ.log("ctyo labeling ... done");


				// Nuclei and cytoplasm tracking use identical settings: `maxdist` 100, `minlength`
				// 3, `minji` 0.3 and `gappenalty` 0.8.
				OverlapRatioTrackingMT ncovtmt = new OverlapRatioTrackingMT(allncs, width, height);
				ncovtmt.maxdist = 100;
				ncovtmt.minlength = 3;
				ncovtmt.minji = 0.3;
				ncovtmt.gappenalty = 0.8;
				ArrayList [] allncpaths = ncovtmt.getAllPaths();
				TrajectoryVisualizationTool nctvtool = new TrajectoryVisualizationTool(allncpaths, nucleiIPlus.getStack());
				ImagePlus trajncIPlus = new ImagePlus(fname+"traj_nc", nctvtool.displayAllTrajectory(false));
				IJ.saveAs(trajncIPlus, "TIFF", trajncdir + sep + fname + "_traj_org_nc" + ".tif");
				IJ.log("nuclei tracking ... done");

				OverlapRatioTrackingMT cytoovtmt = new OverlapRatioTrackingMT(allcytos, width, height);
				cytoovtmt.maxdist = 100;
				cytoovtmt.minlength = 3;
				cytoovtmt.minji = 0.3;
				cytoovtmt.gappenalty = 0.8;
				ArrayList [] allcytopaths = cytoovtmt.getAllPaths();
				TrajectoryVisualizationTool cytotvtool = new TrajectoryVisualizationTool(allcytopaths, cytoIPlus.getStack());
				ImagePlus trajcytoIPlus = new ImagePlus(fname+"traj_cyto", cytotvtool.displayAllTrajectory(false));
				IJ.saveAs(trajcytoIPlus, "TIFF", trajcytodir + sep + fname + "_traj_org_ctyo" + ".tif");
				IJ.log("cyto tracking ... done");

				// One instance of each measurer is shared across nuclei, actin and cytoplasm; the
				// correlative one takes the stack size and is used only for nuclei against
				// cytoplasm.
				StandardMotilityMeas motmeas = new StandardMotilityMeas(width, height);
				StandardPhenotypeMeas mormeas = new StandardPhenotypeMeas();
				StandardTextureMeas textmeas = new StandardTextureMeas(bitdepth);
				StandardCorrelativeMeas corrmeas = new StandardCorrelativeMeas(width, height, ss, 1);
				// Builds the layout /image name/{nuclei, actin, cytoplasm}/{motility, morphology,
				// correlative, texture}; actin has no motility group because it is not tracked.
				Group imggrp = h5file.createGroup(fname, root);
				Group ncgrp = h5file.createGroup("nuclei", imggrp);
				Group ncmotmeasgrp = h5file.createGroup("motility", ncgrp);
				Group ncmormeasgrp = h5file.createGroup("morphology", ncgrp);
				Group nccorrmeasgrp = h5file.createGroup("correlative", ncgrp);
				motmeas.writeHDF5Meas(h5file, ncmotmeasgrp, xy-1, allncpaths);
				IJ.log("nuclei motility measuring ... done");
				mormeas.writeHDF5Meas(h5file, ncmormeasgrp, xy-1, allncs);
				IJ.log("nuclei morphology measuring ... done");
				corrmeas.writeHDF5Meas(h5file, nccorrmeasgrp, xy-1, allncs, allcytos);
				IJ.log("nuclei correlative measuring ... done");

				Group actingrp = h5file.createGroup("actin", imggrp);
				Group actinmormeasgrp = h5file.createGroup("morphology", actingrp);
				Group actintextmeasgrp = h5file.createGroup("texture", actingrp);
				mormeas.writeHDF5Meas(h5file, actinmormeasgrp, xy-1, allactin);
				IJ.log("actin morphology measuring ... done");
				textmeas.writeHDF5Meas(h5file, actintextmeasgrp, xy - 1, allactin);
				IJ.log("actin texture measuring ... done");

				Group cytogrp = h5file.createGroup("cytoplasm", imggrp);
				Group cytomotmeasgrp = h5file.createGroup("motility", cytogrp);
				Group cytomormeasgrp = h5file.createGroup("morphology", cytogrp);
				Group cytotextmeasgrp = h5file.createGroup("texture", cytogrp);
				motmeas.writeHDF5Meas(h5file, cytomotmeasgrp, xy-1, allcytopaths);
				IJ.log("cyto motility measuring ... done");
				mormeas.writeHDF5Meas(h5file, cytomormeasgrp, xy-1, allcytos);
				IJ.log("cyto morphology measuring ... done");
				textmeas.writeHDF5Meas(h5file, cytotextmeasgrp, xy - 1, allcytos);
				IJ.log("cyto texture measuring ... done");

				IJ.log("ending: " + fname);
				out.write(indir + sep + fname + "\n");
			}
			} finally {
			// Closes the HDF5 file and then the writer, and runs on normal completion, on Escape
			// and when an image throws.
			h5file.close();
			out.close();
			fos.close();
			}
			IJ.log("analysis on [" + indir +  "] is finished at:" + aUF.getDateTime());
		}
		catch (Exception e) {
			// Any exception, including one from a single bad image, stops the remaining images and
			// goes to the ImageJ log with its stack trace.
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			IJ.log(errors.toString());
		}
	}

	private boolean displaydialog(){
		// The choice default is always Green for CB and Blue for NC, whatever `cbind` and `ncind`
		// held before.
		final String chlist[] = new String[]{"Red", "Green", "Blue"};
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addStringField("directory", indir);
		gd.addChoice("CB_ind", chlist, chlist[1]);
		gd.addChoice("NC_ind", chlist, chlist[2]);
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		// `GenericDialog` returns values in the order the fields were added, so each `getNext*`
		// sequence must mirror the `add*` calls above it.
		this.indir = gd.getNextString();
		this.cbind = gd.getNextChoiceIndex();
		this.ncind = gd.getNextChoiceIndex();

		File folder = new File(indir);
		imgfiles = new ArrayList <File> ();
		if (folder.isDirectory()){
			for (File afile : folder.listFiles()){
				// The suffix match is case-sensitive, so names ending in ".TIF" are skipped; the
				// processing order is whatever `listFiles` returns.
				if (afile.getName().endsWith(".tif")||afile.getName().endsWith(".tiff")) imgfiles.add(afile);
			}

			GenericDialog bcgd = new GenericDialog("Border Construction Parameters");
			bcgd.addCheckbox("nc_equalize", this.isncequalize);
			bcgd.addNumericField("nc_m_size", this.ncmsize, 2);
			bcgd.addNumericField("nc_g_size", this.ncgsize, 2);
			bcgd.addNumericField("nc_r_size", this.ncrsize, 2);
			bcgd.addNumericField("nc_low_seed", this.nclowseed, 2);
			bcgd.addNumericField("nc_high_seed", this.nchighseed, 2);
			bcgd.addNumericField("nc_noise", this.ncnoise, 2);

			bcgd.addCheckbox("cyto_equalize", this.iscytoequalize);
			bcgd.addNumericField("cyto_g_size", this.cytogsize, 2);
			bcgd.addNumericField("cyto_r_size", this.cytorsize, 2);
			bcgd.addNumericField("cyto_low_seed", this.cytolowseed, 2);
			bcgd.addNumericField("cyto_high_seed", this.cytohighseed, 2);
			bcgd.addNumericField("cyto_noise", this.cytonoise, 2);
			bcgd.addNumericField("dilate_distance", this.cytodilate, 2);
			// Unchecked, this skips the actin dialog and keeps the current actin values.
			bcgd.addCheckbox("actin_setting", false);

			bcgd.showDialog();
			if (bcgd.wasCanceled()) return false;

			// Checkboxes and numeric fields are read from separate sequences, so the three
			// `getNextBoolean` calls map to `nc_equalize`, `cyto_equalize` and `actin_setting` in
			// that order.
			this.isncequalize = bcgd.getNextBoolean();
			this.ncmsize = bcgd.getNextNumber();
			this.ncgsize = bcgd.getNextNumber();
			this.ncrsize = bcgd.getNextNumber();
			this.nclowseed = bcgd.getNextNumber();
			this.nchighseed = bcgd.getNextNumber();
			this.ncnoise = bcgd.getNextNumber();
			this.iscytoequalize = bcgd.getNextBoolean();
			this.cytogsize = bcgd.getNextNumber();
			this.cytorsize = bcgd.getNextNumber();
			this.cytolowseed = bcgd.getNextNumber();
			this.cytohighseed = bcgd.getNextNumber();
			this.cytonoise = bcgd.getNextNumber();
			this.cytodilate = bcgd.getNextNumber();
			boolean isactin = bcgd.getNextBoolean();

			if (isactin){
				GenericDialog actingd = new GenericDialog("Action Parameters");
				actingd.addNumericField("actin_g_size", this.actingsize, 2);
				actingd.addNumericField("actin_r_size", this.actinrsize, 2);
				actingd.addNumericField("actin_noise", this.actinnoise, 2);
				actingd.addNumericField("actin_l_seed", this.actinlseed, 2);
				actingd.addNumericField("actin_h_seed", this.actinhseed, 2);
				actingd.addNumericField("actin_weight", this.actinweight, 2);
				
				actingd.showDialog();
				if (actingd.wasCanceled()) return false;
				this.actingsize = actingd.getNextNumber();
				this.actinrsize = actingd.getNextNumber();
				this.actinnoise = actingd.getNextNumber();
				this.actinlseed = actingd.getNextNumber();
				this.actinhseed = actingd.getNextNumber();
				this.actinweight = actingd.getNextNumber();
			}

			// Size fields show no decimals, but any decimal the user types is still read as a
			// double.
			GenericDialog objgd = new GenericDialog("Object_Parameters");
			objgd.addNumericField("min_cyto_size", this.mincytosize, 0);
			objgd.addNumericField("max_cyto_size", this.maxcytosize, 0);
			objgd.addNumericField("min_cyto_intensity", this.mincytoint, 2);
			objgd.addNumericField("min_nc_size", this.minncsize, 0);
			objgd.addNumericField("min_nc_intensity", this.minncint, 2);
			objgd.showDialog();
			if (objgd.wasCanceled()) return false;
			this.mincytosize = objgd.getNextNumber();
			this.maxcytosize = objgd.getNextNumber();
			this.mincytoint = objgd.getNextNumber();
			this.minncsize = objgd.getNextNumber();
			this.minncint = objgd.getNextNumber();
			// True is returned only once every dialog shown has been confirmed.
			return true;
		}else{
			// A non-directory path is only logged; `run` then returns without creating any output.
			IJ.log("input is not a directory");
			return false;
		}
	}
}
