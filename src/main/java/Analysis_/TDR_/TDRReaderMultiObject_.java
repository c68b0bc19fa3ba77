/*
 * Prompts for an XML file, parses it with TDRReader and, for every object, section and structure,
 * renders that section's contours into three 8-bit images. The three images are the chain-code
 * outline points, a mask built by adding each chain's filled region, and the original section's
 * pixels copied inside those filled regions. The images are saved as TIFFs under the XML
 * directory, in per-object, per-structure all_contour, all_mask and all_org folders. The three
 * images are created once per structure and section and are saved after each contour model, so
 * later models write to the same file names with the pixels of all earlier models still in place.
 */
package Analysis_.TDR_;

import DImage.TDROperator.BiologyObject;
import DImage.TDROperator.BiologyStructure;
import DImage.TDROperator.Chaincode;
import DImage.TDROperator.Contour;
import DImage.TDROperator.ContourModel;
import DImage.TDROperator.TDRReader;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;

public class TDRReaderMultiObject_  {
	private ImageCalculator aCal = new ImageCalculator();
	private String sep = System.getProperty("file.separator");

	public TDRReaderMultiObject_() {
		OpenDialog xmlod = new OpenDialog("Read XML", "");
		String xmlDirectory = xmlod.getDirectory();
		String xmlFilename = xmlod.getFileName();

		TDRReader aTDRReader = new TDRReader(xmlDirectory, xmlFilename);
		BiologyObject[] allBiolObj = aTDRReader.allBiolObj;
			
		IJ.showStatus("Biological Structure "+allBiolObj.length);
				
		for (int i = 0; i < allBiolObj.length; i++) {
			BiologyObject curBiolObj = allBiolObj[i];
			String[] sectionOriginalName = curBiolObj.getAllSectionFilename();

			// Section numbers from the object are 1-based and converted to 0-based here; e.g.
			// getFirstNum() of 5 gives firstnum 4, which matches contours whose nrSection is "5"
			// and opens sectionOriginalName[0].
			int firstnum = curBiolObj.getFirstNum() - 1; // Spatial order
			int lastnum = curBiolObj.getLastNum() - 1;
			int width = curBiolObj.getWidth();
			int height = curBiolObj.getHeight();
																
			for (int sc = firstnum; sc < lastnum + 1; sc++){
				IJ.showProgress( (double)sc/(lastnum+1) );
				
				{
					BiologyObject aBiolObj = curBiolObj;
					BiologyStructure[] allBiolStruct = aBiolObj.biolStruct;
	
					for (int z = 0; z < allBiolStruct.length; z++) {
					
					ByteProcessor aIP = new ByteProcessor(width, height);
					ByteProcessor bIP = new ByteProcessor(width, height);

					ByteProcessor maskIP = new ByteProcessor(width, height);
					ImagePlus maskIPlus = new ImagePlus("Mask", maskIP);					
					
					BiologyStructure curBS = allBiolStruct[z];			
										
						String outdir = xmlDirectory +sep+ curBiolObj.strName+sep+curBS.name;
						File outfile = new File(outdir);
						outfile.mkdirs();  					
					
					String maskdir = outdir+sep+"all_mask";
					File maskFile = new File( maskdir );
					maskFile.mkdirs();
					
					
					String contourdir = outdir+sep+"all_contour";
					File contourFile = new File( contourdir );
					contourFile.mkdirs();
					
					String orgdir = outdir+sep+"all_org";
					File orgsFile = new File( orgdir );
					orgsFile.mkdirs();  
					
					File outtxt = new File(outdir+sep+"all_contour"+sep+"contour.txt");
					
					ContourModel[] allContourModel = curBS.contourmodel;
										
					
					for (int cMC = 0; cMC < allContourModel.length; cMC++){
						
						// The original section image is reopened for every contour model; its name
						// is taken relative to the object's first section.
						ImagePlus orgFile = IJ.openImage(xmlDirectory+sectionOriginalName[sc-firstnum] );
						ImageProcessor orgIP = orgFile.getProcessor();						
						
						
						ContourModel curContourModel = allContourModel[cMC];
						Contour[] allContours = curContourModel.allContours;
                                                
						for (int cC = 0; cC < allContours.length; cC++){
							Contour curContour = allContours[cC];
							int curContourSection = Integer.parseInt(curContour.nrSection);
							
							
							// Only contours whose 1-based section number equals this section are
							// drawn.
							if(curContourSection == sc+1 ){
							Chaincode[] allChaincode = curContour.allChaincode;
							
							
							for(int j=0; j < allChaincode.length;j++){								
								ByteProcessor tempIP = new ByteProcessor(width,height);
								int[][] coord = allChaincode[j].coords;
														
								if(coord.length > 0) {	
														
								for(int k=0; k < coord.length; k++){
									// aIP gathers the outline points of every chain, while tempIP
									// holds just this chain so it can be filled on its own.
									aIP.set( coord[k][0], coord[k][1],255);
									tempIP.set( coord[k][0], coord[k][1],255);
									
								}
								
								ImagePlus tempIPlus = new ImagePlus("temp", tempIP);
								IJ.run(tempIPlus, "Fill Holes", "");
								
							    // Adding the filled chain to the mask works in place on maskIPlus,
							    // and for 8-bit images the sum is limited to 255, so overlapping
							    // regions stay at 255.
							    aCal.calculate("Add", maskIPlus, tempIPlus);
								
							    // copy the original pixels inside the filled contour
	                            for(int xc = 0; xc < orgIP.getWidth(); xc++){
	                            	// The loop walks the original image's own size, so the
	                            	// original is expected to match the object's width and height.
	                            	for(int yc = 0; yc < orgIP.getHeight(); yc++ ){
	                            		if(tempIPlus.getProcessor().get(xc,yc)==255){
	                            			bIP.set(xc,yc,orgIP.get(xc,yc));
	                            		}
	                            	}
	                             
	                            }
														
								}								
							} //chains
						
							} //if same section
						}	//contours			
												
					IJ.showProgress( (double)(sc+1)/(lastnum+1) );
					// File names carry the 1-based section and the last section, e.g. section 5 of
					// 12 gives contour-5-12.tif.
					ImagePlus contourIPlus = new ImagePlus("all_contour-"+(sc+1)+"-"+(lastnum+1), aIP);
					IJ.saveAs(contourIPlus, "Tiff", contourdir + sep+ "contour-"+(sc+1)+"-"+(lastnum+1) + ".tif");					
					
					ImagePlus maskedIPlus = new ImagePlus("all_org-"+(sc+1)+"-"+(lastnum+1), bIP);
					IJ.saveAs(maskedIPlus, "Tiff", orgdir + sep+ "org-"+(sc+1)+"-"+(lastnum+1) + ".tif");

					IJ.saveAs(maskIPlus, "Tiff", maskdir + sep+ "mask-"+(sc+1)+"-"+(lastnum+1) + ".tif");
					}	//models
	
					}	//structures
						
				}	//objects
				
			} //sections
		}	//biological objects
        
	}
	
	

	/**
	 * to test whether a point is within a contour model
	 * 
	 * @param coord
	 *            all points of a contour
	 * @param x
	 *            x position of the point
	 * @param y
	 *            y position of the point
	 * @return true is a point is within a contour model
	 */
	private boolean isWithinContour(int[][] coord, int x, int y) {
	    boolean isIn = false;
	    
		boolean top = false;
		boolean bottom = false;
		boolean left = false;
		boolean right = false;

		// A point counts as inside when some coordinate on its column lies at or below it and one
		// at or above it, and some coordinate on its row lies at or right of it and one at or left
		// of it; e.g. points (2,0), (2,4), (0,2), (4,2) put (2,2) inside, and any point listed in
		// coord is itself inside.
		for (int i = 0; i < coord.length; i++) {
			if (coord[i][0] == x) {
				if (coord[i][1] >= y) {
					bottom = true;
				}
				if (coord[i][1] <= y) {
					top = true;
				}
			}

			if (coord[i][1] == y) {
				if (coord[i][0] >= x) {
					right = true;
				}
				if (coord[i][0] <= x) {
					left = true;
				}
			}

		}

		if (top && bottom && left && right) {
			isIn = true;
		}

		return isIn;
	}

	private int[] fourCorner(int[][] coord) {
		int[] result = new int[4];

		if (coord.length > 0) {

			int top = coord[0][1];
			int left = coord[0][0];

			int bottom = coord[0][1];
			int right = coord[0][0];

			// result[0] ends as the largest y, result[1] the largest x, result[2] the smallest y
			// and result[3] the smallest x; an empty coord returns four zeros.
			for (int i = 0; i < coord.length; i++) {
				int curX = coord[i][0];
				int curY = coord[i][1];

				// top
				if (top < curY) {
					top = curY;
				}

				// bottom
				if (bottom > curY) {
					bottom = curY;
				}

				// left
				if (left < curX) {
					left = curX;
				}

				// right
				if (right > curX) {
					right = curX;
				}

			}

			result[0] = top;
			result[1] = left;
			result[2] = bottom;
			result[3] = right;

			return result;
		} else {
			result[0] = 0;
			result[1] = 0;
			result[2] = 0;
			result[3] = 0;

		}

		return result;
	}

	private int[] getAllCode(byte[] buffer, int startIndex, int length) {
		int[] result = new int[length];

		for (int i = 0; i < length; i++) {
			// Indices start at startIndex * 2, so startIndex counts bytes; e.g. startIndex 1 with
			// length 3 reads indices 2, 3 and 4.
			result[i] = getCode(buffer, i + startIndex * 2);
		}

		return result;

	}

	private int getCode(byte[] buffer, int index) {
		int arrIndex = index / 2;
		byte codeByte = buffer[arrIndex];
		// An even index takes bits 0-2 of the byte and an odd index bits 3-5, masked by ~(~0<<3),
		// which is 7; e.g. index 5 reads bits 3-5 of buffer[2].
		return (codeByte >>> (3 * (index % 2))) & ~(~0 << 3);
	}

}
