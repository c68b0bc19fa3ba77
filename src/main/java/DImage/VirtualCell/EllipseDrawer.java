/*
 * Rasterises axis-aligned ellipses into pixel lists, which can be rotated about their centroid,
 * and paints them into ImageJ processors. ellipseCalculator supplies the points. Both DrawEllipse
 * overloads then shade each point by its distance from the centre, either with a chosen intensity
 * falloff or with a fixed grey or white scheme.
 */
package DImage.VirtualCell;

import ij.process.ImageProcessor;

import java.util.Vector;

public class EllipseDrawer {

	private int maxWidth;
	private int maxHeight;
	
	public EllipseDrawer(int maxWidth, int maxHeight){
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}
	
	/**
	 * Scans the bounding box from h-a+1 to h+a and from k-b+1 to k+b, keeping the in-image pixels
	 * that pass isInEllipse. It rotates by r radians about the centroid of the kept pixels only
	 * after that, truncating to int, so rotated points can land outside the image.
	 */
	public Vector ellipseCalculator(int h, int k, int a, int b, double r){
		Vector allpoints = new Vector();
		int x1 = h-a;
		int x2 = h+a;
		int y1 = k-b;
		int y2 = k+b;
		
		double[] center = new double[2];
		
		for(int i= Math.min(x1, x2)+1;i<=Math.max(x1, x2);i++){
			for(int j = Math.min(y1, y2)+1;j<=Math.max(y1, y2);j++){
				int[] curCoord = new int[2];
				curCoord[0] = i;
				curCoord[1] = j;
				
				if(i>=0&&i<maxWidth&&j>=0&&j<maxHeight){
					if(isInEllipse(i, j, h, k, a, b)){
						allpoints.add(curCoord);
						center[0]+=curCoord[0];
						center[1]+=curCoord[1];
					}
				}
				
			}
		}
		
		center[0]/=allpoints.size();
		center[1]/=allpoints.size();
		
		// rotate all points by r around their centroid
		Vector finalPoints = new Vector();
		for(int i = 0;i<allpoints.size();i++){
			int[] curCoord = (int[])allpoints.elementAt(i);
			int[] finalCoord = new int[2];
			finalCoord[0] =(int) ((curCoord[0]-center[0])*Math.cos(r) - (curCoord[1]-center[1])*Math.sin(r) + center[0]);
			finalCoord[1] =(int) ((curCoord[0]-center[0])*Math.sin(r) + (curCoord[1]-center[1])*Math.cos(r) + center[1]);
			
			finalPoints.add(finalCoord);
		}
		
		return finalPoints;
	}
	
	/**
	 * Applies the ellipse test (x-h)²/a² + (y-k)²/b² <= 1, so pixels on the boundary count as
	 * inside.
	 */
	public boolean isInEllipse(double x, double y, double h, double k, double a, double b){
		double xterm = Math.pow(x-h, 2)/Math.pow(a, 2);
		double yterm = Math.pow(y-k, 2)/Math.pow(b, 2);
		
		if(xterm+yterm<=1){
			return true;
		}else{
			return false;
		}
		
	}
	
	public ImageProcessor DrawEllipse(ImageProcessor ip, int h, int k, int a, int b, double r, int minInt, int maxInt, int decayIndex){
		Vector allPoints = ellipseCalculator(h, k, a, b, r);
		
		for(int i = 0;i<allPoints.size();i++){
			int[] curCoord = (int[])allPoints.elementAt(i);
			
			double weight = Math.sqrt(Math.pow(curCoord[0]-h, 2)+Math.pow(curCoord[1]-k, 2))/Math.sqrt(Math.pow(a, 2)+Math.pow(b, 2));
			
			int curX = curCoord[0];
			int curY = curCoord[1];

			// Clamps rotated points that fall outside the image onto the nearest edge pixel rather
			// than dropping them.
			if(curX<0){
				curX = 0;
			}
			if(curX>=ip.getWidth()){
				curX = ip.getWidth()-1;
			}
			if(curY<0){
				curY = 0;
			}
			if(curY>=ip.getHeight()){
				curY = ip.getHeight()-1;
			}

			// Picks the falloff: 1 is linear, 2 is exponential rescaled so that 1-weight of 0 and
			// 1 maps to 0 and 1, and 3 is quadratic. Each falloff runs from maxInt at the centre
			// toward minInt, and any other decayIndex draws nothing.
			switch(decayIndex){
				case 1: ip.set(curX, curY, (int)((maxInt-minInt)*(1-weight)+minInt));break;
				case 2: 
					double dist = 1-weight;
					// exponential decay, normalised to 0..1
					dist = (Math.exp(dist-0)-Math.exp(0))/(Math.exp(1)-Math.exp(0));
					
					ip.set(curX, curY, (int)((maxInt-minInt)*dist+minInt));break;
				case 3: ip.set(curX, curY, (int)((maxInt-minInt)*Math.pow(1-weight, 2)+minInt));break;
			}
			
		}
		
		return ip;
	}
	
	public ImageProcessor DrawEllipse(ImageProcessor ip, int h, int k, int a, int b, double r, boolean isGrey){
		Vector allPoints = ellipseCalculator(h, k, a, b, r);
		
		for(int i = 0;i<allPoints.size();i++){
			int[] curCoord = (int[])allPoints.elementAt(i);
			
			double weight = Math.sqrt(Math.pow(curCoord[0]-h, 2)+Math.pow(curCoord[1]-k, 2))/Math.sqrt(Math.pow(a, 2)+Math.pow(b, 2));
			
			int curX = curCoord[0];
			int curY = curCoord[1];

			if(curX<0){
				curX = 0;
			}
			if(curX>=ip.getWidth()){
				curX = ip.getWidth()-1;
			}
			if(curY<0){
				curY = 0;
			}
			if(curY>=ip.getHeight()){
				curY = ip.getHeight()-1;
			}

			// Grey shading gives 180 at the centre and about 66 on the rim of a circle, where
			// weight is a/(a√2) ≈ 0.71 and 160*0.29+20 ≈ 66. Otherwise every pixel is set to 255,
			// as for a mask.
			if(isGrey){
				ip.set(curX, curY, (int)(160*(1-weight)+20));//1-weight = decay rate
			}else{
				ip.set(curX, curY, 255);
			}
			
		}
		
		return ip;
	}
}
