/*
 * Splits a parameter matrix into a smoothed part and a residual. The constructor stores the
 * inputs, runs a linear regression filter with the given kernel size to fill suppressedParams, and
 * then fills trueParams as input minus filtered. This order is needed because trueParams reads
 * suppressedParams.
 */
package DImage.Registration3D;

import DImage.Maths.Signal.LinearRegressionFilter;

public class GlobalModelRigidTransform {
	private double[][] params;
	private int kernelSize=0;
	public double[][] suppressedParams;
	public double[][] trueParams;
	
	public GlobalModelRigidTransform(double[][] params, int kernelSize){
		this.params=params;
		this.kernelSize=kernelSize;
		this.noiseSuppress();
		this.trueParams();
	}
	
	private void noiseSuppress(){
		LinearRegressionFilter lrf=new LinearRegressionFilter(this.kernelSize);
		this.suppressedParams=lrf.filter(this.params);
	}
	
	private void trueParams(){
		// Every row is sized by the first row's length, so the input is taken as rectangular. An
		// empty params array throws here.
		this.trueParams=new double[this.params.length][this.params[0].length];
		for(int i=0; i<this.params.length; i++){
			for(int j=0; j<this.params[0].length; j++){
				// For example, an input of 5.0 with a filtered 4.2 leaves 0.8. The filter output
				// must have at least as many rows and columns as the input.
				this.trueParams[i][j]=this.params[i][j]-this.suppressedParams[i][j];
			}
		}
	}
	
	public int getKernelSize(){
		return this.kernelSize;
	}
}
