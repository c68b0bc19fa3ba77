/*
 * Renders tracked paths of labeled objects over the frames of an image stack. The constructor
 * keeps private copies of the path lists and of every slice, and each display method reads those
 * copies to draw one of three outputs: object pixels per frame, one static image of all
 * center-to-center paths, or a per-frame animation where each path grows up to the current frame.
 * Object j of a path is always drawn on, or counted up to, slice j+1.
 */
package DImage.TrajectoryVisualizationTool;

import DImage.Measurement.DImageMeasurement;
import DImage.MetaType.LabeledObject;

import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Random;

public class TrajectoryVisualizationTool {

	private ArrayList<LabeledObject>[] allTrajectory;
	private ImageStack orgImages;

	public TrajectoryVisualizationTool(ArrayList<LabeledObject>[] allTrajectory, ImageStack orgImages) {
		// The array and lists are copied so later changes to the caller's lists do not alter what
		// is drawn; the LabeledObject entries themselves are shared.
		this.allTrajectory = new ArrayList[allTrajectory.length];
		for (int i = 0; i < allTrajectory.length; i++) {
			this.allTrajectory[i] = (ArrayList) allTrajectory[i].clone();
		}
		// The stack is copied slice by slice, so its size and pixels are fixed at construction and
		// drawing never writes into the caller's images.
		this.orgImages = stackDuplicator(orgImages);
	}

	/**
	 * Display Objects only
	 */
	public ImageStack displayOnlyObjects() {
		int width = this.orgImages.getWidth();
		int height = this.orgImages.getHeight();
		ImageStack result = new ImageStack(width, height);
		// One blank 8-bit slice per original frame; objects at path index j land on slice j+1, so
		// path length must not exceed the stack size.
		for (int i = 0; i < this.orgImages.getSize(); i++) {
			result.addSlice(i + "", new ByteProcessor(this.orgImages.getWidth(), this.orgImages.getHeight()));
		}
		for (int i = 0; i < this.allTrajectory.length; i++) {
			ArrayList<LabeledObject> curPath = this.allTrajectory[i];

			for (int j = 0; j < curPath.size(); j++) {
				ImageProcessor curBIP = result.getProcessor(j + 1);
				LabeledObject aObj = curPath.get(j);
				int[][] binary = aObj.binary;
				int[] intensity = aObj.intensity;
				for (int z = 0; z < binary.length; z++) {
					int curX = binary[z][0];
					int curY = binary[z][1];
					// Pixels outside the canvas are skipped here rather than passed to the
					// processor.
					if (curX < 0 || curY < 0 || curX >= width || curY >= height) {
						continue;
					}
					int curIntensity = intensity[z];
					curBIP.set(curX, curY, curIntensity);
				}
			}
		}
		return result;
	}

	/**
	 * Display All Trajectory only
	 *
	 * @param isOriginShifted If it's true, all trajectories are shifted to the center of the initial object
	 * @return The image with all trajectories
	 */
	public ImageProcessor displayAllTrajectory(boolean isOriginShifted) {
		DImageMeasurement aMeas = new DImageMeasurement();
		Random generator = new Random();
		ImageProcessor tempIP = this.orgImages.getProcessor(1);
		ImageProcessor blankIP = tempIP.createProcessor(tempIP.getWidth(), tempIP.getHeight());
		blankIP = blankIP.convertToRGB();
		// Image center used as the common origin when paths are shifted, e.g. a width of 512 gives
		// xCorr 255.
		int xCorr = blankIP.getWidth() / 2 - 1;
		int yCorr = blankIP.getHeight() / 2 - 1;
		for (int i = 0; i < this.allTrajectory.length; i++) {
			ArrayList<LabeledObject> curPath = this.allTrajectory[i];
			// Each channel is drawn from 50 to 250, keeping lines away from pure black on the
			// blank canvas.
			Color curColor = new Color(generator.nextInt(201) + 50, generator.nextInt(201) + 50, generator.nextInt(201) + 50);
			int nullCount = 0;
			// Counts the leading nulls, so nullCount is the first non-null entry; a path of nulls
			// draws nothing.
			for (int mc = 0; mc < curPath.size() && curPath.get(mc) == null; mc++)
				nullCount++;
			if (nullCount == curPath.size())
				continue;
			int orgX = (int) aMeas.MassCenterX(curPath.get(nullCount));
			int orgY = (int) aMeas.MassCenterY(curPath.get(nullCount));
			for (int j = nullCount + 1; j < curPath.size(); j++) {
				LabeledObject preObj = curPath.get(j - 1);
				LabeledObject curObj = curPath.get(j);
				// A null on either side breaks the line, leaving a gap for frames where the object
				// is missing.
				if (preObj == null || curObj == null) {
					continue;
				}
				int curX = (int) aMeas.MassCenterX(curObj);
				int curY = (int) aMeas.MassCenterY(curObj);
				int preX = (int) aMeas.MassCenterX(preObj);
				int preY = (int) aMeas.MassCenterY(preObj);
				blankIP.setColor(curColor);
				// Subtracting the first drawn center and adding the image center makes every path
				// start at (xCorr, yCorr), e.g. a first center (100, 40) on a 512×512 image maps
				// to (255, 255).
				if (isOriginShifted) {
					blankIP.drawLine(preX - orgX + xCorr, preY - orgY + yCorr, curX - orgX + xCorr, curY - orgY + yCorr);
				} else {
					blankIP.drawLine(preX, preY, curX, curY);
				}
			}
		}
		return blankIP;
	}

	/**
	 * This function is used to view all of trajectories during time-lapse play.
	 */
	public ImageStack displayDynamicTrajectory(boolean useOrigin) {
		ImageStack dupStack = this.stackDuplicator(this.orgImages);
		ImageStack resultStack = new ImageStack(this.orgImages.getWidth(), this.orgImages.getHeight());
		Random generator = new Random();
		DImageMeasurement aMeas = new DImageMeasurement();

		Color[] allColor = new Color[this.allTrajectory.length];
		for (int i = 0; i < this.allTrajectory.length; i++) {
			// Colors are chosen once per trajectory before the frame loop, so a path keeps its
			// color in every frame.
			allColor[i] = new Color(generator.nextInt(201) + 50, generator.nextInt(201) + 50, generator.nextInt(201) + 50);
		}

		for (int i = 1; i <= dupStack.getSize(); i++) {
			ImageProcessor curIP;
			// Draws either over an RGB copy of the original frame or over a blank RGB canvas of
			// the same size.
			if (useOrigin) {
				curIP = dupStack.getProcessor(i).duplicate().convertToRGB();
			} else {
				curIP = dupStack.getProcessor(i).createProcessor(this.orgImages.getWidth(), this.orgImages.getHeight());
				curIP = curIP.convertToRGB();
			}

			for (int j = 0; j < this.allTrajectory.length; j++) {
				ArrayList<LabeledObject> curPath = this.allTrajectory[j];
				// A path shorter than the current frame number is drawn whole; otherwise only
				// segments among objects 0 to i-1 are drawn, e.g. at frame 3 a five-object path
				// shows segments 0–1 and 1–2.
				if (curPath.size() < i) {
					for (int k = 1; k < curPath.size(); k++) {
						LabeledObject preObj = curPath.get(k - 1);
						LabeledObject curObj = curPath.get(k);
						int curX = (int) aMeas.MassCenterX(curObj);
						int curY = (int) aMeas.MassCenterY(curObj);
						int preX = (int) aMeas.MassCenterX(preObj);
						int preY = (int) aMeas.MassCenterY(preObj);
						curIP.setColor(allColor[j]);
						curIP.drawLine(preX, preY, curX, curY);
					}
				} else {
					for (int k = 1; k < i; k++) {
						LabeledObject preObj = curPath.get(k - 1);
						LabeledObject curObj = curPath.get(k);
						int curX = (int) aMeas.MassCenterX(curObj);
						int curY = (int) aMeas.MassCenterY(curObj);
						int preX = (int) aMeas.MassCenterX(preObj);
						int preY = (int) aMeas.MassCenterY(preObj);
						curIP.setColor(allColor[j]);
						curIP.drawLine(preX, preY, curX, curY);
					}
				}
			}
			resultStack.addSlice(i + "", curIP);
		}
		return resultStack;
	}

	/**
	 * Copies each slice's processor and labels slices by their 1-based position, replacing the
	 * original labels.
	 */
	private ImageStack stackDuplicator(ImageStack orgStack) {
		ImageStack dupStack = new ImageStack(orgStack.getWidth(), orgStack.getHeight());
		for (int i = 1; i <= orgStack.getSize(); i++) {
			dupStack.addSlice(i + "", orgStack.getProcessor(i).duplicate());
		}
		return dupStack;
	}
}
