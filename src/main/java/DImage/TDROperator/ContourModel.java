/*
 * Groups the contours of one structure, with a source string kept alongside them.
 */
package DImage.TDROperator;

public class ContourModel {
	//Public variables
	public String src;
	public Contour[] allContours;
	
	
	//Constructor
	public ContourModel(String src, Contour[] allContours){
		this.src=src;
		this.allContours=allContours;
	}
}
