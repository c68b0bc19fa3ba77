/*
 * Mixed helpers: filename matching and generation, parsing a tab-separated parameter file,
 * timestamps, array and Vector concatenation, and stack copying, slicing and inversion. They also
 * include extension lookup and white-pixel fractions. Most are instance methods with no shared
 * state, so calls are independent. The image helpers duplicate each slice's processor before
 * changing or storing it, so the source image is left unmodified.
 */
package DImage.Utility;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class UtilityFunction {
	/*
	 * This class is for ultility functions such as return all environment 
	 * values. 
	 */
	
	public void showAllEnvValues(){
		for ( Map.Entry<Object,Object> e : System.getProperties().entrySet() )
            System.out.println( e );
	}
	
	public String sharePart(String[] filenames){
		/*
		 * Get the sharepart of the given filename 
		 */
		String result="";		
		
		//Find the shortest filename position
		int minIndex=0;
		String minStr=filenames[minIndex];
		// The shortest name bounds the positions compared, which keeps charAt in range for every
		// name. An empty array would fail at index 0.
		for (int i=1;i<filenames.length;i++)
			if (minStr.length()>filenames[i].length()){
				minIndex=i;
				minStr=filenames[i];
			}
		
		for (int i=0;i<minStr.length();i++){
			boolean isShared=true;
			
			// Setting j to the length ends the scan at the first mismatch.
			for (int j=0;j<filenames.length;j++)
				if (filenames[j].charAt(i)!=minStr.charAt(i)){
					isShared=false;
					j=filenames.length;
					
				}
			// Mismatching positions are skipped rather than ending the result, so "a1b" and "a2b"
			// give "ab", not just a prefix.
			if (isShared)
				result+=minStr.charAt(i);
									
		}

		return result;
	}
	
	public double[][] readAllParams(String filepath ) {
		/*
		 * Read rotate, scale, x and y translation from a tab-separated file,
		 * skipping the header line and the first column of each row
		 */
		Vector aVector=new Vector();
		BufferedReader br=null;
		try{
			
			FileReader fr;
			String rotate;
						
			fr= new FileReader(filepath);
			br= new BufferedReader(fr);
			
			double[] curParams;
						
			String header = br.readLine();
			
			String line;
			
			while ((line=br.readLine())!=null){
				
			
				StringTokenizer stoken = new StringTokenizer(line,"\t");
	
				// The first column is read and discarded. Each row needs at least five
				// tab-separated tokens or the tokenizer throws.
				String frameNr= stoken.nextToken();
				
				//rotate, scale, Xtrans,Ytrans  			
				rotate= stoken.nextToken();
				
				String scale=stoken.nextToken();
				
				String xtrans=stoken.nextToken();
				
				String ytrans=stoken.nextToken();
				
				 
				curParams = new double[4];
				
				curParams[0]=Double.parseDouble(rotate);
				
				curParams[1]=Double.parseDouble(scale);
				
				curParams[2]=Double.parseDouble(xtrans);
				
				curParams[3]=Double.parseDouble(ytrans);
									
				aVector.add(curParams);
			}
			
			
			br.close();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			// the reader is closed after a failed row too
			try{ if (br!=null) br.close(); } catch (Exception ce) {}
		}
		
		// Rows parsed before a failure are still returned, so a bad line truncates the result
		// instead of emptying it.
		double[][] result = new double[aVector.size()][4];
		
		for (int i=0;i<result.length;i++)
			result[i] = (double[]) aVector.elementAt(i);
		
		return result;
	}
	
public String getDateTime(){
		return getDateTime("yyyy-MM-dd HH:mm:ss");
	}
	
	public String getDateTime(String format) {
			DateFormat dateFormat = new SimpleDateFormat(format);
			Date date = new Date();
			return dateFormat.format(date);
		}
	
	public Vector attachToVerticalVector(Vector aVector, int[] intArray){
		for (int i=0;i<intArray.length;i++)
			aVector.add(intArray[i]);
		
		return aVector;
	}
	
	public Vector attachToVerticalVector(Vector aVector, int[][] intArray){
		// Each row array is added as one element, not flattened, unlike the int[] overload.
		for (int i=0;i<intArray.length;i++)
			aVector.add(intArray[i]);
		
		return aVector;
	}
	
	
	public int[][] getONEArray(int[][] arg1, int[][] arg2){
		// Column count comes from arg1's first row. Shorter arg2 rows are padded with 0 and longer
		// ones truncated, and arg1 must have at least one row.
		int[][] result =new int[arg1.length+arg2.length][arg1[0].length];
				
		for (int i=0;i<arg1.length;i++)
			for (int j=0;j<arg1[0].length;j++)
				result[i][j]=arg1[i][j];
		
		
		for (int i=0;i<arg2.length;i++)
			for (int j=0;j<arg1[0].length && j<arg2[i].length;j++)
				result[i+arg1.length][j]=arg2[i][j];
		
			
		return result;
	}
	
	public int[] getONEArray(int[] arg1, int[]arg2){
		int[] result =new int[arg1.length+arg2.length];
				
		for (int i=0;i<arg1.length;i++)
				result[i]=arg1[i];		
					
		for (int i=0;i<arg2.length;i++)
			result[i+arg1.length] = arg2[i];
		
		return result;
	}
	
	
	
	/*
	 * Get substack
	 */
	public ImagePlus getSubstack(ImagePlus aIPlus, int firstIndex, int lastIndex){
		

		int width = aIPlus.getWidth();
		int height=aIPlus.getHeight();

		ImageStack aStack = aIPlus.getStack();
		
		// Indices are clamped to 1 and the stack size. For example, 0 to 99 on a 20-slice stack
		// copies slices 1 to 20, titled "name(1-20)".
		if (firstIndex<=0) firstIndex=1;
		if (lastIndex>aStack.getSize()) lastIndex=aStack.getSize();
		
		ImageStack bStack = new ImageStack(width,height);

		
		for (int i=firstIndex;i<=lastIndex;i++)
			bStack.addSlice(i+"", aStack.getProcessor(i).duplicate());

		return new ImagePlus(aIPlus.getTitle()+"("+firstIndex+"-"+lastIndex+")",bStack);
	}
	
		
	public static double[][] duplicateDblArray(double[][] aMat){
		
		int len = aMat.length;
		// All rows are assumed as long as row 0, and an empty outer array throws.
		int flen = aMat[0].length;
		double[][] result = new double[len][flen];
		
		for (int i=0;i< len;i++)
			for (int j=0;j<flen;j++)
				result[i][j] = aMat[i][j];
		
		return result;
		
	}
	
	public String[] filenameGenerator(String filename, int minNr, int maxNr, boolean addZero){
		//determine how many digits the numbers are padded to
		
		int decNr = 1;
		
		if (addZero){
			
			System.out.println( maxNr/Math.pow(10, decNr)+"");	
			
			// Counts digits for padding: with maxNr 150, 150/10=15 and 150/100=1.5 are both at
			// least 1, so decNr becomes 3; 100 gives 3 too. Without addZero it stays 1.
			while(maxNr/Math.pow(10, decNr)>=1){
				
				decNr++;
			}
			
		}
		
		// Entry i-minNr holds number i. For example, "img<%number%>.tif" from 1 to 12 with addZero
		// gives decNr 2, so the first entry is "img01.tif".
		String[] results = new String[maxNr-minNr+1];
		
		for (int i=minNr;i<=maxNr;i++) {
			
			String tempvalue = convertNumberWithZero(i, decNr);
		
			
			// The placeholder is passed to replaceAll as a regex, but it has no special
			// characters, so it matches literally.
			results[i-minNr] = filename.replaceAll("<%number%>", tempvalue);
			
		}
		return results;
	}
	
	public String convertNumberWithZero(int nr, int maxDec)
	{
		String result="";
			result = nr+"";
			
		// One zero is added for each power of ten from 10 to 10^(maxDec-1) that exceeds nr: nr 7
		// with maxDec 3 gives 007, nr 42 gives 042, and nr 0 gives 000.
		for (int i=maxDec-1;i>=1;i--){
		
			
			if (nr<Math.pow(10, i))
				result= "0"+result; 
		}
		return result;
	}
	
	public ImagePlus DuplicateImagePlus(ImagePlus source){
		return new ImagePlus(source.getTitle(),DuplicateImageStack(source.getStack()));
	}
	
	public ImageStack  DuplicateImageStack(ImageStack source){
		ImageStack aStack;
		
		aStack = new ImageStack(source.getWidth(), source.getHeight());
		for (int i=1;i<=source.getSize();i++){
			aStack.addSlice(i+"",source.getProcessor(i).duplicate());
		}
		return aStack;
	}
	
	
	
	public static String getExtension(String filename)
	{
		String ext = null;
		String s = filename;
		int i = s.lastIndexOf('.');

		// Returns null when there is no dot, when the dot is the first character (as in
		// ".hidden"), or when it is the last. "Cell.TIF" gives "tif".
		if (i > 0 &&  i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		
		return ext;
	}
	
	public static String getExtension(File f)
	{
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 &&  i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		
		return ext;
	}
	
	 public ImagePlus inverter(ImagePlus aIPlus){
		 /*
		  * This is an inverter to inverse an imageplus
		  */
		 int width = aIPlus.getWidth();
		 int height=aIPlus.getHeight();
		
		 ImageStack aStack = new ImageStack(width,height);
		 ImagePlus bIPlus;
		 for (int i=1;i<=aIPlus.getStack().getSize();i++){
			 
			 ImageProcessor curIP = aIPlus.getStack().getProcessor(i).duplicate();
			 
			 // Only the copy is inverted, so the input image's pixels stay as they were.
			 curIP.invert();
			 aStack.addSlice(i+"",  curIP);
		 }
		 
		 bIPlus = new ImagePlus(aIPlus.getTitle(),aStack);
		 return bIPlus;
	 }
	 
	 public double whitePercent(ImageProcessor aIP){
		 double result=0;
		 
		 double width=aIP.getWidth();
		 double height=aIP.getHeight();
		 
		 for (int i=0;i<width;i++)
			 for (int j=0;j<height;j++)
				 if (aIP.get(i, j)==255)
					 result=result+1;
		 
		 // The result is a fraction in 0 to 1, not a percentage. For example, 25 pixels of exactly
		 // 255 in a 10x10 image give 0.25.
		 return result/(width*height);
	 }
	 
	 public double[] whitePercent(ImageStack aStack){
		 double[] result = new double[aStack.getSize()];
		 
		 // Slice i goes to index i-1, one fraction per slice.
		 for (int i=1;i<=aStack.getSize();i++)
			 result[i-1] = whitePercent(aStack.getProcessor(i));
		 
		 return result;
	 }
	 
	 public double[] whitePercent(ImagePlus aIPlus){
		 return whitePercent(aIPlus.getStack());
	 }
}
