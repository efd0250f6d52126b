package it.belvafen.login;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.crypto.NoSuchPaddingException;

import oracle.jdbc.driver.OracleDriver;

/**
 * Wrapper per login a database.
 * 
 * Si assume di utilizzare oracle.jdbc.driver.OracleDriver.
 * 
 * Se vengono indicati driver e database utilizza DriverManager,
 * altrimenti crea un oggetto OracleDriver e ne riutilizza la connessione di default.
 */
public class DBLoginWrapper
{
	/**
	 * Compared by class name against the registered drivers; loading this class registers it with
	 * DriverManager.
	 */
	private static final String DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";
  
	private static final String VERSIONE = "V1.19 del 31/03/2012";

	public static int authenticate (String token) throws Exception
    {
		return getLogin ().authenticate (token);
    }
    
	public static int authenticate (String token, String jdbcDriver, String database) throws Exception
    {
		return getLogin (jdbcDriver, database).authenticate (token);
    }

	public static int authenticate (String userName, String password) throws Exception
    {
        try
        {
          // Unlike the other overloads, this one catches every exception, prints it and returns
          // -1, so callers never see the exception.
          return getLogin ().authenticate (userName, password);
        }
        catch (Exception e)
        {
          e.printStackTrace ();
          System.out.println ("WRAPPER EXCEPTION: " + e.getMessage ());
          return -1;
        }
    }
    
	public static int authenticate (String userName, String password, String jdbcDriver, String database) throws Exception
    {
		return getLogin (jdbcDriver, database).authenticate (userName, password);
    }
    
	public static int authenticate (X509Certificate [] certs) throws Exception
	{
      return getLogin ().authenticate (certs);
	}

	public static int authenticate (X509Certificate [] certs, String jdbcDriver, String database) throws Exception
	{
      return getLogin (jdbcDriver, database).authenticate (certs);
	}

	public static int authenticate (Blob certificate) throws Exception
	{
      return getLogin ().authenticate (certificate);
	}

	public static int authenticate (Blob certificate, String jdbcDriver, String database) throws Exception
	{
      return getLogin (jdbcDriver, database).authenticate (certificate);
	}
      
	public static int authorize (String userName, String module, String instance, int credentialId, String accessType) throws Exception
	{
      return getLogin ().authorize (userName, module, instance, credentialId, accessType);
	}
      
	public static int authorize (String userName, String module, String instance, int credentialId, String jdbcDriver, String database, String accessType) throws Exception
	{
      return getLogin (jdbcDriver, database).authorize (userName, module, instance, credentialId, accessType); 
	}

	public static int authorize (String userName, String module, String instance, int credentialId, int profile, String accessType) throws Exception
	{
      return getLogin ().authorize (userName, module, instance, credentialId, profile, accessType);
	}

	public static int authorize (String userName, String module, String instance, int credentialId, int profile, String jdbcDriver, String database, String accessType) throws Exception
	{
      return getLogin (jdbcDriver, database).authorize (userName, module, instance, credentialId, profile, accessType); 
	}

	public static String getAuthenticationType (String userName) throws Exception
	{
      return getLogin ().getAuthenticationType (userName);
	}

	public static String getAuthenticationType (String userName, String jdbcDriver, String database) throws Exception
	{
      return getLogin (jdbcDriver, database).getAuthenticationType (userName);
	}

	public static String getUser (Blob certificate) throws Exception
	{
      return getLogin ().getUser (certificate);
	}
    
    public static String getUser (Blob certificate, String jdbcDriver, String database) throws Exception
    {
      return getLogin (jdbcDriver, database).getUser (certificate);
    }

	public static String getUser (String token) throws Exception
	{
      return getLogin ().getUser (token);
	}

	public static String getUser (String token, String jdbcDriver, String database) throws Exception
	{
      return getLogin (jdbcDriver, database).getUser (token);
	}

	public static String getUser (X509Certificate [] certs) throws Exception
	{
      return getLogin ().getUser (certs);
	}

	public static String getUser (X509Certificate [] certs, String jdbcDriver, String database) throws Exception
	{
      return getLogin (jdbcDriver, database).getUser (certs);
	}
    
	public static int getCredentialId (X509Certificate [] certs) throws Exception
	{
      return getLogin ().getCredentialId (certs);
	}

	public static int getCredentialId (X509Certificate [] certs, String jdbcDriver, String database) throws Exception
	{
      return getLogin (jdbcDriver, database).getCredentialId (certs);
	}

	private static DBLogin getLogin (String jdbcDriver, String database) throws Exception
	{
      // cerco il driver; se non c'e' lo registro
      boolean found = false;	
      // The driver is loaded only when no registered driver has this class name, so repeated calls
      // do not load it again.
      Enumeration e = DriverManager.getDrivers ();
      while (e.hasMoreElements ())
      {
          if (e.nextElement ().getClass ().getName ().equals (DRIVER_CLASS))
          {
            found = true;
            break;
          }
      }
      if (!found)
      {
        Class.forName (DRIVER_CLASS);            	  
      }
      // The URL is jdbcDriver, a colon, then database: "jdbc:oracle:thin" and "@db" give
      // "jdbc:oracle:thin:@db". Each call opens a new connection and hands it to the DBLogin.
      Connection con = DriverManager.getConnection (jdbcDriver + ':' + database);
      return new DBLogin (con);
	}

	private static DBLogin getLogin () throws Exception
	{
      // non restituiamo un oggetto
      // con connessione a pool
      OracleDriver ora = new OracleDriver ();
      // Each call builds a new driver and a DBLogin around the default connection of the current
      // server-side session.
      return new DBLogin (ora.defaultConnection ());
	}
    
    
    /**
     * Restituisce il DN dell'emittente del certificato passato come parametro
     * 
     * @param certificate
     * @return Restituisce il DN dell'emittente del certificato passato come parametro
     * @throws CertificateException
     */
    public static String getIssuerDN (String certificate) throws CertificateException
    {
      // A null argument throws NullPointerException; text that is not a certificate throws
      // CertificateException.
      return extractCertificateFromString (certificate).getIssuerDN().getName ();
    }
    
    /**
     * Restituisce il DN del soggetto del certificato passato come parametro
     * 
     * @param certificate
     * @return Restituisce il DN del soggetto del certificato passato come parametro
     * @throws CertificateException
     */
    public static String getSubjectDN (String certificate) throws CertificateException
    {
      return extractCertificateFromString (certificate).getSubjectDN().getName ();
    }
    
    /**
     * Estrae un certificato X509 da una stringa.
     * 
     * @param cert la stringa che contiene il certificato
     * @return il certificato presente in cert
     * @throws CertificateException
     */
    private static X509Certificate extractCertificateFromString (String cert) throws CertificateException
    {
        // getBytes uses the platform default charset; the text is expected in PEM form, Base64
        // between BEGIN and END lines, and only the first certificate in it is returned.
        ByteArrayInputStream bais = new ByteArrayInputStream (cert.getBytes ());
        CertificateFactory cf;
        cf = CertificateFactory.getInstance ("X.509");
        return (X509Certificate) cf.generateCertificate (bais);
    }
    
    /**
     * Crea un token di autenticazione per l'utente indicato.
     * 
     * @param nominativo l'utente per il quale deve essere emesso il token
     * @return il token richiesto
     * @throws SQLException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     */
    public static String makeToken (String nominativo) throws SQLException, NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, NoSuchPaddingException
    {
      // The token is built on the default connection of the current session, never on a connection
      // opened through DriverManager.
      OracleDriver ora = new OracleDriver ();
      Connection con = ora.defaultConnection ();
      TokenManager tm = new TokenManager (con, nominativo);
      return tm.getToken ();
    }
    
    
    public static String versione ()
    {
      return VERSIONE;
    }
}
