/*
 * Static helpers built on ImageJ: a per-slice maxima segmentation, a copy of ROI pixels into an
 * 8-bit stack, and export of ResultsTable data as comma-separated text, a double array or UTF-8
 * files. They also write option and file lists, and turn labeled-object masks into tables. Each
 * String-path overload opens a FileOutputStream and hands it to the matching stream overload,
 * which writes UTF-8 text and closes the stream. Errors are printed to standard output, not
 * thrown. Labels are saved by building a table with saveLabelingAsTable and writing it with
 * saveResultTable.
 */
package DImage.Utility;

import DImage.MetaType.LabeledObject;
import DImage.MetaType.Option;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.MaximumFinder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class DJ{
	/*
	 * A compilation of functions used to help interact with
	 * ImageJ data format.
	 */

	/*
	 * 
	 * Image Processor Section
	 */
	
	
	
	public static ImagePlus  stackUpMaximaMap(ImagePlus orgIPlus, double noiseLevel){
		MaximumFinder aMaxFinder;
		ImagePlus resultIPlus;
		ByteProcessor bIP;
		ImageStack resultStack;
		
		//Size of original 
		int width = orgIPlus.getWidth();
		int height = orgIPlus.getHeight();
		
		aMaxFinder = new MaximumFinder();
		
		resultStack = new ImageStack(width, height);
		
		// Each slice is processed on its own, so the output has as many slices as the input,
		// labelled "1", "2" and so on. With SEGMENTED output each result is an 8-bit segmentation
		// map, and noiseLevel serves as the prominence tolerance.
		for (int i=1;i<=orgIPlus.getStack().getSize();i++){
			bIP = aMaxFinder.findMaxima(orgIPlus.getStack().getProcessor(i), noiseLevel, ImageProcessor.NO_THRESHOLD, MaximumFinder.SEGMENTED, false, false);
			resultStack.addSlice(i+"", bIP);
		}
		
		
		resultIPlus =  new ImagePlus("Maxima Stack", resultStack);
		
		return resultIPlus;
	}

	
		
	public static ImagePlus RoiToImage(Roi curRoi, ImagePlus aIPlus){
		/*
		 * Copy the pixels inside the ROI of every slice into a new 8-bit stack
		 */

		int width = aIPlus.getWidth();
		int height=aIPlus.getHeight();

		ImageStack aStack = aIPlus.getStack();

		ImageStack bStack = new ImageStack(width,height);

		// Pixels outside the ROI are left at 0. The same ROI test is applied to every slice, and
		// the title is kept.
		for (int z=1;z<=aStack.getSize();z++){
			ByteProcessor curIP = new ByteProcessor(width,height);

			for (int i=0;i<width;i++)//x direction
				for (int j=0;j<height;j++)//y direction
					if (curRoi.contains(i, j))
						curIP.set(i, j, aStack.getProcessor(z).get(i, j)); //(i,j)


			bStack.addSlice(z+"", curIP);
		}


		return new ImagePlus(aIPlus.getTitle(),bStack);
	}

	
	/*
	 * Below is the result tasks
	 * 
	 * 
	 */
	
	
	 public static String toHeader(ResultsTable rt){
		 // This adds a row to the caller's table before the headings are read, so the table is
		 // changed as a side effect.
		 rt.incrementCounter();
		 
		  	String result="";
			try{
				String header="";

				// Headings are taken from column 1 up to the last column, comma-joined with no
				// trailing comma.
				for (int j=1;j<=rt.getLastColumn();j++){
					if (j!=rt.getLastColumn())
						header += rt.getColumnHeading(j)+",";
					else 
						header += rt.getColumnHeading(j);
				}
					
				
			    result += header+"\n";
				
			}
			catch (Exception e){
			    System.out.println(e.toString());
			}
			
			return result;
		}
		
		public static String toString(ResultsTable rt){
			
			
			String result="";
		  	try{
		  				
					// Each row becomes one line of comma-separated values from columns 1 to the
					// last column, and the progress bar moves from i/n to (i+1)/n.
					for (int i=0;i<rt.getCounter();i++){
						
						IJ.showProgress(i/(double)rt.getCounter());
						String curStr = "";
						
							for (int j=1;j<=rt.getLastColumn();j++){
								if (j!=rt.getLastColumn())
									curStr += rt.getValue(j, i)+",";
								else 
									curStr += rt.getValue(j, i);
							}
							
						result += curStr+"\n";
						IJ.showProgress((i+1)/(double)rt.getCounter());
							
					}
					
			}
			catch (Exception e){
			    System.out.println(e.toString());
			}
			
			return result;
		}
		
	
		
		/**
		 * Convert the results table to an double array
		 * */

		
		public static double [][] toDoubleArray(ResultsTable rt){
			
			// Column j of the table lands at index j-1, so column 0 is not included. An empty
			// table gives a zero-row array.
			double[][] result = new double[rt.getCounter()][rt.getLastColumn()];
			
			for (int i=0;i<rt.getCounter();i++){
					
					IJ.showProgress(i/(double)rt.getCounter());
								
					String curStr = "";
						
					for (int j=1;j<=rt.getLastColumn();j++){
							
						result[i][j-1] =  rt.getValue(j, i);
						
					}
						
						IJ.showProgress((i+1)/(double)rt.getCounter());
				}
			
			return result;
		}
		
	/*
	 * Save the result headers 
	 * */
	 
		public static void saveResultHeader(OutputStream os,ResultsTable rt){
			
			try{
				OutputStreamWriter out = new OutputStreamWriter(os,"UTF-8");
				
				String header="";

				// Unlike toHeader, this loop starts at column 0.
				for (int j=0;j<=rt.getLastColumn();j++){
					if (j!=rt.getLastColumn())
						header += rt.getColumnHeading(j)+",";
					else 
						header += rt.getColumnHeading(j);
				}
					
				
				out.write(header+"\n");
				
				// Closing the writer also closes the caller's stream, so that stream can't be
				// written to afterwards.
				out.close();
				os.close();
			}
			catch (Exception e){
			    System.out.println(e.toString());
			}
			
		}
		
		
		
		public static void saveUsedFileList(OutputStream os, ArrayList<String> usedfiles){
			try{
				// One line per entry, in list order. An empty list produces an empty file.
				OutputStreamWriter out=new OutputStreamWriter(os,"UTF-8");
				
				for (int i=0;i<usedfiles.size();i++){
					String curStr = usedfiles.get(i);
					
					out.write(curStr+"\n");
					
				}
				
				out.close();
				os.close();
				
			}
			catch (Exception e){
			    System.out.println(e.toString());
			}
			
		}
		public static void saveUsedFileList(String outpath, ArrayList<String> usedfiles){
			try{
				FileOutputStream fos;
				
				// If the file can't be opened, the exception is printed and nothing is written.
				fos=new FileOutputStream(outpath);
				
				saveUsedFileList(fos, usedfiles);
			}
			catch (Exception e){
			    System.out.println(e.toString());
			}
			
		}
			
	 public static void saveResultHeader(String outpath,ResultsTable rt){
		 try{
			 	FileOutputStream fos;
			 	 
				
				fos=new FileOutputStream(outpath);
				
				saveResultHeader(fos, rt);
		 	 }
			catch (Exception e){
			    System.out.println(e.toString());
			} 
		}
	
	 
	/*
	 * Save the result table
	 * 
	 * */
	 
		public static void saveResultTable(OutputStream os, ResultsTable rt){
			
			try{
				OutputStreamWriter out = new OutputStreamWriter(os,"UTF-8");
				
				for (int i=0;i<rt.getCounter();i++){
					
					IJ.showProgress(i/(double)rt.getCounter());
					String curStr = "";
					
						// Columns 0 through the last column are written, so a table whose data
						// starts at column 1 gets a leading 0.0 field on every row.
						for (int j=0;j<=rt.getLastColumn();j++){
							double curvalue=rt.columnExists(j) ? rt.getValueAsDouble(j, i) : 0.0;
							
							// Undefined columns, infinite and NaN cells are written as 0.0, so
							// every field parses as a plain number.
							if (Double.isInfinite(curvalue))
								curvalue = 0.0;
							if (Double.isNaN(curvalue))
								curvalue=0.0;
							
							
							
							if (j!=rt.getLastColumn())
								curStr += curvalue+",";
							else 
								curStr += curvalue;
						}
						
						out.write(curStr+"\n");
						
						IJ.showProgress((i+1)/(double)rt.getCounter());
				}
				
				out.close();
				os.close();
			}
			catch (Exception e){
			    System.out.println(e.toString());
			}
			
		}
		
		
		public static void saveResultTable(String outpath,ResultsTable rt){
			
			
		 try{
			 	FileOutputStream fos;
			 	 
				
				fos=new FileOutputStream(outpath);
				
				saveResultTable(fos, rt);
		 	 }
			catch (Exception e){
			    System.out.println(e.toString());
			} 
		 
				
			
			
		}
	

	/**
	 * Save the options as a property/value table 
	 * 
	 */
		
		public static void saveParamTable(OutputStream os, Option[] options){
			
			try{
				
				OutputStreamWriter out = new OutputStreamWriter(os,"UTF-8");
				
				String curStr;
				
				String header = "Property:\tValue";
				
				out.write(header+"\n");
				
				
				for (int i=0;i<options.length;i++){
					// Each line has the form "name:\tvalue", under a "Property:\tValue" header
					// line.
					curStr = options[i].propName+":\t"+options[i].propValue;
					
					out.write(curStr+"\n");
					
					IJ.showProgress((i+1)/(double)options.length);
				}
				
				
				out.close();
				os.close();
				
				
			
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}
			
		}
		
		public static void saveParamTable(String outpath, ArrayList<Option> optVector){
			
		 	 	// The list is copied into an array so that the array overload does the file
		 	 	// handling.
		 	 	Option[] options = new Option[optVector.size()];
		 	 	
		 	 	for (int i=0;i<options.length;i++)
		 	 		options[i] = optVector.get(i);
		 	 	
		 	 	saveParamTable(outpath, options);
			
		}
		
		
		public static void saveParamTable(String outpath, Option[] options){
			
			
		 	 	try{
		 	 	FileOutputStream fos;
			
				fos=new FileOutputStream(outpath);
				
				saveParamTable(fos, options);
		 	 	}
				catch (Exception e){
				    System.out.println(e.toString());
				} 
		}
		
	
		public static ResultsTable saveLabelingAsTable(int imgNr, ArrayList<LabeledObject>[] allobjs){
			
			ResultsTable rt = new ResultsTable();
			
			
			
			// Columns 1 to 5 hold the image number, frame, object label and the x and y of one
			// mask pixel.
			rt.setHeading(1, "img#");
			rt.setHeading(2, "frame#");
			rt.setHeading(3, "objlabel");
			rt.setHeading(4, "mask_x");
			rt.setHeading(5, "mask_y");
			
			
			for (int i=0;i<allobjs.length;i++){
				ArrayList<LabeledObject> objs = allobjs[i];
				
				for (int j=0;j<objs.size();j++){
					LabeledObject aObj = objs.get(j);
					
					// One row is added per mask point. For example, two objects with 3 and 4
					// points give 7 rows, all carrying the same imgNr.
					for (int mc=0;mc<aObj.binary.length;mc++){
						rt.incrementCounter();
						
						
						rt.addValue(1, imgNr);
						rt.addValue(2, aObj.frameNr);
						rt.addValue(3, aObj.objIndex);
						rt.addValue(4, aObj.binary[mc][0]);
						rt.addValue(5, aObj.binary[mc][1]);
						
					}
					
				}
				
			}
			
			
			return rt;
		}
		
		
		public static void saveLabeling(OutputStream os, int imgNr, ArrayList<LabeledObject>[] allobjs){
			
			ResultsTable rt; 
			
			rt = saveLabelingAsTable(imgNr, allobjs);
			
			
			// The stream is closed by saveResultTable once the rows are written.
			saveResultTable(os, rt);
		}
	
		public static void saveLabeling(String outpath,int imgNr, ArrayList<LabeledObject>[] allobjs){
		
			try{
	 	 				FileOutputStream fos;
					
						fos=new FileOutputStream(outpath);
						
						saveLabeling(fos,imgNr, allobjs);
	 	 	}
			catch (Exception e){
			    System.out.println(e.toString());
			} 
		}
}
