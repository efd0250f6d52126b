package it.belvafen.login;

import it.belvafen.login.ldap.DirContextOperations;
import it.belvafen.login.ldap.LdapUtil;

import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LDAPLogin extends AccessControl implements Constants
{
  //	 DEFINIZIONE DELLE VARIABILI PER LA RICERCA LDAP
  private String connectionURL;
  private DirContextOperations contextOperations = DirContextOperations.getInstance();
  private static Logger log = Logger.getLogger(LDAPLogin.class);
  private String protocol = LDAP;

  public LDAPLogin(final String connectionURL)
  {
    super();
    setConnectionURL(connectionURL);
  }

  public LDAPLogin(final LDAPServer server, final Connection con)
  {
    super();
    protocol = LdapUtil.getProtocol(server.getAuthenticationType());

    String myConnectionURL = new StringBuffer(protocol).append(server.toString()).toString();
    this.con = con;
    setConnectionURL(myConnectionURL);
  }

  public LDAPLogin(final String host, final String port, final Connection con)
  {
    super();
    if (port.equals("636"))
      protocol = LDAPS;

    String myConnectionURL = new StringBuffer(protocol).append(host).append(":").append(port).toString();
    this.con = con;
    setConnectionURL(myConnectionURL);
  }

  /* (non-Javadoc)
   * @see AccessControl#setAttribute(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public int setAttribute(final String nominativo, final String password, final String attributo, final String valore) throws AuthenticationException
                                                                                                                       , NamingException
  {
    try
    {
      final LDAPData data = new LDAPData(con);

      if (data.isOnlyOneLDAPServer())
      {
        setAttribute(data.getMainServer(), nominativo, password, attributo, valore);
      }
      else
      {
        int result = -1;
        for (int i = 0; i < data.getAllServers().length; i++)
        {
          try
          {
            setAttribute(data.getAllServers()[i], nominativo, password, attributo, valore);
            result = 0;
          }
          catch (NamingException ne)
          {
            log.warn(ne.getMessage(), ne);
          }
        }
        return result;
      }
      return 0;
    }
    catch (Exception e)
    {
      return handleError(e);
    }
  }
  private void setAttribute(final LDAPServer server, final String nominativo, final String password, final String attributo, final String valore) throws NamingException
                                                                                                                                                        , SQLException
  {
    final String dn = getDistinguishedName(server, nominativo);
    DirContext ctx = null;
    try
    {
      ctx = contextOperations.createDirContext(getConnectionURL(), server);

      final ModificationItem[] mods = new ModificationItem[1];
      mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attributo, valore));
      ctx.modifyAttributes(dn, mods);
    }
    finally
    {
      contextOperations.closeDirContext(ctx);
    }
  }

  /**
   * Ritorna il Distinguished Name attraverso la ricerca del nominativo.
   * 
   * @param server
   *          il server Ldap.
   * @param nominativo
   *          il nominativo inserito.
   * @return Distinguished Name.
   * @throws CommunicationException
   */
  public String getDistinguishedName(final LDAPServer server, final String nominativo) throws NamingException
                                                                                              , SQLException
                                                                                              , CommunicationException
  {
    String MY_SEARCHBASE = "";
    String MY_FILTER = null;

    if (con != null)
    {
      log.debug(new StringBuffer("Ricerca DN sul server: ").append(server.getLdapServer()));

      MY_FILTER = getSearchFilter(nominativo, server);
      log.debug(new StringBuffer("Search filter: ").append(MY_FILTER));

      if (server.getBaseContext() != null)
        MY_SEARCHBASE = server.getBaseContext();

      DirContext ctx = null;
      try
      {

        ctx = contextOperations.createDirContext(getConnectionURL(), server);

        //  Create the search controls
        final SearchControls constraints = new SearchControls();
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

        //	 Search for objects using the filter
        NamingEnumeration results = null;
        try
        {
          log.debug(new StringBuffer("SearchBase: ").append(MY_SEARCHBASE));
          log.debug(new StringBuffer("Filter: ").append(MY_FILTER));
          results = ctx.search(MY_SEARCHBASE, MY_FILTER, constraints);

          if (results != null && results.hasMore())
          {
            final SearchResult sr = (SearchResult)results.next();
            results.close();
            String result = sr.getName();

            if (!MY_SEARCHBASE.equals(""))
              result += "," + MY_SEARCHBASE;

            log.debug(new StringBuffer("result getDistinguishedName ").append(result));
            return result;
          }
        }
        catch (NameNotFoundException ex)
        {
          log.info(new StringBuffer("skipping server ").append(server.getLdapServer()).append(": ").append(ex.getMessage()), ex);
        }
        catch (NamingException ex)
        {
          log.info(new StringBuffer("skipping server ").append(server.getLdapServer()).append(": ").append(ex.getMessage()), ex);
        }
      }
      catch (AuthenticationException ae)
      {
        log.error(ae.getMessage(), ae);
      }
      finally
      {
        contextOperations.closeDirContext(ctx);
      }
    }
    else
    {
      log.info("Attenzione, connessione nulla");
    }
    log.debug(new StringBuffer("nominativo getDistinguishedName ").append(nominativo));

    return nominativo;
  }

  /* (non-Javadoc)
   * @see AccessControl#getNominativo(java.lang.String)
   */
  public String getNominativo(final String user)
  {

    return null;
  }

  /* (non-Javadoc)
   * @see AccessControl#getUser(java.security.cert.X509Certificate[])
   */
  public String getUser(final X509Certificate[] certs)
  {

    return null;
  }

  /* (non-Javadoc)
   * @see AccessControl#getUtente(java.lang.String)
   */
  public String getUtente(final String nominativo)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see AccessControl#authenticate(java.lang.String, java.lang.String)
   */
  public int authenticate(final String userName, final String password) throws CommunicationException
                                                                               , ServiceUnavailableException
                                                                               , NamingException
  {
    //  Modifica LDAP  - Seta un livello di autenticazione in base a quanto configurato in LDAPCONFIG
    if (password != null && !password.equals(""))
    {
      DirContext ctx = null;
      try
      {
        LDAPData data = new LDAPData(con);
        ctx = contextOperations.createDirContext(getConnectionURL(), userName, password, data.getAuthenticationType());
      }
      catch (Exception e)
      {
        return handleError(e);
      }
      finally
      {
        contextOperations.closeDirContext(ctx);
      }

      return 0;
    }
    return -1;
  }

  private int handleError(final Throwable t)
  {
    log.error(t.getMessage(), t);
    return -1;
  }

  /* (non-Javadoc)
   * @see AccessControl#getAuthenticationType(java.lang.String)
   */
  String getAuthenticationType(final String userName)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see AccessControl#getUser(java.lang.String)
   */
  String getUser(final String token)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see AccessControl#getUser(java.sql.Blob)
   */
  String getUser(final Blob certificate)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see AccessControl#authenticate(java.lang.String)
   */
  int authenticate(final String token)
  {
    return 0;
  }

  /* (non-Javadoc)
   * @see AccessControl#authenticate(java.sql.Blob)
   */
  int authenticate(final Blob certificate)
  {
    return 0;
  }

  /* (non-Javadoc)
   * @see AccessControl#authorize(java.lang.String, java.lang.String, java.lang.String, int, java.lang.String)
   */
  int authorize(final String userName
                , final String module
                , final String instance
                , final int credentialId
                , final String accessType) throws Exception
  {
    return 0;
  }

  private String getSearchFilter(final String nominativo, final LDAPServer server) throws SQLException
  {
    final String escaped = escapeFilterValue(nominativo);
    if (server.getSuffissoNominativo() != null)
    {
      return new StringBuffer("userPrincipalName=").append(escaped).append(server.getSuffissoNominativo()).toString();
    }
    else
    {
      return new StringBuffer("(|(uid=").append(escaped).append(")(cn=").append(escaped).append("))").toString();
    }
  }

  /**
   * Esegue l'escape dei caratteri speciali di un valore da inserire in un filtro LDAP (RFC 4515).
   */
  private static String escapeFilterValue(final String value)
  {
    if (value == null)
      return null;

    final StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      final char c = value.charAt(i);
      switch (c)
      {
        case '\\':
          sb.append("\\5c");
          break;
        case '*':
          sb.append("\\2a");
          break;
        case '(':
          sb.append("\\28");
          break;
        case ')':
          sb.append("\\29");
          break;
        case '\u0000':
          sb.append("\\00");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  public void mapData(final String dn, final MappingData md, final String nominativo, final String password) throws SQLException
                                                                                                                   , NamingException
                                                                                                                   , AuthenticationException
  {
    final HashMap map = md.getMap();
    final HashMap code = md.getCode();

    // cerco nell'LDAP i dati di mappatura
    // se esiste il codice fiscale, allora cerco un soggetto, altrimenti la
    // procedura di mappatura deve crearlo

    final String[] attrs = LdapUtil.getAttributes(contextOperations, con, getConnectionURL(), dn, (String)code.get(md.getStringa()));
    String codiceFiscale = null;

    if (attrs.length != 1)
    {
      log.warn(new StringBuffer("Attenzione, il dato di mappatura ").append(md.getStringa()).append(" non esiste o non univoco per l'utente ").append(nominativo));
    }
    else
    {
      codiceFiscale = attrs[0];
      log.info(new StringBuffer("Recuperato il codice fiscale: ").append(codiceFiscale));
    }

    final DBLoginQueries queries = new DBLoginQueries(con);
    final int soggetto = queries.map(md.getProcedureName(), codiceFiscale, nominativo, password);

    if (soggetto != 0)
    {
      final Soggetto s = new Soggetto(con);
      s.initialize(soggetto);

      for (Iterator keyIterator = map.keySet().iterator(); keyIterator.hasNext();)
      {
        final String key = (String)keyIterator.next();
        s.setKey(key, (String)map.get(key));
      }
    }
  }

  /**
   * @param connectionURL The connectionURL to set.
   */
  public void setConnectionURL(final String connectionURL)
  {
    this.connectionURL = connectionURL;
  }

  /**
   * @return Returns the connectionURL.
   */
  public String getConnectionURL()
  {
    return connectionURL;
  }

}
