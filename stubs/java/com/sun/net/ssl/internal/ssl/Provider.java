package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for JDK 8's SunJSSE provider class, which JDK 9 and later no longer have. It bears the
 * name "SunJSSE", which is always installed, so Security.addProvider changes nothing, as on JDK 8.
 */
public final class Provider extends java.security.Provider
{
  public Provider()
  {
    super("SunJSSE", 1.0, "Stand-in for com.sun.net.ssl.internal.ssl.Provider");
  }
}
