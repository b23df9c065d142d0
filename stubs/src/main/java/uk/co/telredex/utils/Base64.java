// Stand-in for the host program's Base64: hands on to java.util.Base64.
package uk.co.telredex.utils;

public class Base64 {
	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
