/*
 * Turns a presented certificate chain into a login result, using SSLParams to decide whether the
 * issuer is trusted. For a trusted issuer it rejects revoked certificates via CertificateUtility,
 * extracts the tax code with CertificateChain, logs whether that subject is registered, runs each
 * configured SSL procedure with the code and answers TRUE. For an untrusted issuer it returns the
 * credential id of the matching stored certificate. INVALID is returned when no identity is found.
 */
package it.belvafen.login;

import it.belvafen.login.ssl.SSLParams;
import it.belvafen.login.ssl.SSLProcedure;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Oggetto rappresentante la credenziale.
 */
public class Credential
    implements Constants
{
    private X509Certificate[] certs;
    private Connection con;
    private Logger log = Logger.getLogger(this.getClass());
    private DBLoginQueries queries;
    private SSLParams sslParams;

    /**
     * Costruttore.
     * @param certs X509Certificate[]
     * @param con Connection
     * @param sslParams SSLParams
     */
    public Credential(X509Certificate[] certs, Connection con, SSLParams sslParams)
    {
        try {
            this.certs = certs;
            this.con = con;
            this.sslParams = sslParams;
            // If DBLoginQueries fails, the error is only logged, and the object is still built
            // with the three fields already set.
            queries = new DBLoginQueries(con);
        }
        catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Verifica il certificato, controllando che l'autorità di certificazione
     * sia attendibile e, in tal caso, estrae il codice fiscale dal certificato.
     * Se l'issuer non è attendibile ricerca nel DB il codice fiscale conservato nei
     * dati aggiuntivi.
     * @throws SQLException
     * @throws NamingException
     * @throws CertificateException
     * @return int
     */
    public int getCredentialId()
        throws SQLException, NamingException, CertificateException
    {
        int retval = INVALID;
        if (certs[0] == null) {
            log.debug("Certificato Nullo");
            return retval;
        }
        // Trust is decided once here; CertificateChain.getUser decides it again on the untrusted
        // path.
        if (sslParams.isIssuerTrusted(certs)) {
            log.debug("Issuer Trusted");
            CertificateUtility cu = new CertificateUtility(certs[0]);
            if (!cu.isCertificateRevoked()) {
                CertificateChain certChain = new CertificateChain(certs);
                String codiceFiscale = certChain.extractCF();
                // The registry check only chooses which message is logged; the outcome does not
                // depend on it.
                if (queries.subjectExists(codiceFiscale, log)) {
                    log.debug(
                            new StringBuffer("codice fiscale ").append(codiceFiscale).
                            append(" presente in anagrafica").toString());
                }
                else {
                    log.debug(
                            new StringBuffer("codice fiscale ").append(codiceFiscale).
                            append(" NON presente in anagrafica").toString());
                }
                // Procedures run in list order with the same tax code. An exception from one is
                // logged and the rest still run.
                Iterator proceduresIterator = sslParams.getProcedureList().iterator();
                while (proceduresIterator.hasNext()) {
                    SSLProcedure procedure = (SSLProcedure) proceduresIterator.next();
                    log.info("Invocazione procedura SSL: " + procedure.getProcedureName());
                    try {
                        procedure.execute(codiceFiscale);
                    }
                    catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
                // TRUE is 0, the same value the trusted path of CertificateChain.getUser uses as
                // credential id.
                retval = Constants.TRUE;
                return retval;
            }
            else {
                log.debug("Certificato Revocato!");
                return retval;
            }
        }
        else {
            log.debug("Issuer non trusted");
            CertificateChain certChain = new CertificateChain(certs);
            User u = certChain.getUser(sslParams, con);
            if (u != null) {
                // Returns the credential id from the stored-certificate match, or INVALID (-1)
                // when nothing matches.
                return u.getIdCredenziale();
            }
            else {
                return retval;
            }
        }
    }

}
