/*
 * A standalone program that opens one TIFF from a network share through jcifs, using NTLM
 * credentials with an empty domain. It copies the file to a local temporary file in 1024-byte
 * chunks, then opens and shows that copy with ImageJ.
 */
package Analysis_.Image_Tool;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SMB_File_Access_CP {
	public static void main(String[] args)throws Exception {
		String user="USERNAME";
		String pass="PASSWORD";

		String sharedFolder="BT Temp";
		String path="smb://fileserver.example/"+sharedFolder+"/";

		NtlmPasswordAuthentication auth=
			new jcifs.smb.NtlmPasswordAuthentication("",user,pass);

		//open a SMB file.
		SmbFile smbFile=new SmbFile(path+"+D_kaal medium+0,5%FBS_ 4_ctrl.tif",auth);
	
		InputStream in=smbFile.getInputStream();
		File tempout=File.createTempFile("img_", ".tif", new File("e:/temp/"));
		OutputStream out=new FileOutputStream(tempout.getPath());
		
		byte[] buf=new byte[1024];
		int len;
		// read returns -1 at the end of the stream, which ends the loop.
		while((len=in.read(buf))>0){
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		//read by imageJ related tool
		ImagePlus orgIPlus=IJ.openImage(tempout.getPath());
		orgIPlus.show();
	}
}
