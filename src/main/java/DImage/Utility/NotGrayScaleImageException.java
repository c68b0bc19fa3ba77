/*
 * Checked exception whose fixed message says an image isn't 8- or 16-bit gray-scale.
 */
package DImage.Utility;

public class NotGrayScaleImageException extends Exception {
	  private static final long serialVersionUID = -5864694006501370435L;
	 

	public  NotGrayScaleImageException(){
		super("Image is not gray-scale of 8-bit or 16-bit");
	}
}
