package DImage.Maths.PRTool;

import DImage.Maths.LinearAlgebra;
import DImage.Maths.Statistics;

import ij.IJ;

public class FuzzyCMeanClustering{
	public int maxSteps=30;
	public double stopValue=0.01;
	public double fuzzyFactor=2;
	private Statistics aStat=new Statistics();
	private LinearAlgebra aLA=new LinearAlgebra();
	/**
	 * Null until cluster has run.
	 */
	private int[] label;
	
	/**
	 * Indexed by seed in updateWeight, so the number of seeds must not exceed nrCluster.
	 */
	public double[] prior;
	
	public FuzzyCMeanClustering(int nrCluster){
		prior=new double[nrCluster];
		// equal priors until a caller sets its own
		java.util.Arrays.fill(prior, 1);
	}
	
	public int[] getLabel(){
		// Returns a copy, so callers cannot change the stored labels.
		return label.clone();
	}
	
	/**
	Main method used to perform the clustering,
	the first step is to update the weight of each pixel, 
	based on the distance between the class seed and itself.
	
	the next step is to update the seed, based on the weight 
	of each pixel.
	**/
	public void cluster(double[][] feats,double[][] initialSeed){
		
		final int dataSize=feats.length;
		
		// These clones copy only the outer arrays; the rows stay shared with the caller and are
		// only read.
		double[][] seeds=initialSeed.clone();
		double[][] data=feats.clone();
		double[][] weight=updateWeight(data,seeds,fuzzyFactor);
	
		// Starting at 3 gives maxSteps-2 updates, which is 28 with the default 30.
		for (int k=3;k<=maxSteps;k++){
			double[][] newSeeds=updateSeed(data,weight,fuzzyFactor);
			double[][] newWeight=updateWeight(data,newSeeds,fuzzyFactor);
			double maxDist=Double.NEGATIVE_INFINITY;
			for (int s=0;s<data.length;s++){
				double curDist=aStat.norm(
						aLA.inner_minus(newWeight[s],weight[s])
						);
				if(curDist>maxDist)maxDist=curDist;
			}
			weight=newWeight;
			seeds=newSeeds;
			// Stops once no pixel's weight vector moved by stopValue or more, or when the change
			// is NaN. Pushing k past maxSteps ends the loop after this pass.
			if ((maxDist<stopValue && !Double.isInfinite(maxDist)) || Double.isNaN(maxDist))
				k=maxSteps+1;
			
			IJ.showStatus("Updating weights Iter:"+k);
		}

		label=new int[dataSize];
		
		for (int i=0;i<weight.length;i++){
			int anchor=-1;
			// A row whose weights are all NaN never beats -infinity and keeps label -1.
			double max=Double.NEGATIVE_INFINITY;
			for (int j=0;j<weight[0].length;j++){
				if (weight[i][j]>max){
					max=weight[i][j];
					anchor=j;
				}
			}
			label[i]=anchor;
		}
	}
	
	/**
	Updating seed by the update weight.
	**/
	public double[][] updateSeed(double[][] data,double[][] weight,double m){
		final int dataSize=data.length;
		final int seedSize=weight[0].length;
		final int featSize=data[0].length;
		
		double[][] seeds=new double[seedSize][featSize];
				
		for (int j=0;j<seedSize;j++){
			for (int f=0;f<featSize;f++){
				double lowSum=0;
				for (int i=0;i<dataSize;i++){
					lowSum+=Math.pow(weight[i][j],m);
					seeds[j][f]+=Math.pow(weight[i][j],m)*data[i][f];
				}
				seeds[j][f]=seeds[j][f]/lowSum;
			}
		}
		
		
		return seeds;
	}
	
	/**
	get a weight based on the distance between the
	pixels and the seeds.
	**/
	public double[][] updateWeight(double[][] data,double[][] seeds,double m){
		final int dataSize=data.length;
		final int seedSize=seeds.length;

		double[][] weight=new double[dataSize][seedSize];
		
		for (int i=0;i<dataSize;i++){
			boolean isOveral=false;
			int anchor=-1;
			
			for (int j=0;j<seedSize;j++){
				if (aStat.norm(aLA.inner_minus(data[i],seeds[j]))!=0){
					for (int k=0;k<seedSize;k++){
						double seedDist=prior[j]*aStat.norm(aLA.inner_minus(data[i],seeds[j]));
						double meanDist=prior[k]*aStat.norm(aLA.inner_minus(data[i],seeds[k]));
						// Example: with m=2, equal priors and distances 1 and 3, the weights are
						// 1/(1+1/9) = 0.9 and 1/(9+1) = 0.1.
						weight[i][j]+=Math.pow(seedDist/meanDist,2/(m-1));
					}
					weight[i][j]=1/weight[i][j];
				}else{
					weight[i][j]=1;
					isOveral=true;
					// If several seeds coincide with the pixel, the last one gets the full weight.
					anchor=j;
				}
			}
			
			// A pixel lying exactly on a seed belongs fully to that seed
			if (isOveral){
				for (int j=0;j<seedSize;j++){
					weight[i][j]=0;
				}
				weight[i][anchor]=1;
			}
		}
				
		
		return weight;
	}
	
}
