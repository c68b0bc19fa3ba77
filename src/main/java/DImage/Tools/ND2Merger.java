/*
 * Assembles single-position time series from folders of TIFF frames whose names encode position,
 * an optional channel and a time index. Both getImage variants build each frame's file name with
 * getImageProcessor, open it, and stack duplicated processors from tstart through tend. Each digit
 * count sets the zero padding for its part of the name, and a count of 0 drops that part.
 */
package DImage.Tools;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.File;

public class ND2Merger {
	private String sep=File.separator;
	
	private String folder;
	private String prefix;
	
	private int xydigit,xystart,xyend;
	private int cdigit,cstart,cend;
	private int tdigit,tstart,tend;
	private int curxy;
	
	public static void main(String[] args){
		String folder="U:\\Research Data\\Sample ND2\\TIFF";
		String prefix="rcm gfpcells exp6";
		
		int xydigit=2;
		int xystart=1;
		int xyend=48;
		
		int tdigit=2;
		int tstart=1;
		int tend=97;
		
		
		ND2Merger merger=new ND2Merger(folder,prefix,xydigit,xystart,xyend, tdigit,tstart,tend);
		// Shows one stack per position from 1 to 48, each holding frames 1 to 97.
		for (int xy=xystart;xy<=xyend;xy++){
			 ImagePlus img=merger.getImage(xy);
			 img.show();
		}
	}
	
	/**
	 * Leaves cdigit at 0, so names built by this instance never contain a channel part.
	 */
	public ND2Merger(String folder,String prefix, int xydigit, int xystart, int xyend, int tdigit, int tstart, int tend){
		this.folder=folder;
		this.prefix=prefix;
		
		this.xydigit=xydigit;
		this.xystart=xystart;
		this.xyend=xyend;
		
		this.tdigit=tdigit;
		this.tstart=tstart;
		this.tend=tend;
		
		this.curxy=xystart;
		
	}
	
	public ND2Merger(String folder,String prefix, int xydigit, int xystart, int xyend,int cdigit, int cstart, int cend, int tdigit, int tstart, int tend){
		this.folder=folder;
		this.prefix=prefix;
		
		this.xydigit=xydigit;
		this.xystart=xystart;
		this.xyend=xyend;
		
		this.cdigit=cdigit;
		this.cstart=cstart;
		this.cend=cend;
		
		this.tdigit=tdigit;
		this.tstart=tstart;
		this.tend=tend;
		
		this.curxy=xystart;
		
	}
	
	
	/**
	 * The first frame fixes the stack's width and height, so every later frame must match.
	 * Duplicating gives the stack copies separate from the opened images. If tend is below tstart
	 * the stack holds one slice.
	 */
	public ImagePlus getImage(int xy,int c){
		ImageProcessor curIP=getImageProcessor(xy,c,tstart);
		int width=curIP.getWidth();
		int height=curIP.getHeight();
		ImageStack aStack =new ImageStack(width,height);
		aStack.addSlice( curIP.duplicate() );
		
		for (int t=tstart+1; t<=tend; t++){
			curIP=getImageProcessor(xy,c,t);
			aStack.addSlice( curIP.duplicate() );
		}
		
		return new ImagePlus("",aStack)	;	
	}
	
	public ImagePlus getImage(int xy){
		ImageProcessor curIP=getImageProcessor(xy,tstart);
		int width=curIP.getWidth();
		int height=curIP.getHeight();
		ImageStack aStack =new ImageStack(width,height);
		aStack.addSlice( curIP.duplicate() );
		
		for (int t=tstart+1; t<=tend; t++){
			curIP=getImageProcessor(xy,t);
			aStack.addSlice( curIP.duplicate() );
		}
		
		return new ImagePlus("",aStack)	;	
	}
	
	/**
	 * Builds names such as prefix "exp" with xydigit 2, xy 3, tdigit 2 and t 10 giving
	 * "expxy03t10.tif". IJ.openImage returns null for a missing or unreadable file, and
	 * getProcessor then throws NullPointerException.
	 */
	private ImageProcessor getImageProcessor(int xy, int t){
		String imgname=prefix;
		if (xydigit>0)  imgname +=  "xy"+String.format("%0"+xydigit+"d",xy );
		
		if (tdigit>0) imgname += "t"+String.format("%0"+tdigit+"d", t);
		imgname += ".tif";
		
		String imgpath=folder+sep+imgname;
		ImagePlus img=IJ.openImage(imgpath);
		
		return img.getProcessor();	
	}
	
	private ImageProcessor getImageProcessor(int xy,int c, int t){
		String imgname=prefix;
		if (xydigit>0)  imgname +=  "xy"+String.format("%0"+xydigit+"d",xy );
		// The channel part sits between position and time, e.g. "expxy03c1t10.tif" with cdigit 1.
		if (cdigit>0)  imgname +=  "c"+String.format("%0"+cdigit+"d",c );
		if (tdigit>0) imgname += "t"+String.format("%0"+tdigit+"d", t);
		imgname += ".tif";
		
		String imgpath=folder+sep+imgname;
		ImagePlus img=IJ.openImage(imgpath);
		
		return img.getProcessor();	
	}
	
}
