/*
 * Applies 2D geometric transforms in registration: rotations in radians, uniform scaling and
 * shifts, to single points, point sets, labeled objects and images. The point methods build a 2x2
 * rotation matrix, optionally scaled, multiply it through aAlg and add a shift, and the array,
 * Vector, LabeledObject and image overloads call them once per element. The pixel-based image
 * methods send each nonzero source pixel forward to a truncated integer position in a new
 * ByteProcessor, and drop or clamp positions that fall off the canvas. The methods ending in J
 * leave rotation and shifting to ImageJ commands run on a copy. The cumulative methods apply rows
 * of parameters in order, with index 0 as an angle and indices 2 and 3 as a shift, each rotation
 * turning about the canvas centre.
 */
package DImage.Registration3D;

import DImage.Maths.LinearAlgebra;
import DImage.Maths.Statistics;
import DImage.MetaType.LabeledObject;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class AffineTransform {
	Statistics aStat=new Statistics();
	/**
	 * aAlg computes the 2x2 by 2x1 matrix products in rotate and transform; points are packed as
	 * column vectors to fit it.
	 */
	LinearAlgebra aAlg=new LinearAlgebra();
	
	public double[] translate(double[] coord,double[] translate){
		//translate a point with a 2d vector
		double[] result=new double[2];
		result[0]=coord[0]+translate[0];
		result[1]=coord[1]+translate[1];
		
		return result;
	}
	
	public double[] scale(double[] coord,double scale){
		//scale a point by a factor
		double[] result=new double[2];
		result[0]=coord[0]*scale;
		result[1]=coord[1]*scale;
		
		return result;
	}
	
	/**
	 * Rotates counter-clockwise in x-right/y-up terms; with image y pointing down it turns
	 * clockwise on screen. For example, (1,0) at PI/2 gives (cos, sin) = (0,1).
	 */
	public double[] rotate(double[] coord,double rotate){
		//rotate a point with an angle
		double[][] transform=new double[2][2];
		transform[0][0]=Math.cos(rotate);
		transform[0][1]=-Math.sin(rotate);
		transform[1][0]=Math.sin(rotate);
		transform[1][1]=Math.cos(rotate);
		
		double[][] vectorCoord=new double[2][1];
		vectorCoord[0][0]=coord[0];
		vectorCoord[1][0]=coord[1];
		
		double[][] vectorCoordHat=aAlg.product(transform, vectorCoord);
		double[] result=new double[2];
		result[0]=vectorCoordHat[0][0];
		result[1]=vectorCoordHat[1][0];
		
		return result;
	}
	
	/**
	 * params is read as {angle, scale, dx, dy}, the same row layout the other params arrays use.
	 */
	public double[] transform(double[] coord,double[] params){
		//rotate, scale and translate a point using the given parameters
		double rotate=params[0];
		double scale=params[1];
		double[] translate=new double[2];
		translate[0]=params[2];
		translate[1]=params[3];
		
		return transform(coord,rotate,scale,translate);
	}
	
	/**
	 * The scale is folded into the rotation matrix, so a point is rotated and scaled about the
	 * origin (0,0) first and then shifted.
	 */
	public double[] transform(double[] coord,double rotate,double scale,double[] translate){
		//rotate, scale and translate a point using given parameters
		double[] result;
		double[][] transform=new double[2][2];
		transform[0][0]=Math.cos(rotate)*scale;
		transform[0][1]=-Math.sin(rotate)*scale;
		transform[1][0]=Math.sin(rotate)*scale;
		transform[1][1]=Math.cos(rotate)*scale;
		
		double[][] vectorCoord=new double[2][1];
		vectorCoord[0][0]=coord[0];
		vectorCoord[1][0]=coord[1];
		
		double[][] vectorCoordHat=aAlg.product(transform, vectorCoord);
		result=new double[2];
		result[0]=vectorCoordHat[0][0]+translate[0];
		result[1]=vectorCoordHat[1][0]+translate[1];
		
		return result;
	}
	
	/**
	 * Works in place: rows of coord are overwritten and the same array is returned, so the
	 * caller's data changes. Only the first two entries of each row are used. scale and rotate
	 * below follow the same pattern.
	 */
	public double[][] translate(double[][] coord,double[] translate){
		
		for(int i=0;i<coord.length;i++){
			double[] curCoord=new double[2];
			curCoord[0]=coord[i][0];
			curCoord[1]=coord[i][1];
			curCoord=translate(curCoord,translate);
			coord[i][0]=curCoord[0];
			coord[i][1]=curCoord[1];
		}
		
		return coord;
	}
	
	public double[][] scale(double[][] coord,double scale){
		
		for(int i=0;i<coord.length;i++){
			double[] curCoord=new double[2];
			curCoord[0]=coord[i][0];
			curCoord[1]=coord[i][1];
			curCoord=scale(curCoord,scale);
			coord[i][0]=curCoord[0];
			coord[i][1]=curCoord[1];
		}
		
		return coord;
	}
	
	public double[][] rotate(double[][] coord,double rotate){

		
		for(int i=0;i<coord.length;i++){
			double[] curCoord=new double[2];
			curCoord[0]=coord[i][0];
			curCoord[1]=coord[i][1];
			curCoord=rotate(curCoord,rotate);
			coord[i][0]=curCoord[0];
			coord[i][1]=curCoord[1];
		}
		
		return coord;
	}
	
	/**
	 * Unlike the in-place overloads, this writes into a new array. Rotation and scaling act about
	 * the centroid of the input points, not about the origin. Example: points (0,0),(2,0) with
	 * params {0,2,1,0} map to (1,0),(5,0), mean (3,0); centring gives (-2,0),(2,0); adding the
	 * input centroid (1,0) gives (-1,0),(3,0); the final shift gives (0,0),(4,0).
	 */
	public double[][] transform(double[][] coord,double[] params){
		double[][] result=new double[coord.length][2];

		double meanX=0;
		double meanY=0;
		double orgX=0;
		double orgY=0;
		
		for(int i=0;i<coord.length;i++){
			double[] curCoord=new double[2];
			curCoord[0]=coord[i][0];
			curCoord[1]=coord[i][1];
			curCoord=transform(curCoord,params);
			result[i][0]=curCoord[0];
			result[i][1]=curCoord[1];
			
			orgX+=coord[i][0];
			orgY+=coord[i][1];
			
			meanX+=result[i][0];
			meanY+=result[i][1];
		}
		orgX/=coord.length;
		orgY/=coord.length;
		meanX/=coord.length;
		meanY/=coord.length;
		
		//center the transformed points at the origin
		double[] curTranslate=new double[2];
		curTranslate[0]=-meanX;
		curTranslate[1]=-meanY;
		result=translate(result,curTranslate);
		
		//move to the original centroid
		double[] orgTranslate=new double[2];
		orgTranslate[0]=orgX;
		orgTranslate[1]=orgY;
		result=translate(result,orgTranslate);
		
		//translate
		double[] finTranslate=new double[2];
		finTranslate[0]=params[2];
		finTranslate[1]=params[3];
		result=translate(result,finTranslate);
		
		return result;
	}
	
	/**
	 * Pixel coordinates are truncated toward zero by the int cast, so a shift of 0.7 moves nothing
	 * and -0.5 also lands on 0. Intensity and the object's metadata are passed to the new
	 * LabeledObject unchanged.
	 */
	public LabeledObject translate(LabeledObject aObj,double[] translate){
		int[][] binary=aObj.binary;
		int[] intensity=aObj.intensity;
		
		int[][] newBinary=new int[binary.length][2];
		for(int i=0;i<binary.length;i++){
			double[] curCoord=new double[2];
			curCoord[0]=binary[i][0];
			curCoord[1]=binary[i][1];
			
			double[] newCoord=translate(curCoord,translate);
			newBinary[i][0]=(int)newCoord[0];
			newBinary[i][1]=(int)newCoord[1];
		}
		
		return new LabeledObject(newBinary,intensity,aObj.objIndex,aObj.frameNr,aObj.sectionNr,aObj.imgWidth,aObj.imgHeight);
	}
	
	/**
	 * Like the translate overload, but each pixel is rotated and scaled about (0,0) before the
	 * shift. Distinct pixels can truncate onto the same position, and scaling up leaves gaps.
	 */
	public LabeledObject transform(LabeledObject aObj,double rotate,double scale,double[] translate){
		int[][] binary=aObj.binary;
		int[] intensity=aObj.intensity;
		
		int[][] newBinary=new int[binary.length][2];
		for(int i=0;i<binary.length;i++){
			double[] curCoord=new double[2];
			curCoord[0]=binary[i][0];
			curCoord[1]=binary[i][1];
			
			double[] newCoord=transform(curCoord,rotate,scale,translate);
			newBinary[i][0]=(int)newCoord[0];
			newBinary[i][1]=(int)newCoord[1];
		}
		
		return new LabeledObject(newBinary,intensity,aObj.objIndex,aObj.frameNr,aObj.sectionNr,aObj.imgWidth,aObj.imgHeight);
	}
	
	/**
	 * Uses the AWT transform: rotate about (width/2, height/2) followed by translate concatenates
	 * so that a pixel is shifted first and then rotated about the centre. Only params 0, 2 and 3
	 * are read. Both buffers are 8-bit indexed and the same size as the source, so content turned
	 * outside the frame is cut off.
	 */
	public Image transform(Image image,double[] params){
		int width=image.getWidth(null);
		int height=image.getHeight(null);
		
		java.awt.geom.AffineTransform aFT=new java.awt.geom.AffineTransform();
		aFT.rotate(params[0], width/2, height/2);
		aFT.translate(params[2], params[3]);
		AffineTransformOp aFTop=new AffineTransformOp(aFT,null);
		BufferedImage bufferedImage=new BufferedImage(width, height,BufferedImage.TYPE_BYTE_INDEXED);
		Graphics2D bufImageGraphics = bufferedImage.createGraphics();
		bufImageGraphics.drawImage(image, 0, 0, null);
		BufferedImage dest=new BufferedImage(width, height,BufferedImage.TYPE_BYTE_INDEXED);
		aFTop.filter(bufferedImage, dest);
		
		Image newImage=Toolkit.getDefaultToolkit().createImage(dest.getSource());
		
		return newImage;
	}
	
	/**
	 * Works on a duplicate of the processor so aIP's pixels are not touched. The AWT result is
	 * converted to 8-bit without scaling and wrapped in a fresh ImagePlus.
	 */
	public ImagePlus transform(ImagePlus aIP,double[] params){
		ImagePlus tempIPlus=new ImagePlus();
		tempIPlus.setProcessor(aIP.getTitle(), aIP.getProcessor().duplicate());
		Image orgImage=tempIPlus.getImage();
		Image newImage=transform(orgImage,params);
		ImagePlus newImagePlus=new ImagePlus();
		newImagePlus.setImage(newImage);
		ImageProcessor bIP=newImagePlus.getProcessor().convertToByte(false);
		ImagePlus aIPlus=new ImagePlus();
		aIPlus.setProcessor(newImagePlus.getTitle(), bIP);
		
		return aIPlus;
	}
	
	/**
	 * Wraps a duplicate of aIP in an ImagePlus so the ImagePlus overload can run, then returns
	 * only the processor.
	 */
	public ImageProcessor transform(ImageProcessor aIP,double[] params){
		ImagePlus aIPlus=new ImagePlus();
		aIPlus.setProcessor("", aIP.duplicate());
		
		ImagePlus bIPlus=transform(aIPlus,params);
		
		return bIPlus.getProcessor();
	}
	
	/**
	 * Shifts the point so (newOrgX,newOrgY) becomes the origin, rotates, then shifts back, giving
	 * a rotation about that centre.
	 */
	public double[] centerBasedRotate(double[] coord,double rotate,double newOrgX,double newOrgY){
		double[] newCoord=new double[2];
		newCoord[0]=coord[0]-newOrgX;
		newCoord[1]=coord[1]-newOrgY;
		newCoord=rotate(newCoord,rotate);
		newCoord[0]=newCoord[0]+newOrgX;
		newCoord[1]=newCoord[1]+newOrgY;
		
		return newCoord;
	}

	/**
	 * Each element must be an int[] of at least two entries; the output Vector holds double[]
	 * points in the same order.
	 */
	public Vector centerBasedRotate(Vector coords,double rotate,double newOrgX,double newOrgY){
		Vector newpoints=new Vector();
		
		for(int i=0;i<coords.size();i++){
			int[] tempCoord=(int[])coords.elementAt(i);
			double[] coord={tempCoord[0],tempCoord[1]};
			double[] newCoord=centerBasedRotate(coord,rotate,newOrgX,newOrgY);
			newpoints.add(newCoord);
		}
		
		return newpoints;
	}
	
	/**
	 * Forward nearest-neighbour mapping: each source pixel is written to its truncated scaled
	 * position. When scaling up, target pixels that no source pixel reaches stay 0. For example,
	 * xScale 2 on width 10 gives width 20 with only even columns written. When scaling down, later
	 * source pixels overwrite earlier ones at the same spot.
	 */
	public ImageProcessor scale(ImageProcessor aIP,double xScale,double yScale){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		int nWidth=(int)(width*xScale);
		int nHeight=(int)(height*yScale);
		ByteProcessor bIP=new ByteProcessor(nWidth,nHeight);
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				int nX=(int)(i*xScale);
				int nY=(int)(j*yScale);
				if(nX<0 || nX>=nWidth || nY<0 || nY>=nHeight)
					continue;
				bIP.set(nX, nY, aIP.get(i, j));
			}
		}
		return bIP;
	}
	
	public double[][] centerBasedRotate(double[][] coords,double rotate,double newOrgX,double newOrgY){
		double[][] newCoords=new double[coords.length][2];
		
		for(int i=0;i<coords.length;i++){
			newCoords[i]=centerBasedRotate(coords[i],rotate, newOrgX, newOrgY);
		}
		
		return newCoords;
	}
	
	/**
	 * Zero pixels are treated as background and skipped. Rotated positions are truncated and those
	 * off the canvas are dropped. When two pixels land on one position, the one visited later in
	 * the column-by-column scan wins.
	 */
	public ImageProcessor centerBasedRotate(ImageProcessor aIP,double rotate,double newOrgX,double newOrgY){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		ByteProcessor bIP=new ByteProcessor(width,height);
		
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				if(aIP.get(i, j)==0)
					continue;
				double[] curCoord={i,j};
				curCoord=centerBasedRotate(curCoord,rotate,newOrgX, newOrgY);
				int newX=(int)curCoord[0];
				int newY=(int)curCoord[1];
				if(newX<0 || newY<0 || newX>=width || newY>=height)
					continue;
				bIP.set(newX, newY, aIP.get(i, j));
			}
		}
		
		return bIP;
	}
	
	/**
	 * Same forward mapping as the rotation overload, with only a shift. Fractional shifts are
	 * truncated per pixel after adding.
	 */
	public ImageProcessor translate(ImageProcessor aIP,double[] translate){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		ByteProcessor bIP=new ByteProcessor(width,height);
		
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				if(aIP.get(i, j)==0)
					continue;
				double[] curCoord={i,j};
				curCoord=translate(curCoord,translate);
				int newX=(int)curCoord[0];
				int newY=(int)curCoord[1];
				if(newX<0 || newY<0 || newX>=width || newY>=height)
					continue;
				bIP.set(newX, newY, aIP.get(i, j));
			}
		}
		
		return bIP;
	}
	
	/**
	 * Points that land off the width-by-height canvas are dropped, so the result can be shorter
	 * than coords and its rows no longer line up by index with the input. Kept points are
	 * truncated to whole numbers.
	 */
	public double[][] centerBasedRigidTransform(double[][] coords,double[] params,int width,int height,double newOrgX,double newOrgY){
		Vector resultVec=new Vector();
		
		for(int i=0;i<coords.length;i++){
			double[] curCoord=coords[i];
			
			curCoord=centerBasedRotate(curCoord,params[0],newOrgX,newOrgY);
			
			int newX=(int)(curCoord[0]+params[2]);
			int newY=(int)(curCoord[1]+params[3]);
			
			if(newX<0 || newY<0 || newX>=width || newY>=height)
				continue;
			
			double[] newCoords={newX,newY};
			resultVec.add(newCoords);
		}
		
		double[][] result=new double[resultVec.size()][2];
		
		for(int i=0;i<resultVec.size();i++){
			result[i]=(double[])resultVec.elementAt(i);
		}
		
		return result;
	}
	
	/**
	 * Pixel version of the method above: rotate each nonzero pixel about (newOrgX,newOrgY), add
	 * params 2 and 3, truncate, and keep it only if it stays on the canvas.
	 */
	public ImageProcessor centerBasedRigidTransform(ImageProcessor aIP,double[] params,double newOrgX,double newOrgY){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		ByteProcessor bIP=new ByteProcessor(width,height);
		
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				if(aIP.get(i, j)==0)
					continue;
				double[] curCoord={i,j};
				curCoord=centerBasedRotate(curCoord,params[0],newOrgX,newOrgY);
				
				int newX=(int)(curCoord[0]+params[2]);
				int newY=(int)(curCoord[1]+params[3]);
				if(newX<0 || newY<0 || newX>=width || newY>=height)
					continue;
				
				bIP.set(newX, newY, aIP.get(i, j));
			}
		}
		
		return bIP;
	}
	
	/**
	 * Applies each parameter row in turn: a rotation about the integer centre (width/2, height/2),
	 * then the row's shift. With width 101 the centre x is 50. Rows are composed in array order,
	 * so row 0 acts first.
	 */
	public double[] cumTransform(double[] coords,double[][] params,int width,int height){
		double[] result=new double[2];
		result[0]=coords[0];
		result[1]=coords[1];
		
		for(int i=0;i<params.length;i++){
			double[] curParams=params[i];
			result=centerBasedRotate(result,curParams[0],width/2,height/2);
			result[0]=result[0]+curParams[2];
			result[1]=result[1]+curParams[3];
		}
		
		return result;
	}

	/**
	 * Edge-map version of the cumulative transform. Each row rotates with gap filling and then
	 * shifts, with shifts truncated to int.
	 */
	public ImageProcessor cumEdgeTransform(ImageProcessor aIP,double[][] params){
		ImageProcessor bIP=aIP.duplicate();
		
		for(int i=0;i<params.length;i++){
			double[] curParams=params[i];
			bIP=edgeRotateInterplot(bIP, curParams[0]);
			bIP=edgeShift(bIP,(int)curParams[2],(int)curParams[3]);
		}
		
		return bIP;
	}
	
	public ImagePlus cumTransform(ImagePlus aIPlus,double[][] params){
		return new ImagePlus(aIPlus.getTitle(),cumTransform(aIPlus.getStack(),params));
	}
	
	/**
	 * Slice i (1-based) gets the first i parameter rows, so later slices take on every earlier
	 * step. params must therefore have at least as many rows as the stack has slices. Each slice
	 * is duplicated before mapping, and the progress bar shows the fraction done.
	 */
	public ImageStack cumTransform(ImageStack aStack,double[][] params){
		int width=aStack.getWidth();
		int height=aStack.getHeight();
		
		ImageStack bStack=new ImageStack(width,height);
		
		for(int i=1;i<=aStack.getSize();i++){
			IJ.showProgress((double)(i-1)/aStack.getSize());
			double[][] curParams=new double[i][params[0].length];
			for(int j=0;j<i;j++){
				curParams[j]=params[j];
			}
			ImageProcessor bIP=aStack.getProcessor(i).duplicate();
			bIP=cumTransform(bIP,curParams);
			bStack.addSlice(i+"", bIP);
		}
		
		return bStack;
	}

	/**
	 * Forward mapping of every nonzero pixel through all rows of params. Positions off the canvas
	 * are dropped, and unreached pixels stay 0 in the new byte image.
	 */
	public ImageProcessor cumTransform(ImageProcessor aIP,double[][] params){
		int width=aIP.getWidth();
		int height=aIP.getHeight();		
		ByteProcessor bIP=new ByteProcessor(width,height);
		
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				int curInt=aIP.get(i, j);
				if(curInt==0)
					continue;
				
				double[] curCoord={i,j};
				curCoord=cumTransform(curCoord,params,width,height);
				int newX=(int)curCoord[0];
				int newY=(int)curCoord[1];
				
				if(newX<0 || newX>=width || newY<0 || newY>=height)
					continue;
				
				bIP.set(newX, newY, curInt);
			}
		}
		
		return bIP;
	}
	
	/**
	 * Rotates about the integer canvas centre, then adds the shift (xs, ys) unrounded.
	 */
	public double[] rigidTransform(double[] coord,double rotate,double xs,double ys,int width,int height){
		double[] newCoord=centerBasedRotate(coord,rotate,width/2,height/2);
		newCoord[0]+=xs;
		newCoord[1]+=ys;
		
		return newCoord;
	}
	
	/**
	 * Skips zero pixels, truncates the mapped position and drops it if it leaves the canvas, as
	 * the other pixel-based mappers do.
	 */
	public ImageProcessor rigidTransform(ImageProcessor aIP,double rotate,double xs,double ys){
		int width=aIP.getWidth();
		int height=aIP.getHeight();		
		ByteProcessor bIP=new ByteProcessor(width,height);
		
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				int curInt=aIP.get(i, j);
				
				double[] curCoord={i,j};
				if(curInt==0)
					continue;
				
				double[] newCoord=rigidTransform(curCoord,rotate,xs,ys,width,height);
				int newX=(int)newCoord[0];
				int newY=(int)newCoord[1];
				
				if(newX<0 || newX>=width || newY<0 || newY>=height)
					continue;
				
				bIP.set(newX, newY, curInt);
			}
		}
		
		return bIP;
	}
	
	/**
	 * Each ImageJ rotation uses enlarge, so the canvas grows at every step. The running shift is
	 * rotated by the step's angle and the new shift is added. The total is
	 * applied once, then the canvas is cut back to the input size around the centre.
	 */
	public ImagePlus cumRigidTransformJ(ImagePlus aIPlus,double[][] params){
		UtilityFunction aUF=new UtilityFunction();
		ImagePlus bIPlus=aUF.DuplicateImagePlus(aIPlus);
		
		double[] trans={0,0};
		for(int i=0;i<params.length;i++){
			// ImageJ's rotate command takes degrees, while params hold radians.
			double angle=Math.toDegrees(params[i][0]);
			int curX=(int)params[i][2];
			int curY=(int)params[i][3];
			
			if(i>0){
				// a shift is a vector, so it turns about the origin
				double[] temp=rotate(trans, params[i][0]);
				trans[0]=temp[0]+curX;
				trans[1]=temp[1]+curY;
			}
			else{
				trans[0]=curX;
				trans[1]=curY;
			}
			
			IJ.run(bIPlus, "Arbitrarily...", "angle="+angle+" grid=1 interpolate fill enlarge");
		}
		// The accumulated shift is truncated to whole pixels only here, so fractions carried
		// between steps are kept until the end.
		IJ.run(bIPlus,"Translate...", "x="+(int)trans[0]+" y="+(int)trans[1]);
		IJ.run(bIPlus,"Canvas Size...","width="+aIPlus.getWidth()+" height="+aIPlus.getHeight()+" position=Center");
		
		return bIPlus;
	}
	
	/**
	 * Runs on the ImagePlus returned by DuplicateImagePlus rather than on aIPlus.
	 */
	public ImagePlus translateTransformJ(ImagePlus aIPlus,int xShift,int yShift){
		UtilityFunction aUF=new UtilityFunction();
		ImagePlus bIPlus=aUF.DuplicateImagePlus(aIPlus);

		IJ.run(bIPlus,"Translate...", "x="+xShift+" y="+yShift);
		
		return bIPlus;
	}
	
	/**
	 * angle is in radians and converted for ImageJ. Without the enlarge option, unlike
	 * cumRigidTransformJ, the canvas keeps its size, so corners turned outside it are cut.
	 */
	public ImagePlus rotateTransformJ(ImagePlus aIPlus,double angle){
		UtilityFunction aUF=new UtilityFunction();
		ImagePlus bIPlus=aUF.DuplicateImagePlus(aIPlus);

		double deg=Math.toDegrees(angle);
		IJ.run(bIPlus, "Arbitrarily...", "angle="+deg+" grid=1 interpolate fill");
		
		return bIPlus;
	}
	
	/**
	 * Rotation is applied before the shift, so the shift is in the rotated image's frame and is
	 * not itself rotated.
	 */
	public ImagePlus rigidTransformJ(ImagePlus aIPlus,double angle,int xShift,int yShift){
		UtilityFunction aUF=new UtilityFunction();
		ImagePlus bIPlus=aUF.DuplicateImagePlus(aIPlus);

		bIPlus=rotateTransformJ(bIPlus,angle);
		bIPlus=translateTransformJ(bIPlus,xShift,yShift);
		
		return bIPlus;
	}
	
	/**
	 * deg is passed on to rotate, which uses it as radians. For each edge pixel (value 255), its
	 * 255-valued 3x3 neighbours are rotated about the centre and clamped to the canvas, and line
	 * segments are drawn between every pair of them. Isolated rotated points are joined this way,
	 * and ImageJ's Skeletonize then thins the drawn bands back to about one pixel.
	 */
	public ImageProcessor edgeRotateInterplot(ImageProcessor aIP,double deg){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		
		ByteProcessor bIP=new ByteProcessor(width, height);
		
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				if(aIP.get(i, j)!=255)
					continue;
				
				Vector allcoord=new Vector();
				for(int m=i-1;m<=i+1;m++)
					for(int n=j-1;n<=j+1;n++){
						if(m<0 || m>=width || n<0 || n>=height || aIP.get(m, n)!=255)
							continue;
						double[] curCoord={m,n};
						// The neighbourhood includes the pixel itself, so a lone edge pixel yields
						// one point and no segment.
						double[] newCoord=centerBasedRotate(curCoord,deg,width/2,height/2);
						
						newCoord[0]=Math.max(newCoord[0],0);
						newCoord[0]=Math.min(newCoord[0],width-1);
						newCoord[1]=Math.max(newCoord[1],0);
						newCoord[1]=Math.min(newCoord[1],height-1);
						
						if(newCoord[0]<0 || newCoord[0]>=width || newCoord[1]<0 || newCoord[1]>=height||Double.isNaN(newCoord[0])||Double.isNaN(newCoord[1]) )
							continue;
						
						allcoord.add(newCoord);
					}

				for(int z=0;z<allcoord.size();z++){
					double[] curCoord=(double[])allcoord.elementAt(z);
					for(int k=0;k<allcoord.size();k++){
						double[] nextCoord=(double[])allcoord.elementAt(k);
						// Pairs with equal x give an infinite or NaN slope and are skipped, so a
						// segment is only drawn between points whose x differs.
						double b1=(nextCoord[1]-curCoord[1])/(nextCoord[0]-curCoord[0]);
						double b0=curCoord[1]-curCoord[0]*b1;
						
						if(Double.isNaN(b1)||Double.isInfinite(b1))
							continue;
						
						// x is sampled in steps of 0.1, dense enough that a slope up to about 10
						// marks each row it crosses. Truncated positions are clamped to the
						// border.
						for(double xx=Math.min(curCoord[0],nextCoord[0]);xx<=Math.max(curCoord[0],nextCoord[0]);xx+=0.1){
							double newY=b1*xx+b0;
							int dx=(int)(xx);
							int dy=(int)(newY);
							if(Double.isNaN(dx)||Double.isNaN(dy))
								continue;
							dx=Math.max(dx, 0);
							dx=Math.min(dx, width-1);
							dy=Math.max(dy, 0);
							dy=Math.min(dy, height-1);
							if(dx<0 || dx>=width || dy<0 || dy>=height)
								continue;
							bIP.set(dx, dy, 255);
						}
					}
				}
				
			}
		}
		ImagePlus dIPlus=new ImagePlus("",bIP);
		IJ.run(dIPlus, "Skeletonize", "");
		
		return dIPlus.getProcessor();
	}
	
	/**
	 * Rotation with gap filling comes first and the integer shift second; swapping them would move
	 * edges by a different amount.
	 */
	public ImageProcessor edgeTransform(ImageProcessor aIP,double deg,int xShift,int yShift){
		ImageProcessor bIP=aIP.duplicate();
		bIP=edgeRotateInterplot(bIP,deg);
		bIP=edgeShift(bIP,xShift,yShift);
		
		return bIP;
	}
	
	/**
	 * deg is used as radians. Only 255 pixels are copied. Positions are rounded and clamped, so
	 * pixels that rotate off the canvas pile up on the nearest border row or column instead of
	 * being dropped.
	 */
	public ImageProcessor edgeRotate(ImageProcessor aIP,double deg){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		
		ByteProcessor bIP=new ByteProcessor(width, height);
		
		for(int i=0;i<width;i++)
			for(int j=0;j<height;j++){
				double[] coord={i,j};
				coord=centerBasedRotate(coord,deg,width/2,height/2);
				coord[0]=Math.round(coord[0]);
				coord[1]=Math.round(coord[1]);
				
				coord[0]=Math.max(coord[0],0);
				coord[0]=Math.min(coord[0],width-1);
				coord[1]=Math.max(coord[1],0);
				coord[1]=Math.min(coord[1],height-1);
				
				if(aIP.get(i, j)==255)
					bIP.set((int)coord[0],(int)coord[1],255);
			}
		return bIP;
	}
	
	/**
	 * Clamps instead of dropping. With width 100, x=98 and xShift 5, the pixel ends on column 99,
	 * so edges pushed out collect along the border.
	 */
	public ImageProcessor edgeShift(ImageProcessor aIP,int xShift,int yShift){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		
		ByteProcessor bIP=new ByteProcessor(width, height);
		
		for(int i=0;i<width;i++)
			for(int j=0;j<height;j++){
				double[] coord={i+xShift,j+yShift};
				coord[0]=Math.round(coord[0]);
				coord[1]=Math.round(coord[1]);
				
				coord[0]=Math.max(coord[0],0);
				coord[0]=Math.min(coord[0],width-1);
				coord[1]=Math.max(coord[1],0);
				coord[1]=Math.min(coord[1],height-1);
				
				if(aIP.get(i, j)==255)
					bIP.set((int)coord[0],(int)coord[1],255);
			}
		return bIP;
	}
	
	/**
	 * Every pixel, zeros included, is rotated forward with truncation. The holes this leaves are
	 * then filled by interpolation.
	 */
	public ImageProcessor rotateInter(ImageProcessor aIP,double deg){
		int width=aIP.getWidth();
		int height=aIP.getHeight();		
		ByteProcessor bIP=new ByteProcessor(width,height);
		
		for(int i=0;i<width;i++){
			for(int j=0;j<height;j++){
				double[] curCoord={i,j};
				double[] newCoord=centerBasedRotate(curCoord, deg, width/2, height/2);
				int newX=(int)newCoord[0];
				int newY=(int)newCoord[1];
				
				if(newX<0||newX>=width||newY<0||newY>=height)
					continue;
				bIP.set(newX, newY, aIP.get(i, j));
			}
		}
		
		return interpolation(bIP);
	}
	
	/**
	 * Fills each zero pixel from its neighbours along the direction that sobelWeightDirection
	 * reports. bIP is updated in place during the column-by-column scan, so values filled earlier
	 * feed into later ones.
	 */
	public ImageProcessor interpolation(ImageProcessor aIP){
		int width=aIP.getWidth();
		int height=aIP.getHeight();
		
		ImageProcessor bIP=aIP.duplicate();
		
		for(int i=0;i<width;i++)
			for(int j=0;j<height;j++){
				if(bIP.get(i, j)!=0)
					continue;
				// Neighbours off the canvas stay 0 in this grid. The first index is the x offset
				// and the second the y offset.
				double[][] neighbor=new double[3][3];
				double bc=0;
				for(int m=i-1;m<=i+1;m++){
					for(int n=j-1;n<=j+1;n++){
						if(m<0||m>=width||n<0||n>=height)
							continue;
						neighbor[m-i+1][n-j+1]=bIP.get(m, n);
					}
				}
				
				double angle=sobelWeightDirection(neighbor);
				
				// For a non-NaN direction one of these four branches applies. Each averages the
				// two opposite neighbours, with integer division, but only for interior pixels; a
				// zero pixel on the border is left at 0.
				if(angle==Math.PI/4)
					if(i-1>=0 && j+1<height && i+1<width && j-1>=0)
					bIP.set(i, j, (bIP.get(i-1, j+1)+bIP.get(i+1, j-1))/2);
				if(angle==-Math.PI/4)
					if(i-1>=0 && j+1<height && i+1<width && j-1>=0)
					bIP.set(i, j, (bIP.get(i+1, j+1)+bIP.get(i-1, j-1))/2);
				// Angle 0 averages the pixels above and below, and PI/2 averages left and right.
				if(angle==0)
					if(i-1>=0 && j+1<height && i+1<width && j-1>=0)
					bIP.set(i, j, (bIP.get(i, j+1)+bIP.get(i, j-1))/2);
				if(angle==Math.PI/2)
					if(i-1>=0 && j+1<height && i+1<width && j-1>=0)
					bIP.set(i, j, (bIP.get(i+1, j)+bIP.get(i-1, j))/2);
				if(angle==0 || angle==Math.PI/2 || angle==Math.PI/4 || angle==-Math.PI/4)
					continue;
				
				//average of the diagonal neighbours
				double interValue=0;
				double interCounter=0;
				for(int m=i-1;m<=i+1;m++)
					for(int n=j-1;n<=j+1;n++){
						if(m<0||m>=width||n<0||n>=height)
							continue;
						if(m==i || n==j)
							continue;						
						interValue+=bIP.get(m, n);
						interCounter++;
					}
					
				bIP.set(i,j,(int)(interValue/interCounter));
			}
		
		return bIP;
	}
	
	/**
	 * Sums the 3x3 grid against two Sobel-style kernels, with the first index taken as the x
	 * offset as interpolation fills it, and snaps atan(y/x) to one of four directions.
	 */
	public double sobelWeightDirection(double[][] neighbor){
		double y=0,x=0;
		
		double[][] gy= new double[3][3];
		          gy[0][0]= 1;
		          gy[0][1]= 2;
		          gy[0][2]= 1;
		          
		          gy[1][0]=0;
		          gy[1][1]=0;
		          gy[1][2]=0;
		          
		          gy[2][0]=-1;
		          gy[2][1]=-2;
		          gy[2][2]=-1;
		          
		double[][] gx= new double[3][3];
		          gx[0][0]= 1;
		          gx[0][1]= 0;
		          gx[0][2]= -1;
		          
		          gx[1][0]=2;
		          gx[1][1]=0;
		          gx[1][2]=-2;
		          
		          gx[2][0]=1;
		          gx[2][1]=0;
		          gx[2][2]=-1;
		          
		for(int i=0;i<3;i++)
			for(int j=0;j<3;j++){
				y+=neighbor[i][j]*gy[i][j];
				x+=neighbor[i][j]*gx[i][j];
			}

		// x=0 with y nonzero gives an infinite ratio, and atan maps that to plus or minus PI/2.
		// Only 0/0 yields NaN here.
		double deg=Math.atan(y/x);
		
		if(Double.isNaN(deg))
			return Double.NaN;
		if(Double.isInfinite(deg))
			return Double.NaN;
		// Negative angles snap to -PI/4 or, when nearer -PI/2, to PI/2, which is the same line
		// direction. For example, -1.0 is 0.215 from -PI/4 and 0.571 from -PI/2, so it gives
		// -PI/4.
		if(deg<0){
			if(Math.abs(deg+Math.PI/4)<Math.abs(deg+Math.PI/2))
				return -Math.PI/4;
			else if(Math.abs(deg+Math.PI/4)>=Math.abs(deg+Math.PI/2))
				return Math.PI/2;
		}
		// Positive angles snap to PI/4 or PI/2. For example, 0.2 gives PI/4. Only an angle of
		// exactly 0 reaches the final return and comes back as 0.
		if(deg>0){
			if(Math.abs(Math.PI/4-deg)<Math.abs(Math.PI/2-deg))
				return Math.PI/4;
			else if(Math.abs(Math.PI/4-deg)>=Math.abs(Math.PI/2-deg))
				return Math.PI/2;
		}
		
		return deg;
	}
}
