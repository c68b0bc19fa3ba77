package DImage.TDROperator;

import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.util.Vector;

/**
 * mask is indexed [x][y], and 255 marks inside.
 */
public class ChaincodeExtractor {
	private int[][] mask;
	private int[][] contourArr;
	private int width;
	private int height;
	
	public ChaincodeExtractor(int[][] mask){
		this.mask=mask;
		// Width comes from the outer length and height from mask[0], so an empty mask throws.
		this.width=this.mask.length;
		this.height=this.mask[0].length;
		//Get the outline of the mask
		this.contourArr=this.getContour(this.mask);
		//test
		ByteProcessor testIP=new ByteProcessor(this.width, this.height);
		testIP.setIntArray(this.contourArr);
		ImagePlus testIPlus=new ImagePlus("test", testIP);
	}
	
	/**
	 * A contour pixel is a mask pixel on the image border, or one with any of its 8 neighbours not
	 * 255. The count includes the pixel itself, so 9 means fully interior.
	 */
	public int[][] getContour(int[][] mask){
		//Private variables
		int[][] result=new int[this.width][this.height];
		//Get the contour
		int counter;
		for(int i=0; i<this.width; i++){
			for(int j=0; j<this.height; j++){
				if(mask[i][j]==255){ // if the pixel is part of the mask
					// Border pixels skip the neighbour test, which keeps i±1 and j±1 in range.
					if(i==0 || i==this.width-1 || j==0 || j==this.height-1){
						result[i][j]=255;
					}
					else{
						//Count the number of pixel equal to 255 around the considered pixel
						counter=0;
						for(int m=-1; m<=1; m++){
							for(int n=-1; n<=1; n++){
								if(mask[i+m][j+n]==255){
									counter++;
									System.out.println("counter:"+counter);
								}
							}
						}
						//compare this number to 9
						if(counter<9){
							result[i][j]=255;
						}
					}
				}
			}
		}
		//Return
		return result;
	}
	
	/**
	 * The start is the first contour pixel in an x-major scan, or 0,0 when there is none. The
	 * returned chaincode has no codes.
	 */
	public Chaincode getChaincode(){
		//Private variables
		Vector vecChaincode=new Vector();
		//Find the first pixel corresponding to an edge of the mask
		int startX=0, startY=0;
		Outer:
		for(int i=0; i<this.width; i++){
			for(int j=0; j<this.height; j++){
				if(this.contourArr[i][j]==255){
					startX=i;
					startY=j;
					break Outer;
				}
			}
		}
		System.out.println(startX+" "+startY);
		int[] freemanCode=new int[0];
		//Create a Chainobject and return
		Chaincode result=new Chaincode(startX+","+startY, freemanCode);
		return result;
	}
	
}
