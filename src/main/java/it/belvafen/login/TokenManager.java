package it.belvafen.login;

import it.belvafen.login.util.QueryManager;
import it.belvafen.login.util.StringUtility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Implementazione del token manager, contiene tutti gli strumenti per generare, validare e leggere
 * il token criptato di un utente
 */
public class TokenManager implements Constants {

    private Connection con;
    private String token;
    private int nominativoLength = -1;
    /**
     * The key defaults to the KEY constant. Only the three-argument constructor replaces it, with
     * the Base64-decoded bytes of its argument.
     */
    private byte[] key = KEY;

    private Logger log = Logger.getLogger(getClass());

    private String nominativo = null;
    private String timeStamp;


    /**
     * Costruisce un oggetto TokenManager; verra' utilizzato per la verifica di un token preesistente, da usare in getNominativo()
     * e in isTokenValid()
     * 
     * @param token token fornito in input
     * @param con connessione db
     */
    public TokenManager(String token, Connection con) {
        super();
        // Nothing is decrypted here. The token is read lazily by getNominativo or isTokenValid.
        log.debug("Token Manager inizializzato con token: [non mostrato]");
        this.token = token;
        this.con = con;
        log.debug("key: [non mostrata]");
    }

    /**
     * Costruisce un oggetto TokenManager; verra' utilizzato per la crypt
     * 
     * @param con connessione db
     * @param nominativo nominativo da inserire nel token
     * @throws NoSuchPaddingException 
     * @throws InvalidKeyException 
     * @throws NoSuchAlgorithmException 
     * @throws UnsupportedEncodingException 
     */
    public TokenManager(Connection con, String nominativo) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        super();
        log.debug(new StringBuffer().append("Token manager inizializzato con nominativo: ").append(nominativo).toString());
        this.con = con;
        log.debug("key: [non mostrata]");
        // makeToken returns null on a database error, so getToken can be null after this
        // constructor.
        this.token = makeToken(nominativo);
        log.debug("token: [non mostrato]");
    }

    /**
     * Costruisce un oggetto TokenManager con una chiave specifica
     *
     * @param con connessione db
     * @param nominativo nominativo
     * @param key chiave in Base64
     */
    public TokenManager(Connection con, String nominativo, String key) {
        super();
        this.key = Base64.decodeBase64(key.getBytes());
        this.con = con;
        log.debug("key: [non mostrata]");
        this.token = makeToken(nominativo);
        log.debug("token: [non mostrato]");
    }

    public int getNominativoLength() {

        // The size of AD4.UTENTI.NOMINATIVO is read once from the metadata and cached. On error 40
        // is returned but not cached, so the next call queries again.
        if (nominativoLength == -1) {

            ResultSet rs = null;

            try {
                DatabaseMetaData dbmd = con.getMetaData();
                rs = dbmd.getColumns("AD4", "AD4", "UTENTI", "NOMINATIVO");
                rs.next();
                this.nominativoLength = rs.getInt("COLUMN_SIZE");
                return nominativoLength;
            }
            catch (SQLException ex) {
                log.error(ex.getMessage(), ex);
            }
            finally {
                try {
                    if (rs != null)
                        rs.close();
                }
                catch (SQLException ex1) {
                }
            }

            return 40;
        }
        else
            return nominativoLength;
    }

    /**
     * Decripta il token ed estrae nominativo e time stamp
     */
    public void extractData() throws SQLException {

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String decrypted = null;

            log.debug(new StringBuffer().append("key: ").append(Base64.encodeBase64(key)).toString());
            ps = con.prepareStatement(QueryManager.getQuery("decryptKey"));
            ps.setString(1, getToken());
            ps.setBytes(2, key);
            rs = ps.executeQuery();

            rs.next();
            decrypted = rs.getString(1);

            // The first getNominativoLength characters are the name, still padded with the
            // trailing spaces added by makeToken; the timestamp follows them.
            nominativo = decrypted.substring(0, getNominativoLength());
            log.debug(new StringBuffer().append("Nominativo: #").append(nominativo).append("#").toString());
            timeStamp = decrypted.substring(getNominativoLength());
            log.debug(new StringBuffer().append("Timestamp: ").append(timeStamp).toString());
        }
        finally {
            closeDbObjects(rs, ps);
        }
    }

    /**
     * Indica se il token ottenuto ddall'utente si suppone sia valido
     *
     * @return true se il token e' valido, altrimenti false
     */
    public boolean isTokenValid() {
        try {
            extractData();

            log.debug(new StringBuffer().append("Timestamp: ").append(timeStamp).toString());

            DBLoginQueries q = new DBLoginQueries(con);
            int elapsed = q.getElapsed(timeStamp);
            log.debug(new StringBuffer().append("elapsed: ").append(elapsed).toString());
            log.debug(new StringBuffer().append("Token timeout: ").append(q.getTokenTimeout()).toString());

            // The token is valid while elapsed does not exceed the configured timeout. Any SQL
            // error makes it invalid, and error 904 is logged as an AD4 version without tokens.
            if (elapsed <= q.getTokenTimeout())
                return true;
            else
                return false;
        }
        catch (SQLException ex) {
            if (ex.getErrorCode() != INVALID_IDENTIFIER)
                log.warn(new StringBuffer().append("Attenzione: ").append(ex.getMessage()).toString());
            else
                log.warn("Attenzione, AD4 4.5.2 o precedente, token non gestito", ex);

            return false;
        }
    }

    /**
     * restituisce il nominativo
     */
    public String getNominativo() {
        // The name is extracted on first use and cached. After a failure null is returned, and the
        // next call tries again.
        if (nominativo == null)
            try {
                extractData();
            }
            catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                return null;
            }

        return nominativo;
    }

    /**
     * Genera un token criptato
     *
     * @param nominativo il nominativo dell'utente
     * @return la stringa contenente il token criptato
     */
    private String makeToken(String nominativo) {

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // The name is padded with spaces to the column length so the timestamp always starts
            // at the same offset. With length 40, "ABC" is followed by 37 spaces, then the
            // database date text.
            nominativo = StringUtility.rpad(nominativo, ' ', getNominativoLength());

            ps = con.prepareStatement(QueryManager.getQuery("getSysDate"));

            rs = ps.executeQuery();
            rs.next();
            String timeStamp = rs.getString(1);
            // The first statement is closed before ps and rs are reused, because the finally block
            // closes only the second pair.
            closeDbObjects(rs, ps);

            log.debug(new StringBuffer().append("token da criptare: ").append(nominativo).append(timeStamp).toString());
            log.debug(new StringBuffer().append("key: ").append(Base64.encodeBase64(key)).toString());

            String localToken = new StringBuffer().append(nominativo).append(timeStamp).toString();

            // Encryption runs in the database through the cryptKey query, with the key bound as
            // raw bytes.
            ps = con.prepareStatement(QueryManager.getQuery("cryptKey"));
            ps.setString(1, localToken);
            ps.setBytes(2, key);
            rs = ps.executeQuery();

            rs.next();
            return rs.getString(1);
        }
        catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
        finally {
            closeDbObjects(rs, ps);
        }
    }


    /**
     * Restituisce il token dell'utente
     *
     * @return il token
     */
    public String getToken() {
        return token;
    }

    /**
     * Errors while closing are ignored so that they never hide the result or the original
     * exception.
     */
    private void closeDbObjects(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
        }
        catch (SQLException ex) {
        }
    }


}
