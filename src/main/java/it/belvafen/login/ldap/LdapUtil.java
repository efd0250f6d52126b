/*
 * Runs LDAP authentication for a user against a configured server and reads single attributes from
 * the directory. serverAuthenticate resolves the user's distinguished name, and if one is found it
 * checks the passwordExpired attribute through getAttributes. It then adjusts the bind name,
 * authenticates, and maps extra LDAP data when login succeeds and mapping is enabled.
 * getAttributes opens a fresh context per server, and searchDN runs the escaped filter search on
 * it.
 */
package it.belvafen.login.ldap;

import it.belvafen.login.Constants;
import it.belvafen.login.LDAPData;
import it.belvafen.login.LDAPLogin;
import it.belvafen.login.LDAPServer;
import it.belvafen.login.MappingData;
import it.belvafen.login.Nominativo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LdapUtil implements Constants
{
	private static Logger log = Logger.getLogger(LdapUtil.class);

  /**
   * Only CLEARTEXT selects LDAP; any other value, null included, selects LDAPS.
   */
  public static String getProtocol(String authenticationType)
  {
  	if (CLEARTEXT.equals(authenticationType))
  		return LDAP;
  	
  	return LDAPS;
  }
	
	/**
	 * Returns -1 when the password is expired, otherwise the code from LDAPLogin.authenticate,
	 * where 0 means success.
	 */
	public static int serverAuthenticate(LDAPServer server, String userName, String password, Connection con) throws NamingException, SQLException, CommunicationException {
	    log.debug("Inizio Server Authenticate");
	    Nominativo n = new Nominativo(userName);
	    LDAPLogin ldl = new LDAPLogin(server, con);

	    //ricerca del dn
	    log.debug("Ricerca distinguished name: ");
	    String dn = null;
	    boolean foundDN = false;

	    if (n.containsDomainName()) {
	        dn = ldl.getDistinguishedName(server, n.getUser());
	        // getDistinguishedName gives back its input when no DN is found, so a DN counts as
	        // found only when the result differs from the name searched.
	        foundDN = !dn.equals(n.getUser());
	    } else {
	        dn = ldl.getDistinguishedName(server, userName);
	        foundDN = !dn.equals(userName);
	    }

	    if (foundDN) {
	        // The expiry check runs only for a resolved DN, and an expired password ends the
	        // method before any bind.
	        if (isPasswordExpired(con, ldl, dn)) return -1;
	    } else {
	        log.info("DN non trovato, non verrà effettuata la ricerca scadenza password");
	    }

	    log.debug(n.getNominativoSenzapici() + ": " + "Distinguished Name per " + userName + ":" + dn);

	    // With no domain and no DN found, the bind name becomes the user name plus the configured
	    // suffix, e.g. "user1" plus the suffix. A domain name whose DN was not found is bound
	    // exactly as typed.
	    if (!n.containsDomainName()) {
	        // se il DN coincide con il nominativo, in fase di bind si usa
	        // il nominativo con il suffisso specificato su registro
	        if (server.getSuffissoNominativo() != null) {
	            if (userName.equals(dn)) {
	                dn += server.getSuffissoNominativo();
	                log.debug(n.getNominativoSenzapici() + ": " + "DN non trovato, accodato suffisso nominativo: " + dn);
	            }
	        }
	    } else {
	        // nominativo con dominio: si mantiene quello passato in fase di login
	        if (!foundDN) {
	            dn = userName;
	            log.debug("" + dn);
	        }
	    }

	    //autenticazione dell'utente
	    int result = ldl.authenticate(dn, password);

	    //mappatura dei dati aggiuntivi provenienti da LDAP
	    log.debug("Ricerca dati di mappatura sul registro con chiave " + server.getKey());
	    MappingData md = new MappingData(con, server.getKey());

	    // Extra data is mapped only after a successful bind (result 0) and when the registry
	    // mapping for server.getKey() is enabled.
	    if ((result == 0) && (md.isMappingEnabled())) {
	        ldl.mapData(dn, md, userName, password);
	    }

	    log.debug(n.getNominativoSenzapici() + ": " + "Login result: " + result);

	    return result;
	}

    /**
     * True only if some returned value is "1". Any exception gives false, including one from a
     * null array when no server finds the DN.
     */
    private static boolean isPasswordExpired(Connection con, LDAPLogin ldl, String dn) {
        log.debug("Interrogazione per scadenza password");
        try {
            DirContextOperations contextOperations = DirContextOperations.getInstance();
            String[] attributes = LdapUtil.getAttributes(contextOperations, con, ldl.getConnectionURL(), dn, "passwordExpired");
            boolean passwordExpired = false;
            for (int i = 0; i < attributes.length; i++) {
                if ("1".equals(attributes[i]))
                    passwordExpired = true;
            }

            if (passwordExpired) {
                log.warn("Attenzione, password scaduta per l'utente "+dn+", non sono permessi grace login");
                return true;
            }
        } catch (Exception ex) {
           log.warn("Attenzione, non trovato nominativo "+dn+": per controllare la scadenza password è necessario specificare il contesto");
           return false;
        }
        return false;
    }

    /**
     * The search covers the whole subtree and returns only the requested attribute. The result is
     * null if no server returns one.
     */
    public static String[] getAttributes(DirContextOperations contextOperations, Connection con, String connectionURL, String nominativo, String attribute) throws AuthenticationException, NamingException, SQLException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[]{ attribute });

        LDAPData ldapData = new LDAPData(con);
        LDAPServer[] servers;
        String[] results = null;

        DirContext ctx = null;
        // With a single server only the main server is searched. Otherwise servers are searched in
        // order until one returns a non-null result, always using the same connectionURL.
        if( ldapData.isOnlyOneLDAPServer() )
        {
            LDAPServer server = ldapData.getMainServer();

            ctx = contextOperations.createDirContext(connectionURL, server);
            try {
                results = searchDN(ctx,server,nominativo,controls);
            } finally {
                contextOperations.closeDirContext(ctx);
            }

        }
        else
        {
            servers = ldapData.getAllServers();
            for(int i=0; i < servers.length && results == null; i++ )
            {
                // Each context is created fresh, not taken from the map, and closed in finally
                // even when the search throws.
                ctx = contextOperations.createDirContext(connectionURL, servers[i]);
                try {
                    results = searchDN(ctx,servers[i],nominativo,controls);
                } finally {
                    contextOperations.closeDirContext(ctx);
                }
            }
        }
        return results;
    }

    /**
     * Returns the values of every attribute of the first match, an empty array when nothing
     * matches, or null when the name or a partial result is reported as not found.
     */
    public static String[] searchDN(DirContext ctx,LDAPServer server, String nominativo, SearchControls controls) throws NamingException{
        String searchBase = server.getBaseContext();
        Collection result = new LinkedList();

        if(searchBase == null) {
            searchBase = "";
            log.debug("searchBase == null");
        }

        try {
            log.debug("Ricerca attributi del DN "+nominativo);
            // When the name contains a comma the filter also matches its first component, e.g.
            // "cn=user1,ou=staff" gives "(|(distinguishedName=cn=user1,ou=staff)(cn=user1))".
            String filter = "(distinguishedName=" + escapeFilterValue(nominativo) + ")";

            if (nominativo.indexOf(",") >= 0)
                filter = "(|" + filter + "("+escapeFilterValue(nominativo.substring(0, nominativo.indexOf(","))) + "))";

            log.debug("Filter: " + filter);
            log.debug("Searchbase: " + searchBase);

            NamingEnumeration e = ctx.search(searchBase, filter, controls);

            log.debug("Ricerca Effettuata");

            if(e.hasMore()) {
                SearchResult r = (SearchResult) e.next();

                NamingEnumeration attrs = r.getAttributes().getAll();
                while (attrs.hasMore()) {
                    Attribute attrib = (Attribute) attrs.next();
                    NamingEnumeration attrs2 = attrib.getAll();
                    while(attrs2.hasMore()) {
                        String attrib2 = (String) attrs2.next();
                        result.add(attrib2);
                    }
                }

            } else {
                log.debug("Il DN non ha attributi...");
            }

            e.close();
            log.debug("fine cicli su attributi");
            return (String[]) result.toArray(new String[result.size()]);

        } catch (NameNotFoundException nnfe) { // nominativo non trovato
            log.error("Name not found: "+ nominativo + " non trovato - " + nnfe.getMessage());
        } catch (PartialResultException pre) {
            log.error("Partial result: "+ nominativo + " non trovato - " + pre.getMessage());
        }

        return null;
    }

    // escape dei caratteri speciali dei filtri LDAP (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Each special character becomes a backslash and two hex digits, e.g. "a*b" becomes
        // "a\2ab"; all other characters are kept.
        if (value == null)
            return null;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
}
