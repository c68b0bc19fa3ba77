package DImage.Utility;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.RGBStackMerge;
import ij.plugin.filter.RGBStackSplitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.TypeConverter;

/**
 * Separating with getChannelProcessor or getChannelStack needs RGB (ColorProcessor) input, because
 * getChannelIntArray casts to it.
 */
public class ChannelFilter {
	/*
	 * This is a channel filter that can be used to separate color image into R, G, B, and then merge
	 * them back.
	 */
	
	/*
	 * 
	 * Merge the three channel and return a stack
	 */
	
	public ImagePlus mergeChannel(ImagePlus red, ImagePlus green, ImagePlus blue){
		ImagePlus resultImage;
		
		RGBStackMerge merger = new RGBStackMerge();
		// The three stacks are combined slice by slice, so they need the same width, height and
		// slice count.
		resultImage = new ImagePlus("merged",RGBStackMerge.mergeStacks(red.getStack(), green.getStack(), blue.getStack(), true));
		
		return resultImage;
	}

	/*
	 * Return the specific channel of int array 
	 * 1: red channel
	 * 2: green channel
	 * 3: blue channel
	 */
	
	public int[][] getChannelIntArray(ImageProcessor ip, int nrChannel){
		//wrap the processor in an ImagePlus
		ImagePlus aImg = new ImagePlus("",ip);
		
		//get that color processor of original input image
		ColorProcessor rgbIP = (ColorProcessor)ip.duplicate();
		
		// The cast above throws ClassCastException unless ip is an RGB ColorProcessor.
		int width = rgbIP.getWidth();
		int height = rgbIP.getHeight();
		
		// Indexed [x][y], the layout setIntArray reads. A channel number outside 1 to 3 leaves
		// every entry 0.
		int[][]channel = new int[width][height];
		
		//get the color
		for (int i=0;i<width;i++)
			for (int j=0;j<height;j++)
			{
				int red = rgbIP.getColor(i,j).getRed();
				int green = rgbIP.getColor(i,j).getGreen();
				int blue = rgbIP.getColor(i,j).getBlue();
				
				//set the intArray for specific channel
				switch(nrChannel){
				case 1: channel[i][j] = red; break;
				case 2: channel[i][j] = green;break;
				case 3: channel[i][j] = blue; break;
				}
			}
		
		
		return channel;
	}
	
	
	public ImageProcessor getChannelProcessor(ImageProcessor ip, int nrChannel){
		// ip must be an RGB processor. The channel values are written into an 8-bit image of the
		// same size, one gray level a value.
		ImageProcessor singleChannelIP = new ByteProcessor(ip.getWidth(), ip.getHeight());
		
		singleChannelIP.setIntArray(getChannelIntArray(ip, nrChannel));
		
		
		
		TypeConverter aConvertor = new TypeConverter(singleChannelIP,true);
		
		return aConvertor.convertToByte().duplicate();
	}
	
	public ImageStack getChannelStack(ImageStack aStack, int nrChannel){
		ImageStack resultStack;
		
		resultStack = new ImageStack(aStack.getWidth(), aStack.getHeight());
		
		// Slices are numbered from 1 to getSize(). Each slice is copied, so the source stack is
		// never written.
		for (int i=1;i<=aStack.getSize();i++){
			ImageProcessor curIP = aStack.getProcessor(i).duplicate();
			
			resultStack.addSlice(i+"", getChannelProcessor(curIP,nrChannel));
		}
		
		
		return resultStack;
	}
	
	public ImagePlus getChannelImagePlus(ImagePlus aIPlus, int nrChannel){
		//get the color
		int width = aIPlus.getWidth();
		int height = aIPlus.getHeight();
		
		ByteProcessor bIP = new ByteProcessor(width,height);
		
		//get the color
		for (int i=0;i<width;i++)
			for (int j=0;j<height;j++)
			{
				// getPixel gives the RGB components in red, green, blue order, so channel 1 to 3
				// maps to index 0 to 2. Only the current slice is read.
				int[] color = aIPlus.getPixel(i, j);
								
				bIP.set(i, j, color[nrChannel-1]);
				IJ.showStatus(i+","+j+","+color[nrChannel-1]);
				
			}
		
		return new ImagePlus("",bIP);
	}
	
	//when input image is a color 
	public ImagePlus[] getChannelImagePlus(ImagePlus orgIPlus){
		ImagePlus[] resultIPlus;
		ImagePlus redIPlus, greenIPlus, blueIPlus;
		
		
		RGBStackSplitter splitter = new RGBStackSplitter();
		
		// split fills the red, green and blue stacks read below.
		splitter.split(orgIPlus.getStack(), true);
		
		redIPlus = new ImagePlus("red channel",splitter.red);
		
		greenIPlus = new ImagePlus("green channel",splitter.green);
		
		blueIPlus = new ImagePlus("blue channel",splitter.blue);
		
		resultIPlus = new ImagePlus[3];
		
		// Result order is fixed: index 0 red, 1 green, 2 blue.
		resultIPlus[0] = redIPlus;
		resultIPlus[1] = greenIPlus;
		resultIPlus[2] = blueIPlus;
		
		return resultIPlus;
	}
}
