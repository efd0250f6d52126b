package it.belvafen.login;

import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.Connection;

/**
 *  Interfaccia della classe che implementa il controllo degli accessi
 */

abstract public class AccessControl
{

    protected Connection con = null;

    /**
     *  Implementa il metodo di autenticazione
     * @param user String
     * @return TRUE se l'autenticazione avviene con successo, altrimenti
     *      FALSE.
     */
    abstract int authenticate(String user);

    abstract int authenticate(String user, String password)
        throws Exception;
    abstract int authenticate(Blob blob);

    /**
     *  Effettua il controllo di autorizzazioni
     * @param user String
     * @param project String
     * @param subproject String
     * @param credentialId int
     * @param module String
     * @return TRUE se l'autorizzazione avviene con successo, altrimenti
     *      FALSE.
     * @throws Exception
     */
    abstract int authorize(String user, String project, String subproject,
                           int credentialId, String module)
        throws Exception;

    /**
     *  Estrae l'utente dalla catena di certificati
     * @param peerCertChain X509Certificate[]
     * @return String lo username dell'utente
     * @throws Exception
     */
    abstract String getUser(X509Certificate[] peerCertChain)
        throws Exception;

    /**
     *  Estrae l'utente dal CODICE FISCALE
     * @param utente String
     * @return String lo username dell'utente
     */
    abstract String getUser(String utente);

    /**
     *  Estrae l'utente dal certificato CODICE FISCALE
     * @param userCert Blob
     * @return String lo username dell'utente
     * @throws Exception
     */
    abstract String getUser(Blob userCert)
        throws Exception;

    /**
     *  Estrae il tipo dell'autenticazione dell'utente
     * @param user String
     * @return String: LDAP, INTERNA, SMART_CARD, SSL
     * @throws Exception
     */
    abstract String getAuthenticationType(String user)
        throws Exception;

    /**
     *  Legge il nome dell'utente non CF
     * @param user String
     * @return String
     * @throws Exception
     */
    abstract String getUtente(String user)
        throws Exception;


}//:AccessControl
