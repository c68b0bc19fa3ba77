package DImage.Measurement;

import static org.junit.Assert.assertEquals;

import ij.measure.ResultsTable;

import java.io.File;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

import org.junit.Test;

import DImage.MetaType.LabeledObject;
import testsupport.IJTestSupport;

/** The texture, motility and focal adhesion rules the measurement tables rest on. */
public class MeasurementRulesTest extends IJTestSupport {

	/** An object of frame f in a 100 x 100 image, of pixels (x, y) given in pairs, all of intensity 1 unless given. */
	static LabeledObject obj(int frame, int[] intensity, int... xy) {
		int[][] binary = new int[xy.length / 2][];
		for (int i = 0; i < binary.length; i++) binary[i] = new int[] { xy[2 * i], xy[2 * i + 1] };
		if (intensity == null) {
			intensity = new int[binary.length];
			java.util.Arrays.fill(intensity, 1);
		}
		return new LabeledObject(binary, intensity, 0, frame, 0, 100, 100);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void textureMomentsAndHistogramOfAnObject() throws Exception {
		// intensities 10, 10, 10, 50: mean 20, central moments m2 300, m3 6000, m4 210000
		ArrayList<LabeledObject> objs = new ArrayList<LabeledObject>();
		objs.add(obj(0, new int[] { 10, 10, 10, 50 }, 1, 1, 2, 1, 3, 1, 4, 1));
		File file = new File(folder("texture"), "meas.h5");
		H5File h5file = (H5File) FileFormat.getFileFormat(FileFormat.FILE_TYPE_HDF5).createFile(file.getPath(), FileFormat.FILE_CREATE_DELETE);
		h5file.open();
		Group root = (Group) ((DefaultMutableTreeNode) h5file.getRootNode()).getUserObject();
		new StandardTextureMeas(8).writeHDF5Meas(h5file, h5file.createGroup("img", root), 0, new ArrayList[] { objs });
		h5file.close();
		float[] row = new float[13];
		long fid = hdf.hdf5lib.H5.H5Fopen(file.getPath(), hdf.hdf5lib.HDF5Constants.H5F_ACC_RDONLY, hdf.hdf5lib.HDF5Constants.H5P_DEFAULT);
		try {
			HDF5ResultTest.read(fid, "/img/meas_chunk/frame_00000000", row);
		} finally {
			hdf.hdf5lib.H5.H5Fclose(fid);
		}
		assertEquals(6000 / Math.pow(300, 1.5), row[6], 1e-4);
		assertEquals(210000.0 / (300 * 300), row[7], 1e-4);
		// 256 bins, each count plus one, over 4 + 256: bin 10 holds 4/260, bin 50 2/260, the rest 1/260
		double p10 = 4 / 260.0, p50 = 2 / 260.0, p = 1 / 260.0;
		assertEquals(-(p10 * Math.log(p10) + p50 * Math.log(p50) + 254 * p * Math.log(p)), row[5], 1e-4);
		assertEquals(p10 * p10 + p50 * p50 + 254 * p * p, row[9], 1e-6);
	}

	@Test
	public void directionChangeIsBetweenAdjacentAngles() {
		// moves (10, 10), then (10, 0): the angles at the middle objects are 45 and 0 degrees
		ArrayList<LabeledObject> path = new ArrayList<LabeledObject>();
		int[][] centres = { { 10, 10 }, { 20, 10 }, { 30, 20 }, { 40, 20 } };
		for (int f = 0; f < 4; f++) path.add(obj(f, null, centres[f]));
		ResultsTable rt = new ResultsTable();
		new StandardMotilityMeas(100, 100).writeRTMeas(rt, 0, 0, path);
		assertEquals(Math.PI / 4, rt.getValue("dir_change", 1), 1e-9);
		assertEquals(-Math.PI / 4, rt.getValue("dir_change", 2), 1e-9);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void adhesionRowsFindTheCellAtTheirRoundedCentre() {
		// an adhesion of two pixels (centre x 10.5) in a cell, in two frames
		ArrayList<LabeledObject>[] fas = new ArrayList[2], cells = new ArrayList[2];
		ArrayList<LabeledObject> path = new ArrayList<LabeledObject>();
		for (int f = 0; f < 2; f++) {
			LabeledObject fa = obj(f, null, 10 + f, 10, 11 + f, 10);
			path.add(fa);
			fas[f] = new ArrayList<LabeledObject>();
			fas[f].add(fa);
			int[] block = new int[2 * 16 * 16];
			for (int i = 0; i < 16 * 16; i++) {
				block[2 * i] = 4 + i % 16;
				block[2 * i + 1] = 4 + i / 16;
			}
			cells[f] = new ArrayList<LabeledObject>();
			cells[f].add(obj(f, null, block));
		}
		DImageMeasurement meas = new DImageMeasurement();
		ResultsTable rt = meas.getDynamicFAMCBMeasurement(new ArrayList[] { path }, fas, cells, meas.getDynamicFAMCBMeasurementTable(), 1);
		assertEquals(2, rt.size());
	}
}
