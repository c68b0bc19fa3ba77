package Analysis_.TDR_;

import DImage.Maths.LinearAlgebra;
import DImage.Maths.OptimizationPackage;
import DImage.Maths.PearsonCC.PCCRigidEnergyFunc;
import DImage.Maths.PearsonCC.PearsonCrossCorrelation;
import DImage.Registration3D.AffineTransform;
import DImage.StandardGUI.DG2DAlignmentGUI;
import DImage.StandardGUI.MultiImageOpener;
import DImage.Utility.TiffFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.StackWindow;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.util.Random;
import java.util.Vector;

/**
 * This plugin is used to align a serial images with a rigid transformation
 * (rotation and x/y shift). The files must be 2D images with same size and dimension.
 */
public class PearsonMask3DRigidAlignment_ implements PlugIn
{

	/**
	 * Run with predefined option
	 * 
	 * @param args is an unused parameter
	 */
	public void run(String args) 
	{
		// basic class
		new LinearAlgebra();
		// The generator is unseeded, so restart points and results can differ between runs.
		Random aRand = new Random();

		// open all files
		MultiImageOpener aFileOpen = new MultiImageOpener("read all file",
						new TiffFilter());
		// Stops before any file is read.
		if (aFileOpen.isCanceled) return;
		String[] allfilename = aFileOpen.filenames;
		String aDirectory = aFileOpen.directory;
		
		// obtain alignmnet parameter from GUI
		DG2DAlignmentGUI aDGAlign = new DG2DAlignmentGUI(
						  "Alignment Parameters");

		// size of the first image, used for the output stack
		ImagePlus first = IJ.openImage(aDirectory + allfilename[0]);
		// The output stack takes its size from the first file, so every file must have these
		// dimensions.
		int width = first.getWidth();
		int height = first.getHeight();

		// set up affine transform parameter bounds
		double[] lb = aDGAlign.getLowerBound();
		// The bounds hold four entries (rotate, scale, x, y). Index 1, the scale, is dropped so
		// that only rotation and the two shifts are searched. For example, lb {-10, 0.9, -20, -20}
		// gives {-10, -20, -20}.
		double[] lowerbound = new double[] { lb[0],  lb[2],  lb[3] };
		double[] ub = aDGAlign.getUpperBound();
		double[] upperbound = new double[] { ub[0], ub[2], ub[3] };

		// align the set of files to the first file. (can not use multi-thread).
		int nrParams = 3; // rotate, x move, y move
		int maxIter = aDGAlign.getEvaluationNr();
		double stopfitness = aDGAlign.getStopFitness();
		int nrRepeat = aDGAlign.getRepeatNr();

		// declare some variables for best fitness alignment
		double[][] allParams = new double[allfilename.length][4]; // mirror the
																	// allfilename
																	// for best
																	// alignment
		double[] outputfitness = new double[allfilename.length];

		// first slice no change
		allParams[0][0] = 0; // rotate
		// Rows use the four-column layout rotate, scale, x, y, with scale fixed at 1. The same
		// layout feeds the affine step and the table. Row 0 is the identity.
		allParams[0][1] = 1; // scale
		allParams[0][2] = 0; // X shift
		allParams[0][3] = 0; // Y shift

		// initialize cumpParams
		double cumRotate = 0;
		double cumX = 0;
		double cumY = 0;

		// whether require transformation
		boolean isDirectOutput = aDGAlign.getIsDirectoryOutputStack();

		// do the registration
		for (int cc = 1; cc < allfilename.length; cc++) 
		{
			// display the progress
			IJ.showStatus("Align..." + cc + "/" + allfilename.length);
			// Each file is registered against the one before it, not against the first. The
			// pairwise results are chained in the output step.
			IJ.showProgress((double) cc / allfilename.length);

			// final ImagePlus with fitness min
			ImagePlus preIPlus = IJ
							.openImage(aDirectory + allfilename[cc - 1]);
			ImageProcessor preIP = preIPlus.getProcessor().duplicate();
			ImagePlus curIPlus = IJ.openImage(aDirectory + allfilename[cc]);
			ImageProcessor curIP = curIPlus.getProcessor().duplicate();
			IJ.openImage(aDirectory + allfilename[cc - 1]);

			// declare an energy function for affine transform
			PCCRigidEnergyFunc fitfunc = new PCCRigidEnergyFunc(
							preIPlus, curIPlus,
							lowerbound, upperbound);

			// initialize x variable in which [0] is rotation degree and [1], [2]
			// are x and y shift
			double[] globalxmin = new double[] { 0, 0, 0 };
			// This is the fitness of the untransformed pair. If it is already at or below
			// stopfitness, the loop below never runs and the zero transform is stored.
			double globalfitnessmin = fitfunc.valueOf(globalxmin);

			// repeat for nrRepeat times with different initial values
			double[] initialX = new double[nrParams];
			double sameMinCounter = 0;
			// Restarts end after nrRepeat runs, or as soon as the best fitness reaches
			// stopfitness.
			for (int counter = 0; counter < nrRepeat
							&& globalfitnessmin > stopfitness; counter++) 
			{
				// Step 1: Minimize function and get obtained parameters for the
				// current counter
				OptimizationPackage aOpt = new OptimizationPackage();
				// The initial step sizes are 60% of the upper bounds; for example, an upper
				// rotation bound of 10 gives std 6.
				double[] std = new double[] { 0.6 * ub[0], 0.6 * ub[2],
								0.6 * ub[3] };
				aOpt.initialSTD = std;
				// The first run starts at all zeros. Later runs start from the random point chosen
				// at the end of the previous pass.
				aOpt.cmaes(fitfunc, nrParams, maxIter,
								stopfitness, initialX);
				double[] xmin = aOpt.xmin;
				double fitnessmin = aOpt.fitnessmin;

				// Step 2: Update globalmin
				if (fitnessmin < globalfitnessmin) 
				{
					// if the fitness is smaller than globalfitness, update it
					// and compensate to the deccimal points
					globalfitnessmin = fitnessmin;
					globalxmin = xmin;

					// obtain floored xmin
					double[] flooredXmin = new double[3];
					flooredXmin[0] = xmin[0];
					flooredXmin[1] = Math.floor(xmin[1]);
					flooredXmin[2] = Math.floor(xmin[2]);
					double floorFitness = fitfunc.valueOf(flooredXmin);

					// obtain roofed xmin
					double[] roofedXmin = new double[3];
					roofedXmin[0] = xmin[0];
					roofedXmin[1] = Math.floor(xmin[1]) + 1;
					roofedXmin[2] = Math.floor(xmin[2] + 1);
					// On a tie the floored shift wins. The stored fitness is that of the snapped
					// point, so it can be higher than fitnessmin.
					double roofFitness = fitfunc.valueOf(roofedXmin);

					// choose the smallest one
					if (floorFitness <= roofFitness) 
					{
						globalfitnessmin = floorFitness;
						globalxmin = flooredXmin;
					} 
					else 
					{
						globalfitnessmin = roofFitness;
						globalxmin = roofedXmin;
					}

				}


				// Step 4: Update same min counter if found
				if (fitnessmin == globalfitnessmin) 
				{
					sameMinCounter++;
				}

				// Step 5: Update initialX for new searching
				double initR = 0.8 * (aRand.nextDouble()
								* (ub[0] - lb[0]) - Math.abs(lb[0]));
				double initXS = 0.8 * (aRand.nextDouble()
								* (ub[2] - lb[2]) - Math.abs(lb[2]));
				double initYS = 0.8 * (aRand.nextDouble()
								* (ub[3] - lb[3]) - Math.abs(lb[3]));
				initialX[0] = initR;
				initialX[1] = initXS;
				initialX[2] = initYS;
				
			}

			// Step 6: Store globalmin to its corresponding position in
			// allxmin and find the next used initialX
			outputfitness[cc] = globalfitnessmin;
			cumRotate +=  globalxmin[0];
			cumX += globalxmin[1];
			cumY += globalxmin[2];
			// Row cc holds the transform of file cc relative to file cc-1, not relative to the
			// first file.
			allParams[cc][0] = globalxmin[0]; 
			allParams[cc][1] = 1; 
			allParams[cc][2] = globalxmin[1]; 
			allParams[cc][3] = globalxmin[2];
		
			// cumulative parameters
			double[] cumParams = new double[4];
			cumParams[0] = cumRotate;
			cumParams[1] = 1;
			cumParams[2] = cumX;
			cumParams[3] = cumY;
		}

		// perform affine transformation in case isDirectoryOutputStack
		if (isDirectOutput)
		{
			ImageProcessor[] allIPs = new ImageProcessor[allfilename.length];
			Vector[] allCumParams = new Vector[allfilename.length];
			for (int fc=0 ; fc < allfilename.length ; fc++)
			{
				ImagePlus curIPlus = IJ.openImage(aDirectory+allfilename[fc]);
				allIPs[fc] = curIPlus.getProcessor().duplicate();
				allCumParams[fc] = new Vector() ;
			}
			
			// set up cumParams
			for (int cc=(allParams.length - 1) ; cc >= 0 ; cc--)
			{
				for (int fc=(allfilename.length-1) ; fc >= cc ; fc--)
				{
					allCumParams[fc].add(allParams[cc]);
				}
			}
			
			// cumulate the images
			ImageStack finStack = new ImageStack(width, height);
			for (int fc=0 ; fc < allfilename.length ; fc++)
			{
				// initialize parameter
				Vector cumParamsVec = allCumParams[fc];
				double[][] curCumParams = new double[cumParamsVec.size()][4];
				for (int pc=0 ; pc < cumParamsVec.size() ; pc++)
				{
					curCumParams[pc] = (double[]) cumParamsVec.elementAt(pc);
				}
				
				// do the affine
				AffineTransform aF = new AffineTransform();
				// The transformed processor replaces the loaded one and becomes slice fc of the
				// output.
				allIPs[fc] = aF.cumTransform(allIPs[fc], curCumParams);
				finStack.addSlice(""+fc, allIPs[fc]);
			}
			
			for (int fc=0 ; fc < allIPs.length ; fc++)
			{
			}

			// The stack is shown only when direct output is chosen; the table below is shown
			// either way.
			new StackWindow(new ImagePlus("Aligned Image", finStack));
		}

		
		// display best parameters with corresponding slice
		ResultsTable resAllxmin = displayAllxmin(allParams, outputfitness);
		resAllxmin.showRowNumbers(true);
		resAllxmin.show("all params");
		IJ.showMessage("Accomplish", "Realignment procedure is accomplished");
	}

	/** Save input parameters and output parameters in a file and display as a 
	 * table 
	 */
	private static ResultsTable displayAllxmin(double[][] allxmin, double[] outputfitness)
	{
		// displaying
		ResultsTable aTable = new ResultsTable();

		// Columns 1 to 4 follow the allParams layout, and column 5 holds the fitness.
		aTable.setHeading(1, "rotate");
		aTable.setHeading(2, "scale");
		aTable.setHeading(3, "x-shift");
		aTable.setHeading(4, "y-shift");
		aTable.setHeading(5, "fitness");
		for (int i = 0; i < allxmin.length; i++) 
		{
			aTable.incrementCounter();
			aTable.addValue(1, allxmin[i][0]);
			aTable.addValue(2, allxmin[i][1]);
			aTable.addValue(3, allxmin[i][2]);
			aTable.addValue(4, allxmin[i][3]);
			aTable.addValue(5, outputfitness[i]);

		}
		return aTable;
	}

	
	private static double getAverageFitness(String[] allfilename)
	{
		PearsonCrossCorrelation aPCC = new PearsonCrossCorrelation(6);
		LinearAlgebra aLA = new LinearAlgebra();
		
		
		// calculate the average PCC between slices
		double result = 0;
		double counter = 0;
		
		double[] allpcc = new double[allfilename.length-1];
		ImagePlus first = IJ.openImage(allfilename[0]);
		int width = first.getWidth();
		int height = first.getHeight();
		for (int cc=1 ; cc < allfilename.length ; cc++)
		{
			// display the progress
			IJ.showStatus("Check average PCC");
			IJ.showProgress((double) cc / allfilename.length);

			ImagePlus preIPlus = IJ.openImage(allfilename[cc-1]);
			ImageProcessor preIP = preIPlus.getProcessor();
			int[][] preIntArr = preIP.getIntArray();
			ImagePlus curIPlus = IJ.openImage(allfilename[cc]);
			ImageProcessor curIP = curIPlus.getProcessor();
			int[][] curIntArr = curIP.getIntArray();
		
			double curPCC    = 1 - Math.abs(aPCC.getPCC(preIntArr, curIntArr));
			System.out.println(curPCC+"");
			result += curPCC;
			
			allpcc[cc-1] = result;
			counter++;
		}
		result = result / counter;
		
		// sort allfilename based on increasing PCC
		double[] sorted = new double[allfilename.length-1];
		double[] orgIndex= new double[allfilename.length-1];
		aLA.insertSorting(allpcc, sorted, orgIndex);
		
		System.out.println(result);
		IJ.wait(10000);
		return result;
	}

	
	/**
	 * Gaussian Filter. The kernel is symmetric.
	 * 
	 * @param densityMap a 2D array representing the density image (a velocity field)
	 * @param kernelSize is the matrix size n (n * n) to move along input pixels
	 * @param scale between 0.0 and 1.0 is to adjust the output gray scale level
	 * @return a gray scale density image of the output velocities
	 */
	private double[][] gaussianFilter(double[][] densityMap, int kernelSize, double scale)
	{
		// initialization
		int width = densityMap.length;
		int height = densityMap[0].length;
		double[][] result = new double[width][height];
		
		// other variables
		double min = 1E30;
		double max = -1E30;
		
		// kernel size should be at least 1, if 0 then no changes in terms of the output image
		for (int i=0 ; i < width ; i++)
		{
			for (int j=0 ; j < height ; j++)
			{
				// find all pixels which are inside the {kernelsize x kernelsize} square 
				double cValue = 0;
				for (int m=i-kernelSize ; m <= (i+kernelSize) ; m++)
				{
					for (int n=j-kernelSize ; n <= (j+kernelSize) ; n++)
					{
						double dist = Math.sqrt((m-i) * (m-i) + (n-j) * (n-j));
						if (dist <= kernelSize && m >=0 && m < width && n >= 0 && n < height)
						{
							cValue += densityMap[m][n] * spatialGaussFilter(m-i, n-j, 2);
						}
							
					}
				}
				
				// update
				if (min > cValue) min = cValue;
				if (max < cValue) max = cValue;
				result[i][j] = cValue;
			}
		}

		// scale output to grayscale between 0 and 1 with a parameter scale between 0.0 and 1.0
		for (int i=0 ; i < width ; i++)
		{
			for (int j=0 ; j < height ; j++)
			{
				result[i][j] = scale * (result[i][j] - min)/(max - min);
			}
		}
		
		return result;
	}
	
	/**
	 * Spatial gaussian filter atl location(x,y) with center at (0,0). 
	 * In fact, this module is used for I/p Gaussian filter, there are simpler 
	 * algorithms but fall out speciality to engulf I/p Gaussian
	 * filter (the use of Gaussian pdf  is centered with different kernels). 
	 */
	private double spatialGaussFilter(int x, int y, double std)
	{
		return Math.exp(-((x*x+y*y)/(2.0*std*std)))/(2.0*Math.PI*std*std);
	}

	

}
