/*
 * Holds a contour array; getNextChaincode ignores its arguments and always returns -1.
 */
package DImage.TDROperator;

public class ChaincodeReader {
	//Class variables
	private int[][] contourIntArr;
	
	//Constructor
	public ChaincodeReader(int[][] contourIntArr){
		this.contourIntArr=contourIntArr;
	}
	
	public int getNextChaincode(int startX, int starY, int[][] contourIntArr){
		int direction=-1;
		return direction;
	}
	
}
