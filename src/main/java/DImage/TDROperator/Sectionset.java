/*
 * Holds the sections in order plus the first and last section numbers as strings, which
 * BiologyObject parses.
 */
package DImage.TDROperator;

public class Sectionset {
	//public variables
	public String firstnum;
	public String lastnum;
	
	//Child elements
	public Section[] allSections;
	
	
	//Constructor
	public Sectionset(String firstnum, String lastnum, Section[] allSections){
		this.firstnum=firstnum;
		this.lastnum=lastnum;
		this.allSections=allSections;
	}
}
