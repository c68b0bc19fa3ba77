/*
 * Reads a TDR XML description and a table of per-section rotation, scale and shift parameters, and
 * writes a transformed copy of the dataset into a "transformed" subdirectory. The constructor does
 * all the work: it accumulates the parameters section by section, transforms every section image
 * and saves it as BMP, and rebuilds each contour. To rebuild a contour it draws the old chain code
 * into a binary image, fills it into a mask, transforms the mask and traces a new boundary with
 * extractContour. New chain codes are packed by writeCode and appended to one .pix file, and their
 * byte offsets are recorded in the new XML. The tracing helpers share the rules that foreground
 * pixels are 255 and that arrays are indexed [x][y].
 */
package DImage.TDROperator;

import DImage.Labeling.ContourProcessor;
import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabeling;
import DImage.MetaType.LabeledObject;
import DImage.Registration3D.AffineTransform;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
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
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class TDRWriter {
	
	/**
	 * Directory of the TDR XML and its images; paths are built by appending names directly, so it
	 * must end with a separator.
	 */
	private String xmlDirectory;
	private String xmlFilename;
	
	private String parDirectory;
	private String parFilename;	
	
	/**
	 * The transformed subdirectory of xmlDirectory, which receives the BMPs, the new XML and the
	 * .pix file.
	 */
	private String outputPath;
	
	/**
	 * Applies cumulative rotate, scale and shift parameters to images and masks.
	 */
	private AffineTransform aFT=new AffineTransform();
	private ContourProcessor aContourLabeling=new ContourProcessor();
	/**
	 * Empty filter list handed to the labeling scan.
	 */
	private IFObjectFilter[] filters=new IFObjectFilter[0];
	private final TwoPassLabeling tpl = new TwoPassLabeling();
	
	/**
	 * Needs at least one data row in the parameter file, because row 0 of the cumulative table is
	 * filled without any check.
	 */
	public TDRWriter(String xmlDirectory, String xmlFilename, String parDirectory, String parFilename)
	{
		this.xmlDirectory=xmlDirectory;
		this.xmlFilename=xmlFilename;
		this.parDirectory=parDirectory;
		this.parFilename=parFilename;		
		
		TDRReader aTDRReader=new TDRReader(xmlDirectory,xmlFilename);
		
		BiologyObject[] allBiolObj=aTDRReader.allBiolObj;
		
		double[][] allParams=readAllParams(this.parDirectory+this.parFilename);
		double[][] allCumParams=new double[allParams.length][4];
	
		// Row 0 is fixed to the identity (no rotation, unit scale, no shift), so the file's first
		// data row is never used.
		allCumParams[0][0]=0;   //rotate 
		allCumParams[0][1]=1;   //scale
		allCumParams[0][2]=0;   //xtrans
		allCumParams[0][3]=0;   //ytrans
		
		// accumulate the per-section parameters
		for(int i=1;i<allParams.length;i++)
		{
			allCumParams[i][0]=allParams[i][0]; 
			allCumParams[i][1]=allParams[i][1];
			allCumParams[i][2]=allParams[i][2];
			allCumParams[i][3]=allParams[i][3];
			
			// Each section composes with all earlier ones: rotations and translations add, scales
			// multiply. Example: rows 1 and 2 of (2, 1.1, 3, -1) and (1, 0.5, 2, 4) make
			// cumulative row 2 equal to (3, 0.55, 5, 3).
			allCumParams[i][0]+=allCumParams[i-1][0];
			allCumParams[i][1]*=allCumParams[i-1][1];
			allCumParams[i][2]+=allCumParams[i-1][2];
			allCumParams[i][3]+=allCumParams[i-1][3];				
		}	
		
		// mkdir creates only the last directory level and its result is not checked; an existing
		// directory is simply reused.
		outputPath=this.xmlDirectory+"transformed"+File.separator;
		File outputPathFile=new File(outputPath);
		outputPathFile.mkdir();		
		
		String strPixFilePath=outputPath+xmlFilename+"-transformed.pix";
		String strXMLFilePath=outputPath+xmlFilename+"-transformed.xml";
		
		try	{

			//Open XML file stream						
			FileWriter fstream=new FileWriter(strXMLFilePath);
			BufferedWriter out=new BufferedWriter(fstream);
			
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.newLine();			
			out.write("<tdrml>");
			
			//Open PIX file stream
			FileOutputStream fos= new FileOutputStream(strPixFilePath);
			

			// Byte position in the .pix file where the next packed chain code starts; it is
			// written into each chaincode element so a reader can seek to that chain.
			int offset = 0;			
		
			for(int i=0;i<allBiolObj.length;i++)
			{
			
				BiologyObject aBiolObj=allBiolObj[i];
	
				int width=aBiolObj.getWidth();
				int height=aBiolObj.getHeight();
				
				out.newLine();
				out.write("<biolobj name=\""+aBiolObj.strName+"\">");
				out.newLine();
				out.write("<description>"+aBiolObj.strDescription+"</description>");
				out.newLine();
				out.write("<sampling stepsize=\""+aBiolObj.strStepsize+"\" pointdist=\""+aBiolObj.strPointdist+"\" numberofpoints=\""+aBiolObj.strNumberofpoints+"\" />");
				
				Section[] allSecObj=aBiolObj.sectionset.allSections;
				out.newLine();
				out.write("<sectionset firstnum=\""+aBiolObj.getFirstNum()+"\" lastnum=\""+aBiolObj.getLastNum()+"\">");
				for(int si=0;si<allSecObj.length;si++)
				{
					Section curSec=allSecObj[si];
					
					out.newLine();
					out.write("\t<section number=\""+curSec.number+"\">");
	
					Img[] allImgs=curSec.allImgs;
					for(int idx=0;idx<allImgs.length;idx++)
					{
						// Section numbers are 1-based strings, so section n uses cumulative row
						// n-1; a number larger than the row count throws.
						double[] params=allCumParams[Integer.parseInt(curSec.number)-1];
						ImagePlus orgImgfile=IJ.openImage(xmlDirectory+allImgs[idx].src);
						
						ImageProcessor newOrgImgIP=aFT.transform(orgImgfile.getProcessor(),params);
						ImagePlus newOrgImgIPlus=new ImagePlus(orgImgfile.getTitle(),newOrgImgIP);
						
						// IJ.saveAs writes the current image, so the transformed image is first
						// shown in a window to make it current. The pauses give the GUI time to
						// open it, and closing all windows keeps the next save from picking up an
						// earlier image.
						new ImageWindow(newOrgImgIPlus);
						ij.IJ.wait(1000);
						
						ij.IJ.saveAs("BMP",outputPath+allImgs[idx].src+"-transformed.bmp");
						ij.IJ.wait(1000);	
						WindowManager.closeAllWindows();
						ij.IJ.wait(1000);
						
						out.newLine();
						out.write("\t\t<img src=\""+allImgs[idx].src+"-transformed.bmp"+"\" />");
					}			
					
					out.newLine();
					out.write("\t</section>");
				}
				
				out.newLine();
				out.write("</sectionset>");			
				
				String[] allSections=aBiolObj.getAllSectionFilename();
				
				BiologyStructure[] allBiolStruct=aBiolObj.biolStruct;
				
				for(int j=0;j<allBiolStruct.length;j++)
				{
					IJ.showStatus("Output data...");
					
					BiologyStructure aBiolStruct=allBiolStruct[j];
					
	
					ContourModel[] allContourModel=aBiolStruct.contourmodel;
	
					out.newLine();
					out.write("<biolstruct label=\""+aBiolStruct.label+"\" name=\""+aBiolStruct.name+"\" color=\""+aBiolStruct.color+"\">");
					out.newLine();
					out.write("<boundingbox min=\""+aBiolStruct.min+"\" max=\""+aBiolStruct.max+"\"/>");					
					
					for(int k=0;k<allContourModel.length;k++)
					{
						ContourModel aContourModel=allContourModel[k];
						
						out.newLine();
						// Every contour model now points at the single shared .pix file; the
						// offsets written below tell its chains apart.
						out.write("<contourmodel src=\""+xmlFilename+"-transformed.pix"+"\">");
						
						Contour[] allContours=aContourModel.allContours;
						
						for(int l=0;l<allContours.length;l++)
						{
							Contour aContour=allContours[l];
							out.newLine();
							out.write("<contour section=\""+aContour.nrSection+"\">");
							

							int nrSection=Integer.parseInt(aContour.nrSection);
							// Section filenames must be ordered so that section n sits at index
							// n-1.
							String curSectionFilename=allSections[nrSection-1];
							
							double[] params=allCumParams[nrSection-1];
							System.out.println((nrSection-1)+" "+allCumParams.length);
							ImagePlus orgImgfile=IJ.openImage(this.xmlDirectory+curSectionFilename);
							
							aFT.transform(orgImgfile,params);
							
							Chaincode[] allChaincode=aContour.allChaincode;
	
							for(int m=0;m<allChaincode.length;m++)
							{
								Chaincode aChaincode=allChaincode[m];
								
							    // The old chain's points are drawn as a one-pixel outline in a
							    // blank image the size of the biology object.
							    ByteProcessor curContourIP = this.contourToBIP(aChaincode.coords,width,height);
							
							  // extract contours from combined binary information
							    ArrayList<LabeledObject> objList1 = tpl.scan(curContourIP, curContourIP, 0, m, filters, true);
							    System.out.println(""+objList1.size());
							    
							    ArrayList<LabeledObject> objListMask = new ArrayList<LabeledObject>();
							    // Each labeled outline is filled into a solid mask, so the
							    // transform moves the whole region and a boundary can be traced
							    // again afterwards.
							    for(int q=0;q<objList1.size();q++) {
							    	LabeledObject curObj = objList1.get(q);
							    	
							    	// Convert it to mask data type
							    	curObj = aContourLabeling.contourToMask(curObj.binary,curObj);	
							    	objListMask.add(curObj);			    	
							    }
								
							   // All filled masks are merged into one image; objects that overlap
							   // merge into one region, and extractContour traces a single
							   // boundary from the merged mask.
							   ImageProcessor fullMaskIP = this.objListToBIP(objListMask,width,height);
							    
							   // Transform the image
							   ImageProcessor newMaskIP=aFT.transform(fullMaskIP,params);
							   
							    System.out.println(params[0]+" "+params[1]+" "+params[2]+" "+params[3]);
							    new ChaincodeExtractor(newMaskIP.getIntArray());
								
							   Chaincode newChaincode = extractContour(newMaskIP);
							   
							   // An empty trace writes nothing, neither bytes nor a chaincode
							   // element, and leaves the offset unchanged.
							   if(newChaincode.freemanCode.length>0)
							   {
									byte[] bcode=writeCode(newChaincode.freemanCode);
									newChaincode.offset=offset+"";					
					
									fos.write(bcode);
									out.newLine();
									out.write("<chaincode startpoint=\""+newChaincode.startpoint+"\" offset=\""+newChaincode.offset+"\" numpoints=\""+(newChaincode.numpoints)+"\" />");	

										// Example: a first chain of 5 codes packs into 3 bytes at
										// offset 0, so the next chain starts at offset 3.
										offset+=bcode.length;					
									
						
									// The traced chain is drawn from its coordinates and shown for
									// one second as a visual check; nothing from this display is
									// saved.
									ByteProcessor testIP = contourToBIP(newChaincode.coords,width,height);
									ImageWindow writedwin = new ImageWindow(new ImagePlus("readed contour",testIP));
									ij.IJ.wait(1000);
									writedwin.close();	  
							   }								
							}
							
							out.newLine();
							out.write("</contour>");
							
						}
						
						out.newLine();
						out.write("</contourmodel>");
					}
					
					IJ.showProgress((double)(j+1)/(double)allBiolStruct.length);
					
					out.newLine();
					out.write("</biolstruct>");
				}
				
				out.newLine();
				out.write("</biolobj>");
			}
			
			out.newLine();
			out.write("</tdrml>");
			
			out.close();
			
			fos.close();

			
		} catch(FileNotFoundException ex) {
			System.out.println("FileNotFoundException : " + ex);
		} catch(IOException ioe) {
			System.out.println("IOException : " + ioe);
		}
		
		System.out.println("Finished");
	}
	
	/**
	 * Traces one closed boundary of the 255 region in a mask and returns it as a Freeman chain
	 * code with the start point written as "x,y". Code 0 steps +x, 2 steps -y, 4 steps -x and 6
	 * steps +y, and the odd codes are the diagonals between them.
	 */
	private Chaincode extractContour(ImageProcessor fullMaskIP) {
		
		int width = fullMaskIP.getWidth();
		int height = fullMaskIP.getHeight();
		
		// getIntArray is indexed [x][y], which matches the loops here.
		int[][] intArr = fullMaskIP.getIntArray();
		int[][] contourArr = new int[width][height];
		for(int i=0;i<width;i++) {
			for(int j=0;j<height;j++) {
				// A foreground pixel is a boundary pixel when it lies on the image edge or when
				// any pixel of its 3x3 block, itself included, is not 255. Example: an interior
				// pixel with one background neighbour counts 8 and is kept.
				if(intArr[i][j]==255) {
					if(i==0||j==0||i+1==width||j+1==height) {
						contourArr[i][j] = 255;
					} else {
						int nCounter = 0;
						for(int m=-1;m<=1;m++) {
							for(int n=-1;n<=1;n++) {
								if(intArr[i+m][j+n]==255) {
									nCounter++;
								}
							}
						}
						if(nCounter<9) {
							contourArr[i][j] = 255;
						}
					}
				}
			}
		}
	
		int startX = 0;
		int startY = 0;
		// The start is the first 255 pixel found scanning columns left to right and each column
		// top to bottom; setting i and j past their limits ends both loops. With no foreground the
		// start stays at (0,0).
		for(int i=0;i<width;i++) {
			for(int j=0;j<height;j++) {
				if(fullMaskIP.get(i,j)==255) {
					startX = i;
					startY = j;
					i=width;
					j=height;
				}
			}
		}
		
		int curX = startX;
		int curY = startY;
		// Controls when the trace may close. The start pixel is cleared now so the walk cannot
		// step straight back onto it. Once this counter goes negative, after four steps, the start
		// is set to 255 again and standing next to it ends the trace.
		int tempCounter = 3;
		
		contourArr[curX][curY] = 0;
		// start track the edge
		Vector code = new Vector();
	
		boolean isContinue = true;
		
		do {
			boolean findNext =false;
		
			// Straight neighbours are tried before diagonals, in the order 0, 2, 4, 6, then 1, 3,
			// 5, 7. findNext skips later checks once a step is taken, and each visited pixel is
			// zeroed so it is never entered twice.
			if(((curX+1)>=0)&&((curX+1)<width)&&(curY>=0)&&(curY<height)&&(!findNext)&&(contourArr[curX+1][curY]==255)) {
				code.add("0");
				contourArr[curX+1][curY] = 0;
				findNext = true;
				curX=curX+1;
				curY=curY+0;
			}
			if((curX>=0)&&(curX<width)&&((curY-1)>=0)&&((curY-1)<height)&&(!findNext)&&(contourArr[curX][curY-1]==255)) {
				code.add("2");
				contourArr[curX][curY-1] = 0;
				findNext = true;
				curX=curX+0;
				curY=curY-1;
			}	
			if(((curX-1)>=0)&&((curX-1)<width)&&(curY>=0)&&(curY<height)&&(!findNext)&&(contourArr[curX-1][curY]==255)) {
				code.add("4");
				contourArr[curX-1][curY] = 0;
				findNext = true;
				curX=curX-1;
			}		
			if((curX>=0)&&(curX<width)&&((curY+1)>=0)&&((curY+1)<height)&&(!findNext)&&(contourArr[curX][curY+1]==255)) {
				code.add("6");
				contourArr[curX][curY+1] = 0;
				findNext = true;
				curX=curX+0;
				curY=curY+1;
			}	

			if(((curX+1)>=0)&&((curX+1)<width)&&((curY-1)>=0)&&((curY-1)<height)&&(!findNext)&&(contourArr[curX+1][curY-1]==255)) {
				code.add("1");
				contourArr[curX+1][curY-1] = 0;
				findNext = true;
				curX=curX+1;
				curY=curY-1;
			}
			if(((curX-1)>=0)&&((curX-1)<width)&&((curY-1)>=0)&&((curY-1)<height)&&(!findNext)&&(contourArr[curX-1][curY-1]==255)) {
				code.add("3");
				contourArr[curX-1][curY-1] = 0;
				findNext = true;
				curX=curX-1;
				curY=curY-1;			
			}
			if(((curX-1)>=0)&&((curX-1)<width)&&((curY+1)>=0)&&((curY+1)<height)&&(!findNext)&&(contourArr[curX-1][curY+1]==255)) {
				code.add("5");
				contourArr[curX-1][curY+1] = 0;
				findNext = true;
				curX=curX-1;
				curY=curY+1;			
			}
			if(((curX+1)>=0)&&((curX+1)<width)&&((curY+1)>=0)&&((curY+1)<height)&&(!findNext)&&(contourArr[curX+1][curY+1]==255)) {
				code.add("7");
				contourArr[curX+1][curY+1] = 0;
				findNext = true;
				curX=curX+1;
				curY=curY+1;			
			}
		
			tempCounter--;
			
			// dead end: walk back along the recorded code
			if((!findNext)&&(code.size()>0)) {
			
				// A dead end is left by retracing: each earlier code is reversed (c becomes c+4
				// mod 8) and appended, moving back one pixel. This goes on until the position has
				// an unvisited boundary neighbour, the start is reached or the whole chain has
				// been retraced, and the retraced steps stay in the chain.
				int backi = 1;
				int initialpos = code.size();												
			
						
				do {
					// backi counts back from the code length at the dead end. Reversal codes
					// appended inside this loop therefore never get reversed again, and the walk
					// ends at the chain's first code.
					int preCode = Integer.parseInt((String)code.elementAt(initialpos-backi));
					backi++;
				
					switch(preCode) {
					
					case 0: code.add("4"); curX = curX-1; break;
					case 1: code.add("5"); curX = curX-1; curY = curY+1; break;
					case 2: code.add("6"); curY = curY+1; break;
					case 3: code.add("7"); curX = curX+1; curY = curY+1; break;
					case 4: code.add("0"); curX = curX+1; break;
					case 5: code.add("1"); curX = curX+1; curY = curY-1; break;
					case 6: code.add("2"); curY = curY-1; break;
					case 7: code.add("3"); curX = curX-1; curY = curY-1; break;
					}
					
					if(tempCounter<0) {
						contourArr[startX][startY] = 255;
					
						// Within one pixel of the start, the code for the final step onto it is
						// added and the trace stops; if already on the start, no code is added.
						// Example: current (4,5) and start (5,6) give code 7.
						if(Math.abs(curX-startX)<=1&&(Math.abs(curY-startY))<=1) {
							isContinue = false;						
							if(curX+1==startX&&curY+1==startY) code.add("7");
							if(curX+1==startX&&curY==startY) code.add("0");
							if(curX+1==startX&&curY-1==startY) code.add("1");
							if(curX==startX&&curY+1==startY) code.add("6");
							if(curX==startX&&curY-1==startY) code.add("2");
							if(curX-1==startX&&curY+1==startY) code.add("5");
							if(curX-1==startX&&curY==startY) code.add("4");
							if(curX-1==startX&&curY-1==startY) code.add("3");			
						}
						
					}
						
				} while(!(hasAnyCandidate(curX,curY,contourArr))&&isContinue&&backi<=initialpos);
							
				
			}
		
			// The same closing test after a forward step, so a trace can also end without hitting
			// a dead end.
			if(tempCounter<0) {
				contourArr[startX][startY] = 255;
								
				if(Math.abs(curX-startX)<=1&&(Math.abs(curY-startY))<=1) {
						isContinue = false;
										
						if(curX+1==startX&&curY+1==startY) code.add("7");
						if(curX+1==startX&&curY==startY) code.add("0");
						if(curX+1==startX&&curY-1==startY) code.add("1");
						if(curX==startX&&curY+1==startY) code.add("6");
						if(curX==startX&&curY-1==startY) code.add("2");
						if(curX-1==startX&&curY+1==startY) code.add("5");
						if(curX-1==startX&&curY==startY) code.add("4");
						if(curX-1==startX&&curY-1==startY) code.add("3");											
				}
			}
		
			IJ.showStatus(""+curX+" "+curY+" "+startX+" "+startY);
			System.out.println(""+curX+" "+curY+" "+startX+" "+startY);

		} while(isContinue);
		
		// Codes were collected as strings and are parsed back to ints for the Chaincode.
		int[] finalcode = new int[code.size()];
		
		for(int i=0;i<code.size();i++) {
			finalcode[i] = Integer.parseInt((String)code.elementAt(i));
		}	
		
		Chaincode aChaincode = new Chaincode(""+startX+","+startY,finalcode);
		
		return aChaincode;
	}	
	
	/**
	 * All eight neighbours are checked, straight and diagonal.
	 */
	public boolean hasAnyCandidate(int x, int y,int[][] contourArr) {
		
		for(int i=-1;i<=1;i++) {
			for(int j=-1;j<=1;j++) {
				// contourArr is [x][y], so its length bounds x and its inner length bounds y;
				// neighbours outside the array are skipped.
				if(!((i==0)&&(j==0))&&(x+i>=0)&&(y+j>=0)&&(x+i<contourArr.length)&&(y+j<contourArr[0].length)) {
					if(contourArr[x+i][y+j]==255) return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Paints every point of every object's binary list as 255 into a new zeroed image; points
	 * outside width by height are dropped.
	 */
	private ByteProcessor objListToBIP(ArrayList<LabeledObject> objList, int width, int height) {
	
		ByteProcessor curContourIP = new ByteProcessor(width,height);

		for(int i=0;i<objList.size();i++) {
			LabeledObject curObj = objList.get(i);
			for(int j=0;j<curObj.binary.length;j++) {
			
			int curX = curObj.binary[j][0];
			int curY = curObj.binary[j][1];

			if(curX>=0&&curX<width&&curY>=0&&curY<height) {
				curContourIP.set(curX,curY,255);
			}
			}
		}			
		
		return curContourIP;
	}
	
	/**
	 * Same as objListToBIP, but for a plain list of (x, y) pairs; used to rasterize chain
	 * coordinates.
	 */
	private ByteProcessor contourToBIP(int[][] coords, int width, int height) {
		
		ByteProcessor curContourIP = new ByteProcessor(width,height);
		
		for(int n=0;n<coords.length;n++) {
			int curX = coords[n][0];
			int curY = coords[n][1];

			if(curX>=0&&curX<width&&curY>=0&&curY<height) {
				curContourIP.set(curX,curY,255);
			}
		}			
		
		return curContourIP;
	}
	
	
	/**
	 * Writes the packed codes of all given chains back to back into one .pix file in xmlDirectory,
	 * not in the transformed subdirectory, and returns its path. No offsets are kept, and the path
	 * is returned even after an IO error.
	 */
	private String writeToPix(Chaincode[] allChaincode)
	{
		String strFilePath=xmlDirectory+xmlFilename+"-transformed.pix";
		try	{
			
			FileOutputStream fos= new FileOutputStream(strFilePath);
			
			for(int i=0;i<allChaincode.length;i++)
			{
				Chaincode curChaincode=allChaincode[i];
				byte[] curCode=writeCode(curChaincode.freemanCode);
				
				fos.write(curCode);
			}
			
			fos.close();
			
		} catch(FileNotFoundException ex) {
			System.out.println("FileNotFoundException : " + ex);
		} catch(IOException ioe) {
			System.out.println("IOException : " + ioe);
		}
		
		return strFilePath;
	}    
	
	// packs two 3-bit Freeman codes per byte
	private byte[] writeCode(int[] chaincode) {
		
		int chainLength=chaincode.length;

		int length=roundup(chainLength/2.);
		
		System.out.println(""+chainLength+" "+length);
		
		// Output holds ceil(n/2) bytes: the first code of each pair goes in bits 0-2, the second
		// in bits 3-5, and bits 6-7 stay 0. Example: codes 3, 5, 6 give bytes 3+(5<<3)=43 and 6.
		// Each code is masked to 3 bits, so values above 7 lose their high bits.
		byte[] result = new byte[length];
		for(int i = 0; i < length; i++) {
			byte codeByte0 = 0;
			if (i * 2 < chainLength) {
				codeByte0 =  (byte)((chaincode[i * 2] & 0x7) << 0);

				if (i * 2 + 1 < chainLength) {
					codeByte0 =  (byte)(((chaincode[i * 2 + 1] & 0x7) << 3) + codeByte0);
				}
			}
			result[i] = codeByte0;
		}

		return result;
	}
	
	private int roundup(double value) {

		// Ceiling by truncation: 2.5 truncates to 2, which is below the value, so it becomes 3,
		// while 2.0 stays 2. Truncation toward zero already rounds negatives up, so they are left
		// unchanged.
		int result=(int)value;

		if((double)result<value) result++;

		return result;

	}
	
	/**
	 * Reads tab-separated rows after one header line; the first column is ignored and the next
	 * four are rotation, scale, x shift and y shift. Any error, such as a missing file, a short
	 * row or a bad number, is printed, and the rows parsed before it are returned; a missing file
	 * gives an empty table.
	 */
	private double[][] readAllParams(String filepath) {
		
		Vector aVector=new Vector(); 
		try {
			FileReader fr = new FileReader(filepath);
			BufferedReader br = new BufferedReader(fr);
			String line;
			// skip the header line
			line = br.readLine();
			while((line=br.readLine())!=null)
			{
				StringTokenizer stoken = new StringTokenizer(line,"\t");
				
				stoken.nextToken();					
				String rotate = stoken.nextToken();
				String scale = stoken.nextToken();
				String xtrans = stoken.nextToken();
				String ytrans = stoken.nextToken();
				
				double[] curParams=new double[4];
				curParams[0] = Double.parseDouble(rotate);
				curParams[1] = Double.parseDouble(scale);
				curParams[2] = Double.parseDouble(xtrans);
				curParams[3] = Double.parseDouble(ytrans);
				aVector.add(curParams);				
			}
			br.close();
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		
		double[][] result=new double[aVector.size()][4];
		for(int i=0;i<result.length;i++) 
		{
			result[i]=(double[])aVector.elementAt(i);
		}
		
		return result;
	}	
	
}
