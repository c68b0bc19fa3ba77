/*
 * Splits each chosen movie into one TIFF per channel and time point. The files are written to a
 * new folder inside the input folder, named from the prefix and the current date and time. AVI
 * files are read through WrappedAVIReader and other files through IJ.openImage; a file that comes
 * back null is skipped. Channels come from ChannelFilter, and each slice of each channel is saved
 * on its own.
 */
package Analysis_.Image_Tool;

import DImage.StandardGUI.MultiImageOpener;
import DImage.Utility.AllFilter;
import DImage.Utility.ChannelFilter;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.io.File;

public class Spliter_ implements PlugIn {
	private final UtilityFunction aUF=new UtilityFunction();
	private final String sep = System.getProperty("file.separator");
	
	@Override
	public void run(String arg) {
        	MultiImageOpener fdg=new MultiImageOpener("Choose Cell Movies: (Tiff)",new AllFilter());
        	if(fdg.isCanceled){
			return;
		}
        	GenericDialog gd=new GenericDialog("Params");
		gd.addStringField("prefix","");
		// The digit counts set the zero padding of the xy, t and c numbers in the output names.
		gd.addNumericField("xy_digit",2, 0);
		gd.addNumericField("t_digit",3, 0);
		gd.addNumericField("c_digit",1, 0);
		gd.showDialog();
		if(gd.wasCanceled()){
			return;
		}
		String prefix=gd.getNextString();
		int xydigit=(int)gd.getNextNumber();
        	int tdigit=(int)gd.getNextNumber();
        	int cdigit=(int)gd.getNextNumber();
        
        	String indir=fdg.directory;
        	String[] fnames=fdg.filenames;
		String ts=aUF.getDateTime("yyyy-MM-dd(HH-mm-ss)");
		String opdir=indir+sep+prefix+"("+ts+")";
		File opfile=new File(opdir);
		opfile.mkdirs();
		ImagePlus orgIPlus=null;
		for(int i=0;i<fnames.length;i++){
			String fpath=indir+sep+fnames[i];
			String ext=fpath.substring(fpath.lastIndexOf('.')+1);
			IJ.log(fpath);
			if(ext.equalsIgnoreCase("avi")){
				// use Wrapped AVI reader
				WrappedAVIReader newReader=new WrappedAVIReader();
				try {
					orgIPlus=new ImagePlus(fnames[i],newReader.readAVI(fpath));
				} catch (Exception e) {
					e.printStackTrace();
					orgIPlus=null;
				}
				
			}else{
				orgIPlus=IJ.openImage(fpath);
			}
			String oppath="";
			if(orgIPlus!=null){
				ChannelFilter cf=new ChannelFilter();
				ImagePlus[] allchs=cf.getChannelImagePlus(orgIPlus);
				for(int ch=0;ch<allchs.length;ch++){
					for(int ss=1;ss<=allchs[ch].getStackSize();ss++){
						ImagePlus opIPlus=new ImagePlus("",allchs[ch].getStack().getProcessor(ss).duplicate());
						// Example: prefix A, the second file, the first channel and slice 5, with
						// widths 2, 1 and 3, give Axy02c1t005. Numbers wider than their padding
						// are written in full.
						oppath=opdir+sep+prefix+"xy"+String.format("%0"+xydigit+"d", i+1)+"c"+String.format("%0"+cdigit+"d", ch+1)+"t"+String.format("%0"+tdigit+"d", ss);
						IJ.saveAs(opIPlus, "TIFF", oppath);
					}
				}	
			}
		}
		
	}

}
