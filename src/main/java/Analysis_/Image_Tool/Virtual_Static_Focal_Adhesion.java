/*
 * Builds a synthetic focal-adhesion stack from dialog settings. The constructor reads the image
 * size, the adhesion count per image, the image count, two ellipse parameters and a decay choice,
 * then calls the generator once per image. Each call returns a gray image and leaves a mask in the
 * generator's orgMask field. The two go into parallel stacks under the same slice label. Both
 * stacks then get a radius-1 median filter and are shown.
 */
package Analysis_.Image_Tool;

import DImage.VirtualCell.VirtualStaticFocalAdhesionGenerator;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.process.ImageProcessor;

import java.awt.Choice;
import java.awt.TextField;
import java.util.Vector;

public class Virtual_Static_Focal_Adhesion {
    public Virtual_Static_Focal_Adhesion() {
        String[] decayList = new String[3];
        decayList[0] = "Linear Decay";
        decayList[1] = "Exponential Decay";
        decayList[2] = "Square Decay";
        GenericDialog gd = new GenericDialog("MeanShiftTracking Setting");
        gd.addStringField("width","128");
        gd.addStringField("height", "128");
        gd.addStringField("number of FA", "64");
        gd.addStringField("number of images", "100");
        gd.addStringField("elipse-a", "5");
        gd.addStringField("elipse-b", "3");
        gd.addChoice("Methods", decayList, decayList[0]);

        gd.showDialog();
        if (gd.wasCanceled())
            return;
        //get parameters
        Vector allChoices = gd.getChoices();
        // The text fields are read back by position, so indices 0 to 5 must follow the order of
        // the addStringField calls above. A non-integer entry makes Integer.parseInt throw
        // NumberFormatException, and then no stack is built.
        Vector allValue = gd.getStringFields();
        Choice decayChoice = (Choice)allChoices.elementAt(0);
        TextField iptWidth = (TextField)allValue.elementAt(0);
        TextField iptHeight = (TextField)allValue.elementAt(1);
        TextField iptNrFA = (TextField)allValue.elementAt(2);
        TextField iptNrImage = (TextField)allValue.elementAt(3);
        TextField iptA = (TextField) allValue.elementAt(4);
        TextField iptB = (TextField)allValue.elementAt(5);
        //get width
        int width = Integer.parseInt(iptWidth.getText());
        //get height
        int height = Integer.parseInt(iptHeight.getText());
        //get nr of FA
        int nrFA = Integer.parseInt(iptNrFA.getText());
        //get nr of image
        int nrImage = Integer.parseInt(iptNrImage.getText());
        //get the ellipse parameter
        int ellipseA = Integer.parseInt(iptA.getText());
        int ellipseB = Integer.parseInt(iptB.getText());
        
        //declare the generator
        VirtualStaticFocalAdhesionGenerator aFAGen = new VirtualStaticFocalAdhesionGenerator();
        //declare the img stack
        ImageStack grayStack = new ImageStack(width, height);
        ImageStack binStack = new ImageStack(width, height);
        //run the generator
        for (int i=0; i < nrImage; i++) {
            //declare the image proccessor
            ImageProcessor grayIP = null;
            ImageProcessor binIP = null;
            //generate a image
            grayIP = aFAGen.genStaticFocalAdhesion(width,height,nrFA, ellipseA, ellipseB, (decayChoice.getSelectedIndex() + 1));
            // The mask is taken from the generator right after each call, so slice i of the mask
            // stack pairs with slice i of the gray stack.
            binIP = aFAGen.orgMask;
            //add them to the stack
            grayStack.addSlice(""+i, grayIP);
            binStack.addSlice(""+i, binIP);
        }
        ImagePlus grayImage = new ImagePlus("Virtual Focal Adhesion", grayStack);
        ImagePlus binImage = new ImagePlus("True Mask", binStack);
        // The "stack" option filters every slice, and the mask gets the same radius-1 median as
        // the gray image.
        IJ.run(grayImage, "Median...", "radius=1 stack");
        IJ.run(binImage, "Median...", "radius=1 stack");

        grayImage.show();
        binImage.show();

    }
}
