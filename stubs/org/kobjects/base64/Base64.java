// Stand-in for kobjects' Base64 (not served by a registry): the one member its callers use,
// handed on to the JDK's decoder (line breaks in the text are skipped).
package org.kobjects.base64;

public class Base64 {
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
