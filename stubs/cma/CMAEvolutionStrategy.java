/*
 * Stand-in for cma.CMAEvolutionStrategy, the outside CMA-ES optimiser that no registry serves.
 * A small working (mu/mu_w, lambda)-CMA-ES with rank-one and rank-mu covariance updates and
 * cumulative step-size adaptation, holding only the members DImage.Maths.OptimizationPackage calls.
 * It minimises.
 */
package cma;

import java.util.Arrays;
import java.util.Random;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

public class CMAEvolutionStrategy {

	/** Stop criteria the caller sets. */
	public static class Options {
		public double stopFitness = Double.NEGATIVE_INFINITY;
		public long stopMaxIter = Long.MAX_VALUE;
		public double stopTolUpXFactor = 1e3;
		public double stopTolFunHist = 1e-13;
		public double stopTolFun = 1e-12;
		public double stopTolX = 1e-11;
	}

	/** Strategy parameters; only the population size is set from outside. */
	public static class Parameters {
		int lambda;

		public void setPopulationSize(int lambda) {
			this.lambda = lambda;
		}
	}

	/** Which stop condition holds, if any. */
	public class StopConditions {
		public int getNumber() {
			// Gives at most 1, because only the first condition found is kept; the library counts
			// every stop condition that holds.
			return stopReason == null ? 0 : 1;
		}
	}

	/** A point and its fitness. */
	public static class Solution {
		private final double[] x;
		private final double fitness;

		Solution(double[] x, double fitness) {
			this.x = x.clone();
			this.fitness = fitness;
		}

		public double[] getX() {
			return x.clone();
		}

		public double getFitness() {
			return fitness;
		}
	}

	public final Options options = new Options();
	public final Parameters parameters = new Parameters();
	public final StopConditions stopConditions = new StopConditions();

	/**
	 * The seed is fixed, so every run draws the same samples. The library's default seed comes
	 * from the clock instead.
	 */
	private final Random rand = new Random(1);
	private int n;
	private double[] xmean, initialStd;
	private double sigma;
	private double[][] C, B;
	private double[] D, pc, ps;
	private double[][] arx;
	private double[] weights;
	private int mu;
	private double mueff, cc, cs, c1, cmu, damps, chiN;
	private long countIter;
	private Solution best;
	private String stopReason;
	private double[] funHist;

	public void readProperties() {
		// no properties file ships: the defaults stay
	}

	public void setDimension(int n) {
		this.n = n;
	}

	public void setInitialStandardDeviations(double[] std) {
		initialStd = std.clone();
	}

	public void setInitialX(double[] x) {
		xmean = x.clone();
	}

	/** Sets up the strategy and returns the fitness array for one population. */
	public double[] init() {
		if (n == 0) n = xmean.length;
		int lambda = parameters.lambda > 0 ? parameters.lambda : 4 + (int) (3 * Math.log(n));
		parameters.lambda = lambda;
		mu = lambda / 2;
		weights = new double[mu];
		double sum = 0, sumSq = 0;
		for (int i = 0; i < mu; i++) {
			weights[i] = Math.log(mu + 0.5) - Math.log(i + 1);
			sum += weights[i];
		}
		for (int i = 0; i < mu; i++) {
			weights[i] /= sum;
			sumSq += weights[i] * weights[i];
		}
		mueff = 1 / sumSq;
		cc = (4 + mueff / n) / (n + 4 + 2 * mueff / n);
		cs = (mueff + 2) / (n + mueff + 5);
		c1 = 2 / ((n + 1.3) * (n + 1.3) + mueff);
		cmu = Math.min(1 - c1, 2 * (mueff - 2 + 1 / mueff) / ((n + 2) * (n + 2) + mueff));
		damps = 1 + 2 * Math.max(0, Math.sqrt((mueff - 1) / (n + 1)) - 1) + cs;
		chiN = Math.sqrt(n) * (1 - 1.0 / (4 * n) + 1.0 / (21.0 * n * n));
		// the step size is the largest initial deviation; C scales it per coordinate
		sigma = 0;
		for (double s : initialStd) sigma = Math.max(sigma, s);
		C = new double[n][n];
		B = new double[n][n];
		D = new double[n];
		for (int i = 0; i < n; i++) {
			C[i][i] = (initialStd[i] / sigma) * (initialStd[i] / sigma);
			B[i][i] = 1;
			D[i] = initialStd[i] / sigma;
		}
		pc = new double[n];
		ps = new double[n];
		arx = new double[lambda][n];
		funHist = new double[10 + (int) Math.ceil(30.0 * n / lambda)];
		Arrays.fill(funHist, Double.NaN);
		return new double[lambda];
	}

	public double[][] samplePopulation() {
		for (int k = 0; k < arx.length; k++) resampleSingle(k);
		double[][] pop = new double[arx.length][];
		for (int k = 0; k < arx.length; k++) pop[k] = arx[k].clone();
		return pop;
	}

	/** Draws candidate k again from the current distribution. */
	public double[] resampleSingle(int k) {
		double[] z = new double[n];
		for (int i = 0; i < n; i++) z[i] = D[i] * rand.nextGaussian();
		for (int i = 0; i < n; i++) {
			double s = 0;
			for (int j = 0; j < n; j++) s += B[i][j] * z[j];
			arx[k][i] = xmean[i] + sigma * s;
		}
		return arx[k].clone();
	}

	public void updateDistribution(double[] fitness) {
		int lambda = arx.length;
		Integer[] order = new Integer[lambda];
		for (int k = 0; k < lambda; k++) order[k] = k;
		Arrays.sort(order, (a, b) -> Double.compare(fitness[a], fitness[b]));
		countIter++;
		consider(arx[order[0]], fitness[order[0]]);

		double[] xold = xmean.clone();
		xmean = new double[n];
		for (int m = 0; m < mu; m++)
			for (int i = 0; i < n; i++) xmean[i] += weights[m] * arx[order[m]][i];
		double[] step = new double[n];
		for (int i = 0; i < n; i++) step[i] = (xmean[i] - xold[i]) / sigma;

		// C^(-1/2) * step = B * D^-1 * B' * step
		double[] t = new double[n];
		for (int j = 0; j < n; j++) {
			double s = 0;
			for (int i = 0; i < n; i++) s += B[i][j] * step[i];
			t[j] = s / D[j];
		}
		double psNorm = 0;
		for (int i = 0; i < n; i++) {
			double s = 0;
			for (int j = 0; j < n; j++) s += B[i][j] * t[j];
			ps[i] = (1 - cs) * ps[i] + Math.sqrt(cs * (2 - cs) * mueff) * s;
			psNorm += ps[i] * ps[i];
		}
		psNorm = Math.sqrt(psNorm);
		boolean hsig = psNorm / Math.sqrt(1 - Math.pow(1 - cs, 2 * countIter)) / chiN < 1.4 + 2.0 / (n + 1);
		for (int i = 0; i < n; i++) pc[i] = (1 - cc) * pc[i] + (hsig ? Math.sqrt(cc * (2 - cc) * mueff) * step[i] : 0);

		for (int i = 0; i < n; i++) {
			for (int j = 0; j <= i; j++) {
				double rankMu = 0;
				for (int m = 0; m < mu; m++) {
					double[] x = arx[order[m]];
					rankMu += weights[m] * (x[i] - xold[i]) * (x[j] - xold[j]) / (sigma * sigma);
				}
				double c = (1 - c1 - cmu) * C[i][j]
						+ c1 * (pc[i] * pc[j] + (hsig ? 0 : cc * (2 - cc) * C[i][j]))
						+ cmu * rankMu;
				C[i][j] = c;
				C[j][i] = c;
			}
		}
		sigma *= Math.exp((cs / damps) * (psNorm / chiN - 1));

		// C is decomposed after every generation. The library updates B and D lazily and may skip
		// generations between decompositions.
		EigenvalueDecomposition eig = new Matrix(C).eig();
		B = eig.getV().getArray();
		double[] ev = eig.getRealEigenvalues();
		for (int i = 0; i < n; i++) D[i] = Math.sqrt(Math.max(ev[i], 1e-300));

		System.arraycopy(funHist, 0, funHist, 1, funHist.length - 1);
		funHist[0] = fitness[order[0]];
		checkStop(fitness[order[0]], fitness[order[lambda - 1]]);
	}

	private void checkStop(double bestNow, double worstNow) {
		double maxStd = 0, maxD = 0, minD = Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			maxStd = Math.max(maxStd, sigma * Math.sqrt(C[i][i]) / initialStd[i]);
			maxD = Math.max(maxD, D[i]);
			minD = Math.min(minD, D[i]);
		}
		double histMin = bestNow, histMax = bestNow;
		boolean histFull = true;
		for (double f : funHist) {
			if (Double.isNaN(f)) {
				histFull = false;
				continue;
			}
			histMin = Math.min(histMin, f);
			histMax = Math.max(histMax, f);
		}
		if (best.getFitness() <= options.stopFitness) stopReason = "Fitness: " + best.getFitness();
		else if (countIter >= options.stopMaxIter) stopReason = "MaxIter: " + countIter;
		else if (histFull && histMax - histMin < options.stopTolFunHist) stopReason = "TolFunHist";
		else if (Math.max(histMax, worstNow) - histMin < options.stopTolFun)
			stopReason = "TolFun";
		else if (sigma * maxD < options.stopTolX) stopReason = "TolX";
		else if (maxStd > options.stopTolUpXFactor) stopReason = "TolUpX";
		else if (maxD / minD > 1e7) stopReason = "ConditionNumber";
	}

	private void consider(double[] x, double f) {
		if (best == null || f < best.getFitness()) best = new Solution(x, f);
	}

	public long getCountIter() {
		return countIter;
	}

	public double getBestFunctionValue() {
		return best == null ? Double.NaN : best.getFitness();
	}

	public void setFitnessOfMeanX(double f) {
		consider(xmean, f);
	}

	public double[] getMeanX() {
		return xmean.clone();
	}

	public Solution getBestSolution() {
		return best;
	}
}
