/*
 * Decodes a stored password by translating its characters through two static alphabets, padding it
 * to PASSWDLEN and rearranging the padded text in fixed blocks. The result is kept in a static
 * field shared by every call.
 */
package it.belvafen.login.jfc.authentication;

import it.belvafen.login.jfc.utility.StringUtility;

public class Cryptable
{
	private static String alfabeto = "";
	private static String key = "";
	private static String crypted = new String();

	static final int PASSWDLEN = 40;

	public static String decryptPasswd(String passwd)
	{
		if (passwd.equals(""))
			return "";

		// For translated text "ABCDEFGHIJ", padding gives 40 chars and the return is
		// "GHI"+"DEF"+"ABC"+"J" = "GHIDEFABCJ"; characters past position 40 are dropped and each
		// block is trimmed separately.
		crypted = StringUtility.rpad(translate(passwd, alfabeto, key), ' ', PASSWDLEN);

		return crypted.substring( 6, 9).trim() + crypted.substring( 3, 6).trim() + 
		     crypted.substring( 0, 3).trim() + crypted.substring( 9,40).trim();
	};

	private static String translate(String buf, String oldstring, String newstring)
	{
		StringBuffer s = new StringBuffer();

		try
		{
    		for (int i = 0; i < buf.length(); i++)
    		{
    			// A character is replaced only when its index in newstring is above 0; it takes
    			// the character at that index in oldstring, and all others are copied as they are.
    			if (newstring.indexOf(buf.charAt(i)) > 0)
    				s.append(oldstring.charAt(newstring.indexOf(buf.charAt(i))));
    			else
    				s.append(buf.charAt(i));
    		}
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}

		return s.toString();
	}

	private static String rpad(String buf, char fill, int len)
	{
		if (buf.equals("") )
			return "";
		else
			return StringUtility.rpad(buf, fill, len);
	}
}
