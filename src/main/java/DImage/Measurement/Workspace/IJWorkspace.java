/*
 * Appends measurement values as text, one value per line, to per-feature files under
 * <folder>/<group>/. grphm maps each group to the generated file name of each of its features, so
 * later calls for the same group and feature pair append to the same file. The first call for a
 * pair creates a uniquely named file through File.createTempFile. writeFile prints each recorded
 * pair and then empties the map, after which further calls start new files.
 */
package DImage.Measurement.Workspace;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IJWorkspace {
	private final String sep = System.getProperty("file.separator");
	private final String folder;
	private final File root;
	private final String h5fname;
	private final HashMap<String,HashMap<String,String>> grphm 	= new HashMap<String,HashMap<String,String>>();

	public IJWorkspace(String outputfolder, String h5fname){
		this.folder = new String(outputfolder);
		// Appends .h5 only when it is missing, so "result" becomes "result.h5" and "a.h5" is kept
		// as it is.
		if (!h5fname.endsWith(".h5"))
			this.h5fname = new String(h5fname + ".h5");
		else
			this.h5fname = new String(h5fname);
		root = new File(folder);
	}

	public boolean addFeature(String grpname, String featname, double value){
		try{
			String fname;
			if (grphm.containsKey(grpname)){
				File grproot  	= new File(folder+sep+grpname);
				HashMap<String, String> hm = grphm.get(grpname);
				if (hm.containsKey(featname))
					fname = grproot.getAbsolutePath()+ sep + hm.get(featname);
				else{
					grproot.mkdirs();
					// createTempFile puts a random token between the prefix and the ".txt" suffix,
					// which keeps the name unique within the group folder. Only the bare file name
					// is stored in the map.
					File f = File.createTempFile(featname+"_","."+"txt",grproot);
					fname = grproot.getAbsolutePath()+ sep + f.getName();
					hm.put(featname, f.getName());
				}
			}else{
				HashMap<String, String> hm = new HashMap<String,String>();
				File grproot  	= new File(folder+sep+grpname);
				grproot.mkdirs();
				grphm.put(grpname, hm);
				if (hm.containsKey(featname))
					fname = grproot.getAbsolutePath()+ sep + hm.get(featname);
				else{
					grproot.mkdirs();
					File f = File.createTempFile(featname+"_","."+"txt",grproot);
					fname = grproot.getAbsolutePath()+ sep + f.getName();
					hm.put(featname, f.getName());
				}
			}
			// The file is opened in append mode and closed after every single value. Any exception
			// is printed and reported as false.
			FileWriter out 		= new FileWriter(fname, true);
			out.write(value+"\n");
			out.close();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

	}
	
	public boolean writeFile() throws Exception{
		Iterator itg = grphm.entrySet().iterator();
		while (itg.hasNext()) {			
			Map.Entry pairg = (Map.Entry) itg.next();
			String grpname 	= pairg.getKey().toString();
			HashMap<String, String> hm = grphm.get(grpname);	
			Iterator itf = hm.entrySet().iterator();
			while (itf.hasNext()) {			
				Map.Entry pairf = (Map.Entry) itf.next();
				String featname 	= pairf.getKey().toString();
				System.out.println(grpname + " " + featname );				
			}
			itg.remove(); // avoids a ConcurrentModificationException
		}

		return true;
	}

	/**
	 * Stops at the first value that fails; values already written stay in the file.
	 */
	public boolean addFeature(String grpname, String featname, double[] values){
		for (double v:values)
			if (!addFeature(grpname, featname, v))
				return false;
		return true;
	}


	public static void main(String args[]) throws Exception{
		
		double[] values = new double[10000];
		for (int i=0;i<10000;i++)
			values[i]=i;	

		IJWorkspace sp = new IJWorkspace("k:\\ijtest\\","result_2013_04_03");
		
		sp.addFeature("Object_MatrixAdhesion", "FEAT_SIZE", values);
		sp.addFeature("Object_CellBody", "FEAT_SIZE", values);
		sp.writeFile();
	}

}
