/*
 * Writes the phenotype measurements of two labeled rectangles through the ncsa HDF object API,
 * then reads them back with low-level H5 calls. This checks the file as plain HDF5. read opens a
 * dataset, reads it into the given buffer and closes it; the test uses it for the feature-name
 * table and for one frame's rows.
 */
package DImage.Measurement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import ij.process.ByteProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

import org.junit.Test;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.MetaType.LabeledObject;
import testsupport.IJTestSupport;

public class HDF5ResultTest extends IJTestSupport {

	/** The measurements of an image's objects, as the HTS plug-ins write them, read back as HDF5. */
	@Test
	@SuppressWarnings("unchecked")
	public void phenotypeMeasurementsAreWrittenAsRealHDF5() throws Exception {
		ByteProcessor mask = new ByteProcessor(40, 40), gray = new ByteProcessor(40, 40);
		// The two rectangles hold 6 x 4 = 24 and 10 x 10 = 100 pixels on a uniform grey of 100.
		mask.setRoi(5, 5, 6, 4);
		mask.setValue(255);
		mask.fill();
		mask.setRoi(25, 20, 10, 10);
		mask.fill();
		gray.set(100);
		ArrayList<LabeledObject> objs = new TwoPassLabeling().scan(mask, gray, 0, 0, new IFObjectFilter[] {}, true);
		ArrayList<LabeledObject> none = new ArrayList<LabeledObject>();

		File file = new File(folder("h5"), "meas.h5");
		H5File h5file = (H5File) FileFormat.getFileFormat(FileFormat.FILE_TYPE_HDF5)
				.createFile(file.getPath(), FileFormat.FILE_CREATE_DELETE);
		h5file.open();
		Group root = (Group) ((DefaultMutableTreeNode) h5file.getRootNode()).getUserObject();
		Group imggrp = h5file.createGroup("img", root);
		// 3 ends up in column 0 as the image number; frame 0 has no objects, and frame 1 has both
		// rectangles.
		new StandardPhenotypeMeas().writeHDF5Meas(h5file, imggrp, 3, new ArrayList[] { none, objs });
		h5file.close();

		long fid = H5.H5Fopen(file.getPath(), HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
		try {
			// 14 feature names of 256 bytes each, in fixed width.
			byte[] names = new byte[14 * 256];
			read(fid, "/img/feat_name", names);
			assertEquals("img#", new String(names, 0, 4, StandardCharsets.UTF_8));
			assertEquals("size", new String(names, 3 * 256, 4, StandardCharsets.UTF_8));
			// The name is followed by a zero byte.
			assertEquals(0, names[3 * 256 + 4]);
			float[] rows = new float[2 * 14];
			read(fid, "/img/meas_chunk/frame_00000001", rows);
			// Each row holds 14 floats with size in column 3; row order follows labeling, so the
			// sizes are sorted before comparing.
			float[] sizes = { rows[3], rows[14 + 3] };
			java.util.Arrays.sort(sizes);
			assertArrayEquals(new float[] { 24, 100 }, sizes, 0f);
			assertEquals(3, rows[0], 0f);
			// Column 7 matches the uniform grey of 100.
			assertEquals(100, rows[7], 1e-3);
			// the empty frame gets no dataset
			assertEquals(false, H5.H5Lexists(fid, "/img/meas_chunk/frame_00000000", HDF5Constants.H5P_DEFAULT));
		} finally {
			H5.H5Fclose(fid);
		}
	}

	static void read(long fid, String path, Object buf) throws Exception {
		long did = H5.H5Dopen(fid, path, HDF5Constants.H5P_DEFAULT);
		long tid = H5.H5Dget_type(did);
		// Float buffers are converted to native floats; any other buffer, such as the name bytes,
		// is read in the dataset's own type.
		long mem = buf instanceof float[] ? HDF5Constants.H5T_NATIVE_FLOAT : tid;
		H5.H5Dread(did, mem, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, buf);
		H5.H5Tclose(tid);
		H5.H5Dclose(did);
	}
}
