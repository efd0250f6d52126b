/*
 * Backs the login module's user table with JDBC calls, each taking its SQL text from QueryManager
 * by a fixed key and running it on the connection given at construction. Methods cover password
 * update, user insert, existence checks, credential check, password encryption and mapping a login
 * name to a user code. getUtente is the central lookup: insertUser calls it, and it falls back to
 * a domain read from the registry table when the plain name is not found. The statement and
 * result-set fields are shared by all methods, so one call must finish before the next starts.
 */
package it.belvafen.login;

import it.belvafen.login.util.QueryManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class WrapperUtenti implements Constants
{
	private Connection con;
	/**
	 * Every method overwrites ps, cs or rs, and its finally block closes whatever the current call
	 * left there.
	 */
	private PreparedStatement ps;
	private CallableStatement cs;
	private ResultSet rs;
	private Logger log = Logger.getLogger(getClass());

	public WrapperUtenti(Connection aCon)
	{
		con = aCon;
	}

	/**
	 * Binds the new password, then LDAP_AUTHENTICATION twice, then the user name; returns the row
	 * count from executeUpdate, or 0 if nothing matched.
	 */
	public int updatePassword(String nominativo,String pwd) throws SQLException
	{
		int retval = 0;
		
		try
		{
			ps = con.prepareStatement(QueryManager.getQuery("updatePassword"));
			ps.setString(1,pwd);
			ps.setString(2,LDAP_AUTHENTICATION);
			ps.setString(3,LDAP_AUTHENTICATION);
			ps.setString(4,nominativo);
			
			retval = ps.executeUpdate();
		}
		finally
		{
			if (ps != null) ps.close();
		}
		
		return retval;
	}
	
	/**
	 * Inserts the row and then resolves the user code through getUtente, so the result is null if
	 * the new name cannot be looked up.
	 */
	public String insertUser(String nominativo,String pwd) throws SQLException
	{
		try
		{
			ps = con.prepareStatement(QueryManager.getQuery("insertUser"));
			ps.setString(1,nominativo);
			ps.setString(2,pwd);
			ps.executeUpdate();
		}
		finally
		{
			if (ps != null) ps.close();
		}

		return getUtente(new Nominativo(nominativo));
	}
	
	public boolean userExists(String nominativo) throws SQLException
	{
		try
		{
			ps = con.prepareStatement(QueryManager.getQuery("userExists"));
			ps.setString(1,nominativo);
			
			rs = ps.executeQuery();
			return rs.next();
		}
		finally
		{
			closeDbObjects(rs, ps);
		}
	}

	public boolean groupExists(String group) throws SQLException
  {
    try
    {
      ps = con.prepareStatement(QueryManager.getQuery("groupExists"));
      ps.setString(1,group);

			rs = ps.executeQuery();
			return rs.next();
    }
    finally
    {
      closeDbObjects(rs, ps);
    }
  }


	/**
	 * The name is bound twice before the password; the result is true as soon as the query returns
	 * at least one row.
	 */
	public boolean login(String nominativo,String password) throws SQLException
	{
		boolean retval = false;
		
		try
		{
			ps = con.prepareStatement(QueryManager.getQuery("login"));
			ps.setString(1,nominativo);
			ps.setString(2,nominativo);
			ps.setString(3,password);
	
			rs = ps.executeQuery();
			retval = rs.next();
		}
		finally
		{
			closeDbObjects(rs, ps);
		}
		
		return retval;
	}

	public String getUtente(String nominativo) throws SQLException
	{
		return getUtente(new Nominativo(nominativo));
	}

	/**
	 * Tries the exact name first: with a domain it tries getUserName and then getUser; without one
	 * it tries getUser only. Only when every try gives null does it fall back to the registry
	 * domain.
	 */
	public String getUtente(Nominativo nominativo) throws SQLException
	{
		String login = null;
		DBLoginQueries queries = new DBLoginQueries(con);
		String retval = null;

		if (nominativo.containsDomainName()) {
			login = nominativo.getUserName() ;
			retval = queries.decode( "nominativo",  "utente",  "utenti",  login );
			
			if (retval == null)
		  {
		  	login = nominativo.getUser() ;
			  retval = queries.decode( "nominativo",  "utente",  "utenti",  login );
		  }
		}
		else 
		{	
			login = nominativo.getUser() ;
			retval = queries.decode( "nominativo",  "utente",  "utenti",  login );
		}

		if (retval == null)
		{
			log.debug("Nominativo non trovato, controllo esistenza domain su registro");
			try
			{
				String dominio;
    			
				/* Cerco il dominio su registro: se presente lo tolgo dalla login completa,
				   altrimenti provo con la login completa (kerberos).
				 */
				RegistroUtility registro = new RegistroUtility(con);
				// The NTLMDomain value under KEY_AUTH decides the branch: if it is present the
				// domain prefix is stripped, otherwise names are retried as kerberos logins.
				dominio = registro.leggiStringa(KEY_AUTH, "NTLMDomain");
    			
				if (dominio != null)
				{
					log.debug("Dominio: " + dominio) ;
					
          if (dominio.charAt(dominio.length() - 1) != '\\')
            dominio += "\\";
						
          if (nominativo.getCompleteLogin().indexOf(dominio) == 0)
					{
						retval = queries.decode( "nominativo",  "utente",  "utenti",  nominativo.getCompleteLogin().substring(dominio.length() ));
						
            log.debug("Codice utente senza dominio: " + retval) ;
					}
					else
						retval = null;
				}
				else
				{
					log.warn("ATTENZIONE: non specificato NTLMDomain su tabella registro, si prova con kerberos");

					// With a domain-qualified name, login here already holds getUser(), and the
					// full login string is tried only if that still finds nothing.
					if (nominativo.containsDomainName())
					{
						retval = queries.decode( "nominativo",  "utente",  "utenti",  login);
						log.debug("Codice utente kerberos: " + retval);

						if (retval == null)
						{
							log.debug("Utente " + login + " non trovato su AD4, si prova ad accodare il dominio");
							retval = queries.decode( "nominativo",  "utente",  "utenti",  nominativo.getCompleteLogin());
						
							if (retval == null)
							{
								log.debug("Utente " + nominativo.getCompleteLogin() + "");
							}
							else
							{
								log.debug("Utente " + nominativo.getCompleteLogin() + " trovato su AD4");
							}
						}
                    		
					}
					else
					{
						log.debug(nominativo+" non Kerberos");
					}
				}
			}
			finally
			{
				closeDbObjects(rs, ps);
			}
		}

		log.debug("Fine di getUtente, retval: "+retval);
		return retval;

	}

	/**
	 * Parameter 1 is both the input password and the VARCHAR output, so the stored call returns
	 * the encrypted text in the same slot.
	 */
	public String cryptPasswd(String password) throws SQLException
	{
		try
		{
			cs = con.prepareCall(QueryManager.getQuery("cryptPassword"));
			cs.registerOutParameter(1,Types.VARCHAR);
			cs.setString(1,password);
			
			cs.execute();
			return cs.getString(1);
		}
		finally
		{
			if (cs != null)
			cs.close();
		}
	}

	/**
	 * Either argument may be null; the result set is closed before its statement.
	 */
	private void closeDbObjects(ResultSet rs, PreparedStatement ps) throws SQLException
	{
		if (rs != null )
			rs.close();
		
		if (ps != null)
			ps.close();
		
	}
}
