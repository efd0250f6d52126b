/*
 * Decides whether one certificate is revoked. It reads the LDAP URL and entry name from the
 * certificate's CRL distribution point extension, fetches that entry's binary CRL over JNDI and
 * asks the CRL about the certificate. Every exception, and a certificate without that extension,
 * yields true, so doubt is treated as revocation.
 */
package it.belvafen.login;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

/**
 * Classe di utilità per il controllo dei certificati.
 * Da utilizzare anche al di fuori della catena delle classi di autenticazione.
 */
class CertificateUtility
{
    /**
     * OID of the X.509 CRL distribution points extension.
     */
    private static final String CRL_DISTRIBUTION_POINT_OID =
        "2.5.29.31";

    private X509Certificate cert;

    /**
     * Costruisce un oggetto X509Certificate.
     * @param cert X509Certificate
     */
    public CertificateUtility(X509Certificate cert)
    {
        this.cert = cert;
    }

    /**
     * Verifica se un certificato è stato revocato.
     * Per poter effettuare il controllo utilizza il CRLDistributionPoint
     * prendendo dal LDAP la CRL.
     * @return boolean
     */
    public boolean isCertificateRevoked()
    {
        try {
            String url = null;
            String attributes = null;
            CertificateFactory cfact = CertificateFactory.getInstance("X.509");
            Set s = cert.getNonCriticalExtensionOIDs();
            Iterator i = s.iterator();
            String oid = null;
            while (i.hasNext()) {
                oid = (String) i.next();
                if (CRL_DISTRIBUTION_POINT_OID.equals(oid)) {
                    String buf = new String(cert.getExtensionValue(oid));
                    url = buf.substring(buf.indexOf("ldap"),
                                        buf.lastIndexOf('/'));
                    int end = buf.length();
                    if (buf.indexOf("?") > 0) {
                        end = buf.indexOf("?");
                    }
                    attributes =
                        buf.substring(buf.lastIndexOf("/") + 1, end);
                }
            }
            if (url == null) {
                return true;
            }
            if (!url.startsWith(Constants.LDAP)) {
                url = Constants.LDAP + url;
            }
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    Constants.INITIAL_CONTEXT_FACTORY);
            env.put(Context.PROVIDER_URL, url);
            log.debug("url: " + url);
            log.debug("attrs: " + URLDecoder.decode(attributes));
            DirContext ctx = new InitialDirContext(env);
            Attributes attrs;
            try {
                // The entry name is URL-decoded before the lookup, and the context is closed even
                // when the lookup fails.
                attrs = ctx.getAttributes(URLDecoder.decode(attributes));
            }
            finally {
                ctx.close();
            }
            // The CRL bytes come from the binary CRL attribute. A missing attribute or malformed
            // data lands in the catch and yields true.
            X509CRL crl = (X509CRL) cfact.generateCRL(new ByteArrayInputStream(
                    (byte[]) attrs.get("certificaterevocationlist;binary").get()));
            return crl.isRevoked(cert);
        }
        catch (Exception e) {
            log.error(e.getMessage());
            return true;
        }

    }

    private static Logger log = Logger.getLogger(CertificateUtility.class);
}
