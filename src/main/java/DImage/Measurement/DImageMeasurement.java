/*
 * Computes shape, intensity, distance and overlap measures for labeled image objects and writes
 * them as rows of ImageJ ResultsTables. Each object holds {x,y} pixel pairs in binary and, at the
 * same index, the pixel's value in intensity. The table builders set column headings, and the two
 * path measurement methods fill those tables with one row per object of each tracked path, in
 * matching column order. Moment descriptors (extension, dispersion, elongation, orientation, axes)
 * are derived from ImageMoment through normalized moments and the two moment invariants. The class
 * keeps no state; results live only in the tables and arrays it returns.
 */
package DImage.Measurement;

import DImage.MetaType.LabeledObject;

import ij.IJ;
import ij.measure.ResultsTable;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Vector;

import regions.BinaryRegion;

public class DImageMeasurement{	
	  
	public DImageMeasurement(){}
	
    /**
     * Rounds to a step of 1/precise, for example value 3.14159 with precise 100 gives
     * round(314.159)=314, then 3.14.
     */
    public double rounding(double value, double precise) {
        return Math.round(value * precise) / precise;
    }
    
    /**
     * Headings 1 to 14 match the column numbers that getDynamicFAMCBMeasurement writes, so the two
     * must be changed together.
     */
    public ResultsTable getDynamicFAMCBMeasurementTable(){
    	 ResultsTable aTable = new ResultsTable();
         aTable.setHeading(1, "test#");
         aTable.setHeading(2, "obj#");
         aTable.setHeading(3, "frame#");
         aTable.setHeading(4, "size");
         aTable.setHeading(5, "massX");
         aTable.setHeading(6, "massY");
         aTable.setHeading(7, "Extension");
         aTable.setHeading(8, "Dispersion");
         aTable.setHeading(9, "Elongation");
         aTable.setHeading(10, "pos shift");
         aTable.setHeading(11,"Intensity");
         aTable.setHeading(12,"Orientation");
         aTable.setHeading(13,"min_FA_dist");
         aTable.setHeading(14,"min_Nuke_dist");
    	return aTable;
    }
    
    /**
     * Headings 1 to 10 match the column numbers that getDynamicFAMeasurement writes, so the two
     * must be changed together.
     */
    public ResultsTable getDynamicFAMeasurementTable(){
    	 ResultsTable aTable = new ResultsTable();
         aTable.setHeading(1, "test#");
         aTable.setHeading(2, "obj#");
         aTable.setHeading(3, "frame#");
         aTable.setHeading(4, "size");
         aTable.setHeading(5, "massX");
         aTable.setHeading(6, "massY");
         aTable.setHeading(7, "Elongation");
         aTable.setHeading(8, "pos shift");
         aTable.setHeading(9,"Intensity");
         aTable.setHeading(10,"Orientation");
    	 return aTable;
    }
	
    /**
     * allFAPaths holds one list per tracked path, and allFAs and cbs are indexed by frame number,
     * so each object's frameNr must be a valid index into both arrays. Rows go into standardTable
     * in place, and the same table is returned.
     */
    public ResultsTable getDynamicFAMCBMeasurement(ArrayList<LabeledObject>[] allFAPaths, ArrayList<LabeledObject>[] allFAs, ArrayList<LabeledObject>[] cbs, ResultsTable standardTable,int nrTest) {
    	for (int i = 0; i < allFAPaths.length; i++) {
            ArrayList<LabeledObject> curFA = allFAPaths[i];
            // Paths with fewer than two objects add no rows.
            if (curFA.size() >= 2) {
                for (int j = 0; j < curFA.size(); j++) {
                	try{
                		LabeledObject curObj = curFA.get(j);
                		double curSize = AreaOfObject(curObj);
                		double curMX = MassCenterX(curObj);
                		double curMY = MassCenterY(curObj);
                		double curExt = MomentExtension(curObj);
                		double curDisp = MomentDispersion(curObj);
                		double curElong = MomentElongation(curObj);
                		double curDist = 0;
                		double curInt = AverageIntensity(curObj);
                		double curOrient = MomentOrientation(curObj);
                		// The first object of a path has no predecessor, so its position shift
                		// stays 0. Later objects get the mass-center distance to the object just
                		// before them.
                		if (j != 0) {
                			LabeledObject preObj = curFA.get(j - 1);
                			curDist = ObjectDistanctOnMassCenter(curObj, preObj);
                		}
                		// Uses PixelDistance against every object in the same frame, so this is
                		// the smallest mean distance from this object's pixels to another object's
                		// truncated mass center.
                		double curFAMinDist = MinimumDistanceToNearestObject(curObj, allFAs[curObj.frameNr]);
                		// Returns null when no region holds the pixel at the object's mass center.
                		// The next line then throws, and the row is dropped.
                		LabeledObject cell = getContainerRegion(curObj,cbs[curObj.frameNr]);
                		double nukeDist = ObjectDistanctOnMassCenter(curObj, cell);
                		PixelDistance(curObj, cell);
                		// The row is opened only after every value has been computed, so a
                		// NullPointerException thrown earlier leaves no half-filled row in the
                		// table.
                		standardTable.incrementCounter();
                		standardTable.addValue(1, nrTest);
                		// The obj# column holds the path index i, not a label stored in the
                		// object.
                		standardTable.addValue(2, i);
                		standardTable.addValue(3, curObj.frameNr);
                		standardTable.addValue(4, curSize);
                		standardTable.addValue(5, curMX);
                		standardTable.addValue(6, curMY);
                		standardTable.addValue(7, curExt);
                		standardTable.addValue(8, curDisp);
                		standardTable.addValue(9, curElong);
                		standardTable.addValue(10, curDist);
                		standardTable.addValue(11, curInt);
                		standardTable.addValue(12, curOrient);
                		standardTable.addValue(13, curFAMinDist);
                		standardTable.addValue(14, nukeDist);
                	}catch (NullPointerException e) {
                		
                	}
                	
                }
            }
        }
    	return standardTable;
	}
    
    /**
     * A region contains the object if one of its pixels is the object's mass center rounded to the
     * nearest pixel. The first matching region wins, and null is returned when none matches.
     */
    private LabeledObject getContainerRegion(LabeledObject cell, ArrayList<LabeledObject> regions) {
		int index = -1;
		for (int i = 0; i < regions.size(); i++) {
			boolean isIn = false;
			LabeledObject aRegion = regions.get(i);
			double cX = MassCenterX(cell);
			double cY = MassCenterY(cell);
			for (int n = 0; n < aRegion.binary.length; n++) {
				int rX = aRegion.binary[n][0];
				int rY = aRegion.binary[n][1];
				if (rX == Math.round(cX) && rY == Math.round(cY)) {
					n = aRegion.binary.length;
					isIn = true;
				}
			}
			if (isIn) {
				index = i;
				i = regions.size();
			}
		}
		if (index >= 0) {
			return regions.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Does the same path walk as getDynamicFAMCBMeasurement but without extension, dispersion and
	 * the frame-level distances, so only allFAPaths is needed. Columns follow
	 * getDynamicFAMeasurementTable.
	 */
	public ResultsTable getDynamicFAMeasurement(ArrayList<LabeledObject>[] allFAPaths, ResultsTable standardTable,int nrTest) {
		for (int i = 0; i < allFAPaths.length; i++) {
            ArrayList<LabeledObject> curFA = allFAPaths[i];
            if (curFA.size() >= 2) {
                for (int j = 0; j < curFA.size(); j++) {
                	try{
                		LabeledObject curObj = curFA.get(j);
                		double curSize = AreaOfObject(curObj);
                		double curMX = MassCenterX(curObj);
                		double curMY = MassCenterY(curObj);
                		double curElong = MomentElongation(curObj);
                		double curDist = 0;
                		double curInt = AverageIntensity(curObj);
                		double curOrient = MomentOrientation(curObj);
                		if (j != 0) {
                			LabeledObject preObj = curFA.get(j - 1);
                			curDist = ObjectDistanctOnMassCenter(curObj, preObj);
                		}
                		// As in the other path method, the counter is raised only after all values
                		// exist, so a caught NullPointerException adds no row.
                		standardTable.incrementCounter();
                		standardTable.addValue(1, nrTest);
                		standardTable.addValue(2, i);
                		standardTable.addValue(3, curObj.frameNr);
                		standardTable.addValue(4, curSize);
                		standardTable.addValue(5, curMX);
                		standardTable.addValue(6, curMY);
                		standardTable.addValue(7, curElong);
                		standardTable.addValue(8, curDist);
                		standardTable.addValue(9, curInt);
                		standardTable.addValue(10, curOrient);
                	}catch (NullPointerException e) {
                	}
                }
            }
        }
		return standardTable;
	}
	
	/**
	 * Column headings are 1, 2, 3 and so on, taken from the length of the first row. dataset must
	 * therefore have at least one row, and every row must be at least that long.
	 */
	public ResultsTable displayArray(double[][] dataset){
		ResultsTable aTable = new ResultsTable();
        for (int i = 0; i < dataset[0].length; i++) {
            aTable.setHeading(i + 1, String.valueOf(i + 1));
        }
		for(int i=0;i<dataset.length;i++){
			aTable.incrementCounter();
			for(int j=0;j<dataset[0].length;j++){
				aTable.addValue(j+1,dataset[i][j]);
			}
		}
		return aTable;
	}
	
	/**
	 * Returns the smallest mass-center distance from the object at objIndex to any other object in
	 * the vector. It returns positive infinity when the vector holds only that object.
	 */
	public double minimumGroupDistance(Vector<LabeledObject> allObj, int objIndex){
		double result = Double.POSITIVE_INFINITY;
		LabeledObject startObj = allObj.elementAt(objIndex);
		for(int i=0; i<allObj.size(); i++){
			if(i != objIndex){
				LabeledObject curObj = allObj.elementAt(i);
				double dist = ObjectDistanctOnMassCenter(startObj,curObj);
				result = Math.min(result,dist);
			}
		}
		return result;
	}
	
	/**
	 * For each pixel of aObj, finds the nearest pixel of any line object, then averages those
	 * minima over aObj's pixels. Example: pixel distances of 1 and 3 give 2. An empty lineObjs
	 * makes the result infinite.
	 */
	public double minimumBorderDistance(ArrayList<LabeledObject> lineObjs, LabeledObject aObj){
		double result = 0;
		int maskSize = aObj.binary.length;
		for(int cm=0;cm<maskSize;cm++){
			int x = aObj.binary[cm][0];
			int y = aObj.binary[cm][1];
			// Reset per pixel, so each pixel contributes only its own nearest line pixel.
			double minDist = Double.POSITIVE_INFINITY;
			for(int i=0;i<lineObjs.size();i++){
				LabeledObject curVoronoi = lineObjs.get(i);
				for(int m=0;m<curVoronoi.binary.length;m++){
					int vx = curVoronoi.binary[m][0];
					int vy = curVoronoi.binary[m][1];
					double curDist = distanceBetweenPoints(x,y,vx,vy);
					if(curDist < minDist){
						minDist = curDist;
					}
				}
			}
			result += minDist;
		}
		return result/maskSize;
	}
	
	/**
	 * Euclidean distance between the two intensity-weighted mass centers. A null argument throws
	 * NullPointerException inside MassCenterX.
	 */
	public double ObjectDistanctOnMassCenter(LabeledObject aObject, LabeledObject bObject) {    	
		return Math.sqrt(Math.pow((MassCenterX(aObject) - MassCenterX(bObject)),2)+ Math.pow((MassCenterY(aObject) - MassCenterY(bObject)),2));
	}
	
	/**
	 * Intensity-weighted mean of x, for example pixels x=0 and x=2 with intensities 1 and 3 give
	 * (0+6)/4=1.5. A total intensity of zero gives 0/0, which is NaN.
	 */
	public double MassCenterX(LabeledObject aObject){	
    	double meanX = 0;
    	double sumX = 0;
		for (int i = 0; i < aObject.binary.length; i++) {
			meanX += aObject.binary[i][0]*aObject.intensity[i];
			sumX += aObject.intensity[i];
		}
		meanX = meanX/sumX;
		return meanX;
    }
	
	/**
	 * Unweighted mean x of the region's points, because a BinaryRegion carries no intensities
	 * here.
	 */
	public double MassCenterX(BinaryRegion aObject){	
    	double mcx = 0;
		for (Point p: aObject.getPoints()) {
			mcx += p.x;
		}
		return mcx / aObject.getPoints().size();
    }
  
	/**
	 * Intensity-weighted mean of y, the same as MassCenterX with the second coordinate.
	 */
	public double MassCenterY(LabeledObject aObject){
    	double meanY = 0;
    	double sumY = 0;
		for (int i = 0; i < aObject.binary.length; i++) {
			meanY += aObject.binary[i][1]*aObject.intensity[i];
			sumY += aObject.intensity[i];
		}
		meanY = meanY/sumY;
		return meanY;
    }
	
	/**
	 * Unweighted mean y of the region's points.
	 */
	public double MassCenterY(BinaryRegion aObject){
    	double mcy = 0;
		for (Point p: aObject.getPoints()) {
			mcy += p.y;
		}
		return mcy / aObject.getPoints().size();
    }
  
    // pixels with fewer than 9 object pixels in their 3x3 neighbourhood form the perimeter
    public double[][] ObjectPerimeter(LabeledObject aObject){
        Vector aVector = new Vector ();
        for(int i=0;i< aObject.binary.length;i++){
           double curX = aObject.binary[i][0];
           double curY = aObject.binary[i][1];
           int counter = 0;
           // Compares against every pixel of the object, so the cost grows with the square of the
           // pixel count. The pixel itself also counts as one of the 9.
           for(int j=0;j< aObject.binary.length;j++){                    
               double tempX = aObject.binary[j][0];
               double tempY = aObject.binary[j][1];
               for(int k=-1;k<=1;k++){
                    for(int l=-1;l<=1;l++){
                        if (tempX==(curX+k) && tempY==(curY+l)){
                            counter++;
                        }
                    }
               }
            }
            if (counter < 9){
                double[] tempDouble = new double[2];
                tempDouble[0] = curX;
                tempDouble[1] = curY;
                aVector.addElement(tempDouble);
            }
        }
        double[][] result = new double[aVector.size()][2];
        for (int i=0;i<aVector.size();i++){
            double[] curDouble = (double[])aVector.elementAt(i);
            result[i][0]=curDouble[0];
            result[i][1]=curDouble[1];
        }
        return result;
    }
    
    /**
     * Area is the pixel count, so a coordinate listed twice counts twice.
     */
    public double AreaOfObject(LabeledObject aObject){
        return aObject.binary.length;
    }
    
    /**
     * Perimeter is the number of border pixels found by ObjectPerimeter, not a traced length.
     */
    public double PerimeterOfObject (LabeledObject aObject){
        double[][] allEdges = ObjectPerimeter(aObject);
        return allEdges.length;
    }
    
	/**
	 * Ratio of straight start-to-end distance to the summed step distances. Example: centers
	 * (0,0), (3,0), (3,4) give 5/7, about 0.714, and a straight path gives 1. A one-element path
	 * gives 0/0.
	 */
	public double MotionLinearity(Vector trackedPath){
		double pathDist = 0;
		double dirDist = ObjectDistanctOnMassCenter((LabeledObject)trackedPath.elementAt(0),(LabeledObject)trackedPath.elementAt(trackedPath.size()-1));
		for(int i=1;i<trackedPath.size();i++){
			LabeledObject prevObject = (LabeledObject)trackedPath.elementAt(i - 1);
			LabeledObject curObject = (LabeledObject)trackedPath.elementAt(i);
			pathDist += ObjectDistanctOnMassCenter(prevObject,curObject);
		}
		return  dirDist / pathDist;
    }
    
    /**
     * Central moment of order (p,q) about the intensity-weighted mass center. In the sum each
     * pixel counts once, whatever its intensity. Java's Math.pow(0,0) is 1, so order (0,0) returns
     * the pixel count.
     */
    private double ImageMoment(double p, double q, LabeledObject aObject){
        double meanX = 0;
        double meanY = 0;
        double sumX = 0;
        double sumY = 0;
        for (int i=0;i< aObject.binary.length;i++){
        	meanX += aObject.binary[i][0]*aObject.intensity[i];
			meanY += aObject.binary[i][1]*aObject.intensity[i];
            sumX += aObject.intensity[i];
            sumY += aObject.intensity[i];
        }
        meanX = meanX/sumX;
        meanY = meanY/sumY;
        double result = 0;
        for (int i=0;i< aObject.binary.length;i++){
			result += Math.pow((aObject.binary[i][0]-meanX),p)*Math.pow((aObject.binary[i][1]-meanY),q);
        }        
        return result;
    }
    
    /**
     * Scale-normalizes by n^(1+(p+q)/2), which is n² for second-order moments. Example: a 3-pixel
     * horizontal line has mu20=2, giving 2/9. Infinite results map to -1 and NaN maps to 0.
     */
    private double ImageMomentNormalized(double p, double q, LabeledObject aObject){
    	
    	double result = ImageMoment(p,q,aObject)/Math.pow(aObject.binary.length,1+(p+q)/2);
    	if (Double.isInfinite(result)) result = -1;
    	if (Double.isNaN(result)) result = 0; 
    	return result;
    }
    
    /**
     * Sum of the normalized second moments eta20+eta02. For the 3-pixel line this is 2/9+0 = 2/9.
     */
    public double FirstMomentInvariant(LabeledObject aObject){
    	double result = ImageMomentNormalized(0,2,aObject)+ImageMomentNormalized(2,0,aObject);
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0; 
    	return result;    	
    }
    
    /**
     * (eta02-eta20)² + 4·eta11². For the 3-pixel line this is (2/9)² = 4/81, whose square root is
     * 2/9.
     */
    public double SecondMomentInvariant(LabeledObject aObject){
    	double result = Math.pow((ImageMomentNormalized(0,2,aObject) - ImageMomentNormalized(2,0,aObject)), 2);     	
    	result += 4*Math.pow(ImageMomentNormalized(1,1,aObject),2); 
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0; 
    	return result; 
    }
    
    /**
     * Returns, in this order, extension, dispersion, elongation, orientation, semi-major and
     * semi-minor axis, all from one object. Each value goes through the same checks as the
     * single-value methods, so any undefined value becomes 0.
     */
    public double[] MomentInvariants(LabeledObject aObj){
    	double[] result = new double[6];
    	double mi1 = FirstMomentInvariant(aObj);
    	double mi2 = SecondMomentInvariant(aObj);
    	
    	// d1 and d2 are 2π times the larger and smaller eigenvalue of the normalized second-moment
    	// matrix. For the 3-pixel line, d1=2π·4/9 and d2=0.
    	double d1 = 2.0*Math.PI*(mi1 + Math.sqrt(mi2));
    	double d2 = 2.0*Math.PI*(mi1 - Math.sqrt(mi2));
    		
    	double momentExtension = 0;
    	// With d1 = 8π/9 for the 3-pixel line, extension is ln(2.79), about 1.03. If d1 is not
    	// positive, extension is 0.
    	if ((d1<=0)||(Double.isInfinite(d1))||(Double.isNaN(d1))){
    		momentExtension = 0;
    	} else {
    		momentExtension = Math.log(d1);
    	}
    	double momentDispersion = 0;
    	// When d2 is 0, as for a straight line, d1·d2 is 0, so dispersion becomes 0 instead of
    	// negative infinity.
    	if ((d1*d2<=0)||(Double.isInfinite(d1*d2))||(Double.isNaN(d1*d2))){
    		momentDispersion = 0;
    	} else {
    		momentDispersion=0.5*Math.log(d1*d2);
    	}
    	double momentElongation = 0;
    	// One- and two-pixel objects get fixed elongations of 0 and 1. Otherwise a zero d2 would
    	// make d1/d2 infinite, and that case becomes 0 as well.
    	if (aObj.binary.length==2){
    		momentElongation = 1;
    	} else if (aObj.binary.length==1){
    		momentElongation = 0;
    	} else if ((d1/d2<=0)||(Double.isInfinite(d1/d2))||(Double.isNaN(d1/d2))){
    		momentElongation = 0;
    	} else {
    		momentElongation = 0.5*Math.log(d1/d2);
    	}		
		
    	double xm = ImageMoment(2,0,aObj);
    	double ym = ImageMoment(0,2,aObj);
    	double mm = ImageMoment(1,1,aObj);
    	// Because pow(0,0) is 1, m0 is the pixel count, which normalizes the axis lengths.
    	double m0 = ImageMoment(0,0,aObj);
    	
    	// atan of 2·mu11/(mu20-mu02) halved gives an angle in (-π/4, π/4). Example: a horizontal
    	// 3-pixel line has mu11=0, so the angle is 0.
    	double momentOrient = (2*mm/(xm - ym));
    	momentOrient = Math.atan(momentOrient)/2;	
    	// When the spread in y exceeds the spread in x, the halved atan lands on the minor axis.
    	// Shifting by π/2 toward zero moves it to the major axis and keeps it within [-π/2, π/2].
    	if (ym>xm){
    		if (momentOrient<0){
    			momentOrient +=Math.PI/2.0;
    		}else {
    			momentOrient -=Math.PI/2.0;
    		}
    	}
    	if (Double.isInfinite(momentOrient)) momentOrient = 0;
    	if (Double.isNaN(momentOrient)) momentOrient = 0;
    	
    	// Semi-major axis is sqrt(2·(mu20+mu02+sqrt((mu20-mu02)²+4·mu11²))/m0). For the 3-pixel
    	// line this is sqrt(8/3), about 1.63.
    	double semiMajorAxis = 2.0*(xm+ym+Math.sqrt(Math.pow((xm-ym),2.0)+4.0*Math.pow(mm,2.0)));
		semiMajorAxis/=m0;
		semiMajorAxis = Math.sqrt(semiMajorAxis);
		if (Double.isInfinite(semiMajorAxis)) semiMajorAxis = 0;
    	if (Double.isNaN(semiMajorAxis)) semiMajorAxis = 0; 		
		
    	// Semi-minor axis uses the minus sign in the same formula. For the 3-pixel line the inner
    	// term is 0, so the axis is 0. A slightly negative term from rounding gives a NaN square
    	// root, which becomes 0.
    	double semiMinorAxis = 2.0*(xm+ym-Math.sqrt(Math.pow((xm-ym),2.0)+4.0*Math.pow(mm,2.0)));
		semiMinorAxis/=m0;
		semiMinorAxis = Math.sqrt(semiMinorAxis);
		if (Double.isInfinite(semiMinorAxis)) semiMinorAxis = 0;
    	if (Double.isNaN(semiMinorAxis)) semiMinorAxis = 0; 	    	
    	
    	result[0] = momentExtension;
    	result[1] = momentDispersion;
    	result[2] = momentElongation;
    	result[3] = momentOrient;
    	result[4] = semiMajorAxis;
    	result[5] = semiMinorAxis;     	
    	return result;
    }
    
    /**
     * Objects of two or fewer pixels return 0 here before any moments are computed.
     * MomentInvariants applies no such size check to its extension.
     */
    public double MomentExtension(LabeledObject aObject){
    	if (aObject.binary.length<=2) return 0;
    	
    	double d1 = 2.0*Math.PI*(FirstMomentInvariant(aObject) + Math.sqrt(SecondMomentInvariant(aObject)));
    	double d2 = 2.0*Math.PI*(FirstMomentInvariant(aObject) - Math.sqrt(SecondMomentInvariant(aObject)));
    	if ((d1<=0)||(Double.isInfinite(d1))||(Double.isNaN(d1))) return 0;
    	return Math.log(d1);
    }
    
    /**
     * Same d1·d2 rule as in MomentInvariants. The invariants are recomputed for each of d1 and d2,
     * so the moments are evaluated several times per call.
     */
    public double MomentDispersion(LabeledObject aObject){
    	double d1 = 2.0*Math.PI*(FirstMomentInvariant(aObject) + Math.sqrt(SecondMomentInvariant(aObject)));
    	double d2 = 2.0*Math.PI*(FirstMomentInvariant(aObject) - Math.sqrt(SecondMomentInvariant(aObject)));
    	if ((d1*d2<=0)||(Double.isInfinite(d1*d2))||(Double.isNaN(d1*d2))) return 0;
    	return 0.5*Math.log(d1*d2);
    }
    
    /**
     * Same size rules and d1/d2 rule as the elongation in MomentInvariants. Example: a 3-pixel
     * line has d2=0, an infinite ratio, and returns 0.
     */
    public double MomentElongation(LabeledObject aObject){
    	if (aObject.binary.length==2) return 1;
    	if (aObject.binary.length==1) return 0;
    	
    	double d1 = 2.0*Math.PI*(FirstMomentInvariant(aObject) + Math.sqrt(SecondMomentInvariant(aObject)));
    	double d2 = 2.0*Math.PI*(FirstMomentInvariant(aObject) - Math.sqrt(SecondMomentInvariant(aObject)));
    	if ((d1/d2<=0)||(Double.isInfinite(d1/d2))||(Double.isNaN(d1/d2))) return 0;
    	return 0.5*Math.log(d1/d2);
    }
    
    /**
     * Least-squares slope of y on x about the weighted mass center, returned as an angle through
     * atan. Example: pixels (0,0), (1,1), (2,2) with equal intensities give top=2 and bottom=2, so
     * slope 1 and angle π/4.
     */
    public double LinearRegressionOrientation(LabeledObject aObject){
    	double result = 0;
    	double top = 0;
    	double bottom = 0;
    	double cx = MassCenterX(aObject);
    	double cy = MassCenterY(aObject);
    	for (int i=0;i< aObject.binary.length;i++){
    		top += (aObject.binary[i][0] - cx)*(aObject.binary[i][1] - cy);
			bottom += Math.pow(aObject.binary[i][0] - cx,2);
    	}
    	// A vertical object has zero x spread, so the slope is infinite or NaN. It then becomes 0,
    	// so the angle is 0 rather than ±π/2.
    	result = top/ bottom;
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0; 
    	
    	return Math.atan(result);
    }

    /**
     * Same orientation rule as in MomentInvariants, including the π/2 shift when mu02 exceeds
     * mu20. Undefined results become 0.
     */
    public double MomentOrientation(LabeledObject aObject){
    	double xm = ImageMoment(2,0,aObject);
    	double ym = ImageMoment(0,2,aObject);
    	double result = (2*ImageMoment(1,1,aObject)/(xm - ym));
    	result = Math.atan(result)/2;	
    	if (ym>xm){
    		if (result<0){
    			result +=Math.PI/2.0;
    		}else {
    			result -=Math.PI/2.0;
    		}
    	}
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0; 
    	return result;
    }
    
    /**
     * Same formula as the semi-major axis in MomentInvariants. ImageMoment is called once per
     * term, so each moment is computed several times.
     */
    public double semiMajorAxis(LabeledObject aObject){
    	double result = 2*(ImageMoment(2,0,aObject) + ImageMoment(0,2,aObject) + Math.sqrt(Math.pow((ImageMoment(2,0,aObject) - ImageMoment(0,2,aObject)),2) + 4*Math.pow(ImageMoment(1,1,aObject),2)));    	
    	result /= ImageMoment(0,0,aObject);
    	result = Math.sqrt(result);
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0;
    	return result;    	
    }
    
    /**
     * Same as semiMajorAxis with the inner square root subtracted. NaN from a negative radicand
     * becomes 0.
     */
    public double semiMinorAxis(LabeledObject aObject){
    	double result = 2*(ImageMoment(2,0,aObject) + ImageMoment(0,2,aObject) - Math.sqrt(Math.pow((ImageMoment(2,0,aObject) - ImageMoment(0,2,aObject)),2) + 4*Math.pow(ImageMoment(1,1,aObject),2))  );    	
    	result /= ImageMoment(0,0,aObject);
    	result = Math.sqrt(result);
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0;
    	return result;
    }
    
    /**
     * Mean absolute y distance of the pixels from the weighted mass center. Example: y values 0
     * and 2 with equal intensities give (1+1)/2=1.
     */
    public double distanceToY(LabeledObject aObject){
    	double result = 0;
    	double centerY = MassCenterY(aObject);
    	for (int i=0;i< aObject.binary.length;i++){
    		result += Math.abs(aObject.binary[i][1]-centerY);
    	}  
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0;
    	return result/aObject.binary.length;
    }
    
    /**
     * Mean absolute x distance of the pixels from the weighted mass center, the same as
     * distanceToY for x.
     */
    public double distanceToX(LabeledObject aObject){
    	double result = 0;
    	double centerX = MassCenterX(aObject);
    	for (int i=0;i< aObject.binary.length;i++){
    		result += Math.abs(aObject.binary[i][0]-centerX);
    	}    	
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0;
    	return result/aObject.binary.length;
    }
    
    /**
     * Averages the shared pixel count as a fraction of each object. Example: a has 4 pixels, b has
     * 8, and 2 are shared, giving (0.5+0.25)/2 = 0.375.
     */
    public double OverlapRatioMeasure(LabeledObject aObject, LabeledObject bObject){
        double ratio = 0;
		int aLength = aObject.binary.length;
		int bLength = bObject.binary.length;
       	for(int i=0;i<aLength;i++){
       	    int curX = aObject.binary[i][0];
       	    int curY = aObject.binary[i][1];
       	    for (int j=0;j<bLength;j++){
       	        if (curX==bObject.binary[j][0] && curY==bObject.binary[j][1]){
       	           ratio +=1;
       	           // Stops the inner scan at the first match, so each pixel of a counts at most
       	           // once even if b lists it twice.
       	           j = bLength;
       	        }
       	    }
       	}
       	ratio = (ratio/aLength+ratio/bLength)/2;    	
       	return ratio;
    }
    
    /**
     * Mean pixel intensity. An empty intensity array gives 0/0, which is NaN.
     */
    public double AverageIntensity(LabeledObject aObject){
    	double result = 0;
    	for (int i=0;i< aObject.intensity.length;i++){
    		result += aObject.intensity[i];
    	}
    	if (Double.isInfinite(result)) result = 0;
    	if (Double.isNaN(result)) result = 0;
    	return result/aObject.intensity.length;
    }
    
    /**
     * Population standard deviation, dividing by n rather than n-1.
     */
    public double stdIntesity(LabeledObject aObj){
    	double avgInt = AverageIntensity(aObj);
    	double result = 0;
    	for (int i=0;i< aObj.intensity.length;i++){
    		result+=Math.pow(aObj.intensity[i]-avgInt,2);
    	}
    	result = Math.sqrt(result/aObj.intensity.length);
    	return result;
    }
    
    /**
     * Starts from the first value, so the array must not be empty.
     */
    public int MinimumIntensity(LabeledObject aObj){
		int result = aObj.intensity[0];
		for (int i=1;i<aObj.intensity.length;i++){
			if (aObj.intensity[i]<=result){
				result = aObj.intensity[i];
			}
		}
		return result;
	}

	/**
	 * Starts from 0, so an empty array returns 0.
	 */
	public int MaximumIntensity(LabeledObject aObj){
		int result = 0;
		for (int i=0;i<aObj.intensity.length;i++){
			if (aObj.intensity[i]>=result){
				result = aObj.intensity[i];
			}
		}
		return result;
	}
	
    
    /**
     * Smallest distance from pixel (x,y) to any pixel of bObj, or positive infinity when bObj has
     * no pixels.
     */
    public double PixelDistance(int x, int y, LabeledObject bObj){
    	double minDist = Double.POSITIVE_INFINITY;
    	for(int i=0; i<bObj.binary.length; i++){
    		int bX = bObj.binary[i][0];
    		int bY = bObj.binary[i][1];
    		double curDist = distanceBetweenPoints(x,y,bX,bY);
    		minDist = Math.min(curDist,minDist);
    	}
    	return minDist;
    }    
    
    /**
     * Mean distance from each pixel of aObj to bObj's mass center. This is not a nearest-pixel
     * distance.
     */
    public double PixelDistance(LabeledObject aObj, LabeledObject bObj){
    	// The int cast truncates toward zero, so a center at 2.7 is taken as 2.
    	int bX = (int)MassCenterX(bObj);
    	int bY = (int)MassCenterY(bObj);
    	double result = 0;
    	for(int i=0; i<aObj.binary.length; i++){
    		int aX = aObj.binary[i][0];
    		int aY = aObj.binary[i][1];
    		result += distanceBetweenPoints(aX,aY,bX,bY);
    	}
    	return result / aObj.binary.length;
    }
    
    /**
     * Nearest-pixel distance from (x,y) over all objects, or positive infinity for an empty list.
     */
    public double MinimumDistanceToNearestObject(int x, int y, ArrayList<LabeledObject> allObjs){
    	double minDist = Double.POSITIVE_INFINITY;
    	for(int i=0; i<allObjs.size(); i++){
    		LabeledObject curObj = allObjs.get(i);
    		double curDist = PixelDistance(x,y,curObj);
    		minDist = Math.min(curDist,minDist);
    	}
    	return minDist;
    }   
    
    /**
     * Distance from (x,y) to the closest weighted mass center among the objects, or positive
     * infinity for an empty list.
     */
    public double MinimumDistanceToNearestObjectCenter(int x, int y, ArrayList<LabeledObject> allObjs){
    	double minDist = Double.POSITIVE_INFINITY;
    	for(int i=0; i<allObjs.size(); i++){
    		LabeledObject curObj = allObjs.get(i);
    		double cx = MassCenterX(curObj);
    		double cy = MassCenterY(curObj);
    		double curDist = distanceBetweenPoints(x,y,cx,cy);
    		minDist = Math.min(curDist,minDist);
    	}
    	return minDist;
    } 
    
    /**
     * Smallest PixelDistance(aObj, other) over the list, so each candidate is judged by aObj's
     * mean distance to that candidate's truncated center. An empty list gives positive infinity.
     */
    public double MinimumDistanceToNearestObject(LabeledObject aObj, ArrayList<LabeledObject> allObjs){
    	double result = Double.POSITIVE_INFINITY;
    	for(int i=0; i<allObjs.size();i++){
    		LabeledObject curObj = allObjs.get(i);
    		double curDist = PixelDistance(aObj,curObj);
    		if (curDist<result) result = curDist; 
    	}
    	return result;
    }
    
    public double distanceBetweenPoints(double x1, double y1, double x2, double y2){
    	return Math.sqrt(Math.pow((y1-y2),2)+Math.pow((x1-x2),2));
    }
    
    /**
     * Seeds the minimum from the first pixel, so the object must have at least one pixel.
     */
    public double pointToObjectMinimumDistance(int x, int y, LabeledObject aObj){
    	double minDist = distanceBetweenPoints(x,y,aObj.binary[0][0],aObj.binary[0][1]);
    	for(int i=1;i<aObj.binary.length;i++){
    		double curDist = distanceBetweenPoints(x,y,aObj.binary[i][0],aObj.binary[i][1]);
    		if (curDist<=minDist) minDist = curDist;  
    	}
    	return minDist;
    }
    
    /**
     * True as soon as any pixel coordinate of aObj equals any pixel of any listed object. Every
     * object in the vector must be a LabeledObject or the cast throws.
     */
    public boolean hasOverlap(LabeledObject aObj, Vector allObjs){
    	for (int i=0; i<allObjs.size(); i++){
    		LabeledObject bObj = (LabeledObject)allObjs.elementAt(i);
			for (int m=0;m<aObj.binary.length;m++){
				for (int n=0;n<bObj.binary.length;n++){
					if (aObj.binary[m][0] == bObj.binary[n][0] && aObj.binary[m][1] == bObj.binary[n][1]) return true;
				}
			}        
    	}
    	return false;
    }
    
    
    /**
     * Returns {index, fraction}, where fraction is the shared pixel-pair count divided by aObj's
     * size. Duplicate coordinates add once per matching pair.
     */
    public double[] maxOverlapObject(LabeledObject aObj, ArrayList<LabeledObject> allObjs){
    	int min = -1;
    	int curOverlap;
    	int maxOverlap=0;
    	for (int i=0; i<allObjs.size(); i++){
    		curOverlap = 0;
    		LabeledObject bObj = allObjs.get(i);
			for (int m=0;m<aObj.binary.length;m++){
				for (int n=0;n<bObj.binary.length;n++){
					if (aObj.binary[m][0] == bObj.binary[n][0] && aObj.binary[m][1] == bObj.binary[n][1]) curOverlap++;
				}
			}        
			// The comparison is strict, so on equal overlap the earlier object is kept, and an
			// object with no overlap is never chosen.
			if (maxOverlap < curOverlap){
				maxOverlap = curOverlap;
				min = i;
			}
    	}
    	if (min>=0){
    		double tt = ((double)maxOverlap)/aObj.binary.length;
    		if ((Double.isInfinite(tt)==true)||(Double.isNaN(tt)==true)) tt = 0;
    		double[] result = {min,tt};
    		return result;
    	}    	
    	// {-1, 0} marks that no object shares a pixel with aObj.
    	double[] result = {-1,0}; 
    	return result;
    }
    
    /**
     * Ratio of the two moment elongations. A zero elongation in bObj makes the ratio infinite or
     * NaN, and the method then returns 0.
     */
    public double coElongation(LabeledObject aObj, LabeledObject bObj){
    	double elong1 = MomentElongation(aObj);
    	double elong2 = MomentElongation(bObj);    	
    	double tt = elong1/elong2;
    	if (((Double.isInfinite(tt)==true)||(Double.isNaN(tt)==true))){
    		return 0;
    	}    	
    	return tt;    	
    }
    
    /**
     * Ratio of the two mean intensities, or 0 when the ratio is infinite or NaN.
     */
    public double coAverageIntensity(LabeledObject aObj, LabeledObject bObj){
    	double int1 = AverageIntensity(aObj);
    	double int2 = AverageIntensity(bObj);
    	double tt = int1/int2;
    	if (!(Double.isInfinite(tt)||Double.isNaN(tt))) return tt;    	
    	return 0;
    }
    
    /**
     * Sum of pixel intensities, the same total that divides the mass-center sums.
     */
    public double objectMass(LabeledObject aObj){
    	double mass = 0;
    	for (int i=0;i<aObj.intensity.length;i++){
    		mass +=aObj.intensity[i];
    	}
    	return mass;
    }
    
    /**
     * Shannon entropy in nats of the intensity histogram. Example: half the pixels at one value
     * and half at another give ln 2, about 0.693.
     */
    public double objectIntensityEntropy(LabeledObject aObj){
        double[] c = new double[256];
        double count = 0;
        for (int i=0;i<aObj.intensity.length;i++){
            int curInt = aObj.intensity[i];
            // Each intensity indexes a 256-bin histogram, so values must lie in 0 to 255 or the
            // array access throws.
            c[curInt]++;
            count++;
        }
        double ent = 0;
        for (int i=0;i<c.length;i++){
            c[i]/=count;
            if (c[i]!=0){
                ent +=c[i]*Math.log(c[i]);
            }
        }
        return -ent;
    }
    
    /**
     * Picks the object in nextcbs sharing the most pixels with aObj. The earliest wins a tie. The
     * result is -1 when nothing overlaps or when the overlap is below minIntRate of aObj's size.
     */
    public int locateMaxIntersection(LabeledObject aObj, ArrayList<LabeledObject> nextcbs, double minIntRate) { 
    	int nextind = -1;
		double maxIntCount = 0;
		for (int i = 0; i < nextcbs.size(); i++) {
			LabeledObject bObj = nextcbs.get(i);
			double intcount = intersectionCount(aObj, bObj);
			if (intcount > maxIntCount) {
				nextind = i;
				maxIntCount = intcount;
			}
		}
		// The rate is relative to aObj. Example: 30 shared pixels of a 40-pixel aObj give 0.75,
		// which fails a minIntRate of 0.8.
		double finalrate = maxIntCount / aObj.binary.length;
		if(finalrate < minIntRate){
			return -1;
		}
		return nextind;
    }
     
    /**
     * Same search as locateMaxIntersection, but it builds the aObj mask once and measures the best
     * overlap against the chosen candidate's own size.
     */
    public int locateMaxIntersectionReversed(LabeledObject aObj, ArrayList<LabeledObject> nextcbs, double minIntRate) {
    	int nextind = -1;
		double maxIntCount = 0;
		// The mask uses aObj's image dimensions, so every pixel of aObj and of the candidates must
		// lie inside them.
		int[][] templabel = new int[aObj.imgWidth][aObj.imgHeight];
		for (int i = 0; i < aObj.binary.length; i++) {
			int x = aObj.binary[i][0];
			int y = aObj.binary[i][1];
			templabel[x][y] = 1;		
		}
		for (int i = 0; i < nextcbs.size(); i++) {
			LabeledObject bObj = nextcbs.get(i);
			int intcount = 0;
			for (int mc = 0; mc < bObj.binary.length; mc++) {
				int x = bObj.binary[mc][0];
				int y = bObj.binary[mc][1];
				intcount += templabel[x][y];			
			}
			if (intcount > maxIntCount) {
				nextind = i;
				maxIntCount = intcount;
			}
		}
		templabel = null;
		IJ.freeMemory();
		Runtime.getRuntime().gc();
		if(nextind >= 0){
			LabeledObject nextobj = nextcbs.get(nextind);
			// Example: 30 shared pixels of a 60-pixel candidate give 0.5, compared with
			// minIntRate.
			double finalrate = maxIntCount / nextobj.binary.length;
			if(finalrate < minIntRate){
				return -1;
			}
			return nextind;	
		}
		return nextind;
    }
    
    /**
     * Marks bObj's pixels on a grid of aObj's image size, then counts aObj pixels on marked cells.
     * Duplicate coordinates in aObj count twice, and all coordinates must fit inside the grid.
     */
    public double intersectionCount(LabeledObject aObj, LabeledObject bObj) {    	
		int[][] templabel = new int[aObj.imgWidth][aObj.imgHeight];
		int intcount = 0;
		for (int i = 0; i < bObj.binary.length; i++) {
			int x = bObj.binary[i][0];
			int y = bObj.binary[i][1];
			templabel[x][y] = 1;
		}
		for (int i = 0; i < aObj.binary.length; i++) {
			int x = aObj.binary[i][0];
			int y = aObj.binary[i][1];
			intcount += templabel[x][y];
		}
		templabel = null;
		IJ.freeMemory();
		Runtime.getRuntime().gc();
		return intcount;
	}
    
    /**
     * For each skeleton pixel, counts the skeleton pixels among its 8 neighbours, skipping
     * positions outside the image. Each count lies between 0 and 8.
     */
    private double[] numberOfNeighbor(LabeledObject skeleton) {
		int[][] map = new int[skeleton.imgWidth][skeleton.imgHeight];
		for (int[] c : skeleton.binary) {
			map[c[0]][c[1]] = 1;
		}
		double[] allnn = new double[skeleton.binary.length];
		for (int mc = 0; mc < skeleton.binary.length; mc++) {
			int[] c = skeleton.binary[mc];
			int nn = 0;
			for (int x = c[0] - 1; x <= c[0] + 1; x++) {
				for (int y = c[1] - 1; y <= c[1] + 1; y++) {
					// Excludes the center pixel and any position outside the image, so pixels at
					// the border are checked without going out of bounds.
					if (x >= 0 && x < skeleton.imgWidth && y >= 0 && y < skeleton.imgHeight
							&& (x != c[0] || y != c[1])) {
						nn += map[x][y];
					}
				}
			}
			allnn[mc] = nn;
		}
		return allnn;
	}

	// number of skeleton pixels that are connected to n neighbors
	public double numberOfnNeighbor(LabeledObject skeleton, int n) {
		double[] allnn = numberOfNeighbor(skeleton);
		double count = 0;
		for (double nn : allnn) {
			if (nn == n)
				count++;
		}
		return count;
	}

	/**
	 * Counts skeleton pixels with more than n neighbours, for example n=2 counts the pixels that
	 * have three or more skeleton neighbours.
	 */
	public double numberOfMoreThannNeighbor(LabeledObject skeleton, int n) {
		double[] allnn = numberOfNeighbor(skeleton);
		double count = 0;
		for (double nn : allnn) {
			if (nn > n)
				count++;
		}
		return count;
	}
    
}
