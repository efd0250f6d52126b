/*
 * Shared constants for the login classes, which implement this interface so they can use the
 * constants unqualified.
 */
package it.belvafen.login;

import org.apache.commons.codec.binary.Base64;

/**
 * Insieme di costanti per l'autenticazione.
 */
public interface Constants
{
    String GR_LDAP = "GRPLDAP";
    public static final int INVALID_IDENTIFIER = 904;
    public static final int WRONG_NUMBER_OR_TYPES = 6553;
    public static final String LDAP_KEY = "PRODUCTS/LDAPCONFIG";
    public static final String KEY_AUTH = "PRODUCTS/AUTHENTICATION";
    public static final String LDAP_AUTHENTICATION = "Autenticazione=LDAP";
    public static final String INITIAL_CONTEXT_FACTORY =
        "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * Result codes: TRUE is 0, while FALSE and INVALID are both -1, so callers comparing values
     * cannot tell those two apart.
     */
    public static final int TRUE = 0;
    public static final int FALSE = -1;
    public static final int INVALID = -1;
    /**
     * Lunghezza di partenza per la stringa dell'Oid.CALC_CF_EXTRACTION nel
     * certificato.
     */
    public static final int LENGTH = 40;
    /**
     * Lunghezza della parte preliminare ("CN="nome@dominio"").
     */
    public static final int PREAMBLE_LENGTH = "CN=\"".length();
    /**
     * Tax-code length used by CertificateChain.extractCF in every issuer case. In the default case
     * the start offset is PREAMBLE_LENGTH, the length of CN=" (4).
     */
    public static final int CF_LENGTH = 16;
    public static final String CLEARTEXT = "ClearText";
    public static final String SSL = "ssl";
    public static final String INFOCERT =
        "InfoCert Servizi di Certificazione";
    public static final String ARUBAPEC = "ArubaPEC";
    public static final int TOKEN_TIMEOUT = 5000;
    public static final char SPACE = ' ';
    public static final String LDAP = "ldap://";
    public static final String LDAPS = "ldaps://";
    /**
     * Decoded from the Base64 literal once, when the interface is initialized.
     */
    public static final byte[] KEY = Base64.decodeBase64(
        "BASE64_KEY_PLACEHOLDER".getBytes());
}
