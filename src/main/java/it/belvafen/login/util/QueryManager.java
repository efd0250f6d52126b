/*
 * Returns SQL text by key from the "query" resource bundle, which is loaded on first use and
 * cached in a static field.
 */
package it.belvafen.login.util;

import java.util.ResourceBundle;

public class QueryManager {

  private static ResourceBundle bundle = null;

  public static String getQuery(String query) {
    // A key that is not in the bundle throws MissingResourceException.
    return getResourceBundle().getString(query);
  }

  private static ResourceBundle getResourceBundle() {
    if (bundle == null) {
	    bundle = ResourceBundle.getBundle("query");
    }
	  return bundle;
  }
}
