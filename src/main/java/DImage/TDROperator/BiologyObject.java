/*
 * Holds a parsed XML description of a sectioned object: a section set with image sources, and
 * biology structures nested down to chaincodes. The methods walk this tree to flatten it into all
 * image file names, all chaincodes, or the chaincodes of one section grouped by structure. Width
 * and height come from the comma string strNumberofpoints. getAllMaskedImageAtSection joins
 * getAllContourAtSection, ContourProcessor.contourToMask and the first image of the section to
 * copy the pixels inside the contours.
 */
package DImage.TDROperator;

import DImage.Labeling.ContourProcessor;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.StringTokenizer;
import java.util.Vector;

public class BiologyObject {
	//Attributes of the XML file
	public String strName;
	public String strDescription;
	public String strStepsize;
	public String strPointdist;
	public String strNumberofpoints;
	
	//Elements of the XML file
	public Sectionset sectionset;
	public BiologyStructure[] biolStruct;
	
	//constructor (nothing more)
	public BiologyObject(String strName, String strDescription, String strStepsize, String strPointdist, String strNumberofpoints, Sectionset sectionset, BiologyStructure[] biolStruct){
		this.strName=strName;
		this.strDescription=strDescription;
		this.strStepsize=strStepsize;
		this.strPointdist=strPointdist;
		this.strNumberofpoints=strNumberofpoints;
		this.sectionset=sectionset;
		this.biolStruct=biolStruct;
	}
	
	/**
	 * Walks sections in order and the images of each in order. For example, two sections with 3
	 * and 1 images give 4 names.
	 */
	public String[] getAllSectionFilename(){
		//Private variables
		Vector allFilename=new Vector();
		Section[] allSections;
		//Extract all the src
		allSections=this.sectionset.allSections;
		for(int i=0; i<allSections.length; i++){
			Section curSection=allSections[i];
			Img[] allImgs=curSection.allImgs;
			for(int j=0; j<allImgs.length; j++){
				Img curImg=allImgs[j];
				allFilename.add(curImg.src);
			}
		}
		//Prepare result
		String[] allSectionFilename=new String[allFilename.size()];
		for(int i=0; i<allFilename.size(); i++) allSectionFilename[i]=(String)allFilename.elementAt(i);
		//Return
		return allSectionFilename;
	}
	
	public int getWidth(){
		//Private variables
		int width;
		// strNumberofpoints is read as "width,height", so "512,384" gives 512. The second token is
		// parsed too, so a malformed height also throws here.
		StringTokenizer st=new StringTokenizer(this.strNumberofpoints);
		width=Integer.parseInt(st.nextToken(","));
		Integer.parseInt(st.nextToken(","));
		return width;
	}
	
	public int getHeight(){
		//Private variables
		int height;
		StringTokenizer st=new StringTokenizer(this.strNumberofpoints);
		Integer.parseInt(st.nextToken(","));
		height=Integer.parseInt(st.nextToken(","));
		return height;		
	}
	
	/**
	 * firstnum and lastnum are parsed on every call, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getFirstNum(){
		return Integer.parseInt(this.sectionset.firstnum);
	}
	
	public int getLastNum(){
		return Integer.parseInt(this.sectionset.lastnum);
	}
	
	/**
	 * The order is structure, contour model, contour, chaincode, across all sections with no
	 * filtering.
	 */
	public Chaincode[] getAllChaincode(){
		//Private variables
		Vector vecChaincode=new Vector();
		Chaincode[] allChaincode;
		//Get all Chaincodes
		for(int i=0; i<this.biolStruct.length; i++){
			BiologyStructure curBiolStruct=this.biolStruct[i];
			ContourModel[] allContourModel=curBiolStruct.contourmodel;
			for(int j=0; j<allContourModel.length; j++){
				ContourModel curContourModel=allContourModel[j];
				Contour[] allContours=curContourModel.allContours;
				for(int k=0; k<allContours.length; k++){
					Contour curContour=allContours[k];
					Chaincode[] allChaincode2=curContour.allChaincode;
					for(int l=0; l<allChaincode2.length; l++){
						Chaincode curChaincode=allChaincode2[l];
						vecChaincode.add(curChaincode);
					}
				}
			}
		}
		//Change vecChaincode into an array
		allChaincode=new Chaincode[vecChaincode.size()];
		for(int i=0; i<allChaincode.length; i++) allChaincode[i]=(Chaincode)vecChaincode.elementAt(i);
		//Return
		return allChaincode;
	}
	
	/**
	 * sectionNr is a 0-based index into allSections, the same numbering that
	 * getAllContourAtSection uses. xmlDirectory is joined directly, so it needs a trailing
	 * separator.
	 */
	public int[][] getAllMaskedImageAtSection(int sectionNr, String xmlDirectory){
		//Get all IntensityImages
		Section[] allSectionName=this.sectionset.allSections;
		ImagePlus curIPlus=IJ.openImage(xmlDirectory+allSectionName[sectionNr].allImgs[0].src);
		ImageProcessor curIP=curIPlus.getProcessor();
		//Prepare objects
		ContourProcessor aCP=new ContourProcessor();
		//Get all contour objects
		int width=this.getWidth();
		int height=this.getHeight();
		// The result is indexed [x][y] and sized from strNumberofpoints, not from the image.
		// Pixels outside every contour stay 0.
		int[][] result=new int[width][height];
		Vector[] allChainObj=this.getAllContourAtSection(sectionNr);
		//Go through all Chaincode
		for(int i=0; i<allChainObj.length; i++){
			Vector curVector=allChainObj[i];
			for(int j=0; j<curVector.size(); j++){
				Chaincode curChain=(Chaincode)curVector.elementAt(j);
				//Get the mask from strChain
				int[][] mask=aCP.contourToMask(curChain.coords);
				//Get Pixel from allSectionImages
				for(int k=0; k<mask.length; k++){
					// Each mask row is read as an (x, y) pair.
					int curX=mask[k][0];
					int curY=mask[k][1];
					//Boundary contion and setting result
					if(!(curX<0 || curY<0 || curX>=width || curY>=height)){
						result[curX][curY]=curIP.get(curX, curY);
					}
				}
			}
		}
		//Return
		return result;
	}
	
	/**
	 * Returns one Vector per structure, at the same index as in biolStruct. Each holds the
	 * chaincodes of contours whose 1-based nrSection equals sectionNr+1, so sectionNr 0 picks "1".
	 * A structure with no contour there gets an empty Vector.
	 */
	public Vector[] getAllContourAtSection(int sectionNr){
		//Private variables
		Vector[] allChainObj=new Vector[this.biolStruct.length];
		for(int i=0; i<allChainObj.length; i++) allChainObj[i]=new Vector();
		BiologyStructure[] allBiolStruct=this.biolStruct;
		for(int objC=0; objC<allBiolStruct.length; objC++){
			BiologyStructure curBiolStruct=allBiolStruct[objC];
			ContourModel[] allContourModel=curBiolStruct.contourmodel;
			for(int cModelc=0; cModelc<allContourModel.length; cModelc++){
				ContourModel curContourModel=allContourModel[cModelc];
				Contour[] allContours=curContourModel.allContours;
				for(int contourC=0; contourC<allContours.length; contourC++){
					Contour curContour=allContours[contourC];
					//Get the section number
					int curSectionNr=Integer.parseInt(curContour.nrSection)-1;
					if(curSectionNr==sectionNr){
						Chaincode[] allChaincode=curContour.allChaincode;
						for(int chainC=0; chainC<allChaincode.length; chainC++){
							Chaincode curChaincode=allChaincode[chainC];
							allChainObj[objC].add(curChaincode);
						}
					}
				}
			}
		}
		//Return
		return allChainObj;
	}
	
}
