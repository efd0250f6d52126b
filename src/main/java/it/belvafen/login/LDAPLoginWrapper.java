/*
 * Gives static entry points that build an LDAPLogin on the OracleDriver default connection, to
 * authenticate or to set an attribute. Results follow LDAPLogin, with 0 for success and -1 for
 * failure. In the multi-server case each server is tried in turn until one succeeds.
 */
package it.belvafen.login;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import oracle.jdbc.driver.OracleDriver;

/**
 * 
 * Classe per recuperare il LDAPLogin.
 * 
 * @see LDAPLogin
 *
 */
public class LDAPLoginWrapper implements Constants
{
  /**
   * 
   * Logga in al LDAP.
   * 
   * @param server
   *          server LDAP.
   * @param port
   *          porta di comunicazione.
   * @param username
   *          nome dell'utente.
   * @param credentials
   *          password in chiaro.
   * @return 0 se la login e' corretta altrimenti ritorna -1.
   */
  public static int authenticate(final String server, final int port, final String username, final String credentials)
  {
    try
    {
      // The URL is the LDAP prefix followed by "server:port", for example LDAP + "host:389". Any
      // exception is printed and turned into -1.
      return getLogin(new StringBuffer(LDAP).append(server).append(":").append(port).toString()).authenticate(username, credentials);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return -1;
    }
  }

  public static int setAttributo(final String connectionURL, final String nominativo, final String password, final String attributo, final String valore) throws Exception
  {
    // Exceptions from this call propagate to the caller.
    return getLogin(connectionURL).setAttribute(nominativo, password, attributo, valore);
  }

  public static int setAttributo(final String nominativo, final String password, final String attributo, final String valore) throws Exception
  {
    final OracleDriver ora = new OracleDriver();
    final Connection con = ora.defaultConnection();
    final LDAPData data = new LDAPData(con);

    if (data.isOnlyOneLDAPServer())
    {
      // getLogin() derives the URL from the main server's authentication type.
      return getLogin().setAttribute(nominativo, password, attributo, valore);
    }
    else
    {
      final LDAPServer[] servers = data.getAllServers();
      for (int i = 0; i < servers.length; i++)
      {
        // This URL always uses the plain LDAP prefix, whatever the server's authentication type.
        final String connectionURL = new StringBuffer(LDAP).append(servers[i].getLdapServer()).append(":").append(servers[i].getLdapPort()).toString();
        try
        {
          // The first server that returns 0 ends the search. A NamingException moves on to the
          // next server.
          if (getLogin(connectionURL).setAttribute(nominativo, password, attributo, valore) == 0)
            return 0;
        }
        catch (NamingException e)
        {}
      }
    }
    // Reached when no server returned 0.
    return -1;
  }

  private static LDAPLogin getLogin(final String connectionURL) throws SQLException
  {
    final LDAPLogin ldl = new LDAPLogin(connectionURL);
    // The connection is assigned directly to the inherited field, because the one-argument
    // constructor leaves it unset.
    ldl.con = new OracleDriver().defaultConnection();
    return ldl;
  }

  private static LDAPLogin getLogin()
  {
    final OracleDriver ora = new OracleDriver();
    try
    {
      final Connection con = ora.defaultConnection();
      final LDAPData data = new LDAPData(con);

      // Only a single-server setup is allowed here. Otherwise this exception is wrapped again by
      // the catch below.
      if (!data.isOnlyOneLDAPServer())
        throw new RuntimeException("Non si dovrebbe essere in questo caso...");

      return new LDAPLogin(data.getMainServer(), con);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Checked exceptions are printed and then rethrown wrapped in a RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
