/*
 * Builds an agglomerative cluster tree over the rows of a feature matrix, merging the two closest
 * clusters one pair at a time until a single cluster remains. Each cluster is a double[][] of its
 * member rows, paired by position with a double[] of their original row indices. After every merge
 * the whole cluster list and index list are recorded, so alllayer[k] and alllabel[k] hold the
 * partition after k merges, with layer 0 holding one row per cluster. The linkage code picks
 * single (closest pair), complete (farthest pair) or centroid distance.
 */
package DImage.Maths.PRTool;

import DImage.Maths.Statistics;

import ij.IJ;

import java.util.Vector;

public class HierarchicalClustering{
	
	/**
	 * Filled by cluster; entry k is a Vector of double[][] clusters, and the matching entry in
	 * alllabel lists each cluster's original row numbers, stored as doubles.
	 */
	public Vector[] alllayer;
	public Vector[] alllabel;
	
	/**
	 * Linkage "s" uses sdist, "c" uses cdist and "a" uses edist; any other string leaves every
	 * distance at 0, so the first pair tested, clusters 0 and 1, is merged at each step.
	 */
	public void cluster(double[][] feats,String linkage){
		//Define the parameters
		final int nrRow=feats.length;
		final int nrCol=feats[0].length;
		
		Vector		layer=new Vector();
		Vector		curClust=new Vector();
		Vector		label=new Vector();
		Vector 		curLabel=new Vector();
		
		for (int i=0;i<nrRow;i++){
			double[][] clust=new double[1][nrCol];
			clust[0]=feats[i];
			curClust.add(clust);
			double[] index=new double[1];
			index[0]=i;
			curLabel.add(index);
		}
		
		layer.add(curClust.clone());
		label.add(curLabel.clone());
		
		boolean isContinue=true;
		
		do{
			double minDist=Double.POSITIVE_INFINITY;
			int anchorA=-1;
			int anchorB=-1;
			// Every ordered pair is tested; the strict comparison keeps the first minimum found,
			// so with ties the lowest i wins and anchorA ends up below anchorB.
			for (int i=0;i<curClust.size();i++){
				double[][] aClust=(double[][])curClust.elementAt(i);
				for (int j=0;j<curClust.size();j++){
					double[][] bClust=(double[][])curClust.elementAt(j);
					if (i==j) continue;
					double dist=0;
					if (linkage.equals("a")) dist=edist(aClust,bClust);
					if (linkage.equals("s")) dist=sdist(aClust,bClust);
					if (linkage.equals("c")) dist=cdist(aClust,bClust);
					
					if (minDist>dist){
						minDist=dist;
						anchorA=i;
						anchorB=j;
					}
				}
			}
			
			System.out.println(anchorA+" "+anchorB);
			// Anchors stay -1 when fewer than two clusters exist, as with a single input row, or
			// when no distance compares below infinity; either case ends the loop.
			if ((anchorA!=-1)&&(anchorB!=-1)){
				
				double[][] partA=(double[][])curClust.elementAt(anchorA);
				double[][] partB=(double[][])curClust.elementAt(anchorB);
				double[][] newClust=new double[partA.length+partB.length][partA[0].length];
				double[] indexA=(double[])curLabel.elementAt(anchorA);
				double[] indexB=(double[])curLabel.elementAt(anchorB);
				double[] newIndex=new double[indexA.length+indexB.length];
				
				for (int i=0;i<partA.length;i++){
					newClust[i]=partA[i].clone();
					newIndex[i]=indexA[i];
				}
				for (int i=0;i<partB.length;i++){
					newClust[i+partA.length]=partB[i].clone();
					newIndex[i+partA.length]=indexB[i];
				}
				
				Vector temp=new Vector();
				Vector curLabelCopy=new Vector();
				
				// Untouched clusters keep their relative order and the merged one is appended
				// last, so positions shift after each merge; only the label lists tie a cluster to
				// input rows. Building fresh lists leaves earlier recorded layers unchanged.
				for (int i=0;i<curClust.size();i++){
					if ((i!=anchorA)&&(i!=anchorB)){
						double[][] feat=(double[][])curClust.elementAt(i);
						double[] ind=(double[])curLabel.elementAt(i);
						
						temp.add(feat.clone());
						curLabelCopy.add(ind.clone());
					}
				}
				temp.add(newClust.clone());
				curLabelCopy.add(newIndex.clone());
				
				curClust=temp;
				curLabel=curLabelCopy;
				
				layer.add(curClust.clone());
				label.add(curLabel.clone());
				
				System.out.println(curClust.size());
				if (curClust.size()==1) isContinue=false;
			}else isContinue=false;
		
			IJ.showStatus("Hierarchical Clustering...");
			// Fraction of merges done: with 4 rows, the first merge leaves 3 clusters and shows
			// (4-3)/4 = 0.25.
			IJ.showProgress((double)(feats.length-curLabel.size())/feats.length);
		}while(isContinue);
		
		alllayer=new Vector[layer.size()];
		alllabel=new Vector[label.size()];
		for (int i=0;i<alllayer.length;i++){
			Vector cur=(Vector)layer.elementAt(i);
			Vector curL=(Vector)label.elementAt(i);
			alllayer[i]=(Vector)cur.clone();
			alllabel[i]=(Vector)curL.clone();
		}
	}
	
	/**
	 * Complete linkage: the largest Euclidean distance over all member pairs.
	 */
	private double cdist(double[][] feat1, double[][] feat2){
		double maxDist=Double.NEGATIVE_INFINITY;
		for (int i=0;i<feat1.length;i++){
			for (int j=0;j<feat2.length;j++){
				double curDist=0;
				double[] cur1=feat1[i];
				double[] cur2=feat2[j];
				for (int z=0;z<cur1.length;z++){
					curDist+=Math.pow(cur1[z]-cur2[z],2);
				}
				curDist=Math.sqrt(curDist);
				if (maxDist<curDist) maxDist=curDist;
			}
		}
		return maxDist;
	}
	
	/**
	 * Single linkage: the smallest Euclidean distance over all member pairs.
	 */
	private double sdist(double[][] feat1, double[][] feat2){
		double minDist=Double.POSITIVE_INFINITY;
		for (int i=0;i<feat1.length;i++){
			for (int j=0;j<feat2.length;j++){
				double curDist=0;
				double[] cur1=feat1[i];
				double[] cur2=feat2[j];
				for (int z=0;z<cur1.length;z++){
					curDist+=Math.pow(cur1[z]-cur2[z],2);
				}
				curDist=Math.sqrt(curDist);
				if (minDist>curDist) minDist=curDist;
			}
		}
		return minDist;
	}
	
	/**
	 * Euclidean distance between the column means (centroids) of the two clusters.
	 */
	private double edist(double[][] feat1, double[][] feat2){
		double result=0;
		Statistics aStat=new Statistics();
		double[][] mean1=aStat.mean(feat1);
		double[][] mean2=aStat.mean(feat2);
		for (int i=0;i<mean1[0].length;i++){
			result+=Math.pow(mean1[0][i]-mean2[0][i],2);
		}
		return Math.sqrt(result);
	}
}
