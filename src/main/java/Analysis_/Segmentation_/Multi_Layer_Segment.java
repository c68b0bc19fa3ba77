/*
 * Converts a copy of the current slice to 8-bit, runs the WMC Segment command on it with fixed
 * parameters, and shows the result.
 */
package Analysis_.Segmentation_;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

public class Multi_Layer_Segment implements PlugIn{
		
		public void run(String arg){
			ImagePlus orgIPlus=IJ.getImage();
			int width=orgIPlus.getWidth();
			int height=orgIPlus.getHeight();
			
			
			ImagePlus dIPlus=new ImagePlus("", orgIPlus.getProcessor().duplicate());
			IJ.run(dIPlus, "8-bit", "");
			
			/*lower layer segmentation*/
			IJ.run(dIPlus, "WMC Segment", "g_size=2 r_size=12 noise=10 low_seed=10 high_seed=50 low_bound=0.60 high_bound=0.80 min_std=0.20 is_equalize");
			dIPlus.show();

		}

}
