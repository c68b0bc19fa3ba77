/*
 * Binarizes images with a fixed threshold: pixels at or above threshold become white and all other
 * pixels become black.
 */
package DImage.Masking;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.ImageProcessor;

import java.awt.Color;

public class SingleThresholdMasking implements IFObjectMasker{
	public int threshold = 127;

	/**
	 * Also sets ImageJ's global black-background preference.
	 */
	public SingleThresholdMasking(int threshold){
		Prefs.blackBackground = true;
		this.threshold = threshold;
	}

	@Override
	public ImagePlus masking(ImagePlus... imgs){
		ImagePlus aIPlus = imgs[0];
		int width = aIPlus.getWidth();
		int height = aIPlus.getHeight();
		int ss = aIPlus.getStackSize();
		ImageStack bStack = new ImageStack(width,height);

		for (int z = 1; z<=ss; z++){
			// Each slice is duplicated because the per-processor masking overwrites its input.
			ImageProcessor bIP = masking(aIPlus.getStack().getProcessor(z).duplicate()); 
			bStack.addSlice(z+"", bIP);
		}

		return new ImagePlus("", bStack);

	}
	@Override
	public ImageProcessor masking(ImageProcessor... imgs){
		ImageProcessor aIP = imgs[0];
		// Keeps the original values, because the next step clears aIP.
		ImagePlus engIP = new ImagePlus("", aIP.duplicate());

		int width = aIP.getWidth();
		int height = aIP.getHeight();

		// A zero-filled array sets every pixel to black.
		aIP.setIntArray(new int[width][height]);

		for (int i = 0; i<width; i++){
			for (int j = 0; j<height; j++){
				// The comparison is inclusive: with threshold 127, a value of 127 becomes white.
				if (engIP.getProcessor().get(i, j)>=threshold){
					aIP.setColor(Color.WHITE);
					aIP.drawDot(i, j);
				}
			}
		}

		// Returns the same processor that was passed in, now overwritten with the mask.
		return aIP;

	}

}
