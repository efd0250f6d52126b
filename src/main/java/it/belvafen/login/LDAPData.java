/*
 * Reads the LDAP setup from the registro table, that is, the two-way group-name maps and the list
 * of LDAP servers. The constructor loads the group maps first and then looks for keys beginning
 * with PRODUCTS/LDAPCONFIG/SERVER. With no such key there is a single server read from LDAP_KEY.
 * Otherwise the LDAP_KEY server comes first, followed by one server per distinct key. The settings
 * getters all delegate to that first server, and getServerWithDomain picks a server by its login
 * suffix.
 */
package it.belvafen.login;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class LDAPData implements Constants
{

  //	 DEFINIZIONE DELLE VARIABILI PER LA RICERCA LDAP
  private boolean onlyOneLDAPServer = true;
  /**
   * Element 0 is always the LDAP_KEY server, and the array has at least one element once
   * construction succeeds.
   */
  private LDAPServer[] servers = null;

  /**
   * Maps an LDAP value back to a local group name. If two local groups share a value, the row read
   * later wins.
   */
  private HashMap ldapGroupsIntoAd4 = new HashMap(10);
  private HashMap ad4GroupsIntoLDAP = new HashMap(10);
  private static Logger log = Logger.getLogger(LDAPData.class);

  public LDAPData(final Connection con) throws SQLException
  {
    getGroupMaps(con);

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = con.prepareStatement("select distinct chiave from registro where chiave like 'PRODUCTS/LDAPCONFIG/SERVER%'");
      rs = ps.executeQuery();
      // This call consumes the first row only to test whether one exists. The do-while below reads
      // that same row first, so no key is skipped.
      if (rs.next())
        setOnlyOneLDAPServer(false);

      if (isOnlyOneLDAPServer())
      {
        servers = new LDAPServer[]{new LDAPServer(con, LDAP_KEY)};
      }
      else
      {
        final List v = new ArrayList(5);
        v.add(new LDAPServer(con, LDAP_KEY));

        // A do-while is used because the cursor already sits on a row. For example, keys SERVER1
        // and SERVER2 give an array of three servers.
        do
        {
          v.add(new LDAPServer(con, rs.getString(1)));
        }
        while (rs.next());

        servers = (LDAPServer[])v.toArray(new LDAPServer[v.size()]);
      }
    }
    finally
    {
      if (rs != null)
        rs.close();

      if (ps != null)
        ps.close();
    }
  }

  /**
   * @return Ritorna onlyOneLDAPServer.
   */
  public final boolean isOnlyOneLDAPServer()
  {
    return onlyOneLDAPServer;
  }

  /**
   * @param onlyOneLDAPServer
   *          onlyOneLDAPServer.
   */
  public final void setOnlyOneLDAPServer(final boolean onlyOneLDAPServer)
  {
    this.onlyOneLDAPServer = onlyOneLDAPServer;
  }

  /**
   * @param domain
   *          il domain del nominativo inserito.
   * @return il server relativo al suffisso nominativo.
   */
  public LDAPServer getServerWithDomain(final String domain)
  {
    // This local shadows the field but refers to the same array.
    final LDAPServer[] servers = getAllServers();
    LDAPServer selectedServer = null;
    // For example, domain "example.it" becomes "@example.it", which is compared case-sensitively
    // with each server's suffix.
    final String domainWithAt = new StringBuffer("@").append(domain).toString();

    log.debug(new StringBuffer("Ricerca Server con suffisso nominativo uguale al domain: ").append(domainWithAt));

    for (int i = 0; i < servers.length; i++)
    {
      // The loop does not stop at the first match, so the last matching server is returned. null
      // is returned when none match.
      if (servers[i].getSuffissoNominativo() != null && servers[i].getSuffissoNominativo().equals(domainWithAt))
      {
        selectedServer = servers[i];
        log.info(new StringBuffer("Trovato server ").append(selectedServer.getLdapServer()).append(" con domain ").append(domainWithAt));
      }
    }
    if (selectedServer == null)
    {
      log.warn(new StringBuffer("Attenzione, non trovato nessun server con domain ").append(domainWithAt));
    }
    return selectedServer;
  }

  public LDAPServer getMainServer()
  {
    return servers[0];
  }

  public LDAPServer[] getAllServers()
  {
    return servers;
  }

  public String getAuthorizationMapping()
  {
    return getMainServer().getAuthorizationMapping();
  }

  public boolean isMandatory()
  {
    return getMainServer().isMandatory();
  }

  public String getAuthenticationType()
  {
    return getMainServer().getAuthenticationType();
  }

  public String getSyncType()
  {
    return getMainServer().getSyncType();
  }

  public String[] getDefaultInsertGroups()
  {
    return getMainServer().getDefaultInsertGroups();
  }

  private void getGroupMaps(Connection con) throws SQLException
  {
    //	 DEFINIZIONE DELLE VARIABILI PER LA MAPPATURA DEI GRUPPI
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = con.prepareStatement("select stringa, valore from registro where chiave = 'PRODUCTS/LDAPCONFIG/GRUPPI'");

      rs = ps.executeQuery();

      while (rs.next())
      {
        // The "(Predefinito)" row is skipped whatever its case.
        if (!"(Predefinito)".equalsIgnoreCase(rs.getString(1)))
        {
          // A row with a null value is left out of the reverse map, but its key still enters the
          // forward map with a null value.
          if (rs.getString(2) != null)
            ldapGroupsIntoAd4.put(rs.getString(2), rs.getString(1));

          if (rs.getString(1) != null)
            ad4GroupsIntoLDAP.put(rs.getString(1), rs.getString(2));
        }
      }
    }
    finally
    {
      if (rs != null)
        rs.close();

      if (ps != null)
        ps.close();
    }
  }

  public HashMap getLdapGroupsIntoAd4()
  {
    return ldapGroupsIntoAd4;
  }

  public HashMap getAd4GroupsIntoLDAP()
  {
    return ad4GroupsIntoLDAP;
  }

  /**
   * @return a seconda del server di default, ritorna true se su questo e' abilitata la creazione di utenti con domain, false altrimenti.
   */
  public boolean isCreaConDominio()
  {
    return getMainServer().isCreaConDominio();
  }
}
