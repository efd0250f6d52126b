/*
 * Right-pads a string with a fill character up to a given length.
 */
package it.belvafen.login.util;

public class StringUtility {

	public static String rpad(String buf, char fill, int len){
		// For example, rpad("ab", '*', 4) gives "ab**". A string already at least len long is
		// returned unchanged.
		if (buf.length() >= len) return buf;
		
		int l = buf.length();
		
		for (int i = 0; i < (len - l); i++) buf = new StringBuffer(buf).append(fill).toString();
		
		return buf;
	}
}
