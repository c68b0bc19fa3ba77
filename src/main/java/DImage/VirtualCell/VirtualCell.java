package DImage.VirtualCell;

import java.util.Random;
import java.util.Vector;

public class VirtualCell {
	public int h;
	public int hMin;
	public int hMax;
	public int orgh;
	public int k;
	public int kMin;
	public int kMax;
	public int orgk;
	public int a;
	public int aMin;
	public int aMax;
	public int orga;
	public int b;
	public int bMin;
	public int bMax;
	public int orgb;
	
	public int maxWidth;
	public int maxHeight;

	public double rotate;
		
	public Vector allCoords;
	
	private Random aRand;
	
	/**
	 * Builds the circle form: r serves as both semi-axes, tMin/tMax become the step range for both
	 * centre coordinates, and rMin/rMax the step range for both axes.
	 */
	public VirtualCell(int x, int y, int r, int tMin, int tMax, int rMin, int rMax, double rotate, int maxWidth, int maxHeight){
		this(x, y, r, r, tMin, tMax, tMin, tMax, rMin, rMax, rMin, rMax, maxWidth, maxHeight);
	}
	
	public VirtualCell(int h, int k, int a, int b, int hMin, int hMax, int kMin, int kMax, int aMin, int aMax, int bMin, int bMax, int maxWidth, int maxHeight){
		this.h = h;
		this.hMin = hMin;
		this.hMax = hMax;
		orgh = h;
		this.k = k;
		this.kMin = kMin;
		this.kMax = kMax;
		orgk = k;
		this.a = a;
		this.aMin = aMin;
		this.aMax = aMax;
		orga = a;
		this.b = b;
		this.bMin = bMin;
		this.bMax = bMax;
		orgb = b;
		
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.rotate = rotate;
		
		aRand = new Random();
		
		allCoords = new Vector();
		
		EllipseDrawer aEllipseDrawer = new EllipseDrawer(maxWidth, maxHeight);
		allCoords = aEllipseDrawer.ellipseCalculator(this.h, this.k, this.a, this.b, 0);
	}
	
	public void selfMotion(Vector collisionList, boolean avoidCollision, int skipNr, int maxWidth, int maxHeight){
		// The centre stays where it is when no other cell is there to steer by.
		int newh = this.h;
		int newk = this.k;
		int newa = 0;
		int newb = 0;
		
		// Pulls size steps back toward the original axes using the factor 2u-2+orga/a, with u in
		// [0,1). When a equals orga the factor lies in [-1,1). With orga 10, a 5, aMax-aMin 4 and
		// u 0.5, newa is (1-2+2)*4+5 = 9.
		double deforma = ((double)orga/a);
		double deformb = ((double)orgb/b);
		
		newa = (int) ((2*aRand.nextDouble()-2+deforma)*(aMax-aMin))+a;
		newb = (int) ((2*aRand.nextDouble()-2+deformb)*(bMax-bMin))+b;
		
		if(avoidCollision){
			double initDist = Math.sqrt(Math.pow(2*(aMax-aMin), 2)+Math.pow(2*(bMax-bMin), 2));
			int minArchor = -1;
			double minDist = 99999999;
			
			int maxArchor = -1;
			double maxDist = 0;
			
			// Finds the nearest and farthest other cells by centre distance, skipping index
			// skipNr. Ties go to the later index because of <= and >=.
			for(int i = 0;i<collisionList.size();i++){
				VirtualCell curCell = (VirtualCell)collisionList.elementAt(i);
				
				double curDist = Math.sqrt(Math.pow(this.h-curCell.h, 2)+Math.pow(this.k-curCell.k, 2));
				if(curDist<=minDist && i!=skipNr){
					minArchor = i;
					minDist = curDist;
				}
				if(curDist>=maxDist && i!=skipNr){
					maxArchor = i;
					maxDist = curDist;
				}
			}
			if(minArchor!=-1 && maxArchor!=-1){
				VirtualCell collisionCell = (VirtualCell)collisionList.elementAt(minArchor);//cell to avoid
				VirtualCell remoteCell = (VirtualCell)collisionList.elementAt(maxArchor);//reference cell
				
				double cShiftH = (double)this.h/collisionCell.h;
				double cShiftK = (double)this.k/collisionCell.k;
				
				
				double rShiftH = (double)this.h/remoteCell.h;
				double rShiftK = (double)this.k/remoteCell.k;
				
				//rand dir to remote cell
				double pShiftH = rShiftH/cShiftH;
				double pShiftK = rShiftK/cShiftK;
				
				
				newh = (int) ((2*aRand.nextDouble()-2+pShiftH)*(hMax-hMin))+this.h;
				newk = (int) ((2*aRand.nextDouble()-2+pShiftK)*(kMax-kMin))+this.k;
				
			}
			
		}else{
			// Without avoidance, each centre coordinate takes an unbiased step in [-(hMax-hMin),
			// hMax-hMin), truncated toward zero.
			newh = (int) ((2*aRand.nextDouble()-1)*(hMax-hMin))+this.h;
			newk = (int) ((2*aRand.nextDouble()-1)*(kMax-kMin))+this.k;
		}
		
		this.h = newh;
		this.k = newk;
		this.a = newa;
		this.b = newb;

		EllipseDrawer aEllipseDrawer = new EllipseDrawer(maxWidth, maxHeight);
		allCoords = aEllipseDrawer.ellipseCalculator(this.h, this.k, this.a, this.b, 0);

	}
	
}
