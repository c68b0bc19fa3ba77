package DImage.TDROperator;

/**
 * BiologyObject reads intensities only from allImgs[0]. number is kept as text.
 */
public class Section {
	//public variables
	public String number;
	
	//Child objects
	public Img[] allImgs;
	
	//constructor
	public Section(String number, Img[] allImgs){
		this.number=number;
		this.allImgs=allImgs;
	}
}
