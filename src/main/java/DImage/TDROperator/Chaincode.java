/*
 * Stores one contour as a start point plus Freeman direction codes and expands them into pixel
 * coordinates. One constructor takes the codes directly. The other unpacks them from a shared byte
 * buffer at a given offset, where numpoints counts the start point, so numpoints−1 codes are read.
 * coords[0] is the start point, and each later point is one step from the one before it.
 */
package DImage.TDROperator;

import java.util.StringTokenizer;

public class Chaincode {
	public String startpoint;
	public String offset;
	public String numpoints;
	public int[] freemanCode;
	public int[][] coords;
	
	public Chaincode(String startpoint, int[] freemanCode){
		this.freemanCode=freemanCode;
		this.startpoint=startpoint;
		StringTokenizer st=new StringTokenizer(this.startpoint);
		String xCoord=st.nextToken(",");
		String yCoord=st.nextToken(",");
		this.coords=this.covertChaincodes(Integer.parseInt(xCoord), Integer.parseInt(yCoord), this.freemanCode);		
		// Derived here as codes plus one for the start point, matching the count the buffer
		// constructor expects.
		this.numpoints=(freemanCode.length+1)+"";
	}
	
	public Chaincode(String startpoint, String offset, String numpoints, byte[] buffer){
		//public variables
		this.startpoint=startpoint;
		this.offset=offset;
		this.numpoints=numpoints;
		//Read the codes only when there are points
		if(Integer.parseInt(numpoints)>0){
			this.readCodes(buffer);
		}
		else{
			this.freemanCode=new int[0];
			this.coords=new int[0][0];
		}
	}
	
	//------------Private methods--------------
	private int[][] covertChaincodes(int startX, int startY, int[] freemanCode){
		//Private variables
		int[][] result=new int[freemanCode.length+1][2];
		//Set start point
		int[] startPoint=new int[2];
		startPoint[0]=startX;
		startPoint[1]=startY;
		result[0]=startPoint;
		System.out.println(freemanCode.length+"");
		//Read all freemanCode
		for(int i=0; i<freemanCode.length; i++){
			int[] curPoint=this.covertChaincode(startPoint[0], startPoint[1], freemanCode[i]);
			result[i+1]=curPoint;
			//Change start point
			startPoint=new int[2];
			startPoint[0]=curPoint[0];
			startPoint[1]=curPoint[1];
		}
		//Return
		return result;
	}
	
	private int[] covertChaincode(int curX, int curY, int chaincode){
		//get the direction of chaincode
		int[] coord=new int[2];
		// North lowers y, as image rows grow downward. Any code outside 0–7 leaves the new point
		// at (0,0), because the array starts zeroed.
		switch(chaincode){
			case 0:// 0 east
			coord[0]=curX+1;
			coord[1]=curY;
			break;
			case 1:// 1 north east
			coord[0]=curX+1;
			coord[1]=curY-1;
			break;
			case 2:// 2 is noth
			coord[0]=curX;
			coord[1]=curY-1;
			break;
			case 3:// 3 is north west
			coord[0]=curX-1;
			coord[1]=curY-1;
			break;
			case 4:// 4 is west
			coord[0]=curX-1;
			coord[1]=curY;
			break;
			case 5:// 5 is south west
			coord[0]=curX-1;
			coord[1]=curY+1;
			break;
			case 6:// 6 is south
			coord[0]=curX;
			coord[1]=curY+1;
			break;
			case 7:// 7 is sout east
			coord[0]=curX+1;
			coord[1]=curY+1;
			break;
			default:
			break;
		}
		//Return
		return coord;
	}
	

	private void readCodes(byte[] buffer){
		//Get start point
		StringTokenizer st=new StringTokenizer(this.startpoint);
		String xCoord=st.nextToken(",");
		String yCoord=st.nextToken(",");
		this.freemanCode=this.getAllCode(buffer,Integer.parseInt(this.offset), Integer.parseInt(this.numpoints)-1);
		//Get coordinates from freeman code
		this.coords=this.covertChaincodes(Integer.parseInt(xCoord), Integer.parseInt(yCoord), this.freemanCode);
	}
	
	private int[] getAllCode(byte[] buffer, int startIndex, int length){
		int[] result=new int[length];
		for(int i=0; i<result.length; i++){
			// offset counts bytes and each byte packs two codes, so code i of this chain is at
			// code index offset*2+i.
			result[i]=this.getCode(buffer, i+startIndex*2);
		}
		return result;
	}
	
	private int getCode(byte[] buffer, int index){
		int arrIndex=index/2;
		byte codeByte=buffer[arrIndex];
		// Code n is in byte n/2: even n takes the low 3 bits and odd n takes bits 3–5. For
		// example, byte 26 (00011010) gives 2, then (26>>>3)&7 = 3.
		int code=(codeByte >>> (3*(index % 2))) & 7;
		return code;
	}
	
	
}
