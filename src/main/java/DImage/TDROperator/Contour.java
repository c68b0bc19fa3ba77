/*
 * One section's contour: its section number as a 1-based string, and its chaincodes.
 */
package DImage.TDROperator;

public class Contour {
	//public variables
	public String nrSection;
	//Child objects
	public Chaincode[] allChaincode;
	
	
	//Constructor
	public Contour(String nrSection, Chaincode[] allChaincode){
		this.nrSection=nrSection;
		this.allChaincode=allChaincode;
	}
	
	
}
