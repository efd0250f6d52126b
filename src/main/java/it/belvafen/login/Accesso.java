package it.belvafen.login;

import it.belvafen.login.util.QueryManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Classe che gestisce i controlli amministrativi del login
 */
public class Accesso
    implements Constants
{
    private Connection con;
    private Logger log = Logger.getLogger(this.getClass());

    /**
     * Costruttore.
     * @param con Connection
     */
    public Accesso(Connection con)
    {
        this.con = con;
    }

    /**
     * @param nominativo String
     * @throws SQLException
     */
    public void loginSetup(String nominativo)
                           throws SQLException
    {
        CallableStatement cs = null;
        try {
            log.info("Invocazione del Login Setup per nominativo " + nominativo);
            cs = con.prepareCall(QueryManager.getQuery("loginSetup"));
            cs.setString(1, nominativo);
            cs.execute();
            log.info("Login Setup effettuato correttamente");
        }
        catch (SQLException ex) {
            //  l'errore del login setup non blocca l'accesso
            log.warn("Attenzione: login setup non effettuato");
            return;
        }
        finally {
            closeStatement(cs);
        }
    }

    /**
     * Controlla l'accesso dell'utente verificando che sia un referente aziendale.
     * @param utente String
     * @param module String
     * @param instance String
     * @return int
     */
    public int checkAccesso(String utente, String module, String instance)
    {
        CallableStatement cs = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            cs = con.prepareCall(QueryManager.getQuery("checkAccesso"));
            ps = con.prepareStatement(QueryManager.getQuery("getProgetto"));
            ps.setString(1, module);
            rs = ps.executeQuery();
            if (rs.next()) {
                cs.setString(1, rs.getString(1));
            }
            else {
                log.debug(
                        new StringBuffer("il modulo ").append(module).append(
                                " non ha progetto, autorizzazione negata").toString());
                return Constants.FALSE;
            }
            cs.setString(2, instance);
            cs.setString(3, module);
            cs.setString(4, utente);
            cs.execute();
            return Constants.TRUE;
        }
        catch (java.sql.SQLException sqle) {
            if (isAWarning(sqle)) {
                log.warn(
                        new StringBuffer("Warning in check accesso: ").append(sqle.getMessage()).
                        toString(), sqle);
                return Constants.TRUE;
            }
            else {
                log.error(
                        new StringBuffer("Errore in check accesso: ").append(sqle.getMessage()).
                        toString(), sqle);
                return Constants.INVALID;
            }
        }
        finally {
            try {
                closeStatement(cs);
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }
            catch (SQLException ex1) {
            }
        }
    }

    /**
     * Registra le informazioni sull 'accesso.
     * @param result String
     * @param host String
     * @param agent String
     * @param utente String
     * @param note String
     * @param credential int
     * @throws SQLException
     * @return int
     */
    public int registraAccesso(String result, String host, String agent,
                               String utente, String note, int credential)
                               throws SQLException
    {
        int retval = Constants.FALSE;
        CallableStatement cs = null;
        DBLoginQueries q = new DBLoginQueries(con);
        try {
            log.debug("Registrazione Accesso per utente " + utente + " a " + agent + "/" + host);
            cs = con.prepareCall(QueryManager.getQuery("registraAccesso"));
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, q.getSessionId());
            cs.setString(3, result);
            cs.setString(4, host);
            cs.setString(5, agent);
            cs.setString(6, utente);
            cs.setString(7, note);
            cs.setInt(8, credential);
            cs.execute();
            log.debug("Registrazione effettuta!");
            retval = cs.getInt(1);
        }
        finally {
            closeStatement(cs);
        }
        return retval;
    }

    /**
     * Verifica se un dato gruppo è gestito tramite sistema LDAP
     * @param gruppo String Nome del gruppo
     * @param project String Nome del progetto
     * @param module String Nome del modulo
     * @param instance String Nome dell'istanza
     * @return boolean L'esito della verifica
     * @throws SQLException
     */
    public boolean isLdapGroup(String gruppo, String project,
                               String module, String instance)
                               throws SQLException
    {
        CallableStatement cs = null;
        try {
            cs = con.prepareCall(QueryManager.getQuery("getCaacEffettive"));
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.registerOutParameter(6, Types.VARCHAR);
            cs.registerOutParameter(7, Types.VARCHAR);
            cs.registerOutParameter(8, Types.VARCHAR);
            cs.registerOutParameter(9, Types.INTEGER);
            cs.registerOutParameter(10, Types.INTEGER);
            cs.registerOutParameter(11, Types.INTEGER);
            cs.registerOutParameter(12, Types.INTEGER);
            cs.registerOutParameter(13, Types.VARCHAR);
            cs.registerOutParameter(14, Types.VARCHAR);
            cs.registerOutParameter(15, Types.INTEGER);
            cs.registerOutParameter(16, Types.VARCHAR);
            cs.setString(1, "G");
            cs.setString(2, project);
            cs.setString(3, instance);
            cs.setString(4, module);
            cs.setString(5, gruppo);
            cs.setNull(6, Types.VARCHAR);
            cs.setNull(7, Types.VARCHAR);
            cs.setNull(8, Types.VARCHAR);
            cs.setNull(9, Types.INTEGER);
            cs.setNull(10, Types.INTEGER);
            cs.setNull(11, Types.INTEGER);
            cs.setNull(12, Types.INTEGER);
            cs.setNull(13, Types.VARCHAR);
            cs.setNull(14, Types.VARCHAR);
            cs.setNull(15, Types.INTEGER);
            cs.setNull(16, Types.VARCHAR);
            cs.execute();
            return ("SI".equals(cs.getString(14)));
        }
        finally {
            closeStatement(cs);
        }
    }

    /**
     * Metodo di servizio per chiudere gli statement JDBC.
     * @param cs CallableStatement
     * @throws SQLException
     */
    private void closeStatement(CallableStatement cs)
                                throws SQLException
    {
        if (cs != null) {
            cs.close();
        }
    }

    /**
     * Determina se l 'eccezione SQLE è un messaggio di warning.
     * @param sqle SQLException
     * @return boolean
     */
    private boolean isAWarning(java.sql.SQLException sqle)
    {
        int errorCode = sqle.getErrorCode();
        return ( (errorCode == 20997) || (errorCode == 20998) ||
                ((20001 <= errorCode) && (errorCode <= 20899)));
    }

}//:Accesso
