package Analysis_.Segmentation_;

import DImage.Masking.WMCBasicMaskingMT;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This ImageJ plugin filter performs segmentation on a grayscale image using the
 * watershed with maximum curvature method.
 */
public class WMC_Segment_Basic
implements ExtendedPlugInFilter, DialogListener
{
    // plugin's properties
	private final int         flags   = DOES_8G      | DOES_16    |  
	                                    DOES_STACKS  | PARALLELIZE_STACKS ;

	// segmentation parameters in GUI
	private double noise  = 10 ;
	private double lseed  = 10 ; // low seed bound 
	private double hseed  = 50 ; 
	private double lowbound   = 0.6  ; 
	private double highbound  = 0.8  ;
	private double gsize  = 2 ;
	private double rsize  = 256 ;
	private boolean paraboloid = false ;
	private boolean equalize   = false ;
	private double minstd = 0.2 ;  // minimum std interval 
	
	// various variables
	private ImagePlus imp ;
	
	// control class
	private WMCBasicMaskingMT seg ;

	
	///////////
	// Constructors
	//////////
	public WMC_Segment_Basic()
	{
		
	}
	
	///////////
	// Necessary Functions for PlugInFilter 
	//////////
	/**
	 * Performs image segmentation with Watershed masking algorithm.
	 * This run below overload the superclass PlugInFilter's run function
	 * to perform effectively pre-segmentation function which detects particular interested
	 * objects. 
	 */
	@Override // PlugInFilterRunner processor
	public void run(ImageProcessor aIP)
	{
		// The mask is built from a copy of the slice, so clearing aIP below cannot change what
		// masking reads. Moving the clear above this call would segment an empty slice.
		try 
		{
			// assume that the mask is a binary image. The mask has object pixel 
			// (regions of interest, ROI) be 255 and background pixel at 0.
			ImagePlus binIPlus = seg.masking(new ImagePlus("", aIP.duplicate())) ;
			
			// get processor from the mask
			ImageProcessor bIP = binIPlus.getProcessor();
			int width = bIP.getWidth() ;
			int height= bIP.getHeight() ;
			// An all-zero array in [width][height] order wipes the slice to 0, so after the loop
			// only the mask pixels are white.
			aIP.setIntArray(new int[width][height]);
			
			// display region of interest
			for (int x=0 ; x < width ; x++)
			{
				for(int y=0 ; y < height ; y++)
				{
					// Any nonzero mask value counts as object, not only 255.
					if (bIP.get(x, y) > 0) 
					{
						aIP.setColor(Color.WHITE);
						aIP.drawDot(x, y);						
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure in masking or drawing goes to the Log window with its stack trace. The
			// redraw below still runs, so the slice can be left cleared or only partly drawn.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			IJ.log(sw.toString());			
		}
		
		// update result shown
		imp.updateAndDraw() ;
	}
   
	 @Override 
	 public int setup(String command, ImagePlus imp) 
	 {
		 // Kept so that run can redraw the image after each slice.
		 this.imp = imp ;
		 return flags;
	 }
	 
	 /**
	  * The pass count is ignored.
	  */
	 @Override 
	 public void setNPasses (int passes) 
	 {
	 }

	///////////
	// Listeners for GUI
	//////////
	@Override
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) 
	{
		// get data from gd
		gsize     = gd.getNextNumber();
		// This dialog has no high_bound field, so seven numbers are read here, then two
		// checkboxes, in the order showDialog adds them. Any mismatch shifts every later value.
		rsize     = gd.getNextNumber();
		noise     = gd.getNextNumber();
		lseed     = gd.getNextNumber();
		hseed     = gd.getNextNumber();
		lowbound  = gd.getNextNumber();
		minstd    = gd.getNextNumber();
		equalize  = gd.getNextBoolean();
		paraboloid= gd.getNextBoolean();
		
		// set up the segmentation object
		seg = new WMCBasicMaskingMT();
		// A fresh segmentation object on each change makes the preview use the values just typed.
		seg.gsize     = gsize ;
		seg.rsize     = rsize ;
		seg.noise 	  = noise ;
		seg.lseed 	  = lseed ;
		seg.hseed 	  = hseed ;
		seg.lowbound  = lowbound;
		seg.minstd    = minstd ;
		seg.equalize  = equalize ;
		seg.paraboloid= paraboloid;
		// Returning true accepts every input, so no range check is made here.
		return true;
	}

	///////////
	// GUI
	//////////
	/**
	 * Displays a dialog box and returns DONE if canceled, otherwise the
	 * plugin's flags.
	 */
	public int showDialog (ImagePlus image, String command, PlugInFilterRunner pfr) 
	{
		// display general information of the interested ImagePlus
		 GenericDialog gd = new GenericDialog("WMC Parameters") ;
		 
		 // The numeric defaults are literals that repeat the field initialisers, while the
		 // checkboxes use the current fields.
		 gd.addNumericField("g_size", 2, 2);
		 gd.addNumericField("r_size", 256, 2);
		 gd.addNumericField("noise", 10, 0) ;
		 gd.addNumericField("low_seed", 10, 0) ;
		 gd.addNumericField("high_seed", 50, 0) ;
		 gd.addNumericField("low_bound", 0.6, 2) ;
		 gd.addNumericField("min_std",   0.2, 2) ;
		 gd.addCheckbox("is_equalize", equalize);
		 gd.addCheckbox("use_paraboloid", paraboloid);
		 // With preview on, ImageJ calls dialogItemChanged and then run while the dialog is still
		 // open.
		 gd.addPreviewCheckbox(pfr);
		 gd.addDialogListener(this);
		 gd.showDialog();

		 // Returning DONE on cancel means run is never called on the stack.
		 if (gd.wasCanceled()) return DONE;

		 // get data from gd
		gsize     = gd.getNextNumber();
		// Read again after the dialog closes, so seg carries the final values whether or not the
		// listener fired last.
		rsize     = gd.getNextNumber();
		noise     = gd.getNextNumber();
		lseed     = gd.getNextNumber();
		hseed     = gd.getNextNumber();
		lowbound  = gd.getNextNumber();
		minstd    = gd.getNextNumber();
		equalize  = gd.getNextBoolean();
		paraboloid= gd.getNextBoolean();
		
		// set up the segmentation object
		seg = new WMCBasicMaskingMT();
		seg.gsize     = gsize ;
		seg.rsize     = rsize ;
		seg.noise 	  = noise ;
		seg.lseed 	  = lseed ;
		seg.hseed 	  = hseed ;
		seg.lowbound  = lowbound;
		seg.minstd    = minstd ;
		seg.equalize  = equalize ;
		seg.paraboloid= paraboloid;
		
		// These flags include PARALLELIZE_STACKS, so run may be called on several slices at once,
		// and all of them share this one seg and imp.
		return flags;
	}

}
