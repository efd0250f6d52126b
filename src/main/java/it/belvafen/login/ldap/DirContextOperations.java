/*
 * Builds JNDI directory contexts for LDAP servers and keeps a single shared instance of itself.
 * Contexts can be created on demand, or taken from a map keyed by the server name, where the first
 * request for a server stores its context. setupEnvironment turns the URL, credentials and
 * protocol into the JNDI environment, choosing simple or anonymous binding and SSL.
 * closeDirContext closes a given context without touching the map.
 */
package it.belvafen.login.ldap;

import com.sun.net.ssl.internal.ssl.Provider;

import it.belvafen.login.Constants;
import it.belvafen.login.LDAPServer;

import java.security.Security;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

public class DirContextOperations implements Constants
{
	/**
	 * Maps getLdapServer() values to the DirContext created for that server by getDirContext.
	 */
	private HashMap ldapServersContext = null;
	
	private static Logger log = Logger.getLogger(DirContextOperations.class);
	
	private static DirContextOperations instance = null;

	private DirContextOperations()
	{
		ldapServersContext = new HashMap();
	}

	/**
	 * The instance is created on the first call and that same object is returned by every later
	 * call.
	 */
	public static DirContextOperations getInstance()
	{
		if (instance == null)
			instance = new DirContextOperations();
		
		return instance;
	}

	public DirContext createDirContext(String connectionURL,LDAPServer server) throws NamingException
	{

		log.debug("Creazione contesto\n\tutente: "+ server.getLDAPUser());
		log.debug("Protocollo: " + LdapUtil.getProtocol(server.getAuthenticationType()));
				
        DirContext ctx = new InitialDirContext(setupEnvironment(connectionURL,server.getLDAPUser(),server.getLDAPPassword(),LdapUtil.getProtocol(server.getAuthenticationType())));        
        
        log.debug("Contesto creato");
        return ctx;
	}
	
	/**
	 * Same as the LDAPServer form, but takes the credentials and authentication type directly
	 * instead of reading them from a server object.
	 */
	public DirContext createDirContext(String connectionURL, String userName, String password, String authenticationType) throws NamingException
	{

		log.debug("Creazione contesto\n\tutente: "+ userName);
		log.debug("Protocollo: " + LdapUtil.getProtocol(authenticationType));
				
        DirContext ctx = new InitialDirContext(setupEnvironment(connectionURL, userName, password, LdapUtil.getProtocol(authenticationType)));        
        log.debug("Contesto creato");
        return ctx;
	}

	/**
	 * Restituisce il contesto del server, creandolo e memorizzandolo se non esiste.
	 */
	public DirContext getDirContext(String connectionURL,LDAPServer server) throws AuthenticationException, NamingException
	{
		log.debug("Recupero contesto...");

		// A stored context is returned as it is, with no check that it is still open.
		DirContext ctx = (DirContext)ldapServersContext.get(server.getLdapServer());
		
		if( ctx == null )
  		{
  			
  			ctx = createDirContext(connectionURL,server);
  			ldapServersContext.put(server.getLdapServer(),ctx);
  		}
		
		return ctx;	
	}

	public void closeDirContext(DirContext ctx) throws AuthenticationException, NamingException
	{
		log.debug("Chiusura contesto...");
		
		if (ctx != null)
			ctx.close();

		log.debug("Contesto chiuso");
		
	}

	private Hashtable setupEnvironment(String connectionURL, String admin, String password,String protocol)
	{
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,Constants.INITIAL_CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL,connectionURL);

		log.debug("Provider URL: "+connectionURL);

		// Simple binding needs both user and password; if either is null the bind is anonymous
		// ("none").
		if (admin != null && password != null)
		{
			env.put(Context.SECURITY_PRINCIPAL,admin);
			env.put(Context.SECURITY_CREDENTIALS,password);
			env.put(Context.SECURITY_AUTHENTICATION,"simple");
			log.debug("Simple authentication, user: "+admin);
		}
		else
		{
			env.put(Context.SECURITY_AUTHENTICATION,"none");
			log.debug("Anonymous Bind");
		}
				
		/*
		 * Autenticazione SSL
		 */
		if (LDAPS.equalsIgnoreCase(protocol))
		{
			// Security.addProvider returns -1 without adding anything when a provider with the
			// same name is already installed, so repeated calls do not stack providers.
			Security.addProvider(new Provider());
			log.debug("Authentication SSL, aggiunto provider");
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}

		return env;
	}
	

}
