package it.belvafen.login;

import it.belvafen.login.util.QueryManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Classe di supporto per l'impostazione degli attributi del soggetto di ogni utente di AD4
 */
public class Soggetto {

    private Connection con;
    private Logger log = Logger.getLogger(getClass());

    /**
     * costruisce un oggetto soggetto sulla connessione indicata.
     *
     * @param con la connessione obbligatoria
     */
    public Soggetto(Connection con) {
        this.con = con;
    }

    /**
     * inizializza l'utente per AD4.
     * 
     * @param credenziale id credenziale
     */
    public void initialize(int credenziale) {

        CallableStatement cs = null;
        // SQL errors are logged and not thrown, so the caller cannot tell whether initialization
        // succeeded.
        try {
            cs = con.prepareCall(QueryManager.getQuery("initSoggetto"));
            cs.setInt(1, credenziale);
            cs.execute();
            log.debug(new StringBuffer().append("Inizializzato il soggetto: ").append(credenziale).toString());
        }
        catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }
        finally {
            try {
                if (cs != null) cs.close();
            }
            catch (SQLException ex) {
            }
        }
    }

    public void setKey(String key, String value) {
        CallableStatement cs = null;

        // il nome dell'attributo entra nel testo della chiamata: si accettano solo identificatori
        if (key == null || !key.matches("[A-Za-z0-9_]+")) {
            log.info(new StringBuffer().append("Attenzione, set non riuscita per l'attributo ").append(key).toString());
            return;
        }

        try {
            // The key becomes part of the procedure name, so "EMAIL" calls SOGGETTO.SET_EMAIL(?).
            // The value is bound as a parameter.
            cs = con.prepareCall(new StringBuffer().append("{ call SOGGETTO.SET_").append(key).append("(?) }").toString());
            cs.setString(1, value);
            cs.execute();
            log.debug(new StringBuffer().append("Eseguita set per l'attributo ").append(key).append(" con valore ").append(value).toString());
        }
        catch (SQLException ex) {
            // A failed attribute is logged at info level and swallowed, so later attributes can
            // still be set.
            log.info(new StringBuffer().append("Attenzione, set non riuscita per l'attributo ").append(key).toString());
            log.info(ex.getMessage(), ex);
        }
        finally {
            try {
                // Errors while closing are ignored.
                if (cs != null) cs.close();
            }
            catch (SQLException ex) {
            }
        }
    }
}
