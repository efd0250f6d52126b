package it.belvafen.login;

import it.belvafen.login.jfc.authentication.Cryptable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Contiene tutti i dati relativi ad uno degli ldap server utilizzati dall'applicazione
 *
 */
public class LDAPServer implements Constants {

    /**
     * flag che indica se il server e' attivo o meno.
     */
    private boolean active = true;
    /**
     * il tipo di autenticazione, ClearText o SSL
     */
    private String authenticationType;
    /**
     * il base context dell'ldap server
     */
    private String baseContext;
    /**
     * il group context dell'ldap server
     */
    private String groupContext;
    /**
     * la porta ldap (default 389)
     */
    private String ldapPort;
    /**
     * il nome dell'ldap server corrente
     */
    private String ldapServer;
    /**
     * indica se i nominativi sono soggetti a controllo ldap (default no)
     */
    private String mandatory;
    /**
     * SyncType indica il tipo di sincronizzazione dei nominativi (default Update)
     */
    private String syncType;
    /**
     * il timeout del login ldap, di default non esiste
     */
    private String timeout;
    /**
     * specifica quali gruppi associare al nominativo in fase di insert
     */
    private String defaultInsertGroups;
    /**
     * indica se alla fine del nominativo prelevato dall'ldap server va aggiunto qualcosa
     */
    private String suffissoNominativo;
    /**
     * se a yes abilita la mappatura da LDAP Server a standard AD4 dei gruppi (default no)
     */
    private String authorizationMapping;
    /**
     * Dati per LDAP-Dinamica
     */
    private String LDAPUser;
    /*dati per LDAP-Dinamica*/
    private String LDAPPassword;
    /**
     *  Vero se l'utente di connessione LDAP e' configurato senza password (LDAPPassword==null)
     */
    private boolean LDAPUserOnAd4Table;
    /**
     * E' il campo LDAP dal quale prelevare i possibili gruppi associati al nominativo (default memberOf)
     */
    private String attributoGruppi;
    private String key;
    private boolean savePassword;
    private boolean creaConDominio;
    private Connection con;
    private Logger log = Logger.getLogger(getClass());

    /**
     * Costruisce un oggetto LDAP Server. Si prendono tutti i dati concernenti il registro.
     *
     * @param con    connessione db
     * @param key    chiave del registro contenente i dati del server
     */
    public LDAPServer(Connection con, String key) throws SQLException {
        this.con = con;

        RegistroUtility registro = new RegistroUtility(con);

        this.key = key;

        ldapServer = registro.leggiStringa(key, "Server");
        ldapPort = registro.leggiStringa(key, "Porta");
        baseContext = registro.leggiStringa(key, "Contesto");
        authenticationType = registro.leggiStringa(key, "TipoAutenticazione");
        // Only an explicit "no", in any case, disables CreaConDominio, so a missing entry leaves
        // it true.
        creaConDominio = !"no".equalsIgnoreCase(registro.leggiStringa(key, "CreaConDominio"));

        // These defaults are applied before the Server check, so even an inactive server reports
        // ClearText and port 389, and toString then gives "null:389".
        if (authenticationType == null)
            authenticationType = CLEARTEXT;
        if (ldapPort == null) {
            ldapPort = "389";
            log.warn("Attenzione, porta non specificata, usando la 389 di default");
        }

        // Without a Server entry the remaining fields stay null and active is false. Callers must
        // check isActive before relying on mandatory, syncType or the other optional values.
        if (ldapServer != null)  //leggo tutti questi parametri solo se il server ldap e' configurato
        {

            // A port that does not match the authentication type is only logged, and the
            // configuration is still accepted.
            if (!authenticationType.equalsIgnoreCase(SSL) && ldapPort.equals("636"))
                log.warn("Attenzione, richiesto login clearText sulla porta 636");

            if (authenticationType.equalsIgnoreCase(SSL) && ldapPort.equals("389"))
                log.warn("Attenzione, richiesto login SSL sulla porta 389");

            mandatory = registro.leggiStringa(key, "Mandatory");
            syncType = registro.leggiStringa(key, "SyncType");
            defaultInsertGroups = registro.leggiStringa(key, "DefaultInsertGroups");
            suffissoNominativo = registro.leggiStringa(key, "SuffissoNominativo");
            authorizationMapping = registro.leggiStringa(key, "AuthorizationMapping");

            LDAPUser = registro.leggiStringa(key, "UtenteConnessioneLDAP");
            LDAPPassword = registro.leggiStringa(key, "PwdConnessioneLDAP");
            groupContext = registro.leggiStringa(key, "ContestoGruppi");
            attributoGruppi = registro.leggiStringa(key, "AttributoGruppi");

            if (attributoGruppi == null)
                attributoGruppi = "memberOf";
            if (mandatory == null)
                mandatory = "no";
            if (syncType == null)
                syncType = "Update";
            if (authorizationMapping == null)
                authorizationMapping = "no";

            // As with CreaConDominio, only an explicit "no" disables savePassword, so a missing
            // entry means true.
            if ("no".equalsIgnoreCase(registro.leggiStringa(key, "SavePassword")))
                savePassword = false;
            else
                savePassword = true;

            // This flag is set only when a connection user is configured. Otherwise it keeps its
            // default false.
            if (LDAPUser != null)
                if (LDAPPassword == null)
                    setLDAPUserOnAd4Table(true);
                else
                    setLDAPUserOnAd4Table(false);
        }
        else
            active = false;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public String getBaseContext() {
        return baseContext;
    }

    public String getLdapPort() {
        return ldapPort;
    }

    public String getLdapServer() {
        return ldapServer;
    }

    public String getMandatory() {
        return mandatory;
    }

    /**
     * Restituisce true se ldap e' obbligatorio
     */
    public boolean isMandatory() {
        // mandatory is null when no server is configured. Only "yes", in any case, counts, so any
        // other value yields false.
        if (mandatory != null)
            return mandatory.equalsIgnoreCase("yes");
        else
            return false;
    }

    public String getSyncType() {
        return syncType;
    }

    public String getTimeout() {
        return timeout;
    }

    /**
     * Restituisce il vettore contenente i gruppi di default
     */
    public String[] getDefaultInsertGroups() {
        // A missing entry gives null, not an empty array. "A, B" gives {"A","B"}. Empty tokens
        // between commas are skipped, but a token of only spaces becomes "" after trim.
        if (defaultInsertGroups == null)
            return null;

        StringTokenizer st = new StringTokenizer(defaultInsertGroups, ",");

        List groups = new ArrayList();

        while (st.hasMoreTokens())
            groups.add(st.nextToken().trim());

        return (String[]) groups.toArray(new String[groups.size()]);
    }

    public String getSuffissoNominativo() {
        return suffissoNominativo;
    }

    public String getAuthorizationMapping() {
        return authorizationMapping;
    }

    public String getLDAPPassword() {
        // The registry is reread on every call. The stored value is decrypted only when the
        // comment of PwdConnessioneLDAP contains "cript" in any case, and is otherwise returned as
        // stored.
        try {
            RegistroUtility registro = new RegistroUtility(con);

            String commento = registro.leggiCommento(key, "PwdConnessioneLDAP");
            if (commento != null && commento.toLowerCase().indexOf("cript") >= 0) {
                if (LDAPPassword != null)
                    return Cryptable.decryptPasswd(LDAPPassword);
                else
                    return LDAPPassword;
            }
            else
                return LDAPPassword;
        }
        catch (SQLException e) {
            // A database error is logged, and the method then returns null, the same as when no
            // password is configured.
            log.error(e.getMessage(), e);
        }

        return null;
    }

    public String getLDAPUser() {
        return LDAPUser;
    }

    public String getGroupContext() {
        return groupContext;
    }

    public String getAttributoGruppi() {
        return attributoGruppi;
    }

    public String toString() {
        return new StringBuffer().append(this.getLdapServer()).append(':').append(this.getLdapPort()).toString();
    }

    public String getKey() {
        return key;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public boolean isCreaConDominio() {
        return creaConDominio;
    }

    public void setLDAPUserOnAd4Table(boolean lDAPUserOnAd4Table) {
        LDAPUserOnAd4Table = lDAPUserOnAd4Table;
    }

    public boolean isLDAPUserOnAd4Table() {
        return LDAPUserOnAd4Table;
    }

}
