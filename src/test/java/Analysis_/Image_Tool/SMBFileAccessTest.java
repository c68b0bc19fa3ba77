package Analysis_.Image_Tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.IJTestSupport;

/**
 * SMB_File_Access_CP against Debian's Samba on this machine, sharing "BT Temp" to the user and
 * password the code names (SMB1, which jcifs speaks). The failsafe JVM's hosts file points the
 * server name the code names at 127.0.0.1.
 */
public class SMBFileAccessTest extends IJTestSupport {
	static final String FILE = "+D_kaal medium+0,5%FBS_ 4_ctrl.tif";
	static Process smbd;
	static File dir;

	@BeforeClass
	public static void startSamba() throws Exception {
		dir = folder("samba");
		for (String d : new String[] { "share", "private", "lock", "state", "cache", "pid" }) new File(dir, d).mkdirs();
		String conf = "[global]\n server min protocol = NT1\n ntlm auth = yes\n interfaces = lo\n bind interfaces only = yes\n"
				+ " smb ports = 445\n private dir = " + dir + "/private\n lock directory = " + dir + "/lock\n"
				+ " state directory = " + dir + "/state\n cache directory = " + dir + "/cache\n pid directory = " + dir + "/pid\n"
				+ " log file = " + dir + "/smbd.log\n passdb backend = tdbsam:" + dir + "/private/passdb.tdb\n"
				+ " username map = " + dir + "/users.map\n load printers = no\n disable spoolss = yes\n"
				+ "[BT Temp]\n path = " + dir + "/share\n read only = yes\n";
		Files.write(new File(dir, "smb.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
		// the code's user name stands for root, whose Samba password is the code's
		Files.write(new File(dir, "users.map").toPath(), "root = USERNAME\n".getBytes(StandardCharsets.UTF_8));
		Process passwd = new ProcessBuilder("smbpasswd", "-c", dir + "/smb.conf", "-a", "-s", "root").start();
		passwd.getOutputStream().write("PASSWORD\nPASSWORD\n".getBytes(StandardCharsets.UTF_8));
		passwd.getOutputStream().close();
		assertEquals(0, passwd.waitFor());
		// in a session of its own: smbd ends its whole process group when it stops
		smbd = new ProcessBuilder("setsid", "smbd", "--foreground", "--no-process-group", "--configfile=" + dir + "/smb.conf")
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", 445)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		smbd.destroy();
		smbd.waitFor();
	}

	@Test
	public void copiesTheSharedFileAndOpensIt() throws Exception {
		ImagePlus original = new ImagePlus("", byteStack(12, 10, 1));
		original.getProcessor().set(3, 4, 99);
		IJ.saveAsTiff(original, new File(dir, "share/" + FILE).getPath());
		File temp = folder("e:/temp");
		SMB_File_Access_CP.main(new String[0]);
		File[] copies = temp.listFiles();
		assertEquals(1, copies.length);
		assertArrayEquals(Files.readAllBytes(new File(dir, "share/" + FILE).toPath()), Files.readAllBytes(copies[0].toPath()));
		assertEquals(99, newest().getProcessor().get(3, 4));
	}
}
