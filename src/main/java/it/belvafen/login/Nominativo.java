package it.belvafen.login;

import it.belvafen.login.util.QueryManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Contiene tutti i dati relativi ad un nominativo di un utente AD4 Web
 */
public class Nominativo implements Constants {

    /**
     * il nominativo correntemente processato
     */
    private String userName;
    private String nominativo;
    private String domainName;
    private String user;

    private static Logger log = Logger.getLogger(Nominativo.class);

    /**
     * Crea un oggetto Nomintativo
     *
     * @param nominativo il nominativo dell'utente
     */
    public Nominativo(String nominativo) {
        super();
        this.userName = nominativo;
        // Only nominativo is uppercased. userName, user and domainName keep the case as typed, and
        // a null argument fails here.
        this.nominativo = nominativo.toUpperCase();
        if (containsDomainName()) {
            log.info("Nominativo contiene dominio");
            // "abc@Dom" gives user "abc" and domain "Dom", and tokens after a second '@' are
            // ignored. "@dom" yields only one token, so the second nextToken throws
            // NoSuchElementException.
            StringTokenizer st = new StringTokenizer(nominativo, "@");
            user = st.nextToken();
            domainName = st.nextToken();
            log.info(new StringBuffer().append("Utente: ").append(user).toString());
            log.info(new StringBuffer().append("Dominio: ").append(domainName).toString());
        }
        else {
            domainName = null;
            user = userName;
        }
    }

    /**
     * Restituisce il nominativo corrente.
     *
     * @return il nominativo
     */
    public String getNominativo() {
        if (nominativo == null)
            return null;
        // The result is capped at 40 characters, so a 45-character name returns its first 40.
        if (nominativo.length() <= 40)
            return nominativo;
        else
            return nominativo.substring(0, 40);
    }

    /**
     * Apostrophes are replaced with backticks, so "D'ANGELO" becomes "D`ANGELO". Names without one
     * are returned unchanged.
     */
    public String getNominativoSenzapici() {
        if (getNominativo().indexOf("'") < 0)
            return getNominativo();
        else
            return replace(getNominativo(), "'", "`");
    }

    /* *
    * Sostituisce ogni occorrenza di target con replacement.
    * @param text il testo
    * @return il testo con le sostituzioni
    *
    * */
    private static String replace(String text, String target, String replacement) {
        // Each pass appends the text before the match plus the replacement, then continues after
        // the match. Text without a match is returned whole.
        int i = text.indexOf(target);
        StringBuffer result = new StringBuffer();
        while (i >= 0) {
            result.append(text.substring(0, i));
            result.append(replacement);
            text = text.substring(i + target.length(), text.length());
            i = text.indexOf(target);
        }
        result.append(text.substring(0, text.length()));
        return result.toString();
    }

    /* *
    *
    * Si riferisce al nominativo, indica se l'utente e' o meno soggetto a
    * controllo ldap.
    * @param con la connessione al db di AD4
    * @param ldapData i dati dei server ldap
    * @throws java.sql.SQLException errore db
    * @return true se l'utente deve essere controllato rispetto ad un Ldap Server.
    */
    public boolean isLdapUser(Connection con, LDAPData ldapData) throws SQLException {
        boolean ldapAuthentication = false;

        PreparedStatement ps = null;
        ResultSet rs = null;

        String ldapServer = ldapData.getMainServer().getLdapServer();
        String ldapPort = ldapData.getMainServer().getLdapPort();

        WrapperUtenti wu = new WrapperUtenti(con);
        // A user not yet present in AD4 counts as LDAP without querying its flag, provided the
        // main server has a host and port.
        if ((!wu.userExists(getNominativo())) && ldapServer != null && ldapPort != null)
            return true;

        try {
            ps = con.prepareStatement(QueryManager.getQuery("ldapUser"));
            ps.setString(1, getNominativo());

            rs = ps.executeQuery();
            // One row is expected. A value of 1 means LDAP authentication, and anything else means
            // no.
            rs.next();
            ldapAuthentication = rs.getInt(1) == 1 ? true : false;
        }
        catch (SQLException sqle) {
            // Error 904 is logged as an older AD4 version and yields false. Any other error is
            // rethrown after the finally block closes the statement.
            if (sqle.getErrorCode() == INVALID_IDENTIFIER)
                log.info("versione di AD4 precedente alla 4.4.2, niente ldap login");
            else
                throw sqle;
        }
        finally {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
        }

        return ldapAuthentication;
    }

    /**
     * Indica se il nominativo contiene il dominio dell'utente.
     */
    public boolean containsDomainName() {
        if (nominativo.indexOf('@') >= 0)
            return true;
        else
            return false;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * A seconda dei casi o nome@dominio oppure il nominativo
     */
    public String getCompleteLogin() {
        // Rebuilt from the case as typed, so "abc@Dom" stays "abc@Dom", while getNominativo gives
        // "ABC@DOM".
        if (containsDomainName())
            return new StringBuffer().append(user).append("@").append(domainName).toString();
        else
            return userName;
    }
}
