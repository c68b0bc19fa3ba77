package DImage.TDROperator;

/**
 * BiologyObject builds the path by appending src to the XML directory.
 */
public class Img {
	//public variables
	public String src;
	
	//Constructor
	public Img(String src){
		this.src=src;
	}
}
