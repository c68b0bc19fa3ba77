/*
 * One labeled structure, with its display attributes kept as unparsed strings and its contour
 * models, which BiologyObject walks to gather chaincodes per structure and per section.
 */
package DImage.TDROperator;

public class BiologyStructure {
	//public variables
	public String label;
	public String name;
	public String color;
	public String min;
	public String max;
	public String surfaceModelSrc;
	//Child objects
	public ContourModel[] contourmodel;
	
	//constructor
	public BiologyStructure(String label, String name, String color, String min, String max, String surfaceModelSrc, ContourModel[] contourmodel){
		//public variables
		this.label=label;
		this.name=name;
		this.color=color;
		this.min=min;
		this.max=max;
		this.surfaceModelSrc=surfaceModelSrc;
		//Child objects
		this.contourmodel=contourmodel;
	}
	
}
