/*
 * Shifts a TDRML dataset section by section, using translations from a tab-separated parameter
 * table. The constructor does all the work: it parses the dataset with TDRReader and turns the
 * table rows into running totals. It then saves each section image moved by the accumulated
 * integer x/y shift into a "transformed" subfolder, copies each contour model's .pix file there,
 * and writes a new XML whose chain code start points carry the same shift. Row i of the running
 * table belongs to section firstnum + i of each biology object, so the table needs a row for every
 * section number used. Helper methods trace a Freeman chain code around a binary mask, rasterize
 * coordinate lists into 8-bit masks, and pack chain codes two to a byte into a .pix file.
 */
package DImage.TDROperator;

import DImage.Labeling.ContourProcessor;
import DImage.Labeling.IFObjectFilter;
import DImage.MetaType.LabeledObject;
import DImage.Registration3D.AffineTransform;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds only the paths and helper objects for one dataset; a new instance is built for each run.
 */
public class TDRWriterShiftOnly {	
	//input and output locations
	private String xmlDirectory;
	private String xmlFilename;
	private String parDirectory;
	private String parFilename;
	/**
	 * Set in the constructor to xmlDirectory + "transformed" + separator; each shifted image and
	 * copied .pix file is written there under its original relative name.
	 */
	private String outputPath;
	//for corresponding algorithms
	private AffineTransform aFT = new AffineTransform();	
	private ContourProcessor aContourLabeling = new ContourProcessor();
    private IFObjectFilter[] filters = new IFObjectFilter[0];
    

	/**
	 * All the work happens here. Reads the TDRML, reads the parameter table, writes the shifted
	 * images under their own names, a copy of the .pix files and a new XML under xmlDirectory +
	 * "transformed/". Each directory string must already end
	 * in a separator, because names are joined by plain concatenation.
	 */
	public TDRWriterShiftOnly(String xmlDirectory, String xmlFilename,
			String parDirectory, String parFilename) {
    	//constructor, read the original TDRML
		this.xmlDirectory = xmlDirectory;
		this.xmlFilename = xmlFilename;
		this.parDirectory = parDirectory;
		this.parFilename = parFilename;
		
		// TDRReader parses xmlDirectory + xmlFilename; allBiolObj is the list of biology objects
		// it built, walked below object by object.
		TDRReader aTDRReader = new TDRReader(xmlDirectory, xmlFilename);
		BiologyObject[] allBiolObj = aTDRReader.allBiolObj;
		
		//read all transform parameters
		double[][] allParams = readAllParams(parDirectory+parFilename);
		// Row i becomes the running total of rows 0..i: rotation and x/y shift are summed and
		// scale is multiplied. For example, rows (0, 1.0, 2, -1) and (0, 1.1, 3, 4) give a second
		// total row of (0, 1.1, 5, 3). A table with no data rows makes row 0 unreadable, and the
		// constructor throws here.
		double[][] allCumParams = new double[allParams.length][4];
		allCumParams[0][0] = allParams[0][0];
		allCumParams[0][1] = allParams[0][1];
		allCumParams[0][2] = allParams[0][2];
		allCumParams[0][3] = allParams[0][3];
		for(int i=1; i<allParams.length; i++){
			allCumParams[i][0] = allParams[i][0];
			allCumParams[i][1] = allParams[i][1];
			allCumParams[i][2] = allParams[i][2];
			allCumParams[i][3] = allParams[i][3];
			
			allCumParams[i][0] += allCumParams[i-1][0];
			// Scale is multiplied rather than added, so 1.0 in a row means no change.
			allCumParams[i][1] *= allCumParams[i-1][1];
			allCumParams[i][2] += allCumParams[i-1][2];
			allCumParams[i][3] += allCumParams[i-1][3];			
		}	
		
		//output path of transformed ip
		outputPath = this.xmlDirectory + "transformed" + File.separator;
		File outputPathFile = new File(outputPath);
		// mkdir creates only the last folder level and returns false if it already exists; the
		// result is ignored, so a rerun writes into the same folder.
		outputPathFile.mkdir();	
		
		//output path of new TDRML
		String strXMLFilePath = outputPath + xmlFilename + "-transformed.xml";
		// Any IOException, including one from the .pix copy below, ends the XML at that point and
		// is only printed. Images already saved remain, and the writer is not closed on that path.
		try {
			FileWriter fstream = new FileWriter(strXMLFilePath);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");out.newLine();
			out.write("<tdrml>");	
			
			int offset = 0;   //chaincode offset
			//objlevel
			for(int i=0; i<allBiolObj.length; i++){
				BiologyObject aBiolObj = allBiolObj[i];
				
				aBiolObj.getWidth();
				aBiolObj.getHeight();				

				out.newLine();
				out.write("<biolobj name=\"" + aBiolObj.strName + "\">");out.newLine();				
				out.write("<description>" + aBiolObj.strDescription + "</description>");out.newLine();
				out.write("<sampling stepsize=\"" + aBiolObj.strStepsize + "\" pointdist=\"" + aBiolObj.strPointdist + "\" numberofpoints=\"" + aBiolObj.strNumberofpoints + "\" />");			
				
				Section[] allSecObj = aBiolObj.sectionset.allSections;
				
				out.newLine();out.write("<sectionset firstnum=\"" + aBiolObj.getFirstNum() + "\" lastnum=\"" + aBiolObj.getLastNum() + "\">");
				
				//seclevel
				for(int sec=0; sec<allSecObj.length; sec++){
					// Progress restarts at zero for each biology object and rises once per
					// section.
					IJ.showProgress((double)sec / allSecObj.length);
					Section curSec = allSecObj[sec];
					out.newLine();out.write("	<section number=\"" + curSec.number + "\">");

					//image level
						Img[] allImgs = curSec.allImgs;
						// Each image uses the running row at section number minus firstnum. For
						// example, with firstnum 5, section "7" uses row 2. A section number that
						// is not an integer throws NumberFormatException, which the catch blocks
						// do not handle.
						for(int imgc=0; imgc<allImgs.length; imgc++){
							//read the transform parameter
							double[] params = allCumParams[Integer.parseInt(curSec.number)-aBiolObj.getFirstNum()];
							//read the original image
							ImagePlus orgImgfile = IJ.openImage(xmlDirectory + allImgs[imgc].src);
							//transformation
							ImagePlus newOrgImgIPlus = aFT.translateTransformJ(orgImgfile, (int)params[2], (int)params[3]);
							//output
							IJ.save(newOrgImgIPlus, outputPath + allImgs[imgc].src);
							// The src attribute is written unchanged because the shifted image was
							// saved under the same relative name inside outputPath.
							out.newLine();out.write("		<img src=\"" + allImgs[imgc].src + "\" />");
						} //end of image level

						out.newLine();out.write("	</section>");
				} //end of seclevel									
				out.newLine();out.write("</sectionset>");
				aBiolObj.getAllSectionFilename();
				BiologyStructure[] allBiolStruct = aBiolObj.biolStruct;	
				
				//structure level
				for(int j=0; j<allBiolStruct.length; j++){
					IJ.showStatus("Output data...");
					BiologyStructure aBiolStruct = allBiolStruct[j];
					ContourModel[] allContourModel  = aBiolStruct.contourmodel;
					out.newLine();
					out.write("<biolstruct label=\"" + aBiolStruct.label + "\" name=\"" + aBiolStruct.name + "\" color=\"" + aBiolStruct.color + "\">");
					out.newLine();
					out.write("<boundingbox min=\"" + aBiolStruct.min + "\" max=\"" + aBiolStruct.max + "\"/>");
					//contourmodel level
					for(int k=0; k<allContourModel.length; k++){
						ContourModel aContourModel = allContourModel[k];					
						out.newLine();
						// The model keeps its src because the .pix file is copied unchanged.
						// REPLACE_EXISTING lets a rerun overwrite an earlier copy; a missing
						// source file raises an IOException and stops the XML.
						out.write("<contourmodel src=\"" + aContourModel.src + "\">");
						// the chain codes do not change under a shift: the model keeps its .pix file
						Files.copy(Paths.get(xmlDirectory + aContourModel.src), Paths.get(outputPath + aContourModel.src),
								StandardCopyOption.REPLACE_EXISTING);
						//contour level
						Contour[] allContours = aContourModel.allContours;
						for(int l=0; l<allContours.length; l++){
							Contour aContour = allContours[l];
							
							out.newLine();
							out.write("<contour section=\"" + aContour.nrSection + "\">");
							// Contours use the same row convention as images, so a start point
							// moves by exactly the shift applied to its section's image.
							int nrSection = Integer.parseInt(aContour.nrSection);
							double[] params = allCumParams[nrSection-aBiolObj.getFirstNum()];
							// Debug print of the row index used and the table size.
							System.out.println((nrSection-aBiolObj.getFirstNum()) + " " + allCumParams.length);
							
							//chaincode level
							Chaincode[] allChaincode = aContour.allChaincode;
							for(int m=0; m<allChaincode.length; m++){
								Chaincode aChaincode = allChaincode[m];
								// The start point is stored as "x,y"; nextToken(",") splits on the
								// comma, and a value that is not an integer throws
								// NumberFormatException out of the constructor.
								StringTokenizer st = new StringTokenizer(aChaincode.startpoint);
								int startX = Integer.parseInt(st.nextToken(","));
								int startY = Integer.parseInt(st.nextToken(","));
								// A pure translation leaves the chain directions unchanged, so
								// only the start point is rewritten. The offset and numpoints
								// attributes are copied as they are. The shift is truncated as it
								// is for the image: 10 + (int)3.7 gives 13, and 10 + (int)-3.7
								// gives 7.
								startX += (int)params[2];
								startY += (int)params[3];
								out.newLine();out.write("<chaincode startpoint=\"" + startX + "," + startY + "\" offset=\"" + aChaincode.offset + "\" numpoints=\"" + aChaincode.numpoints + "\" />");
							} //end of chaincode level
							
							out.newLine();out.write("</contour>");
						} //end of contour level
						
						out.newLine();out.write("</contourmodel>");
						
					} //end of contourmodel level
					IJ.showProgress((double)(j+1) / allBiolStruct.length);
					out.newLine();out.write("</biolstruct>");
							
				} //end of structure level
				
				out.newLine();out.write("</biolobj>");
			} //end of objlevel			
			out.newLine();out.write("</tdrml>");
			// Closing flushes the buffered XML; this is reached only when every step succeeded.
			out.close();
		} catch (FileNotFoundException ex) {
			System.out.println("FileNotFoundException : " + ex);
		} catch (IOException ioe) {
			System.out.println("IOException : " + ioe);
		}    		
		// Printed even when an exception was caught above.
		System.out.println("Finished");
	}
    
    //read a contour to chaincode
    private Chaincode extractContour(ImageProcessor fullMaskIP){
    	//calculate the contour
    	int width = fullMaskIP.getWidth();
    	// getIntArray indexes pixels as [x][y], which matches the width-by-height arrays below.
    	int height = fullMaskIP.getHeight();
    	int[][] intArr = fullMaskIP.getIntArray();
    	// contourArr marks boundary pixels with 255: foreground pixels on the image edge, or with
    	// at least one non-255 pixel in their 3x3 block. A pixel whose whole block is 255 counts 9
    	// and stays 0.
    	int[][] contourArr = new int[width][height];
    	for(int i=0; i<width; i++)
    		for(int j=0; j<height; j++){
    			if(intArr[i][j]==255){
	    			// Edge pixels are marked directly, which also keeps the neighbour reads below
	    			// inside the array.
	    			if(i==0 || j==0 || i+1==width || j+1==height ){
	    				contourArr[i][j]=255;
	    				continue;
	    			}
	    			else{
	    				int nCounter = 0;
	    				for(int m=-1; m<=1; m++)
	    					for(int n=-1; n<=1; n++){
	    						if(intArr[i+m][j+n]==255)
	    							nCounter++;
	    					}
	    					
    					if(nCounter<9)
    						contourArr[i][j] = 255;
	    			}
    			}
    		}    	
    	//read a contour
    	//search first pixel on the contour
    	int startX = 0;
    	int startY = 0;
    	// The start is the first 255 pixel in x-major order: the leftmost foreground column, and
    	// the top pixel in it. Setting i and j to their limits ends both loops. With no foreground
    	// the start stays at (0,0).
    	for(int i=0; i<width; i++)
    		for(int j=0; j<height; j++){
    			if(fullMaskIP.get(i, j)==255){
    				startX = i;
    				startY = j;
    				i = width;
    				j = height;
    			}
    		}
    	
    	//count for search
    	int curX = startX;
    	int curY = startY;
    	// Counts down once per step; the check for a closed loop starts only when it drops below
    	// zero, after four steps, so the trace does not stop at once beside its start.
    	int tempCounter = 3;
    	// The start is cleared so the trace cannot step back onto it early; it is set again once
    	// tempCounter is below zero.
    	contourArr[curX][curY] = 0;
    	//building chaincode
    	Vector code = new Vector();
    	//continue or stop searching
    	boolean isContinue = true;
    	while(true){
    		boolean findNext = false;
    		// The four straight moves are tried first, then the diagonals. Directions are 0 = +x,
    		// 2 = -y, 4 = -x, 6 = +y, and odd codes are the diagonals between them. Each pixel
    		// taken is cleared so it is never visited twice.
    		if(curX+1>=0 && curX+1<width && curY>=0 && curY<height && !findNext){
    			if(contourArr[curX+1][curY]==255){
    				//towards 0
    				code.add("0");
    				contourArr[curX+1][curY] = 0;
    				findNext = true;
    				curX ++; curY+=0;
    			}
    		}
    		if(curX>=0 && curX<width && curY-1>=0 && curY-1<height && !findNext){
    			if(contourArr[curX][curY-1]==255){
    				//towards 2
    				code.add("2");
    				contourArr[curX][curY-1] = 0;
    				findNext = true;
    				curX += 0;  curY --;
    			}
    		}   		

    		if(curX-1>=0 && curX-1<width && curY>=0 && curY<height && !findNext){
    			if(contourArr[curX-1][curY]==255){
    				//towards 4
    				code.add("4");
    				contourArr[curX-1][curY] = 0;
    				findNext = true;
    				curX --; curY+=0;
    			}
    		}
    		if(curX>=0 && curX<width && curY+1>=0 && curY+1<height && !findNext){
    			if(contourArr[curX][curY+1]==255){
    				//towards 6
    				code.add("6");
    				contourArr[curX][curY+1] = 0;
    				findNext = true;
    				curX += 0; curY ++;   				
    			}
    		}
    		if(curX+1>=0 && curX+1<width && curY-1>=0 && curY-1<height && !findNext){
    			if(contourArr[curX+1][curY-1]==255){
    				//towards 1
    				code.add("1");
    				contourArr[curX+1][curY-1] = 0;
    				findNext = true;
    				curX ++; curY --;
    			}
    		}    		
    		if(curX-1>=0 && curX-1<width && curY-1>=0 && curY-1<height && !findNext){
    			if(contourArr[curX-1][curY-1]==255){
    				//towards 3
    				code.add("3");
    				contourArr[curX-1][curY-1] = 0;
    				findNext = true;
    				curX --; curY --;
    			}
    		}    		
    		if(curX-1>=0 && curX-1<width && curY+1>=0 && curY+1<height && !findNext){
    			if(contourArr[curX-1][curY+1]==255){
    				//towards 5
    				code.add("5");
    				contourArr[curX-1][curY+1] = 0;
    				findNext = true;
    				curX --; curY ++;
    			}
    		} 
    		if(curX+1>=0 && curX+1<width && curY+1>=0 && curY+1<height && !findNext){
    			if(contourArr[curX+1][curY+1]==255){
    				//towards 7
    				code.add("7");
    				contourArr[curX+1][curY+1] = 0;
    				findNext = true;
    				curX ++; curY ++;
    			}
    		}    		
    		// One step used, whether or not a neighbour was found.
    		tempCounter--;
    		
    		// At a dead end the trace walks back along its own chain and appends the opposite
    		// code, (code + 4) mod 8, for each retreat. It stops when a diagonal neighbour is
    		// still marked or the loop closes. For example, if the last code is 6, the retreat
    		// appends 2 and moves y back by one.
    		if(findNext==false && code.size()>0){
    			//dead end: trace back along the chain until a candidate appears
    			int backi = 1; //indicate how many nodes to be traced back wards
    			// Fixed at the length before retreating, so backi reads the original steps in
    			// reverse order rather than the reverse codes just appended.
    			int initialpos = code.size();
    			while(true){
	    			int preCode = Integer.parseInt((String)code.elementAt(initialpos - backi));
	    			backi++;
	    			//step back in the reverse direction of the previous code
	    			switch(preCode){
		    			case 3:
		    				//undo a step towards 3
		    				code.add("7");
		    				curX++;  curY++;
		    				break;
		    			case 7:
		    				//undo a step towards 7
		    				code.add("3");
		    				curX--;  curY--;
		    				break;
		    			case 5:
		    				//undo a step towards 5
		    				code.add("1");
		    				curX ++; curY --;
		    				break;
		    			case 1:
		    				//undo a step towards 1
		    				code.add("5");
		    				curX--;  curY++;
		    				break;
		    			case 2:
		    				//undo a step towards 2
		    				code.add("6");
			    			curX+=0; curY++;
			    			break;
		    			case 6:
		    				//undo a step towards 6
		    				code.add("2");
		    				curX+=0; curY--;
		    				break;
		    			case 4:
		    				//undo a step towards 4
		    				code.add("0");
		    				curX++; curY+=0;
		    				break;	    				
		    			case 0:
		    				//undo a step towards 0
		    				code.add("4");
		    				curX--; curY+=0;
		    				break;		    				
	    			}
    				if(tempCounter<0){
    					contourArr[startX][startY] = 255;
    					// Within one pixel of the start, the step that lands on the start is
    					// appended and the trace ends. For example, cur = (startX - 1, startY)
    					// appends 0.
    					if(Math.abs(curX-startX)<=1 && Math.abs(curY-startY)<=1){
		    				isContinue = false;
		        			if(curX+1==startX && curY+1==startY)
		        				code.add("7");
		        			if(curX+1==startX && curY==startY)
		        				code.add("0");
		        			if(curX+1==startX && curY-1==startY)
		        				code.add("1");
		        			if(curX==startX && curY+1==startY)
		        				code.add("6");
		        			if(curX==startX && curY-1==startY)
		        				code.add("2");
		        			if(curX-1==startX && curY+1==startY)
		        				code.add("5");
		        			if(curX-1==startX && curY==startY)
		        				code.add("4");
		        			if(curX-1==startX && curY-1==startY)
		        				code.add("3");
		    			}	        			
    				}
    				
    				//find one candidate after tracing back
    				if(hasAnyCandidate(curX,curY, contourArr)){
    					break;
    				}
					if(!isContinue)
						break;
    			}    			
    		}
    		
			// The same closing check as inside the retreat, applied after an ordinary forward
			// step.
			if(tempCounter<0){
				contourArr[startX][startY] = 255;
				if(Math.abs(curX-startX)<=1 && Math.abs(curY-startY)<=1){
    				isContinue = false;
        			if(curX+1==startX && curY+1==startY)
        				code.add("7");
        			if(curX+1==startX && curY==startY)
        				code.add("0");
        			if(curX+1==startX && curY-1==startY)
        				code.add("1");
        			if(curX==startX && curY+1==startY)
        				code.add("6");
        			if(curX==startX && curY-1==startY)
        				code.add("2");
        			if(curX-1==startX && curY+1==startY)
        				code.add("5");
        			if(curX-1==startX && curY==startY)
        				code.add("4");
        			if(curX-1==startX && curY-1==startY)
        				code.add("3");
				}	    				
			}

    		//temp to display
    		IJ.showStatus(curX + " " + curY + " " + startX + " " + startY);
    		// Traces each step to status and console.
    		System.out.println(curX + " " + curY + " " + startX + " " + startY);
    		if(!isContinue)
    			break;
    	}
    	
    	//outputing chaincode
    	int[] finalcode = new int[code.size()];
    	for(int i=0; i<code.size(); i++){
    		finalcode[i] = Integer.parseInt((String)code.elementAt(i));
    	}
    	
    	// The start point is stored as "x,y", the format the constructor parses for chaincode
    	// elements.
    	Chaincode aChaincode = new Chaincode(startX+","+startY, finalcode);
    	return aChaincode;
    }
    
    /**
     * Returns true only if one of the four diagonal neighbours of (x, y) is 255 and inside the
     * array. The height is taken from contourArr[0], so the array must have at least one column.
     */
    public boolean hasAnyCandidate(int x, int y, int[][] contourArr){
		for(int i=-1; i<=1; i++)
			for(int j=-1; j<=1; j++){				
				if(i==0 || j==0)
					continue;
				else{
					if(x+i>=0 && y+j>=0 && x+i<contourArr.length && y+j<contourArr[0].length)
						if(contourArr[x+i][y+j]==255)
							return true;
				}
			}
		
		return false;
    }
    
    //convert object list to ByteProcessor
    private ByteProcessor objListToBIP(Vector objList, int width, int height){
    	// A new ByteProcessor starts all zero; each in-range coordinate of every LabeledObject
    	// becomes 255, and coordinates outside are skipped.
    	ByteProcessor curContourIP = new ByteProcessor(width, height);

    	for(int i=0; i<objList.size(); i++){
    		LabeledObject curObj = (LabeledObject)objList.elementAt(i);
    		for(int j=0; j<curObj.binary.length; j ++){
	    		int curX = curObj.binary[j][0];
	    		int curY = curObj.binary[j][1];

    			if(curX>=0 && curX<width && curY>=0 && curY<height){
    				curContourIP.set(curX, curY, 255);
    			}    				    			
    		}    		
    	}

    	return curContourIP;
    }
    
    //convert a simple contour to ByteProcessor
    private ByteProcessor contourToBIP(int[][] coords, int width, int height){
    	// Same rasterizing as objListToBIP, but for one coordinate list in which each row is (x,
    	// y).
    	ByteProcessor curContourIP = new ByteProcessor(width, height);

    	for(int n=0; n<coords.length; n++){
    		int curX = coords[n][0];
    		int curY = coords[n][1];

    		if(curX>=0 && curX<width && curY>=0 && curY<height){
    			curContourIP.set(curX, curY, 255);
    		}    				    			
    	}    		

    	return curContourIP;
    }
    
    //write chaincodes to a .pix file
    private String writeToPix(Chaincode[] allChaincode){
    	// Written to xmlDirectory itself, not outputPath, as xmlFilename + "-transformed.pix".
    	String strFilePath = xmlDirectory + xmlFilename + "-transformed" + ".pix";

    	try {
            // Chain codes are written back to back with no length or separator; each starts on a
            // new byte. Errors are printed, and the path is returned either way.
            FileOutputStream fos = new FileOutputStream(strFilePath);
            for(int i=0; i<allChaincode.length; i++){
            	Chaincode curChaincode = allChaincode[i];
            	byte[] curCode = writeCode(curChaincode.freemanCode);
            	fos.write(curCode);            	            	
            }
            fos.close();
        } 
        catch(FileNotFoundException ex) {
            System.out.println("FileNotFoundException : " + ex);
        }
        catch(IOException ioe){
            System.out.println("IOException : " + ioe);
        }
    	
		return strFilePath;
    }
    //translate chaincode to byte
    private byte[] writeCode(int[] chaincode){
    	int chainLength = chaincode.length;
        // Two 3-bit codes go in each byte, so the length is the ceiling of n/2; for example, 5
        // codes take 3 bytes.
        int length = roundup((double ) chainLength / 2);
        System.out.println(chainLength + " " + length);
        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            byte codeByte0 = 0;
            if (i * 2 < chainLength) {
                // first 3 bits
                codeByte0 = (byte) ((chaincode[i * 2] & 0x07) << 0);
                if (i * 2 + 1 < chainLength) {
                    // second 3 bits
                    codeByte0 = (byte) (((chaincode[i * 2 + 1] & 0x07) << 0x03)
                            + codeByte0);
                }
            }
            result[i] = codeByte0;
        }

        return result;
    }
    
    /**
     * Ceiling by truncation: 2.5 truncates to 2, which is below 2.5, so 3 is returned, while 2.0
     * stays 2.
     */
    private int roundup(double value) {
        int result = (int) value;
        if (result < value) {
            result += 1;
        }
        return result;
    }
    
    //read all transform params from a file
    private double[][] readAllParams(String filepath){
		
		// Collects one double[4] per data row: rotation, scale, x shift and y shift.
		Vector aVector = new Vector();

		try {
			FileReader fr = new FileReader(filepath);
			BufferedReader br = new BufferedReader(fr);
			
			//skip the header line
			String line = br.readLine();
			// Each line is split on tabs; the first column is skipped and any after the fifth are
			// ignored. A short line or bad number throws, the catch prints it, and reading stops
			// with the rows parsed so far. A missing file yields an empty table.
			while ((line = br.readLine()) != null) {
				//process
				StringTokenizer stoken = new StringTokenizer(line, "\t");
				stoken.nextToken();
				String rotate = stoken.nextToken();
				String scale = stoken.nextToken();
				String xtrans = stoken.nextToken();
				String ytrans = stoken.nextToken();
				
				//add
				double[] curParams = new double[4];
				curParams[0] = Double.parseDouble(rotate);
				curParams[1] = Double.parseDouble(scale);
				curParams[2] = Double.parseDouble(xtrans);
				curParams[3] = Double.parseDouble(ytrans);
				aVector.add(curParams);
				
			}

			br.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		// Moves the collected rows into a plain array, one row per line read.
		double[][] result = new double[aVector.size()][4];
		for(int i=0; i<result.length; i++)
			result[i] = (double[])aVector.elementAt(i);
		
		return result;
    	
    }

}
