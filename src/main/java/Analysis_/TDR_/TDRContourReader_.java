/*
 * Prompts for an XML file, parses it with TDRReader and walks its hierarchy of objects,
 * structures, contour models, contours and chain codes, adding one results-table row per
 * chain-code coordinate. Each row carries the index at every level plus the section number and the
 * x/y coordinate. The rows are shown in a table titled "List Contour", and a contour and an org
 * directory are created under the XML directory for each structure name.
 */
package Analysis_.TDR_;

import DImage.TDROperator.BiologyObject;
import DImage.TDROperator.BiologyStructure;
import DImage.TDROperator.Chaincode;
import DImage.TDROperator.Contour;
import DImage.TDROperator.ContourModel;
import DImage.TDROperator.TDRReader;

import ij.io.OpenDialog;
import ij.measure.ResultsTable;

import java.io.File;

public class TDRContourReader_ {

	public TDRContourReader_() {
		OpenDialog xmlod = new OpenDialog("Read XML", "");
		String xmlDirectory = xmlod.getDirectory();
		String xmlFilename = xmlod.getFileName();
		TDRReader aTDRReader = new TDRReader(xmlDirectory, xmlFilename);

		BiologyObject[] allBiolObj = aTDRReader.allBiolObj;

		ResultsTable rt = new ResultsTable();

		for (int x = 0; x < allBiolObj.length; x++) {

			BiologyObject aBiolObj = allBiolObj[x];
			BiologyStructure[] allBiolStruct = aBiolObj.biolStruct;
			String strObjName = aBiolObj.strName;

			String[] allSection = allBiolObj[x].getAllSectionFilename();
			
			for (int z = 0; z < allBiolStruct.length; z++) {

				BiologyStructure curBS = allBiolStruct[z];
				String strStructName = curBS.name; // structure name

				File contourFile = new File(xmlDirectory + strStructName + "/" + "contour");
				contourFile.mkdirs();
				File orgsFile = new File(xmlDirectory + strStructName + "/" + "org");
				orgsFile.mkdirs();

				ContourModel[] allContourModel = curBS.contourmodel;

				for (int cMC = 0; cMC < allContourModel.length; cMC++) {

					ContourModel curContourModel = allContourModel[cMC];
					Contour[] allContour = curContourModel.allContours;

					for (int i = 0; i < allContour.length; i++) {

						Contour curContour = allContour[i];
						Chaincode[] allChaincode = curContour.allChaincode;

						for (int cCC = 0; cCC < allChaincode.length; cCC++) {
							
							int[][] coord = allChaincode[cCC].coords;							
							// nrSection is a string in the parsed model; a non-numeric value makes
							// parseDouble throw and ends the listing.
							double secnr = Double.parseDouble(curContour.nrSection);
							for (int k = 0; k < coord.length; k++){
								rt.incrementCounter();
								rt.addValue("obj#", x);
								rt.addValue("struct#", z);
								rt.addValue("model#", cMC);
								rt.addValue("contour#", i);
								rt.addValue("chaincode#", cCC);
								rt.addValue("section#", secnr);
								rt.addValue("coord_index#", k);
								rt.addValue("coord_x", coord[k][0]);
								rt.addValue("coord_y", coord[k][1]);
							}

						}
					}

				}
			}

		}
		
		rt.show("List Contour");

	}


	private int[] getAllCode(byte[] buffer, int startIndex, int length){
		int[] result = new int[length];
		
		for(int i = 0; i < length; i++){
			// Code indices start at startIndex * 2, so startIndex counts bytes; e.g. startIndex 1
			// with length 3 reads indices 2, 3 and 4.
			result[i] = getCode(buffer, i+startIndex*2);
		}
		
		return result;
		
	}
	
	private int getCode(byte[] buffer, int index ) {
		int arrIndex = index/2;
		byte codeByte = buffer[arrIndex];
		// Each byte holds two 3-bit codes: an even index takes bits 0-2 and an odd index bits 3-5,
		// masked by ~(~0<<3), which is 7; e.g. index 5 reads bits 3-5 of buffer[2].
		return (codeByte >>> (3*(index%2))) & ~(~0<<3);
	}


}
