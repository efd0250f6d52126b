/*
 * Runs the database reads and writes needed for a user login over one JDBC connection supplied by
 * the caller: registry settings, user lookups by name, tax code or certificate, group membership,
 * access-right checks and request registration. Each query method fetches its SQL from
 * QueryManager by key, binds parameters by position and closes its result set and statement in a
 * finally block. The connection is shared by every method and never closed here; only isLdapGroup
 * and registraRichiesta commit. hasAccessRights retries with older query variants depending on the
 * SQL error code.
 */
package it.belvafen.login;

import it.belvafen.login.util.QueryManager;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Gestisce le operazioni sulla base dati necessarie al login di un utente.
 * 
 * Non &egrave; thread safe.
 */
public class DBLoginQueries implements Constants 
{
	/**
	 * Shared by every method except registraRichiesta, and also handed to the Accesso,
	 * RegistroUtility and WrapperUtenti helpers built inside them, so their work runs in the same
	 * transaction.
	 */
	private Connection con;

	public DBLoginQueries(Connection con) throws SQLException
	{
		this.con = con;
	}

	public int getSessionId() throws SQLException
	{
        PreparedStatement ps = null;
		ResultSet rs = null;
        try
        {
          ps = con.prepareStatement (QueryManager.getQuery ("getSessionId"));
          rs = ps.executeQuery ();
          // The result of next is not checked, so the query is expected to return a row whose
          // first column is read as the session id.
          rs.next ();
          return rs.getInt (1);
        }
        finally
        {
          closeDbObjects (rs, ps);
        }
	}
    
    /**
     * Legge la durata del token dal registro.
     * 
     * @return la durata del token
     * @throws SQLException
     */
    public int getTokenTimeout() throws SQLException
    {
        // TOKEN_TIMEOUT is kept when the registry has no tokenTimeout entry; a stored value such
        // as "30" becomes 30, while non-numeric text makes parseInt throw NumberFormatException.
        int retval = TOKEN_TIMEOUT;
        RegistroUtility registro = new RegistroUtility (con);
        String stringTimeout = registro.leggiStringa (KEY_AUTH, "tokenTimeout");
        if (stringTimeout != null)
        {
            retval = Integer.parseInt (stringTimeout);
        }
        return retval;
    }

	/**
	 * Registra un accesso.
	 * 
	 * @return l'esito della registrazione
	 * @throws SQLException
	 */
	public int registraAccesso (String log, String instance, String module, String utente, String note, int credentialId) throws SQLException
	{
	  // Builds an Accesso on the shared connection and returns its result unchanged.
	  Accesso accesso = new Accesso (con);
      return accesso.registraAccesso (log, instance, module, utente, note, credentialId);
	}
    
    public String getAuthenticationType (int sessionId, String nominativo) throws SQLException
    {
      String retval;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("getAuthenticationType"));
        ps.setInt (1, sessionId);
        ps.setString (2, nominativo);
        rs = ps.executeQuery ();
        // Only the first matching row is used; no row gives null rather than an exception.
        if (rs.next ())
          retval = rs.getString (1);
          
        else
          retval = null;

      }
      finally
      {
        closeDbObjects (rs, ps);
      }
      return retval;
    }
    
	public String getUser (Blob certificate) throws Exception
	{
	  String retval;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("getUserFromCredenziale"));
        // The certificate blob itself is the lookup key, and the first column of the first
        // matching row is returned, or null when none matches.
        ps.setBlob (1, certificate);
        rs = ps.executeQuery ();
        if (rs.next ())
        {
          retval = rs.getString (1);
        }
        else
        {
          retval = null;
        }
      }
      finally
      {
        closeDbObjects (rs, ps);
      }
      return retval;
	}

	public String decode (String code, String description, String tableName, String param) throws SQLException
	{
        PreparedStatement ps = null;
        ResultSet rs = null;
        String retval;
        // A null value returns null before any statement is prepared.
        if (param == null)
        {
          return null;
        }
        try
        {
          // Column and table names are concatenated into the SQL text and only the value is bound.
          // For example, code "CODICE", description "DESCR" and table "T" give "select DESCR from
          // T where CODICE = ?".
          StringBuffer buf = new StringBuffer ("select ");
          buf.append (description);
          buf.append (" from ");
          buf.append (tableName);
          buf.append (" where ");
          buf.append (code);
          buf.append (" = ?");
          ps = con.prepareStatement (buf.toString());
          // The value is upper-cased before binding, so "rm" is looked up as "RM".
          ps.setString (1, param.toUpperCase ());
          rs = ps.executeQuery ();
          if (rs.next ())
          {
            retval = rs.getString (1);
          }
          else
          {
            retval = null;
          }
        }
        finally
        {
          closeDbObjects (rs, ps);
        }
        return retval;
	}

	public boolean userExists (String nominativo, String codiceFiscale) throws SQLException
	{
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
          ps = con.prepareStatement (QueryManager.getQuery ("getUserFromNominativoECodiceFiscale"));
          ps.setString (1, nominativo);
          ps.setString (2, codiceFiscale);
          rs = ps.executeQuery ();
          // True when at least one row matches both the name and the tax code.
          return rs.next ();
        }
        finally
        {
          closeDbObjects (rs, ps);
        }
	}
    
	/**
	 * Unlike the two-argument overload, returns the first column of the first matching row, or
	 * null when the tax code is not found.
	 */
	public String userExists (String codiceFiscale) throws SQLException
	{
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
          ps = con.prepareStatement (QueryManager.getQuery ("getUserFromCodiceFiscale"));
          ps.setString (1, codiceFiscale);
          rs = ps.executeQuery ();
          if (rs.next ())
            return rs.getString(1);
          else
            return null;  
        }
        finally
        {
          closeDbObjects (rs, ps);
        }
	}
    
    public boolean isLdapGroup (String gruppo) throws SQLException
    {
      boolean isLdapGroup = false;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("getDatiDirittoAccesso"));
        ps.setString (1, gruppo);
        rs = ps.executeQuery ();
        Accesso accesso = new Accesso (con);
        // Rows are checked in order and the loop stops at the first one for which Accesso reports
        // an LDAP group; with no rows the result stays false.
        while (rs.next () && isLdapGroup == false)
        {
          isLdapGroup = accesso.isLdapGroup (gruppo, rs.getString (1), rs.getString (2), rs.getString (3));
        }
      }
      finally
      {
        closeDbObjects (rs, ps);
        // The commit runs in the finally block, so it happens even after an exception and commits
        // any pending work on the shared connection, including inserts made earlier by other
        // methods.
        con.commit ();
      }
      return isLdapGroup;
    }

    /**
     * Legge il valore dell'opzione PwdCase dal registro.
     * Il default e' il valore Upper.
     * 
     * @return il valore dell'opzione PwdCase
     * @throws SQLException
     */
	public String getPwdCase () throws SQLException
	{
      RegistroUtility registro = new RegistroUtility (con);
      String pwdCase = registro.leggiStringa(KEY_AUTH, "PwdCase");
      // Both a missing and an empty registry value fall back to "Upper".
      if (pwdCase == null || pwdCase.equals(""))
      {
        pwdCase = "Upper";
      }
      return pwdCase;
	}

    /**
     * Esegue la insert nella tabella UTENTI_GRUPPO.
     * 
     * @param user
     * @param group
     * @return il numero di righe inserite
     * @throws SQLException
     */
    public int doInsert (String user, String group) throws SQLException
    {
      PreparedStatement ps = null;
      try
      {
        // User and group are each bound twice, at positions 1-2 and again at 3-4, matching the
        // placeholders of the insertUtentiGruppo query.
        ps = con.prepareStatement (QueryManager.getQuery ("insertUtentiGruppo"));
        ps.setString (1, user);
        ps.setString (2, group);
        ps.setString (3, user);
        ps.setString (4, group);
        return ps.executeUpdate ();  
      }
      finally
      {
        closeStatement (ps);
      }
    }
    
    public void insertUserInGroups (String [] insertGroups, String utente, boolean ldap) throws SQLException
    {
      // A null array inserts nothing and logs nothing.
      if (insertGroups != null)
      {
        WrapperUtenti wu = new WrapperUtenti (con);
        for (int i = 0; i < insertGroups.length; i++)
        {
          if (wu.groupExists (insertGroups [i]))
          {
            // Since && binds tighter than ||, this reads as !ldap || (ldap && isLdapGroup):
            // without ldap every existing group is inserted, with ldap only groups recognised as
            // LDAP groups. Each isLdapGroup call also commits the connection.
            if (!ldap || ldap && isLdapGroup (insertGroups [i]))
            {
              doInsert (utente, insertGroups [i]);
            }
          }
          else
          {
            // A group that does not exist is recorded through Accesso with credential id 0 instead
            // of raising an error, and the loop goes on with the next group.
            Accesso accesso = new Accesso (con);
            accesso.registraAccesso ("WPW", "SI4AU", "SI4AU", utente, "Inserimento Utente da LDAP: Gruppo " + insertGroups [i]  + " non presente", 0);
          }
        }
      }
    }
    
    /**
     * Verifica che l'utente abbia diritti di accesso su modulo e se installata istanza.
     * 
     * @param utente
     * @param modulo
     * @param istanza
     * @return true se l'utente ha i diritti di accesso, false altrimenti
     * @throws SQLException
     */
    public boolean hasAccessRights (String utente, String modulo, String istanza) throws SQLException
    {
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        // The newest query variant takes a fourth parameter fixed to "NO" and returns a count-like
        // value where 1 means access is granted.
        ps = con.prepareStatement (QueryManager.getQuery ("esisteDirittoAccesso4"));
        ps.setString (1, utente);
        ps.setString (2, modulo);
        ps.setString (3, istanza);
        ps.setString (4, "NO");
        rs = ps.executeQuery ();
        rs.next ();
        return rs.getInt (1) == 1;
      }
      catch (SQLException sqle)
      {
        // WRONG_NUMBER_OR_TYPES retries with the three-parameter variant; INVALID_IDENTIFIER
        // retries with the old query; any other error code is rethrown.
        if (sqle.getErrorCode () == WRONG_NUMBER_OR_TYPES)
        {
          // riprova con la versione precedente della query
          closeStatement (ps);
          // The failed statement is closed before ps is reassigned, so the finally block only has
          // the replacement statement left to close.
          ps = con.prepareStatement (QueryManager.getQuery ("esisteDirittoAccesso3"));
          ps.setString (1, utente);
          ps.setString (2, modulo);
          ps.setString (3, istanza);
          rs = ps.executeQuery ();
          rs.next ();
          return rs.getInt (1) == 1;
        }
        else if (sqle.getErrorCode () == INVALID_IDENTIFIER)
        {
          closeStatement (ps);
          // With the old query the answer is whether any row exists, not whether the first column
          // equals 1.
          ps = con.prepareStatement (QueryManager.getQuery ("esisteDirittoAccessoOld"));
          ps.setString (1, utente);
          ps.setString (2, modulo);
          ps.setString (3, istanza);
          rs = ps.executeQuery ();
          return rs.next ();
        }
        throw sqle;
      }
      finally
      {
        closeDbObjects (rs, ps);
      }
    }

    /**
     * Cancella un utente da un gruppo.
     * Si suppone che il gruppo esista.
     * 
     * @param utente
     * @param gruppo
     * @return il numero di righe cancellate
     * @throws SQLException
     */
    public int deleteUserFromGroup (String utente, String gruppo) throws SQLException
    {
      PreparedStatement ps = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("deleteUtenteGruppo"));
        ps.setString (1, utente);
        ps.setString (2, gruppo);
        return ps.executeUpdate ();
      }
      finally
      {
        closeStatement (ps);
      }
    }

    public boolean subjectExists (String nome, String cognome) throws SQLException
	{
	  // Surname and name are joined with two spaces, so "ROSSI" and "MARIO" are searched as "ROSSI
	  // MARIO".
	  String cognomeNome = cognome + "  " + nome;
	  PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("esisteSoggetto"));
        ps.setString (1, cognomeNome);
        rs = ps.executeQuery ();
        return rs.next ();
      }
      finally
      {
        closeDbObjects (rs, ps);
      }
	}
    
    /**
     * Works on the appCon passed in, not on the held connection: a first procedure call returns a
     * request identifier, which a second call then handles in mode "A".
     */
    public void registraRichiesta (Connection appCon, String utente, String modulo, String istanza, String gruppo, Logger log) throws SQLException
    {
      CallableStatement cs = null;
	  try
	  {
		cs = appCon.prepareCall (QueryManager.getQuery ("registraRichiesta"));
		// Parameter 1 is registered as output and also set to null as input, so the procedure
		// receives null and writes the new request identifier into it.
		cs.registerOutParameter (1, java.sql.Types.VARCHAR);
        cs.setNull (1, java.sql.Types.VARCHAR);
		cs.setString (2, utente);
        cs.setNull (3, java.sql.Types.VARCHAR);
		cs.setString (4, modulo);
        cs.setString (5, istanza);
        log.debug ("Registrazione richiesta per utente " + utente + " di modulo " + modulo + " e istanza " + istanza);
		cs.execute ();
		String richiesta = cs.getString (1);
        log.debug ("Registrata richiesta: " + richiesta);
	
		// The first call is closed before cs is reused, leaving the finally block to close the
		// second one.
		cs.close ();
        cs = appCon.prepareCall (QueryManager.getQuery ("gestisciRichiesta"));
		cs.setString (1, richiesta);
		cs.setString (2, "A");
		cs.execute ();
        
        log.debug ("Gestita richiesta " + richiesta + " in modalita' A");
	  }
      finally
      {
        closeStatement (cs);
        // appCon is committed in the finally block, so it happens even when one of the calls
        // throws.
        appCon.commit ();
      }
    }
    
	public boolean subjectExists (String subjectCF, Logger log) throws SQLException
	{
	  boolean retval = false;
	  PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("esisteCodiceFiscale"));
        ps.setString (1, subjectCF);
        log.debug ("Ricerca in anagrafica del codice fiscale: " + subjectCF);
        rs = ps.executeQuery ();
        // True when the tax code is found in the registry of subjects.
        retval = rs.next ();
      }
      finally
      {
        closeDbObjects (rs, ps);
      }
	  return retval;
	}
    
	/**
	 * True when a row matches the user, module, instance and profile number.
	 */
	public boolean profileExists (String utente, String module, String instance, int profile) throws SQLException
	{
	  PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("esisteProfilo"));
        ps.setString (1, utente);
        ps.setString (2, module);
        ps.setString (3, instance);
        ps.setInt (4, profile);
        rs = ps.executeQuery ();
        return rs.next ();
      }
      finally
      {
        closeDbObjects (rs, ps);
      }
	}
    
	/**
	 * Same check as profileExists, matching a credential id instead of a profile number.
	 */
	public boolean credentialExists (String utente, String module, String instance, int credentialId) throws SQLException
	{
	  PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("esisteCredenziale"));
        ps.setString (1, utente);
        ps.setString (2, module);
        ps.setString (3, instance);
        ps.setInt (4, credentialId);
        rs = ps.executeQuery ();
        return rs.next ();
      }
      finally
      {
        closeDbObjects (rs, ps);
      }
	}

    /**
     * Restituisce il tempo trascorso dal timestamp indicato, calcolato sulla base dati.
     * 
     * @param timeStamp
     * @return il tempo trascorso
     * @throws SQLException
     */
	public int getElapsed (String timeStamp) throws SQLException
    {
	  PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        // The elapsed time is computed by the database from the timestamp text, in whatever unit
        // the getTimeStamp query returns.
        ps = con.prepareStatement (QueryManager.getQuery ("getTimeStamp"));
        ps.setString (1, timeStamp);
        rs = ps.executeQuery ();
        rs.next ();
        return rs.getInt (1);
      }
      finally
      {
        closeDbObjects (rs, ps);
      }
    }
    
	/**
	 * True when the esisteLivello query finds a row for the module and instance pair.
	 */
	public boolean levelExists (String module, String instance) throws SQLException
	{
	  PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = con.prepareStatement (QueryManager.getQuery ("esisteLivello"));
        ps.setString (1, module);
        ps.setString (2, instance);
        rs = ps.executeQuery ();
        return rs.next ();
      }
      finally
      {
        closeDbObjects (rs, ps);
      }
	}
    
    /**
     * The result set is closed before the statement that produced it; either argument may be null.
     */
    private void closeDbObjects (ResultSet rs, PreparedStatement ps) throws SQLException
    {
      if (rs != null) rs.close ();
      closeStatement (ps);
    }
    
    public int map (String procedureName, String codiceFiscale, String nominativo, String password) throws SQLException
    {
      CallableStatement cs = null;
      int soggetto = 0;
      try
      {
        // The procedure name is concatenated into the call escape, which always passes four
        // parameters, the last one a numeric output.
        cs = con.prepareCall ("{ call " + procedureName + "(?, ?, ?, ?) }");
        cs.setString (1, codiceFiscale);
        cs.setString (2, nominativo);
        cs.setString (3, password);
        cs.registerOutParameter (4, Types.NUMERIC);
        cs.execute ();
        // getInt maps a SQL NULL output to 0, the same value soggetto starts with.
        soggetto = cs.getInt (4);        
      }
      finally
      {
        closeStatement (cs);
      }
      return soggetto;
    }
    
    /**
     * Accepts null, so it can be called from a finally block before the statement was created.
     */
    private void closeStatement (Statement s) throws SQLException
    {
      if (s != null) s.close ();
    }
}
