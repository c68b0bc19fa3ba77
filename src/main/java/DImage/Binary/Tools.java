/*
 * Static helpers that wrap the distance-based eroder and dilator. They set each one's dist field
 * before running it on the whole stack. The result of peripheral is the rim of each object: the
 * mask minus its eroded copy.
 */
package DImage.Binary;

import DImage.Binary.Operator.DistanceDilator;
import DImage.Binary.Operator.DistanceEroder;

import ij.ImagePlus;
import ij.plugin.ImageCalculator;

public class Tools {
	public static ImagePlus distErosion(ImagePlus binIPlus,int dist) throws Exception{
		DistanceEroder eater = new DistanceEroder();
		eater.dist = dist;
		return eater.eroding(binIPlus);
	}
	public static ImagePlus distDilation(ImagePlus binIPlus,int dist) throws Exception{
		DistanceDilator eater = new DistanceDilator();
		eater.dist = dist;
		return eater.dilating(binIPlus);
	}
	
	/**
	 * Subtracting the eroded stack from the original leaves a band of roughly dist pixels along
	 * each object's inside edge. "create" makes a new image, so both inputs are kept.
	 */
	public static ImagePlus peripheral(ImagePlus binIPlus,int dist) throws Exception{
		ImagePlus smaller = distErosion(binIPlus, dist);
		ImageCalculator cal = new ImageCalculator();
		return cal.run("Subtract create stack", binIPlus, smaller);
	}
}
