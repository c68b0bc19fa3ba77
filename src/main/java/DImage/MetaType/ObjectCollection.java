package DImage.MetaType;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Labels every slice of a binary stack and keeps each frame's objects in a file under tpodir, so
 * only one frame needs to be in memory at a time.
 */
public class ObjectCollection {
	private final String sep = System.getProperty("file.separator");
	private final String tpodir;
	private final String[] fileids;
	public final int nrframe;

	public ObjectCollection(ImagePlus binIPlus, ImagePlus grayIPlus, IFObjectFilter[] filters, String tpodir) throws Exception {
		this.tpodir = tpodir;
		// The stack size of the binary image sets the frame count; grayIPlus needs at least as
		// many slices.
		int ss = binIPlus.getStackSize();
		nrframe = ss;
		fileids = new String[ss];

		for (int i = 1; i <= ss; i++) {
			// ImageJ stack slices are numbered from 1, while frame numbers and fileids are
			// 0-based.
			ArrayList<LabeledObject> curobjs = scan(binIPlus.getStack().getProcessor(i), grayIPlus.getStack()
					.getProcessor(i), i - 1, 0, filters, true);
			// For example, slice 3 gives frame_00000003.objs, stored in fileids[2].
			String fileid = "frame_" + String.format("%08d", i) + ".objs";
			fileids[i - 1] = fileid;
			FileOutputStream fout = new FileOutputStream(tpodir + sep + fileid);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(curobjs);
			oos.close();
			// Drops this frame's objects before the next slice so their memory can be reclaimed.
			curobjs = null;
			Runtime.getRuntime().gc();
		}
		
	}

	/**
	 * framenr is 0-based, as in fileids. Each call reads and deserializes the file again and
	 * returns a new list.
	 */
	public ArrayList<LabeledObject> getobjs(int framenr) throws Exception {
		FileInputStream fin = new FileInputStream(tpodir + sep + fileids[framenr]);
		ObjectInputStream ois = new ObjectInputStream(fin);
		ArrayList<LabeledObject> curobjs = (ArrayList<LabeledObject>) ois.readObject();
		ois.close();
		return curobjs;
	}


	/**
	 * Labels the objects of one image and returns those passing the filters
	 * 
	 * @param maskIP
	 *            This image contains the information for labeling. Pixels with
	 *            value 255 are considered for labeling objects
	 * @param grayIP
	 *            The gray values
	 * @param frameNr
	 *            This number of the frame (time), for which the objects are
	 *            labeled
	 * @param sectionNr
	 *            This number of the section (space), for which the objects are
	 *            labeled
	 */
	private ArrayList<LabeledObject> scan(ImageProcessor maskIP, ImageProcessor grayIP, int frameNr, int sectionNr, IFObjectFilter[] filters,
			boolean conn8) {

		return scan(maskIP.getIntArray(), grayIP.getIntArray(), frameNr, sectionNr, filters, conn8);
	}

	/**
	 * Labels the objects of one image and returns those passing the filters
	 * 
	 * @param mask
	 *            Pixels with value 255 are considered for labeling objects
	 * @param grayvalue
	 *            The gray values
	 * @param frameNr
	 *            This number of the frame (time), for which the objects are
	 *            labeled
	 * @param sectionNr
	 *            This number of the section (space), for which the objects are
	 *            labeled
	 * @param conn8
	 *            Not evaluated.
	 */
	private ArrayList<LabeledObject> scan(int[][] mask, int[][] grayvalue, int frameNr, int sectionNr, IFObjectFilter[] filters,
			boolean conn8) {

		// Arrays from getIntArray are indexed [x][y], so the first dimension is the width.
		int width = mask.length;
		int height = mask[0].length;
		// label holds the label index of each pixel (0: no label)
		int[][] label = new int[width][height];
		// Pixellisten, der jeden label-Gruppe als primitive array enthält
		ArrayList<ArrayList<int[]>> primlist = new ArrayList<ArrayList<int[]>>();

		// Anfang Labeling
		int curlab = 0;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// only unlabeled foreground pixels (255)
				if ((mask[x][y] == 255) && (label[x][y] == 0)) {
					try {
						// Take the label of an already labeled neighbour,
						// otherwise start a new label
						int northwest = conn8 ? TwoPassLabeling.labelAt(label, x - 1, y - 1) : 0;
						if (northwest != 0) {
							label[x][y] = northwest;
							// Label n lives at primlist index n - 1.
							primlist.get(northwest - 1).add(new int[] { x, y });
						} else {
							int north = TwoPassLabeling.labelAt(label, x, y - 1);
							if (north != 0) {
								label[x][y] = north;
								primlist.get(north - 1).add(new int[] { x, y });
							} else {
								int west = TwoPassLabeling.labelAt(label, x - 1, y);
								if (west != 0) {
									label[x][y] = west;
									primlist.get(west - 1).add(new int[] { x, y });
								} else {
									int northeast = conn8 ? TwoPassLabeling.labelAt(label, x + 1, y - 1) : 0;
									if (northeast != 0) {
										label[x][y] = northeast;
										primlist.get(northeast - 1).add(new int[] { x, y });
									} else {
										curlab++;
										label[x][y] = curlab;
										ArrayList<int[]> initarr = new ArrayList<int[]>();
										initarr.add(new int[] { x, y });
										primlist.add(initarr);
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}

			}
		}
		// Neighbours outside the image count as unlabeled.

		// Durchsuche primlst nach Fusionsobjekten
		for (int i = 0; i < primlist.size(); i++) {
			ArrayList<int[]> tempvec = primlist.get(i);
			int curpx = 0;
			int cenlab = -1;
			// size() is reread on each pass, so pixels merged into this list are scanned as well.
			while (curpx < tempvec.size()) {
				int[] dd = tempvec.get(curpx);
				cenlab = label[dd[0]][dd[1]];
				for (int x = dd[0] - 1; x <= dd[0] + 1; x++) {
					for (int y = dd[1] - 1; y <= dd[1] + 1; y++) {
						// With conn8 only the four diagonal neighbours pass, else only the four straight ones.
						if (conn8 ? (x != dd[0] && y != dd[1]) : (x == dd[0]) != (y == dd[1])) {
							try {
								int neighlab = label[x][y];
								if ((neighlab != cenlab) && (neighlab != 0)) {
									// All pixels of the neighbour's group move to the current
									// label. The emptied list stays in place so that the indices
									// of the other labels remain valid.
									primlist.get(cenlab - 1).addAll(primlist.get(neighlab - 1));
									primlist.get(neighlab - 1).clear();
									// Alle Pixel im Objekt mit parent als Label
									// neu
									for (int mc = 0; mc < primlist.get(cenlab - 1).size(); mc++) {
										int[] tempdd = primlist.get(cenlab - 1).get(mc);
										label[tempdd[0]][tempdd[1]] = cenlab;
									}
								}
							} catch (Exception e) {
							}

						}
					}
				}

				curpx++;
			}

		}

		// Erzeuge jetzt gefilterte result Liste
		// result-list initialisieren;
		ArrayList<LabeledObject> result = new ArrayList<LabeledObject>();
		int labcount = 1;

		for (int i = 0; i < primlist.size(); i++) {
			ArrayList<int[]> primobj = primlist.get(i);
			// Lists emptied by a merge are skipped.
			if (primobj.size() > 0) {
				int[][] objmask = new int[primobj.size()][2];
				int[] objint = new int[primobj.size()];
				for (int me = 0; me < primobj.size(); me++) {
					int[] arrmd = primobj.get(me);
					label[arrmd[0]][arrmd[1]] = labcount;
					objmask[me][0] = arrmd[0];
					objmask[me][1] = arrmd[1];
					objint[me] = grayvalue[arrmd[0]][arrmd[1]];
				}

				// Create Labeled Object for this one
				LabeledObject newobj = new LabeledObject(objmask, objint, labcount - 1, frameNr, sectionNr, width, height);

				// Set index to count (Warning: no check for unique)
				if (isFiltered(newobj, filters)) {
					result.add(newobj);
					labcount++;
				}

				objmask = null;	
				objint = null;
			}
		}
		primlist = null;
		label = null;

		return result;

	}

	/**
	 * Determines if an object passes the filtering criteria
	 * 
	 * @param aobj
	 * @return true if the object passes the filtering criteria (filters)
	 */
	public boolean isFiltered(LabeledObject aobj, IFObjectFilter[] filters) {

		boolean result = true;

		// Every filter must keep the object. The loop stops at the first rejection, and an empty
		// array keeps everything.
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].isKept(aobj) == false) {
				result = false;
				i = filters.length;
			}
		}

		return result;

	}

}
