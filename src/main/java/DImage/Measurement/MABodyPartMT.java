/*
 * Splits each tracked cell-body object into head, middle and tail pixel sets, using the position
 * of the nucleus found inside it and the local travel direction of its path. init turns every
 * nucleus into a mass center per frame; doRecognition then runs one PartAnalysis task per path on
 * a thread pool. Each task pairs path entries with nuclei, fits a direction axis over a sliding
 * window of path entries, and sorts each pixel by its angle from that axis as seen from the
 * nucleus center. Results land in allheads, allmiddles and alltails, indexed like the input paths.
 */
package DImage.Measurement;

import DImage.Labeling.IFObjectFilter;
import DImage.Labeling.TwoPassLabelingMT;
import DImage.MetaType.LabeledObject;
import DImage.MetaType.ObjectCollection;
import DImage.Tracking.OverlapRatioTrackingMT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MABodyPartMT {
	private DImageMeasurement ameas=new DImageMeasurement();
	private ArrayList<LabeledObject> [] cytopaths;
	private ArrayList<LabeledObject> [] allncs;
	private ArrayList<double[][]> allncsmcs;
	public int span=3;
	public double alpha=Math.PI*2/3;
	public double beta=Math.PI*1/3;
	/**
	 * The three part arrays stay null until doRecognition runs; entry i holds the parts of path i.
	 */
	public ArrayList<LabeledObject> [] allheads;
	public ArrayList<LabeledObject> [] allmiddles;
	public ArrayList<LabeledObject> [] alltails;
	
	/**
	 * Reads the shared nucleus lists and centers without writing them, so several tasks can run
	 * over them at once.
	 */
	static class PartAnalysis implements Callable<ArrayList<LabeledObject>[]>{
		private DImageMeasurement ameas=new DImageMeasurement();
		private ArrayList<LabeledObject> cytopath;
		private ArrayList<LabeledObject> [] allncs;
		private ArrayList<double[][]> allncsmcs;
		private int span=3;
		private double alpha=Math.PI*2/3;
		private double beta=Math.PI*1/3;
		
		public PartAnalysis(ArrayList<LabeledObject> cytopath, ArrayList<LabeledObject> [] allncs, ArrayList<double[][]> allncsmcs, 
				int span, double alpha, double beta){
			this.cytopath=cytopath;
			this.allncs=allncs;
			this.allncsmcs=allncsmcs;
			this.span=span;
			this.alpha=alpha;
			this.beta=beta;	}
		
		@Override
		public ArrayList<LabeledObject>[] call() throws Exception {
			return definepart(cytopath);
		}
		
		/**
		 * A path entry with no paired nucleus is skipped, so the three returned lists can be
		 * shorter than the path and need not line up with it by position.
		 */
		private ArrayList<LabeledObject>[] definepart(ArrayList<LabeledObject> cytopath){ 
			ArrayList<LabeledObject>[] result=new ArrayList[3]; //[0]head, [1]middle, [2]tail
			int[] links=pairNCtoCyto(cytopath);
			ArrayList<LabeledObject> heads=new ArrayList<LabeledObject>();
			ArrayList<LabeledObject> middles=new ArrayList<LabeledObject>();
			ArrayList<LabeledObject> tails=new ArrayList<LabeledObject>();
			for(int pc=0; pc<cytopath.size(); pc++){
				LabeledObject cyto=cytopath.get(pc);
				if(links[pc]<0) continue;
				LabeledObject nc=allncs[cyto.frameNr].get(links[pc]);
				//calculate the moving direction
				//determine the head
				ArrayList<LabeledObject> kernelobjs=new ArrayList<LabeledObject>();
				// Indices are clamped to the path, so the ends repeat the first or last entry;
				// with span 3 and pc 0 the window is entries 0,0,0,0,1,2,3.
				for(int jj=pc-span; jj<=pc+span; jj++){
					int ac=Math.min(cytopath.size()-1, Math.max(0, jj));
					kernelobjs.add(cytopath.get(ac));
				}
				double mx=0;
				double my=0;
				for(LabeledObject obj: kernelobjs){
					mx+=ameas.MassCenterX(obj);
					my+=ameas.MassCenterY(obj);
				}
				mx/=kernelobjs.size();
				my/=kernelobjs.size();
				// top and bottom sum the x-y covariance and the x variance of the window's mass
				// centers, so top/bottom is the least-squares slope of the path. Starting both at
				// 0.00001 keeps bottom above zero; the axis is then turned the way the path travels from
				// earlier to later frames (a path may list its frames backwards).
				double top=0.00001;
				double bottom=0.00001;
				for(LabeledObject obj: kernelobjs){
					double dx=ameas.MassCenterX(obj);
					double dy=ameas.MassCenterY(obj);
					top+=(dx-mx)*(dy-my);
					bottom+=Math.pow(dx-mx, 2);
				}
				LabeledObject first=kernelobjs.get(0), last=kernelobjs.get(kernelobjs.size()-1);
				// The dot product of the window's net displacement with the axis, times the frame
				// difference, is negative when the axis points back in time. If first and last
				// share a frame, the product is zero and the axis is kept.
				if(((ameas.MassCenterX(last)-ameas.MassCenterX(first))*bottom+(ameas.MassCenterY(last)-ameas.MassCenterY(first))*top)*(last.frameNr-first.frameNr)<0){
					top=-top;
					bottom=-bottom;
				}
				double startx=ameas.MassCenterX(nc);
				double starty=ameas.MassCenterY(nc);

				//label all pixels as head, middle and tail
				ArrayList<int[]> ahead=new ArrayList<int[]>();
				ArrayList<int[]> amiddle=new ArrayList<int[]>();
				ArrayList<int[]> atail=new ArrayList<int[]>();
				for(int[] c: cyto.binary){
					int cytomcx=c[0];
					int cytomcy=c[1];
					//determine whether in the head
					double angle1=Math.atan2(top, bottom);
					double angle2=Math.atan2(cytomcy-starty, cytomcx-startx);
					// Wrapping the difference through sin and cos puts it in 0 to pi. With the
					// axis at 0 and a pixel straight above the nucleus, nk is pi/2; that exceeds
					// the default head half-angle pi/3 and is also pi/2 from the reverse axis,
					// above pi/6, so the pixel goes to the middle.
					double nk=Math.abs(Math.atan2(Math.sin(angle1-angle2), Math.cos(angle1-angle2)));
					boolean ishead=false;
					if(nk<=alpha/2){
						ahead.add(new int[]{cytomcx, cytomcy});
						ishead=true;
					}
					//determine whether in the tail
					angle1=Math.atan2(-top, -bottom);
					angle2=Math.atan2(cytomcy-starty, cytomcx-startx);
					nk=Math.abs(Math.atan2(Math.sin(angle1-angle2), Math.cos(angle1-angle2)));
					boolean istail=false;
					if(nk<=beta/2){
						atail.add(new int[]{cytomcx, cytomcy});
						istail=true;
					}
					// A pixel is middle only when it falls in neither cone, so the three parts
					// together cover the whole object.
					if(!ishead && !istail){
						amiddle.add(new int[]{cytomcx, cytomcy});
					}		
				}//end of the part pixels
				//transfer each part to LabeledObject
				LabeledObject headobj=toobj(ahead, cyto.objIndex,cyto.frameNr, cyto.sectionNr, cyto.imgWidth, cyto.imgHeight);
				LabeledObject middleobj=toobj(amiddle, cyto.objIndex,cyto.frameNr, cyto.sectionNr, cyto.imgWidth, cyto.imgHeight);
				LabeledObject tailobj=toobj(atail, cyto.objIndex,cyto.frameNr, cyto.sectionNr, cyto.imgWidth, cyto.imgHeight);
				heads.add(headobj);
				middles.add(middleobj);
				tails.add(tailobj);
			}//end of the frames
			result[0]=heads;
			result[1]=middles;
			result[2]=tails;
			return result;
		}
		
		/**
		 * Returns, for each path entry, the index of the first nucleus in that frame whose
		 * truncated mass center lies on one of the object's pixels, or -1 if none does.
		 */
		private int[] pairNCtoCyto(ArrayList<LabeledObject> cytopath){
			int[] links=new int[cytopath.size()];
			for(int m=0; m<cytopath.size(); m++){
				LabeledObject cyto=cytopath.get(m);
				int[][] map=new int[cyto.imgWidth][cyto.imgHeight];
				for(int[] c: cyto.binary){
					map[c[0]][c[1]]=1;
				}
				int link=-1;
				double[][] ncs=allncsmcs.get(cyto.frameNr);
				for(int i=0; i<ncs.length; i++){
					if(map[(int) ncs[i][0]][(int) ncs[i][1]]==1){
						link=i;
						// Setting i to the length ends the search at the first match.
						i=ncs.length;
					}
				}
				links[m]=link;
				ncs=null;
				map=null;
			}	
			// Asks the JVM for a collection once all the per-entry pixel maps have been dropped.
			Runtime.getRuntime().gc();
			return links;
		}
		
		/**
		 * Every pixel gets intensity 255; the new object keeps the source object's index, frame,
		 * section and image size. An empty pixel list gives an object with no pixels.
		 */
		private LabeledObject toobj(ArrayList<int[]> maskvec, int objind, int seqnr, int secnr, int width, int height){
			int[] fakeint=new int[maskvec.size()];
			int[][] binmask=new int[maskvec.size()][2]; // x-coordinate and y-coordinate
			for(int i=0; i<maskvec.size(); i++){
				//make a artificial grayscale for the object
				fakeint[i]=255;
				binmask[i][0]=maskvec.get(i)[0];
				binmask[i][1]=maskvec.get(i)[1];
			}
			return new LabeledObject(binmask, fakeint, objind, seqnr, secnr, width, height);
		}
		
	}
	
	public static void main(String args[]) throws Exception{
		String cytopath="E:\\HeadMiddleTail\\cb_mask001_101.tif";
		String ncpath="E:\\HeadMiddleTail\\nc_mask001_101.tif";
		String oppath="E:\\HeadMiddleTail\\part_map001_101.tif";
		ImagePlus cytoIPlus=IJ.openImage(cytopath);
		ImagePlus ncIPlus=IJ.openImage(ncpath);
		int imgWidth=cytoIPlus.getWidth();
		int imgHeight=cytoIPlus.getHeight();
		int ss=cytoIPlus.getStackSize();
				
		TwoPassLabelingMT tpemt=new TwoPassLabelingMT();
		ArrayList<LabeledObject>[] allncs=tpemt.scan(ncIPlus,ncIPlus, new IFObjectFilter[0]);
		ArrayList<LabeledObject>[] allcytos=tpemt.scan(cytoIPlus,cytoIPlus, new IFObjectFilter[0]);	
		OverlapRatioTrackingMT ovrmt=new OverlapRatioTrackingMT(allcytos,imgWidth,imgHeight);
		ArrayList<LabeledObject>[] allcytopath=ovrmt.getAllPaths();
	
		MABodyPartMT mbp=new MABodyPartMT(allcytopath, allncs);
		// These angles replace the defaults before doRecognition, giving a 60-degree head cone and
		// a 120-degree tail cone.
		mbp.alpha=Math.PI*1/3;
		mbp.beta=Math.PI*2/3;
		mbp.doRecognition();
		// The lists from allheads are held in alltails and drawn green below, and those from
		// alltails are drawn red.
		ArrayList<LabeledObject>[]  alltails=mbp.allheads;
		ArrayList<LabeledObject>[]  allmiddles=mbp.allmiddles;
		ArrayList<LabeledObject>[]  allheads=mbp.alltails;
		ArrayList<ColorProcessor> output=new ArrayList<ColorProcessor>();
		// One image per stack slice; every object's frameNr must be below the stack size to index
		// this list.
		for(int i=0; i<ss; i++){
			output.add(new ColorProcessor(imgWidth, imgHeight));
		}
		// Drawing goes red, then blue, then green, so a later color covers an earlier one on
		// shared pixels.
		for(ArrayList<LabeledObject> path: allheads){
			for(LabeledObject obj: path){
				output.get(obj.frameNr).setColor(Color.RED);
				for(int[] c: obj.binary){
					output.get(obj.frameNr).drawDot(c[0], c[1]);
				}
			}
		}
		for(ArrayList<LabeledObject> path: allmiddles){
			for(LabeledObject obj: path){
				output.get(obj.frameNr).setColor(Color.BLUE);
				for(int[] c: obj.binary){
					output.get(obj.frameNr).drawDot(c[0], c[1]);
				}
			}
		}
		for(ArrayList<LabeledObject> path: alltails){
			for(LabeledObject obj: path){
				output.get(obj.frameNr).setColor(Color.GREEN);
				for(int[] c: obj.binary){
					output.get(obj.frameNr).drawDot(c[0], c[1]);
				}
			}
		}

		ImageStack astack=new ImageStack(imgWidth, imgHeight);
		for(ColorProcessor cIP: output){
			astack.addSlice(cIP);
		}
		ImagePlus IPlus=new ImagePlus("", astack);
		IPlus.show();
		IJ.saveAs(IPlus, "TIFF", oppath);
	}

	
	/**
	 * Copies the per-frame object lists out of the collection for its nrframe frames.
	 */
	public MABodyPartMT(ArrayList<LabeledObject>[] cytopaths, ObjectCollection allddncs) throws Exception{
		this.cytopaths=cytopaths;
		this.allncs=new ArrayList[allddncs.nrframe];
		for(int i=0; i<allddncs.nrframe; i++){
			allncs[i]=allddncs.getobjs(i);
		}
		init();	
	}

	public MABodyPartMT(ArrayList<LabeledObject>[] cytopaths, ArrayList<LabeledObject>[] allncs){
		this.cytopaths=cytopaths;
		this.allncs=allncs;
		init();
	}
	
	/**
	 * Entry i of allncsmcs is frame i, and row j is object j of allncs[i]. pairNCtoCyto's indices
	 * rely on this order to address allncs.
	 */
	private void init(){
		allncsmcs=new ArrayList<double[][]>();
		//transform the NC objects to mass center
		for(int i=0; i<allncs.length; i++){
			double[][] mcs=new double[allncs[i].size()][2];
			for(int j=0; j<allncs[i].size(); j++){
				LabeledObject nc=allncs[i].get(j);
				mcs[j][0]=ameas.MassCenterX(nc);
				mcs[j][1]=ameas.MassCenterY(nc);
			}
			allncsmcs.add(mcs);
		}
	}
	
	/**
	 * Each task copies span, alpha and beta when it is built here, so they must be set before this
	 * call.
	 */
	public void doRecognition() throws Exception{
		allheads=new ArrayList[cytopaths.length];
		allmiddles=new ArrayList[cytopaths.length];
		alltails=new ArrayList[cytopaths.length];
		ArrayList<PartAnalysis> allsum=new ArrayList<PartAnalysis>();
		for(int i=0; i<cytopaths.length; i++){
			ArrayList<LabeledObject> cytopath=cytopaths[i];
			PartAnalysis pa=new PartAnalysis(cytopath, allncs, allncsmcs, span, alpha, beta);
			allsum.add(pa);
		}
		//MT
		ExecutorService executor=Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()/2));
		// invokeAll waits for every task and returns the futures in task order, so result i
		// belongs to path i.
		List<Future<ArrayList<LabeledObject>[]>> results=executor.invokeAll(allsum);
		executor.shutdown();
		for(int i=0; i<results.size(); i++){
			Future<ArrayList<LabeledObject>[]> res=results.get(i);
			// A task that threw surfaces here as an ExecutionException, leaving the arrays only
			// partly filled.
			ArrayList<LabeledObject>[] parts=res.get();
			allheads[i]=parts[0];
			allmiddles[i]=parts[1];
			alltails[i]=parts[2];
		}
	}

}
