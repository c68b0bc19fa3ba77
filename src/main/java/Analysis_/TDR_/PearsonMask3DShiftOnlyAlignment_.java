/*
 * Aligns a series of TIFF images picked in a dialog by searching, for each consecutive pair, for
 * the x/y shift that minimises a Pearson-correlation energy, using repeated optimizer runs with
 * random restarts inside the dialog's shift bounds. Each image gets a row of rotation, scale,
 * x-shift and y-shift in allParams, with rotation always 0, scale always 1 and the first image
 * kept as the identity reference. When stack output is chosen, every image is transformed by the
 * chain of pairwise parameters from itself back to the first and shown as a stack. The parameter
 * table with each image's best fitness is then saved beside the images and displayed.
 */
package Analysis_.TDR_;

import DImage.Maths.LinearAlgebra;
import DImage.Maths.OptimizationPackage;
import DImage.Maths.PearsonCC.PCCShiftOnlyEnergyFunc;
import DImage.Maths.PearsonCC.PearsonCrossCorrelation;
import DImage.Registration3D.AffineTransform;
import DImage.StandardGUI.DG2DAlignmentGUI;
import DImage.StandardGUI.MultiImageOpener;
import DImage.Utility.DJ;
import DImage.Utility.TiffFilter;
import DImage.Utility.UtilityFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.StackWindow;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.util.Random;
import java.util.Vector;

public class PearsonMask3DShiftOnlyAlignment_ implements PlugIn {
	private static String sep = System.getProperty("file.separator");
	private UtilityFunction aUF = new UtilityFunction();
	
	public void run(String args) {	
		String timeStamp = aUF.getDateTime("(yyyy_MM_dd_HH_mm_ss)");

		LinearAlgebra aLA = new LinearAlgebra();
		Random aRand = new Random();
		
		MultiImageOpener aFileOpen = new MultiImageOpener("read all file", new TiffFilter());
		if (aFileOpen.isCanceled) return;
		String[] allfilename = aFileOpen.filenames;
		String aDirectory = aFileOpen.directory;

		DG2DAlignmentGUI aDGAlign = new DG2DAlignmentGUI("Alignment Parameters");
		
		// The first image's width and height size the output stack, so every file in the series is
		// expected to share them.
		ImagePlus first = IJ.openImage(aDirectory+allfilename[0]);
		int width = first.getWidth();
		int height = first.getHeight();
		
		// Only entries 2 and 3 of the dialog's bounds are used, as the x and y shift limits; the
		// optimizer works on two parameters.
		double[] lb = aDGAlign.getLowerBound();
		double[] lowerbound= {lb[2], lb[3]};
		double[] ub = aDGAlign.getUpperBound();
		double[] upperbound = {ub[2], ub[3]};
		int nrParams = 2;

		int maxIter = aDGAlign.getEvaluationNr();
		double stopfitness = aDGAlign.getStopFitness();
		int nrRepeat = aDGAlign.getRepeatNr();

		// One row per image; outputfitness[0] stays 0 because the pair loop starts at 1.
		double[][] allParams = new double[allfilename.length][4];
		double[] outputfitness = new double[allfilename.length];
		
		allParams[0][0] = 0;  //rotateAngle
		allParams[0][1] = 1;  //scale
		allParams[0][2] = 0;  //x-shift
		allParams[0][3] = 0;  //y-shift
		
		double cumX = 0;
		double cumY = 0;
		
		boolean isDirectOutput = aDGAlign.getIsDirectoryOutputStack();
		
		// Each pass reloads the previous and current files and finds only their relative shift;
		// chaining the shifts happens later, in the output step.
		for(int cc = 1; cc < allfilename.length; cc++) {
			
			IJ.showStatus("Align..."+cc+"/"+allfilename.length);
			IJ.showProgress((double)cc/allfilename.length);
			
			ImagePlus preIPlus = IJ.openImage(aDirectory+allfilename[cc-1]);
			ImageProcessor preIP = preIPlus.getProcessor().duplicate();
			
			ImagePlus curIPlus = IJ.openImage(aDirectory+allfilename[cc]);
			ImageProcessor curIP = curIPlus.getProcessor().duplicate();		

			ImagePlus orgIPlus = IJ.openImage(aDirectory+allfilename[cc-1]);

			PCCShiftOnlyEnergyFunc fitfunc = new PCCShiftOnlyEnergyFunc(preIPlus, curIPlus, lowerbound, upperbound);

			double globalxmin[]= {0, 0};
			// The fitness at zero shift is the baseline, so if no optimizer run beats it the
			// stored shift stays (0, 0).
			double globalfitnessmin = fitfunc.valueOf(globalxmin);
			
			double[] initialX = new double[2];
			double sameMinCounter = 0;
			// At most nrRepeat runs, ending early once the best fitness reaches stopfitness; the
			// first run starts from (0, 0) because initialX is zero-initialised.
			for(int counter = 0; counter < nrRepeat; counter ++) {
				if(globalfitnessmin <= stopfitness) break;
				
				/**do optimization*/
				OptimizationPackage aOpt = new OptimizationPackage();
				// The initial step size is 0.6 of each upper bound, e.g. an upper x bound of 10
				// gives 6.
				double std[] = {0.6*ub[2], 0.6*ub[3]};
				aOpt.initialSTD=std;
				aOpt.cmaes(fitfunc, nrParams, maxIter, stopfitness, initialX);

				double[] xmin = aOpt.xmin;
				
				double fitnessmin = aOpt.fitnessmin;
				
				// The strict comparison keeps the earlier solution when a later run only ties it.
				if(fitnessmin < globalfitnessmin) {
					globalfitnessmin = fitnessmin;
					globalxmin = xmin;
				}
				
				
				if(fitnessmin == globalfitnessmin) {
					sameMinCounter++;
				}
				
				// restart from a random point inside the shift bounds
				double initXS = 0.8*(aRand.nextDouble()*(ub[2]-lb[2])-Math.abs(lb[2]));
				// With lb = -10 and ub = 10, nextDouble() in [0, 1) gives 0.8 * ([0, 20) - 10), a
				// start in [-8, 8).
				double initYS = 0.8*(aRand.nextDouble()*(ub[3]-lb[3])-Math.abs(lb[3]));
				initialX[0] = initXS;
				initialX[1] = initYS;

				
			}
			
			outputfitness[cc] = globalfitnessmin;

			allParams[cc][0] = 0;  //rotateAngle
			allParams[cc][1] = 1;  //scale
			allParams[cc][2] = globalxmin[0];  //x-shift
			allParams[cc][3] = globalxmin[1];  //y-shift
		} //all slices           
		
		
		if(isDirectOutput){
			
			ImageProcessor[] allIPs = new ImageProcessor[allfilename.length];
			Vector[] allCumParams = new Vector[allfilename.length];
			
			for(int fc = 0; fc < allfilename.length; fc++) {
				ImagePlus curIPlus = IJ.openImage(aDirectory+allfilename[fc]);
				allIPs[fc] = curIPlus.getProcessor().duplicate(); 
				allCumParams[fc] = new Vector();
			}

			
			// Image fc collects the rows fc, fc-1, ..., 0 in that order; e.g. image 2 gets
			// allParams[2], allParams[1], allParams[0].
			for(int cc = allParams.length-1; cc >= 0; cc--) {
				for(int fc = allfilename.length-1; fc >= cc; fc--) {
					allCumParams[fc].add(allParams[cc]);
				}
			}
						
		
			ImageStack finStack = new ImageStack(width, height);
			for(int fc = 0; fc < allfilename.length; fc++) {
				
				Vector cumParamsVec = allCumParams[fc];
				double[][] curCumParams = new double[cumParamsVec.size()][4];
				for(int pc = 0; pc < cumParamsVec.size(); pc++) {
					curCumParams[pc] = (double[])cumParamsVec.elementAt(pc);
				}
								
				/**apply cumulative transform */
				AffineTransform aF = new AffineTransform();	
				// The ordered parameter list is handed to cumTransform, and its result replaces
				// the slice before it is added to the stack.
				allIPs[fc] = aF.cumTransform(allIPs[fc], curCumParams);
				
				finStack.addSlice(fc+"", allIPs[fc]);
				
				
			}
					
			for(int fc = 0; fc < allIPs.length; fc++){
			}
			
			new StackWindow (new ImagePlus("Aligned Image", finStack));
			
		}
		
		ResultsTable resAllxmin = displayAllxmin(allParams, outputfitness);
		// The timestamp is taken when run starts, so each run writes new header and table files
		// instead of overwriting earlier ones.
		DJ.saveResultHeader(aDirectory+sep+"align_param_header"+timeStamp+".txt", resAllxmin);
		DJ.saveResultTable(aDirectory+sep+"align_param_shift"+timeStamp+".txt", resAllxmin);
		resAllxmin.showRowNumbers(true);
		resAllxmin.show("all params");	
		
		
		IJ.showMessage("Accomplish", "Realignment procedure is accomplished");
		
	} 
	
	/**
	 * Headings go in columns 1 to 5, and row i holds image i's four parameters followed by its
	 * fitness.
	 */
	private static ResultsTable displayAllxmin(double[][] allxmin, double[] outputfitness){
		ResultsTable aTable = new ResultsTable();

		aTable.setHeading(1, "rotate");
		aTable.setHeading(2, "scale");
		aTable.setHeading(3, "x-shift");
		aTable.setHeading(4, "y-shift");
		aTable.setHeading(5, "fitness");

		for(int i=0; i < allxmin.length; i++){
			aTable.incrementCounter();
			
			aTable.addValue(1, allxmin[i][0]);
			aTable.addValue(2, allxmin[i][1]);
			aTable.addValue(3, allxmin[i][2]);
			aTable.addValue(4, allxmin[i][3]);
			aTable.addValue(5, outputfitness[i]);
		}		
		return aTable;
	}
	
	
	

	/**
	 * The names are opened as given, without a directory prefix, so callers pass full paths; the
	 * result is the mean of 1 - |PCC| over the length - 1 adjacent pairs, and the method pauses
	 * ten seconds before returning.
	 */
	private static double getAverageFitness(String[] allfilename){
		PearsonCrossCorrelation aPCC = new PearsonCrossCorrelation(6);
		LinearAlgebra aLA = new LinearAlgebra();
		double result= 0;
		double counter = 0;
		double[] allpcc = new double[allfilename.length-1];
		
		ImagePlus first = IJ.openImage(allfilename[0]);
		int width = first.getWidth();
		int height = first.getHeight();
		
		for(int cc=1  ;  cc<allfilename.length; cc++){
			IJ.showStatus("Check average PCC");
			IJ.showProgress((double)cc/allfilename.length);
			
			 ImagePlus preIPlus = IJ.openImage(allfilename[cc-1]);
			 ImageProcessor preIP = preIPlus.getProcessor();
			 int[][] preIntArr = preIP.getIntArray();

			 ImagePlus curIPlus = IJ.openImage(allfilename[cc]);
			 ImageProcessor curIP = curIPlus.getProcessor();
			 int[][] curIntArr = curIP.getIntArray();

			 // 1 - |PCC| is 0 for perfectly correlated or anti-correlated neighbours and 1 for
			 // uncorrelated ones.
			 double curPCC = 1-Math.abs(aPCC.getPCC(preIntArr, curIntArr));
			 
			 System.out.println(curPCC+"");

			 result = result+curPCC;
			 allpcc[cc-1] = result;
						 
			 counter = counter+1;

		}
		result = result/counter;
		double[] sorted = new double[allfilename.length-1];
		double[] orgIndex = new double[allfilename.length-1];
		
		
		aLA.insertSorting(allpcc, sorted, orgIndex);
				
		System.out.println(result);
		
		IJ.wait(10000);
		return result;
	}
	
	
	private double[][] gaussianFilter(double[][] densityMap, int kernelSize, double scale ){
		int width = densityMap.length;
		int height = densityMap[0].length;
		double[][] result = new double[width][height];
		
		double min = 1E30;
		double max = -1E30;
				
		for(int i = 0; i < width; i++){
			for(int j= 0; j < height; j++ ){
				double cValue = 0;
				// Only cells within Euclidean distance kernelSize of (i, j) and inside the map
				// contribute, and the weights are not renormalised, so sums near the border come
				// out smaller.
				for(int m = i - kernelSize; m<= i+kernelSize; m++){
					for(int n = j-kernelSize; n <= j+kernelSize; n++){
						if( (Math.sqrt( (m-i)*(m-i) + (n-j)*(n-j) ) <= kernelSize)  &&  (m>=0 ) && (m<width) && (n>=0) &&(n<height)){
							// The Gaussian standard deviation is fixed at 2 whatever kernelSize
							// is.
							cValue = cValue+ densityMap[m][n]*spatialGaussFilter(m-i, n-j, 2);
						}
					}
				}
				if(min>cValue) min = cValue;
				if(max<cValue) max = cValue;

				result[i][j] = cValue;

			}
		}
		
		for(int i = 0; i < width; i++){
			for(int j= 0; j < height; j++ ){
				// Min-max rescaling maps the range onto [0, scale]; e.g. min 1, max 3, value 2 and
				// scale 255 give 127.5, while a constant map gives 0/0, so NaN everywhere.
				result[i][j] = scale*(result[i][j]-min)/(max-min);
			}
		}
		
		
		return result;
		
	}			
	private double spatialGaussFilter(int x, int y, double std){
		// This is the 2D normal density, e.g. at (0, 0) with std 2 it is 1/(8π), about 0.0398.
		return Math.exp(-( (x*x+y*y)/(2*std*std) ))/(2*Math.PI*std*std);
	}	

}
