package DImage.Maths;

import cma.CMAEvolutionStrategy;
import cma.fitness.IObjectiveFunction;

import ij.IJ;

/**
 * <dl>
 * <dt><b>Description: </b></dt>
 * <dd>This class implements the optimization package.
 * <dd>For simplicity, it defines two variables: xmin for the result values; fitnessmin for the result fitness
 * <dd>It calls the cma-es package
 * <dt><b>Usage: </b></dt>
 * <dd>Define your own ObjectiveFunction that implements {@link IObjectiveFunction} and add them to the package
 * <dd>Read the correspond doc to see how to configure the optimization packages
 * <dd>
 * <dt><b>Sample code: </b></dt>
 * <dl>
 * <dd>OptimizationPackage aop = new OptimizationPackage();
 * <dd>aop.initialSTD = initialSTD;
 * <dd>// fitfun is your fitness function;
 * <dd>aop.cmaes(fitfun, 1 , 100000, stopfitness, initialX); 
 * <dd>aop.xmin;
 * </dl>
 * </dl>
 */
public class OptimizationPackage {

	/**
	 * Filled only when cmaes returns.
	 */
	public double[] xmin;
	public double fitnessmin;
	/**
	 * cmaes reads this, so it must be set before calling cmaes.
	 */
	public double[] initialSTD;

	/**
	 * Constructor
	 */
	public OptimizationPackage(){
	}
	
	/**
	 * 
	 * @param fitfun: the objective function to be evaluated
	 * @param nrParams: number of parameters to be estimated
	 * @param stopeval: max iteration
	 * @param stopfitness: stop fitness
	 * @param initialX: the initial value of each parameter
	 */
	public void cmaes(IObjectiveFunction fitfun, int nrParams, int stopeval, double stopfitness, double[] initialX ){
		// new a CMA-ES and set some initial values
		CMAEvolutionStrategy cma1 = new CMAEvolutionStrategy();
		// The settings that follow override the properties loaded here.
		cma1.readProperties(); // read options, see file CMAEvolutionStrategy.properties
		cma1.setDimension(nrParams); // overwrite some loaded properties
		cma1.setInitialStandardDeviations(initialSTD);
		cma1.setInitialX(initialX); // in each dimension, also setTypicalX can be used
		// The search minimizes and stops once this fitness is reached.
		cma1.options.stopFitness = stopfitness; // objective fitness to reach
		// This counts iterations, not evaluations. Each iteration samples 20 candidates, so 100000
		// iterations allow up to 2,000,000 fitness evaluations, plus infeasible resamples.
		cma1.options.stopMaxIter = stopeval;
		// The huge factor keeps the run from stopping on step-size growth.
		cma1.options.stopTolUpXFactor = 1e+20;
		cma1.options.stopTolFunHist = 1e-8;
		// Fixed at 20 regardless of nrParams.
		cma1.parameters.setPopulationSize(20);

		// initialize cma and get fitness array to fill in later
		double[] fitness = cma1.init();

		// iteration loop
		while(cma1.stopConditions.getNumber() == 0) {

			// --- core iteration step ---
			double[][] pop = cma1.samplePopulation(); // get a new population of solutions
			for(int i = 0; i < pop.length; ++i) {    // for each candidate solution i
				// a simple way to handle constraints that define a convex feasible domain  
				// (like box constraints, i.e. variable boundaries) via "blind re-sampling" 
				// assumes that the feasible domain is convex, the optimum is  not on (or very 
				// close to) any domain boundary, initialX is feasible and initialStandardDeviations
				// are sufficiently small to prevent quasi-infinite looping here
				boolean isAnyFeasible = false;
				while(!isAnyFeasible){
					pop[i] = cma1.resampleSingle(i);
					isAnyFeasible = fitfun.isFeasible(pop[i]);
				}
				// compute fitness/objective value
				fitness[i] = fitfun.valueOf(pop[i]); // fitfun.valueOf() is to be minimized
			}
			// Needs a fitness value for every candidate of this population.
			cma1.updateDistribution(fitness);         // pass fitness array to update search distribution

			// --- end core iteration step ---

			// output to status bar and console 
			IJ.showStatus(cma1.getCountIter() + " " + cma1.getBestFunctionValue());
			// Progress is also written to standard output on every iteration.
			System.out.println(cma1.getCountIter() + " " + cma1.getBestFunctionValue());
		}
		// Evaluates the distribution mean so it can also count toward the best solution.
		cma1.setFitnessOfMeanX(fitfun.valueOf(cma1.getMeanX()));

		// The best solution seen during the run, which may differ from the final population.
		xmin = cma1.getBestSolution().getX();
		fitnessmin = cma1.getBestSolution().getFitness();
	}

}
