/*
 * Splits each cell along tracked paths into head, middle and tail pixel sets. Nucleus mass centres
 * for every frame are computed once, at construction. doRecognition then pairs each cell object
 * with a nucleus whose centre lies inside it. It estimates the cell's direction of travel from a
 * line fitted to the centres of neighbouring objects on the path. Finally it sorts every pixel by
 * the angle between that direction and the line from the nucleus centre to the pixel. The public
 * span, alpha and beta may be changed between construction and doRecognition, which fills the
 * three public part arrays.
 */
package DImage.Measurement;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;
import DImage.Tracking.OverlapRatioTrackingMT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class MABodyPart {

	private final DImageMeasurement ameas = new DImageMeasurement();
	private final ArrayList<LabeledObject>[] cytopaths;
	/**
	 * Indexed by frame number; allncsmcs holds, for the same frame and object order, each
	 * nucleus's mass centre as {x, y}.
	 */
	private final ArrayList<LabeledObject>[] allncs;
	private ArrayList<double[][]> allncsmcs;
	/**
	 * Half-width of the window of path objects used to estimate direction; 3 gives seven objects.
	 */
	public int span = 3;
	/**
	 * Full opening angles of the head cone around the direction of travel (alpha) and of the tail
	 * cone around the opposite direction (beta); the defaults are 120 and 60 degrees.
	 */
	public double alpha = Math.PI*2/3;
	public double beta = Math.PI*1/3;

	public ArrayList<LabeledObject>[] allheads;
	public ArrayList<LabeledObject>[] allmiddles;
	public ArrayList<LabeledObject>[] alltails;

	/**
	 * Labels nucleus and cell stacks read from fixed paths, tracks the cells into paths, runs the
	 * recogniser with the two cone angles exchanged, and saves a colour stack with one slice per
	 * input slice.
	 */
	public static void main(String[] args) throws Exception {
		String cytopath = "E:\\HeadMiddleTail\\cb_mask001_100.tif";
		String ncpath = "E:\\HeadMiddleTail\\nc_mask001_100.tif";
		String oppath = "E:\\HeadMiddleTail\\part_map001_100.tif";

		ImagePlus cytoIPlus = IJ.openImage(cytopath);
		ImagePlus ncIPlus = IJ.openImage(ncpath);
		int imgWidth = cytoIPlus.getWidth(), imgHeight = cytoIPlus.getHeight(), ss = cytoIPlus.getStackSize();

		TwoPassLabelingMT tpemt = new TwoPassLabelingMT();
		ArrayList[] allncs = tpemt.scan(ncIPlus, ncIPlus, new IFObjectFilter[0]);
		ArrayList[] allcytos = tpemt.scan(cytoIPlus, cytoIPlus, new IFObjectFilter[0]);

		OverlapRatioTrackingMT ovrmt = new OverlapRatioTrackingMT(allcytos, imgWidth, imgHeight);
		ArrayList<LabeledObject>[] allcytopath = ovrmt.getAllPaths();

		MABodyPart mbp = new MABodyPart(allcytopath, allncs);
		mbp.alpha = Math.PI*1/3;
		mbp.beta = Math.PI*2/3;
		mbp.doRecognition();

		// The local names are crossed over: the recogniser's tail sets are drawn red below and its
		// head sets green.
		ArrayList<LabeledObject>[] alltails = mbp.allheads, allmiddles = mbp.allmiddles,
				allheads = mbp.alltails;
		ArrayList<ColorProcessor> output = new ArrayList<ColorProcessor>();
		for (int i = 0; i < ss; i++) {
			output.add(new ColorProcessor(imgWidth, imgHeight));
		}
		for (ArrayList<LabeledObject> path : allheads) {
			for (LabeledObject obj : path) {
				// Each object's frameNr is used directly as the slice index, so frame numbers must
				// run from zero and stay below the stack size.
				output.get(obj.frameNr).setColor(Color.RED);
				for (int[] c : obj.binary) {
					output.get(obj.frameNr).drawDot(c[0], c[1]);
				}
			}
		}
		for (ArrayList<LabeledObject> path : allmiddles) {
			for (LabeledObject obj : path) {
				output.get(obj.frameNr).setColor(Color.BLUE);
				for (int[] c : obj.binary) {
					output.get(obj.frameNr).drawDot(c[0], c[1]);
				}
			}
		}
		for (ArrayList<LabeledObject> path : alltails) {
			for (LabeledObject obj : path) {
				output.get(obj.frameNr).setColor(Color.GREEN);
				for (int[] c : obj.binary) {
					output.get(obj.frameNr).drawDot(c[0], c[1]);
				}
			}
		}
		ImageStack astack = new ImageStack(imgWidth, imgHeight);
		for (ColorProcessor cIP : output) {
			astack.addSlice(cIP);
		}
		ImagePlus IPlus = new ImagePlus("", astack);
		IPlus.show();
		IJ.saveAs(IPlus, "TIFF", oppath);
	}

	public MABodyPart(ArrayList<LabeledObject>[] cytopaths, ObjectCollection allddncs)
			throws Exception {
		this.cytopaths = cytopaths;

		// Copies each frame's object list out of the collection so both constructors leave allncs
		// in the same per-frame form.
		this.allncs = new ArrayList[allddncs.nrframe];
		for (int i = 0; i < allddncs.nrframe; i++) {
			this.allncs[i] = allddncs.getobjs(i);
		}
		init();
	}

	public MABodyPart(ArrayList<LabeledObject>[] cytopaths, ArrayList<LabeledObject>[] allncs) {
		this.cytopaths = cytopaths;
		this.allncs = allncs;

		init();
	}

	/**
	 * Computed once here because pairNCtoCyto looks up the same frame's centres for every object
	 * of every path; a frame with no nuclei gives a zero-length array.
	 */
	private void init() {
		this.allncsmcs = new ArrayList<double[][]>();
		for (int i = 0; i < allncs.length; i++) {
			double[][] mcs = new double[allncs[i].size()][2];
			for (int j = 0; j < allncs[i].size(); j++) {
				LabeledObject nc = allncs[i].get(j);
				mcs[j][0] = ameas.MassCenterX(nc);
				mcs[j][1] = ameas.MassCenterY(nc);
			}
			allncsmcs.add(mcs);
		}
	}

	/**
	 * Each result list holds one part object per cell that was paired with a nucleus, so it can be
	 * shorter than its path and lose index alignment with it.
	 */
	public void doRecognition() {
		allheads = new ArrayList[cytopaths.length];
		allmiddles = new ArrayList[cytopaths.length];
		alltails = new ArrayList[cytopaths.length];
		for (int i = 0; i < this.cytopaths.length; i++) {
			ArrayList<LabeledObject> cytopath = this.cytopaths[i];
			ArrayList[] parts = definepart(cytopath);
			allheads[i] = parts[0];
			allmiddles[i] = parts[1];
			alltails[i] = parts[2];
		}
	}

	private ArrayList<LabeledObject>[] definepart(ArrayList<LabeledObject> cytopath) {
		ArrayList[] result = new ArrayList[3];

		// A link is the index of the paired nucleus within its frame, or -1; unpaired cells are
		// skipped below and get no parts.
		int[] links = pairNCtoCyto(cytopath);
		ArrayList<LabeledObject> heads = new ArrayList<LabeledObject>(), middles = new ArrayList<LabeledObject>(),
				tails = new ArrayList<LabeledObject>();
		for (int pc = 0; pc < cytopath.size(); pc++) {
			LabeledObject cyto = cytopath.get(pc);
			if (links[pc] < 0) {
				continue;
			}
			LabeledObject nc = allncs[cyto.frameNr].get(links[pc]);
			ArrayList<LabeledObject> kernelobjs = new ArrayList<LabeledObject>();
			for (int jj = pc - span; jj <= pc + span; jj++) {
				// Indices are clamped to the path, so ends repeat. With span 3 at pc=1 the window
				// takes indices 0,0,0,1,2,3,4, giving the first object three times the weight.
				int ac = Math.min(cytopath.size() - 1, Math.max(0, jj));
				kernelobjs.add(cytopath.get(ac));
			}

			// direction of the path from a linear regression over the neighbouring frames
			double mx = 0, my = 0;
			for (LabeledObject obj : kernelobjs) {
				mx += ameas.MassCenterX(obj);
				my += ameas.MassCenterY(obj);
			}
			mx /= kernelobjs.size();
			my /= kernelobjs.size();
			// No slope is divided out: (bottom, top) is used as a direction vector proportional to
			// (1, slope). The 1e-5 starts keep it from being the zero vector when all centres
			// coincide.
			double top = 1e-5, bottom = 1e-5;
			for (LabeledObject obj : kernelobjs) {
				double dx = ameas.MassCenterX(obj), dy = ameas.MassCenterY(obj);
				top += (dx - mx) * (dy - my);
				bottom += Math.pow(dx - mx, 2);
			}
			// The fit gives an axis; it is turned to point the way the window's centres travel
			// from earlier to later frames (a path may list its frames backwards).
			LabeledObject first = kernelobjs.get(0), last = kernelobjs.get(kernelobjs.size() - 1);
			// Flips the vector when its dot product with the first-to-last centre displacement has
			// the opposite sign to the frame difference. When both window ends are the same object
			// the product is zero and nothing flips.
			if (((ameas.MassCenterX(last) - ameas.MassCenterX(first)) * bottom + (ameas.MassCenterY(last) - ameas.MassCenterY(first)) * top) * (last.frameNr - first.frameNr) < 0) {
				top = -top;
				bottom = -bottom;
			}
			// Angles are measured from the nucleus centre, not from the cell's own centre.
			double startx = ameas.MassCenterX(nc);
			double starty = ameas.MassCenterY(nc);
			ArrayList<int[]> ahead = new ArrayList<int[]>(), amiddle = new ArrayList<int[]>(),
					atail = new ArrayList<int[]>();
			for (int[] c : cyto.binary) {
				int cytomcx = c[0], cytomcy = c[1];

				// angle1 points the way the cell travels over the window.
				double angle1 = Math.atan2(top, bottom);
				double angle2 = Math.atan2(cytomcy - starty, cytomcx - startx);

				// atan2 of sine and cosine wraps the difference into [-pi, pi], so nk is the
				// unsigned gap. Example: 170 and -170 degrees differ by 340, which wraps to -20,
				// giving nk of 20 degrees, a head pixel with alpha at 120.
				double nk = Math.abs(Math.atan2(Math.sin(angle1 - angle2), Math.cos(angle1 - angle2)));
				boolean ishead = false;
				if (nk <= alpha / 2) {
					ahead.add(new int[] { cytomcx, cytomcy });
					ishead = true;
				}

				// The reversed vector points against the direction of travel and gives the tail
				// cone.
				angle1 = Math.atan2(-top, -bottom);
				angle2 = Math.atan2(cytomcy - starty, cytomcx - startx);
				nk = Math.abs(Math.atan2(Math.sin(angle1 - angle2), Math.cos(angle1 - angle2)));
				boolean istail = false;
				if (nk <= beta / 2) {
					atail.add(new int[] { cytomcx, cytomcy });
					istail = true;
				}
				// Pixels in neither cone are middle. When alpha/2 + beta/2 exceeds pi the cones
				// overlap, and such pixels go into both head and tail.
				if (!ishead && !istail) {
					amiddle.add(new int[] { cytomcx, cytomcy });
				}
			}
			// Each part keeps the cell's index, frame and section. A cone with no pixels still
			// yields an object, with an empty pixel list.
			LabeledObject headobj = toobj(ahead, cyto.objIndex, cyto.frameNr, cyto.sectionNr, cyto.imgWidth,
					cyto.imgHeight), middleobj = toobj(amiddle, cyto.objIndex, cyto.frameNr, cyto.sectionNr,
							cyto.imgWidth, cyto.imgHeight), tailobj = toobj(atail, cyto.objIndex, cyto.frameNr,
									cyto.sectionNr, cyto.imgWidth, cyto.imgHeight);

			heads.add(headobj);
			middles.add(middleobj);
			tails.add(tailobj);
		}
		result[0] = heads;
		result[1] = middles;
		result[2] = tails;
		return result;
	}

	/**
	 * Only the shape is known, so every pixel is given intensity 255.
	 */
	private LabeledObject toobj(ArrayList<int[]> maskvec, int objind, int seqnr, int secnr, int width, int height) {
		int[] fakeint = new int[maskvec.size()];
		int[][] binmask = new int[maskvec.size()][2];
		for (int i = 0; i < maskvec.size(); i++) {
			fakeint[i] = 255;
			binmask[i][0] = maskvec.get(i)[0];
			binmask[i][1] = maskvec.get(i)[1];
		}
		return new LabeledObject(binmask, fakeint, objind, seqnr, secnr, width, height);
	}

	private int[] pairNCtoCyto(ArrayList<LabeledObject> cytopath) {
		int[] links = new int[cytopath.size()];
		for (int m = 0; m < cytopath.size(); m++) {
			LabeledObject cyto = cytopath.get(m);
			// A full image-sized map is built for each cell, so memory grows with image size. The
			// map is released and a collection is requested after the loop.
			int[][] map = new int[cyto.imgWidth][cyto.imgHeight];
			for (int[] c : cyto.binary) {
				map[c[0]][c[1]] = 1;
			}
			int link = -1;
			double[][] ncs = allncsmcs.get(cyto.frameNr);
			for (int i = 0; i < ncs.length; i++) {
				// Centres are truncated to whole pixels before the lookup; setting i to the length
				// ends the loop, so the lowest-indexed matching nucleus wins.
				if (map[(int) ncs[i][0]][(int) ncs[i][1]] == 1) {
					link = i;
					i = ncs.length;
				}
			}
			links[m] = link;
			ncs = null;
			map = null;
		}
		Runtime.getRuntime().gc();
		return links;
	}
}
