/*
 * Prompts for an XML file, reads it with TDRReader, and writes two 8-bit TIFFs per section into
 * the all_contour and all_org subfolders of the XML's directory. The first image marks every
 * chaincode contour point found for that section across all objects. The second copies the
 * original section image's grey values at pixels that lie inside those contours. For each
 * chaincode, fourCorner gives a bounding box that limits the pixel scan, and isWithinContour tests
 * each pixel left inside the box.
 */
package DImage.TDROperator;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.io.OpenDialog;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;

public class readtest {
	public static void main(String[] args){
		OpenDialog xmlod=new OpenDialog("Read XML","");
		String xmlDirectory=xmlod.getDirectory();
		String xmlFilename=xmlod.getFileName();
		
		TDRReader aTDRReader=new TDRReader(xmlDirectory,xmlFilename);	
		
		System.out.println("Please wait until reading finished");
		
		BiologyObject[] allBiolObj=aTDRReader.allBiolObj;
		
		IJ.wait(3000);
		// Section file names and the section count come from this object, but the scan below draws
		// contours from every object into each section image.
		for (int i=0;i<allBiolObj.length;i++){
			BiologyObject curBiolObj=allBiolObj[i];
			String[] sectionOriginalName=curBiolObj.getAllSectionFilename();
			int firstnum=curBiolObj.getFirstNum()-1;
			// Section numbers are 1-based, so subtracting one makes lastnum the last zero-based
			// index; e.g. getLastNum 12 gives sc from 0 to 11.
			int lastnum=curBiolObj.getLastNum()-1;
			int width=curBiolObj.getWidth();
			int height=curBiolObj.getHeight();
			
			for (int sc=0;sc<lastnum+1;sc++){
				// mkdirs creates the output folders when they are absent and only returns false
				// when they already exist.
				File contourFile=new File(xmlDirectory+"/all_contour");
				contourFile.mkdirs();
				File orgsFile=new File(xmlDirectory+"/all_org");
				orgsFile.mkdirs();
				// aIP gathers contour points at 255 and bIP gathers original grey values inside
				// the contours; both start black.
				ByteProcessor aIP=new ByteProcessor(width,height);
				ByteProcessor bIP=new ByteProcessor(width,height);
				for (int x=0;x<allBiolObj.length;x++){
					BiologyObject aBiolObj=allBiolObj[x];
					BiologyStructure[] allBiolStruct=aBiolObj.biolStruct;
					for (int z=0;z<allBiolStruct.length;z++){
						BiologyStructure curBS=allBiolStruct[z];
						ContourModel[] allContourModel=curBS.contourmodel;
						for (int cMC=0;cMC<allContourModel.length;cMC++){
							ImagePlus orgFile=IJ.openImage(xmlDirectory+sectionOriginalName[sc]);
							ImageProcessor orgIP=orgFile.getProcessor();
							ContourModel curContourModel=allContourModel[cMC];
							Contour[] allContours=curContourModel.allContours;
							for (int cC=0;cC<allContours.length;cC++){
								Contour curContour=allContours[cC];
								// nrSection holds a 1-based section number as text, so a contour
								// belongs to section sc when it equals sc+1; a non-numeric value
								// throws NumberFormatException.
								int curContourSection=Integer.parseInt(curContour.nrSection);
							if((curContourSection)==(sc+1)){
								Chaincode[] allChaincode = curContour.allChaincode;
								
								for (int j=0;j<allChaincode.length;j++){
									int[][] coord=allChaincode[j].coords;
									for (int k=0;k<coord.length;k++){						
										aIP.set(coord[k][0], coord[k][1], 255);
									}
									
									// corner holds {max y, max x, min y, min x} of this chaincode,
									// and pixels outside that box are skipped before the costlier
									// inside test.
									int[] corner=fourCorner(coord);
									
									for (int xc=0;xc<orgIP.getWidth();xc++){
										forward:
										for (int yc=0;yc<orgIP.getHeight();yc++){
											if((xc>corner[1])||(xc<corner[3])){
												continue forward;
											}else if((yc<corner[2])||(yc>corner[0])){
												continue forward;
											}
											
											if (isWithinContour(coord,xc,yc)){
												bIP.set(xc, yc, orgIP.get(xc, yc));
											} 
										}//for y
									}//for x
									
									
								}//for j
							} 
							}//for cC
							
						}//for cMC
					}
				}
				IJ.showProgress((double)(sc+1)/(double)(lastnum+1));
				// Showing the image in a window makes it the active image that IJ.saveAs writes,
				// and closing all windows before the next save keeps the right image active.
				ImageWindow newImageWindow=new ImageWindow(new ImagePlus("all_contour-"+(sc+1)+"-"+(lastnum+1),aIP));
				IJ.saveAs("Tiff", xmlDirectory+"/all_contour"+"/"+"contour-"+(sc+1)+"-"+(lastnum+1)+".tif");
				IJ.run("Close All Without Saving");	
				
				ImageWindow newOrgsImageWindow=new ImageWindow(new ImagePlus("all_org-"+(sc+1)+"-"+(lastnum+1),bIP));
				IJ.saveAs("Tiff", xmlDirectory+"/all_org"+"/"+"org-"+(sc+1)+"-"+(lastnum+1)+".tif");
				IJ.run("Close All Without Saving");	
				
			
			}
			
		}
		 
	}
	
	/**
	 * A pixel counts as inside when the contour has a point at or above and at or below it in its
	 * column, and at or left and at or right of it in its row, so contour points themselves pass.
	 * Example: a square outline from (0,0) to (4,4) and pixel (2,2) gives y 0 and 4 in column 2
	 * and x 0 and 4 in row 2, so true.
	 */
	private static boolean isWithinContour(int[][] coord,int x,int y){
		boolean isIn=false;
		boolean top=false;
		boolean bottom=false;
		boolean left=false;
		boolean right=false;
		for (int i=0;i<coord.length;i++){
			
			if(coord[i][0]==x){
				if(coord[i][1]>=y)  bottom=true;
				if(coord[i][1]<=y)  top=true;
				
			}
			
			if(coord[i][1]==y){
				if(coord[i][0]>=x)  right=true;
				if(coord[i][0]<=x)  left=true;
				
			}
					
		}
		
		if(top&&bottom&&left&&right)   return true;
		else return false;
	}
	
	/**
	 * Starts from the first point, so coord must be non-empty, and returns {max y, max x, min y,
	 * min x} over all points.
	 */
	private static int[] fourCorner(int[][] coord){
		int[]  result=new int[4];
		
		int top=coord[0][1];
		int left=coord[0][0];
		int bottom=coord[0][1];
		int right=coord[0][0];
		
		for (int i=0;i<coord.length;i++){
			int curX=coord[i][0];
			int curY=coord[i][1];
			if( top<curY) top =curY;
			if(bottom>curY) bottom=curY;
			if( left<curX) left=curX;
			if( right >curX) right=curX;
		}
		result[0]=top;
		result[1]=left;
		result[2]=bottom;
		result[3]=right;
		
		return result;
	}
	
	/**
	 * Reads length consecutive 3-bit codes starting at code index startIndex*2, the first code of
	 * byte startIndex; e.g. startIndex 1 and length 3 read codes 2, 3 and 4.
	 */
	private static int[] getAllCode(byte[] buffer, int startIndex, int length){
		int[] result=new int[length];
		
		for (int i=0;i<length;i++){
			result[i]=getCode(buffer,i+startIndex*2);
		}
		
		return result;
	}
	
	/**
	 * Each byte holds two codes: an even index reads bits 0 to 2 of byte index/2 and an odd index
	 * reads bits 3 to 5. For example, index 5 shifts byte 2 right by 3. The 0x07 mask keeps the
	 * result in 0 to 7 even though the byte is sign-extended by the shift.
	 */
	private static int getCode(byte[] buffer, int index){
		int arrIndex=index/2;
		byte codeByte=buffer[arrIndex];
		
		int code=(codeByte>>>(3*(index%2))) & 0x07;
		
		return code;
	}


}
