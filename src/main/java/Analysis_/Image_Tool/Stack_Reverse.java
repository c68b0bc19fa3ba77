/*
 * Shows the active image's slices in reverse order as a new window titled with "+reversed"
 * appended, without reordering the source stack.
 */
package Analysis_.Image_Tool;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;

public class Stack_Reverse implements PlugIn {
	public void run(String arg){
		ImagePlus orgIPlus=IJ.getImage();
		int width=orgIPlus.getWidth();
		int height=orgIPlus.getHeight();
		int ss=orgIPlus.getStackSize();
		ImageStack aStack=new ImageStack(width,height);
		for(int i=ss;i>=1;i--){
			aStack.addSlice(orgIPlus.getStack().getProcessor(i));
		}
		ImagePlus aIPlus=new ImagePlus(orgIPlus.getTitle()+"+reversed",aStack);
		aIPlus.show();
	}
}
