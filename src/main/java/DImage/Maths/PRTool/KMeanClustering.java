/*
 * Picks a cluster count for a dataset and clusters it with weighted k-means. ClustValidation runs
 * KMeanClust 30 times for each count from 2 to 8, each run starting from random seeds that
 * randomSeeds draws inside the per-feature bounds. It scores each run with DaviesBouldinIndex, and
 * the count with the lowest mean score wins. KMeanClust leaves its result in the shared fields
 * label, allmean and weights, and ClustValidation passes label on to the index, so each scoring
 * must follow a fresh KMeanClust call.
 */
package DImage.Maths.PRTool;

import DImage.Maths.LinearAlgebra;
import DImage.Maths.Statistics;

import java.util.Random;
import java.util.Vector;

public class KMeanClustering {
	public double[] weights;
	/**
	 * Cluster centres from the latest KMeanClust pass. Only clusters that received at least one
	 * row are kept, so this can have fewer rows than there were seeds.
	 */
	public double[][] allmean;
	/**
	 * Cluster index per dataset row, written by KMeanClust and read back by ClustValidation.
	 */
	public int[] label;
	public int ClustValidation(double[][] dataset, double[] lowerbound, double[] upperbound) {
		//dataset here is of origin scale
		int nrRepeat = 30;//repeat the kmeans to remove the effect of initiation
		Random aRand = new Random();
		int nrFeat = dataset[0].length;
		int min = 2;
		int max = 8;
		double[] allscore = new double[max-min+1];
		for(int i=min;i<=max;i++) {
			double averScore = 0;
			for(int repn = 0;repn<nrRepeat;repn++) {
				double[][] seeds = randomSeeds(i,lowerbound, upperbound);
				KMeanClust(dataset,seeds);
				double curScore = DaviesBouldinIndex(dataset, label);
				averScore += curScore;
			}
			averScore/=nrRepeat;
			allscore[i-min] = averScore;
		}
		// The lowest mean index wins, and the strict comparison keeps the smaller count on ties:
		// scores 0.9, 0.7 and 0.7 for counts 2, 3 and 4 give 3. If every score is NaN, nrClust
		// stays 0.
		double minScore = 1e100;
		int nrClust = 0;
		for(int i=0;i<allscore.length;i++) {
			if(minScore>allscore[i]) {
				nrClust = i+min;
				minScore = allscore[i];
			}
		}
		
		return nrClust;

	}
	
	/**
	 * Buckets rows by label into one Vector per label, from 0 up to the largest label; a label
	 * that never occurs gets an empty Vector. Labels must be non-negative.
	 */
	public Vector[] groupDataset(double[][] dataset, int[] label) {
		int maxLabel = -1;
		for(int i = 0;i<label.length;i++) {
			if(maxLabel<=label[i]) {
				maxLabel = label[i];
			}
		}
		Vector[] allgroup = new Vector[maxLabel+1];
		for(int i=0;i<=maxLabel;i++) {
			allgroup[i] = new Vector();
		}
		for(int i=0;i<label.length;i++) {
			allgroup[label[i]].add(dataset[i]);
		}
		return allgroup;
	}
	

	/**
	 * For each cluster with more than three points, takes the worst ratio (radiusI+radiusJ) over
	 * the norm of the mean difference against any other such cluster, then averages these over the
	 * qualifying clusters. Lower is tighter and better separated. If no cluster qualifies, 0/0
	 * gives NaN.
	 */
	public double DaviesBouldinIndex(double[][] dataset, int[] label) {
		//dataset here should be of normalised scale
		Statistics aStat = new Statistics();
		LinearAlgebra aLA = new LinearAlgebra();
		int nrFeat = dataset[0].length;
		Vector[] allgroup = groupDataset(dataset, label);
		double result = 0;
		double validCounter = 0;
		for(int i = 0;i<allgroup.length;i++) {
			double maxR = 0;
			double[][] cI = javaVectorToDoubleArray(allgroup[i]);
			if(cI.length>3) {
				validCounter++;
				double radiusI = distributionRadius(cI);
				for(int j =0;j<allgroup.length;j++) {
					if(i!=j) {
						double[][] cJ = javaVectorToDoubleArray(allgroup[j]);
						if(cJ.length>3) {
							double radiusJ = distributionRadius(cJ);
							double[][] diffmean = aLA.inner_minus(aStat.mean(cI), aStat.mean(cJ));
							// Example: radii 2 and 3 with a mean-difference norm of 10 give 0.5.
							double curR = (radiusI+radiusJ)/aStat.norm(diffmean[0]);
							if(maxR<curR)
								maxR = curR;
						}
					}
				}
				result += maxR;
			}
		}
		result/=validCounter;
		return result;
	}
	
	/**
	 * Returns the square root of the average, over all points, of aStat.norm applied to each
	 * point's offset from the cluster mean.
	 */
	public double distributionRadius(double[][] curCluster) {
		Statistics aStat = new Statistics();
		LinearAlgebra aLA = new LinearAlgebra(); 
		double[][] aMean = aStat.mean(curCluster);
		double[][] alldiff = aLA.inner_minus(curCluster, aMean[0]);
		double result = 0;
		for(int i =0;i<alldiff.length;i++) {
			result+=aStat.norm(alldiff[i])/alldiff.length;
		}
		result = Math.sqrt(result);
		return result;
	}
	
	/**
	 * Copies the row references out of a Vector of double[]. An empty Vector gives a 0-by-0 array,
	 * which the size checks in DaviesBouldinIndex then skip.
	 */
	public double[][] javaVectorToDoubleArray(Vector aVector){
		int clusterSize = aVector.size();
		if(clusterSize>0) {
			int nrFeat = ((double[])aVector.elementAt(0)).length;
			double[][] curClust = new double[clusterSize][nrFeat];
			for(int i =0; i<clusterSize;i++) {
				curClust[i] = (double[]) aVector.elementAt(i);
			}
			return curClust;
		}
		else {
			return new double[0][0];
		}
	}
	
	/**
	 * Each seed coordinate is uniform in [lowerbound, upperbound) for its feature, and the length
	 * of lowerbound sets the feature count.
	 */
	public double[][] randomSeeds(int nrSeeds, double[] lowerbound, double[] upperbound) {
		int nrFeat = lowerbound.length;
		Random aRand = new Random();
		double[][] seeds = new double[nrSeeds][nrFeat];
		for(int ns =0;ns<nrSeeds;ns++) {
			for(int nc = 0;nc<nrFeat;nc++) {
				seeds[ns][nc] = aRand.nextDouble()*(upperbound[nc]-lowerbound[nc])+lowerbound[nc];
			}
		}
		return seeds;
	}
	/**
	 * Assigns each row to the seed with the smallest weighted Euclidean distance, then replaces
	 * each seed by the mean of its rows. It stops once every seed has moved less than 1 in every
	 * feature, or after 100 passes.
	 */
	public void KMeanClust(double[][] dataset, double[][] seeds) {
		// Filled with ones, sized to this call's seed count, while weights is unset or sized for
		// another seed count.
		if(weights==null || weights.length!=seeds.length) {
			weights = new double[seeds.length];
			for(int i = 0;i<seeds.length;i++) {
				weights[i] = 1;
			}
		}
		//dataset features stay on their original scale (intensities): the stop rule below
		//takes a move under 1 as settled
		int len = dataset.length;
		int slen = seeds.length;
		int nrfeat = dataset[0].length;
		int[] label = new int[len];
		int nrIter = 0;
		boolean isStable = false;
		do{
			for(int i=0;i<len;i++){
				double[] curData = dataset[i];
				double mindist = Double.POSITIVE_INFINITY;
				int tag =-1;
				for(int j=0;j<slen;j++){
					double[] curSeed = seeds[j];
					double curDist = 0;
					for(int fc = 0 ;fc<nrfeat;fc++) {
						curDist+= Math.pow(curData[fc]-curSeed[fc], 2);
					}
					curDist = weights[j]*Math.sqrt(curDist);
					// Using <= sends a tie to the higher seed index.
					if(curDist<=mindist){
						mindist = curDist;
						tag = j;
					}
				}
				// tag stays -1 only when every distance is NaN, since any other value is <=
				// infinity; seed 0 is then used.
				if(tag==-1)
					tag = 0;
				label[i] = tag;	
			}
			// The previous centres are kept so each centre's move can be measured after the
			// update.
			double[][] preSeeds = new double[slen][nrfeat];
			for(int i=0;i<slen;i++) {
				for(int j=0;j<nrfeat;j++) {
					preSeeds[i][j] = seeds[i][j];
				}
			}
			seeds = new double[slen][nrfeat];
			double[] childCounter = new double[slen];
			for(int i=0;i<len;i++) {
				int curLabel = label[i];
				childCounter[curLabel]++;
				for(int j=0;j<nrfeat;j++) {
					seeds[curLabel][j]+=dataset[i][j];
				}
			}
			for(int i=0;i<slen;i++) {
				for(int j=0;j<nrfeat;j++) {
					seeds[i][j] = seeds[i][j]/childCounter[i];
				}
			}
			nrIter++;
			int okCounter = 0;
			for(int i=0;i<slen;i++) {				
				if(!Double.isInfinite(seeds[i][0])) {
					boolean isOK = true;
					
					for(int j=0;j<nrfeat;j++) {
						// A seed counts as settled only if every feature moved by less than 1.
						isOK = (isOK&&(Math.abs(preSeeds[i][j]-seeds[i][j])<1));
						if(isOK==false)
							break;
					}
					if(isOK)
						okCounter++;
				}
				else {
					okCounter++;
				}
				// Publishes this pass's labels, and the centres of clusters that received rows, to
				// the fields.
				if((isStable == false)&&(nrIter<1e3)) {
					Vector aVector = new Vector();
					for(int cc = 0;cc<childCounter.length;cc++) {
						if(childCounter[cc]>0)
							aVector.add(seeds[cc]);
					}
					allmean = new double[aVector.size()][2];
					for(int mc = 0; mc<aVector.size();mc++) 
						allmean[mc]= (double[]) aVector.elementAt(mc); 
		
					this.label = label;
				}

			}
			//determine if it is converging
			
			isStable = (okCounter==slen);
		}while(isStable==false&&(nrIter<1e2));//termination 2
	}
	
}
