/*
 * Provides space padding and trimming helpers that treat only the ' ' character as blank.
 */
package it.belvafen.login.jfc.utility;

public class StringUtility
{

	/**
	 * Appends fill until the length reaches len; a string already at or beyond len comes back
	 * unchanged.
	 */
	public static String rpad(String buf, char fill, int len)
	{ 
		if (buf.length() >= len)
    		return buf;

	int l = buf.length();

	for (int i=0; i< len - l;i++)
	    buf = buf + fill;

	return buf;
  };

  public static String trim(String buf) 
  {
		int begin = 0, end = buf.length();
		boolean foundBegin = false, foundEnd = false;

		for (int i=0; i < buf.length(); i++) 
		{
		    if (buf.charAt(i) != ' ') 
		    {
		  		foundBegin = true;
				begin = i;
				// Setting i past the end stops the scan at the first non-space; the reverse loop
				// stops the same way with i = -1.
				i = buf.length() + 1;
		    }
		}

		for (int i=buf.length()-1; i >= 0; i--) 
		{
		    if (buf.charAt(i) != ' ') 
		    {
				foundEnd = true;
				end = i + 1;
				i = -1;
		    }
		}

		// foundBegin and foundEnd are always equal, so an empty or all-space string gives "", e.g.
		// "  ab " gives begin 2, end 4, "ab".
		if (!foundBegin && !foundEnd)
		    return "";
		else
		    return buf.substring(begin, end);
    }
}
