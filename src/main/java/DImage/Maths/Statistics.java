/*
 * Stateless statistical helpers over vectors, and over matrices whose rows are samples and whose
 * columns are features; the matrix versions return a 1×n array with one value per column.
 * Variance-type results divide by the sample count n rather than n-1, and correlation is built
 * from covariance and std. The matrix covariance overloads and percentileCutOff hand their linear
 * steps and sorting to LinearAlgebra.
 */
package DImage.Maths;

import ij.IJ;

/**
   Aims:
   Providing some method of frequent used statistical functions.
*/
public class Statistics{
	public double sum(double[] aVector){
		double result=0;
		for (int i=0;i<aVector.length;i++){
			result+=aVector[i];
		}
		return result;
	}
	
	/**
	 * Column sums; every row must be at least as long as row 0.
	 */
	public double[] sum(double[][] aMat){
		double[] result=new double[aMat[0].length];
		for (int i=0;i<aMat[0].length;i++){
			for (int j=0;j<aMat.length;j++){
				result[i]+=aMat[j][i];
			}
		}
		return result;
	}
	
	/**
	 * Integer division truncates each column mean: a column of 1 and 2 gives 3/2 = 1.
	 */
	public int[][] mean(int[][] mat){
		int[][] result=new int[1][mat[0].length];
		for (int i=0;i<mat.length;i++){
			for (int j=0;j<mat[0].length;j++){
				result[0][j]+=mat[i][j];
			}
		}
		for (int i=0;i<mat[0].length;i++){
			result[0][i]=result[0][i]/mat.length;
		}
		
		return result;
	}
	
	/**
	 * An empty vector gives 0/0, which is NaN.
	 */
	public double mean(int[] aVector){
		double result=0;
		for (int i=0;i<aVector.length;i++){
			result+=aVector[i];
		}
		result=result/aVector.length;
		return result;
	}
	
	public double[][] mean(double[][] mat){
		double[][] result=new double[1][mat[0].length];
		for (int i=0;i<mat.length;i++){
			for (int j=0;j<mat[0].length;j++){
				result[0][j]+=mat[i][j];
			}
		}
		for (int i=0;i<mat[0].length;i++){
			result[0][i]=result[0][i]/mat.length;
		}
		return result;
	}
	
	public double mean(double[] vector){
		double result=0;
		for (int i=0;i<vector.length;i++){
			result+=vector[i];
		}
		return result/vector.length;
	}
	
	/**
	 * Only the first column's mean is used, as one scalar subtracted from both matrices; the
	 * centred arrays are combined through LinearAlgebra and entry [0][0] is divided by the row
	 * count.
	 */
	public double covariance(int[][] aMat, int[][] bMat){
		LinearAlgebra aLinear=new LinearAlgebra();
		int[][] aTempMean=mean(aMat);
		int aMean=aTempMean[0][0];
		int[][] bTempMean=mean(bMat);
		int bMean=bTempMean[0][0];
		int[][] aTempArray=aLinear.inner_minus(aMat,aMean);
		int[][] bTempArray=aLinear.inner_minus(bMat,bMean);
		aTempArray=aLinear.inverse(aTempArray);
		int[][] tempresult=aLinear.product(aTempArray,bTempArray);
		double result=tempresult[0][0];
		result=result/aMat.length;
		return result;
	}
	
	public double covariance(int[][] aMat){
		return covariance(aMat,aMat);
	}
	
	/**
	 * Each entry of the product's first row is shown in an ImageJ message dialog before the column
	 * means of the product are returned as a 1×n array.
	 */
	public double[][] covariance(double[][] aMat,double[][] bMat){
		LinearAlgebra aLinear=new LinearAlgebra();
		double[][] aTempMean=mean(aMat);
		double[] aMeanVector=aLinear.matrixToVector(aTempMean);
		double[][] bTempMean=mean(bMat);
		double[] bMeanVector=aLinear.matrixToVector(bTempMean);
		double[][] aTempArray=aLinear.inner_minus(aMat,aMeanVector);
		double[][] bTempArray=aLinear.inner_minus(bMat,bMeanVector);
		aTempArray=aLinear.inverse(aTempArray);
		double[][] result=aLinear.product(aTempArray,bTempArray);
		for (int i=0;i<result[0].length;i++)
			IJ.showMessage(""+result[0][i]);
		result=mean(result);
		return result;
	}
	
	/**
	 * Population covariance: a={1,3} and b={2,6} have means 2 and 4, giving ((-1)(-2)+(1)(2))/2 =
	 * 2.
	 */
	public double covariance(double[] aMat,double[] bMat){
		double meanA=mean(aMat);
		double meanB=mean(bMat);
		double allsum=0;
		for (int i=0;i<aMat.length;i++){
			allsum+=(aMat[i]-meanA)*(bMat[i]-meanB);
		}
		return allsum/aMat.length;
	}
	
	public double[][] covariance(double[][] aMat){
		return covariance(aMat,aMat);
	}

	public double covariance(double[] aVector){
		return covariance(aVector,aVector);
	}
	
	/**
	 * Population standard deviation of each column about its mean.
	 */
	public double[][] std(double[][] aMat){
		double[][] result=new double[1][aMat[0].length];
		double[][] mean=mean(aMat);
		for (int i=0;i<aMat[0].length;i++){
			for (int j=0;j<aMat.length;j++){
				result[0][i]+=Math.pow((aMat[j][i]-mean[0][i]),2);
			}
		}
		for (int i=0;i<result[0].length;i++){
			result[0][i]=Math.sqrt(result[0][i]/aMat.length);
		}
		return result;
	}
	
	public double std(double[] aVector){
		double result=0;
		double mean=mean(aVector);
		for (int i=0;i<aVector.length;i++){
			result+=Math.pow(aVector[i]-mean,2);
		}
		return Math.sqrt(result/aVector.length);
	}
	
	public double std(int[] aVector){
		double[] aDBLVector=new double[aVector.length];
		for (int i=0;i<aVector.length;i++){
			aDBLVector[i]=aVector[i];
		}
		return std(aDBLVector);
	}
	
	/**
	 * Pearson correlation; for a constant vector both the covariance and the std are 0, so the
	 * result is NaN.
	 */
	public double correlation(double[] aVector,double[] bVector){
		// Compute the covariant
		double covariant=covariance(aVector,bVector);
		//Compute the standard deviations of both vectors
		double stdA=std(aVector);
		double stdB=std(bVector);
		return covariant/(stdA*stdB);
	}
	
	public double correlation(int[] aVector,int[] bVector){
		double[] newA=new double[aVector.length];
		for (int i=0;i<aVector.length;i++) newA[i]=aVector[i];
		double[] newB=new double[bVector.length];
		for (int i=0;i<bVector.length;i++) newB[i]=bVector[i];
		return correlation(newA,newB);
	}
	
	/**
	 * Correlates column i of aMat with column i of bMat; bMat needs at least as many rows as aMat.
	 */
	public double[][] correlation(double[][] aMat,double[][] bMat){
		double[][] result=new double[1][aMat[0].length];
		for (int i=0;i<aMat[0].length;i++){
			double[] curAVector=new double[aMat.length];
			double[] curBVector=new double[bMat.length];
			for (int j=0;j<aMat.length;j++){
				curAVector[j]=aMat[j][i];
				curBVector[j]=bMat[j][i];
			}
			double curCorr=correlation(curAVector,curBVector);
			result[0][i]=curCorr;
		}
		return result;
	}
	
	/**
	 * The square root of each matrix's covariance with itself serves as its standard deviation.
	 */
	public double correlation(int[][] aMat,int[][] bMat){
		double covariant=covariance(aMat,bMat);
		double stdA=Math.sqrt(covariance(aMat));
		double stdB=Math.sqrt(covariance(bMat));
		return covariant/(stdA*stdB);
	}

	/**
	 * Euclidean length of the vector.
	 */
	public double norm(double[] aVector){
		double result=0;
		for (int i=0;i<aVector.length;i++){
			result+=Math.pow(aVector[i],2);
		}
		return Math.sqrt(result);
	}

	public double EuclideanDistance(int[] aVector,int[] bVector){
		double[] aDBLVector=new double[aVector.length];
		double[] bDBLVector=new double[bVector.length];
		for (int i=0;i<aVector.length;i++) aDBLVector[i]=aVector[i];
		for (int i=0;i<bVector.length;i++) bDBLVector[i]=bVector[i];
		return EuclideanDistance(aDBLVector,bDBLVector);
	}

	/**
	 * Runs over aVector's length, so bVector must be at least as long.
	 */
	public double EuclideanDistance(double[] aVector,double[] bVector){
		double sum=0;
		for (int i=0;i<aVector.length;i++){
			sum+=Math.pow(aVector[i]-bVector[i],2);
		}
		return Math.sqrt(sum);
	}
	
	/**
	 * Compute the probability density 
	 * of gaussian distribution..
	 **/
	public double gaussianDistribution(double x,double mean,double std){
		// Normal probability density at x for the given mean and std.
		double result=Math.exp(-Math.pow(x-mean,2)/(2*Math.pow(std,2)));
		result=result/(std*Math.sqrt(2*Math.PI));
		
		return result;	
		
	}
	
	/**
	 * A naive sorting function which used for small seq.
	 * Complexity:O(n^2)
	 **/
	public double[] insertSorting(double[] seq){
		// Each pass finds the smallest remaining value and swaps it into position i; the array is
		// sorted in place and the same array is returned. Example {3,1,2}: the first pass gives
		// {1,3,2}, the second gives {1,2,3}.
		int seqlen=seq.length;
		for (int i=0;i<seqlen-1;i++){
			double min=seq[i];
			int anchor=i;
			for (int j=i+1;j<seqlen;j++){
				if (seq[j]<min){
					anchor=j;
					min=seq[j];
				}
			}
			double tempVar=seq[i];
			seq[i]=seq[anchor];
			seq[anchor]=tempVar;
		}
		return seq;
	}
	
	
    /**
     * A sorting function which used for small seq. with its Index.
     * Complexity:O(n^2)
	 * Sorts the sequence with the lower number is in the top.
	 **/
	public double[][] inserSorting2D(double[][] seq,int[] outSortLabel){
		// Orders rows by their first value, breaking ties by the second; outSortLabel must hold at
		// least len entries and receives the original row index of each sorted position. Only the
		// first two columns are copied. Example {{2,1},{1,5},{1,3}} gives {{1,3},{1,5},{2,1}} with
		// labels {2,1,0}.
		int len=seq.length;
		double[][] result=new double[len][2];
		int[] isUsed=new int[len];
		
		for (int z=0;z<len;z++){
			
			int anchor=0;
			double[] min=seq[0];
			
			// Starts from the last unused row; because the tie test uses <=, among rows with both
			// values equal the latest index is chosen.
			for (int i=0;i<len;i++){
				if (isUsed[i]==0){
					anchor=i;
					min=seq[i];
				}
			}
			
			for (int i=0;i<len;i++){
				double[] curValue=seq[i];
				if (isUsed[i]==0){
					if (curValue[0]<min[0]){
						min=curValue;
						anchor=i;
					}
					
					if ((curValue[0]==min[0])&&(curValue[1]<=min[1])){
						min=curValue;
						anchor=i;
					}
				}
			}
			
			isUsed[anchor]=1;
			outSortLabel[z]=anchor;
			
			result[z][0]=min[0];
			result[z][1]=min[1];
		}
		return result;
	}
	
	/**
	Returns the value of the dataset at the given percentile (given in percent).
	**/
	public double percentileCutOff(double percentile,double[] dataset){
		LinearAlgebra aLA=new LinearAlgebra();
		
		double[] sortData=new double[dataset.length];
		double[] sortIndex=new double[dataset.length];
		
		aLA.insertSorting(dataset,sortData,sortIndex);
		// Truncated when cast. Example: 5 values at 50 gives 0.5*4 = 2, so sortData[2] (the median)
		// is returned; 0 gives the minimum and 100 the maximum.
		double tag=percentile/100*(dataset.length-1);
		
		// A percentile above 100 yields an index past the end: 200 on 5 values gives 8 and throws.
		return sortData[(int)tag];
	}
}
