/*
 * Shows a modal ImageJ dialog with eleven text fields and one checkbox for a 2D alignment search,
 * then turns the text into numbers when asked. Each getter reads a text field by its position, so
 * the order of the addStringField calls fixes the indices 0 to 10 used below. getLowerBound and
 * getUpperBound pack rotation, scaling, X translation and Y translation into matching four-element
 * arrays. The field vectors are filled only when the dialog is confirmed, so getters should be
 * called only when isCanceled is false.
 */
package DImage.StandardGUI;

import ij.IJ;
import ij.gui.GenericDialog;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.TextField;
import java.util.Vector;

public class DG2DAlignmentGUI {
	//private variables
	private GenericDialog gd;
	private Vector allChoices;
	private Vector allValue;
	private Vector allChkBox; 
	//Will be true when user canceled
	public boolean isCanceled;
	
	//constructor
	public DG2DAlignmentGUI(String title){
		this.gd = new GenericDialog(title);
		// Values are kept as text and parsed only by the getters. A bad entry throws
		// NumberFormatException when its getter is called, not here.
		gd.addStringField("Repeat #","1");
		gd.addStringField("Evaluation #","500");
		gd.addStringField("Min Rotation -pi/","6");
		gd.addStringField("Max Rotation pi/","6");
		gd.addStringField("Min Scaling","0.6");
		gd.addStringField("Max Scaling","2");
		gd.addStringField("Min X Translation","-100");
		gd.addStringField("Max X Translation","100");
		gd.addStringField("Min Y Translation","-100");
		gd.addStringField("Max Y Translation","100");
		gd.addStringField("Stop Fitness","0.15");
		//Other stuff
		gd.addCheckbox("Direct Output Stack", false);
		gd.showDialog();
		if (gd.wasCanceled()){
			IJ.error("PlugIn canceled, program terminate");
			this.isCanceled = true;
			return;
		}
		// These vectors must be taken after showDialog returns, because they hold the components
		// whose current text and state the getters read.
		this.allChoices=gd.getChoices();
		this.allValue=gd.getStringFields();
		this.allChkBox=gd.getCheckboxes();
		this.isCanceled = false;
	}

	
	//Public methods
	public boolean getIsDirectoryOutputStack(){
		Checkbox theChk=(Checkbox)this.allChkBox.elementAt(0);
		return theChk.getState();
	}

	
	//Getters for user input
	public int getRepeatNr(){
		return Integer.parseInt(this.getStringInput(0));
	}
	
	public int getEvaluationNr(){
		return Integer.parseInt(this.getStringInput(1));
	}
	
	public double getMinRotate(){
		// The field holds the divisor of pi, not an angle. The default 6 gives -pi/6, about -0.524
		// radians, and an entry of 0 gives negative infinity.
		return -Math.PI/Double.parseDouble(this.getStringInput(2));
	}
	
	public double getMaxRotate(){
		return Math.PI/Double.parseDouble(this.getStringInput(3));
	}
	
	public double getMinScaling(){
		return Double.parseDouble(this.getStringInput(4));
	}
	
	public double getMaxScaling(){
		return Double.parseDouble(this.getStringInput(5));
	}
	
	public double getMinXTranslation(){
		return Double.parseDouble(this.getStringInput(6));
	}
	
	public double getMaxXTranslation(){
		return Double.parseDouble(this.getStringInput(7));
	}
	
	public double getMinYTranslation(){
		return Double.parseDouble(this.getStringInput(8));
	}
	
	public double getMaxYTranslation(){
		return Double.parseDouble(this.getStringInput(9));
	}
	
	public double getStopFitness(){
		return Double.parseDouble(this.getStringInput(10));
	}
	
	public double[] getLowerBound(){
		// The index order is rotation, scaling, X, Y and must match getUpperBound. With the
		// defaults this gives [-0.524, 0.6, -100, -100].
		double[] lb=new double[4];
		lb[0]=this.getMinRotate();
		lb[1]=this.getMinScaling();
		lb[2]=this.getMinXTranslation();
		lb[3]=this.getMinYTranslation();
		return lb;
	}
	
	public double[] getUpperBound(){
		double[] ub=new double[4];
		ub[0]=this.getMaxRotate();
		ub[1]=this.getMaxScaling();
		ub[2]=this.getMaxXTranslation();
		ub[3]=this.getMaxYTranslation();
		return ub;
	}
	
	//Interactive methods
	public int getTransformIndex(){
		// The dialog offers no transform choice (getChoices is null), so the first is taken.
		if (this.allChoices==null)
			return 0;
		Choice methodChoice=(Choice)this.allChoices.elementAt(0);
		return methodChoice.getSelectedIndex();
	}
	
	//Private methods
	private String getStringInput(int index){
		TextField iptString=(TextField)this.allValue.elementAt(index);
		return iptString.getText();
	}
	
	private boolean getBooleanInput(int index){
		Checkbox chkBoolean=(Checkbox)this.allChkBox.elementAt(index);
		return chkBoolean.getState();
	}
}
