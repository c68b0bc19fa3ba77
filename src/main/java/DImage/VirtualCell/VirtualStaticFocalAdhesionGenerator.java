/*
 * Paints a grid of randomly sized, rotated and shaded ellipses into a new image. It paints the
 * same shapes in white into orgMask, giving an image and its matching binary mask.
 */
package DImage.VirtualCell;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Random;

public class VirtualStaticFocalAdhesionGenerator {

	public ImageProcessor orgMask;
	
	public ImageProcessor genStaticFocalAdhesion(int width, int height, int nrFA, int a, int b, int decayIndex){
		ByteProcessor aIP = new ByteProcessor(width, height);
		orgMask = new ByteProcessor(width, height);
		EllipseDrawer aEllipseDrawer = new EllipseDrawer(width, height);
		
		Random aRand = new Random();
		
		// Each loop runs ceil(sqrt(nrFA)) times. For example, nrFA 10 gives a 4x4 grid of 16 spots
		// spaced width/4.16 apart, so x is 48, 96, 144 and 192 for width 200.
		for(int i = 0;i<Math.sqrt(nrFA);i++){
			int xCoord = (int)((i+1)*(width/(Math.sqrt(nrFA)+1.0)));
			for(int j = 0;j<Math.sqrt(nrFA);j++){
				int yCoord = (int)((j+1)*(height/(Math.sqrt(nrFA)+1.0)));
				
				// minInt falls in [10,110) and maxInt adds another [10,110), so peaks stay below
				// 220 and within the byte range.
				int minInt = (int)(aRand.nextDouble()*100)+10;
				int maxInt = minInt+(int)(aRand.nextDouble()*100)+10;

				int ra = (int)(aRand.nextDouble()*a)+1;
				int rb = (int)(aRand.nextDouble()*b)+1;
				
				double rotate = aRand.nextDouble()*Math.PI/2;
				
				aEllipseDrawer.DrawEllipse(aIP, xCoord, yCoord, ra, rb, rotate, minInt, maxInt, decayIndex);
				
				aEllipseDrawer.DrawEllipse(orgMask, xCoord, yCoord, ra, rb, rotate, false);
			}
		}
		
		return aIP;
	}
}
