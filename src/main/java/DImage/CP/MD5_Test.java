/*
 * Prints a fixed string and the lowercase hex of its SHA-512 digest.
 */
package DImage.CP;

import java.security.MessageDigest;

/**
 * <p>
 * Title: MD5_Test
 * </p>
 */
public class MD5_Test {
	public static void main(String[] args) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-512");

		String original = "AlexSampleName";
		md.update(original.getBytes());

		byte[] digest = md.digest();

		StringBuffer sb = new StringBuffer();
		for (byte b : digest) {
			// Adding 0x100 pads each byte to two hex digits: 0x0f gives 271, then "10f", then
			// "0f".
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		System.out.println("original:" + original);
		System.out.println("digested(hex):" + sb.toString());
	}
}
