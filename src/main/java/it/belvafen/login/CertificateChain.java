/*
 * Turns a client certificate chain, whose first element is taken as the user's own certificate,
 * into a login identity. extractCF cuts a fixed-length tax code out of that certificate's subject,
 * choosing where to cut by the issuer name. getUser uses this code when SSLParams trusts the
 * issuer, and otherwise compares the certificate with a copy stored in the database. isValid
 * checks the validity dates of every element in the chain.
 */
package it.belvafen.login;

import it.belvafen.login.ssl.SSLParams;
import it.belvafen.login.util.QueryManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 *  classe di servizio per la validazione e l'estrazione di alcune informazioni
 * relative ad un certificato di tipo X509Certificate.
 */

public class CertificateChain
    implements Constants
{

    private Logger log = Logger.getLogger(this.getClass());

    private X509Certificate[] certs = null;

    /**
     * Costruttore della classe.
     * @param certs X509Certificate[]
     */
    public CertificateChain(X509Certificate[] certs)
    {
        this.certs = certs;
    }

    /**
     * Estrae il codice fiscale dell'utente dal certificato passato come
     * parametro al costruttore della classe.
     * @return String
     */
    public String extractCF()
    {
        log.debug("Estrazione del codice fiscale dal certificato");
        if (certs.length != 0) {
            String issuer = certs[0].getIssuerDN().getName();
            String subject = certs[0].getSubjectDN().getName();
            log.debug(
                    new StringBuffer("Issuer: ").append(issuer).append(", Subject: ").append(
                            subject).toString());
            // When the issuer contains INFOCERT, the code is the CF_LENGTH characters right after
            // "SERIALNUMBER=". For example, with that marker at index 20 the start is 20+12+1=33,
            // giving substring(33, 49).
            if (issuer.indexOf(Constants.INFOCERT) >= 0) {
                log.debug("Certificato InfoCert");
                return subject.substring(subject.indexOf(
                        "SERIALNUMBER=") + "SERIALNUMBER".length() + 1,
                                         (subject.indexOf("SERIALNUMBER=") +
                                "SERIALNUMBER".length() + 1 + Constants.CF_LENGTH));
            }
            else if (issuer.toUpperCase().indexOf(
                    Constants.ARUBAPEC.toUpperCase()) >= 0) {
                log.debug("Certificato ArubaPEC");
                // When the issuer contains ARUBAPEC, compared case-insensitively, the 16
                // characters start one position past the end of "CN=". So with "CN=" at index 0
                // the result is substring(4, 20).
                return subject.substring(subject.indexOf(
                        "CN=") + "CN=".length() + 1,
                                         (subject.indexOf("CN=") + "CN=".length() + 1 +
                                 Constants.CF_LENGTH));
            }
            else {
                log.debug("Certificato InfoCamere");
                // For any other issuer, the code is characters PREAMBLE_LENGTH (4) to 20 of the
                // whole subject name. A subject name shorter than that throws
                // StringIndexOutOfBoundsException.
                return certs[0].getSubjectDN().getName().substring(
                        Constants.PREAMBLE_LENGTH, Constants.PREAMBLE_LENGTH +
                        Constants.CF_LENGTH);
            }
        }
        else {
            log.debug("Certificato di lunghezza 0");
            return null;
        }

    }

    /**
     * Verifica la validità di un certificato.
     * @param sslParams SSLParams
     * @param con Connection
     * @throws SQLException
     * @throws CertificateException
     * @return User
     */
    public User getUser(SSLParams sslParams, Connection con)
                        throws SQLException, CertificateException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if (certs[0] == null) {
                return null;
            }
            // With a trusted issuer, the tax code is looked up among users. A hit returns a User
            // with credential id 0 and the first column as the login name.
            if (sslParams.isIssuerTrusted(certs)) {
                ps = con.prepareStatement(QueryManager.getQuery(
                        "getUtenteFromCodiceFiscale"));
                String codiceFiscale = this.extractCF();
                log.debug(
                        new StringBuffer(
                                "Issuer fidato, ricerca utente associato al certificato con codice fiscale ").
                        append(codiceFiscale).toString());
                ps.setString(1, codiceFiscale);
                rs = ps.executeQuery();
                if (rs.next()) {
                    return new User(0, rs.getString(1 /*LOGINAME*/));
                }
                else {
                    return null;
                }
            }
            else {
                // With an untrusted issuer, a stored credential is looked up by the exact subject
                // and issuer DN strings, and only the first row is used.
                ps = con.prepareStatement(QueryManager.getQuery("getCredenziali"));
                ps.setString(1, certs[0].getSubjectDN().getName());
                ps.setString(2, certs[0].getIssuerDN().getName());
                rs = ps.executeQuery();
                if (rs.next()) {
                    Blob b = rs.getBlob(3 /*CERTIFICATE*/);
                    // Blob positions are 1-based. The stored bytes are parsed back into a
                    // certificate that must equal the presented one; a match returns column 2 as
                    // the credential id and column 1 as the name.
                    ByteArrayInputStream bais =
                        new ByteArrayInputStream(b.getBytes(1, (int)b.length()));
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate)cf.generateCertificate(bais);
                    if (cert.equals(certs[0])) {
                        return new User(rs.getInt(2), rs.getString(1));
                    }
                    else {
                        return null;
                    }
                }
                else {
                    return null;
                }
            }
        }
        finally {
            // Runs on every exit, including the early returns above. A failure while closing
            // propagates as SQLException.
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Verifica validità di un certificato, controllando la validità temporale.
     * @return boolean
     */
    public boolean isValid()
    {
        if ( (certs == null) || (certs.length < 1)) {
            log.debug("Attenzione, lista dei certificati vuota");
            return false;
        }
        for (int i = 0; i < certs.length; i++) {
            try {
                // Null elements are skipped. checkValidity tests each certificate's dates against
                // the current time, and the first failure is logged and makes the chain invalid.
                if (certs[i] != null) {
                    certs[i].checkValidity();
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

}
