/*
 * Checks certificate login end to end. Certificates and a revocation list are built and signed at
 * run time, trusted issuers are listed in registro, and the revocation list is served from an
 * in-memory LDAP directory. A certificate from a trusted issuer is expected to log in with 0,
 * creating a user whose nominativo is its tax code. A certificate from any other issuer is matched
 * against those stored in credenziali, and a match answers that credential's id. Refusals give -1.
 * The same calls are also made with a Blob of the encoded certificate and with DRIVER and
 * DATABASE.
 */
package it.belvafen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

public class CertificateTest extends LdapFixture
{
  /**
   * The tax code is placed in the subject's SERIALNUMBER and is expected back as the created
   * user's nominativo.
   */
  private static final String CF = "RSSMRA80A01H501U";
  private static final String INFOCERT = "C=IT, O=InfoCert Servizi di Certificazione, CN=CA di prova";
  private static final String SUBJECT = "C=IT, SERIALNUMBER=" + CF + ", CN=Mario Rossi";
  /**
   * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000.
   */
  private static final long DAY = 24L * 3600 * 1000;
  /**
   * Static and created on first use, so every certificate and the revocation list in every test
   * share one key pair.
   */
  private static KeyPair keys;
  private String crl;

  /** a certificate signed by keys, valid from -1 to +days days, with an LDAP CRL distribution point unless crlUrl is null */
  private static X509Certificate certificate(String issuer, String subject, long serial, int days, String crlUrl) throws Exception
  {
    if (keys == null)
      keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // Validity starts one day back, so the certificate is already valid. With days 30 it ends 30
    // days from now; with days -1 it ended a day ago, which gives an expired certificate.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
        new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + days * DAY), new X500Name(subject), keys.getPublic());
    // With a URL the certificate carries one distribution point holding it as a URI. Without one,
    // a trusted certificate is expected to be refused, because its revocation cannot be checked.
    if (crlUrl != null)
      builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
          new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)}));
    return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
  }

  private static ContentSigner signer() throws Exception
  {
    return new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
  }

  private static X509Certificate[] chain(X509Certificate certificate)
  {
    // A chain of just the end certificate, with no issuer certificates.
    return new X509Certificate[] {certificate};
  }

  /** an untrusted certificate, stored as credential 42 of user U0000051, nominativo LUCA.BIANCHI */
  private X509Certificate storedCredential() throws Exception
  {
    // The issuer is not among the trusted ones in registro, so this certificate can only log in
    // through the stored credential.
    X509Certificate certificate = certificate("C=IT, CN=CA non fidata", SUBJECT, 1, 30, null);
    exec("insert into utenti (utente, nominativo) values ('U0000051', 'LUCA.BIANCHI')");
    // Subject and issuer are stored as the JDK renders them, next to the encoded bytes.
    exec("insert into credenziali (id_credenziale, utente, soggetto, emittente, certificato) values (42, 'U0000051', ?, ?, ?)",
        certificate.getSubjectDN().getName(), certificate.getIssuerDN().getName(), certificate.getEncoded());
    return certificate;
  }

  /** the InfoCert issuer trusted, its CRL (serial 13 revoked) in LDAP, the SSL procedure SSL_UTENTE */
  @Before
  public void trustedIssuer() throws Exception
  {
    // The trusted value is the issuer DN rendered from a throwaway certificate, so it has the same
    // rendering as the issuer of the certificates tested below.
    registro("PRODUCTS/SSLLOGIN/EMITTENTI", "InfoCert", certificate(INFOCERT, SUBJECT, 1, 1, null).getIssuerDN().getName());
    registro("PRODUCTS/SSLLOGIN", "dataSource", "jdbc/login");
    registro("PRODUCTS/SSLLOGIN", "procedureName", "SSL_UTENTE");
    InMemoryDirectoryServer ldap = directory();
    // The list is issued under the same issuer name and signed with the shared key, and it revokes
    // serial 13 with reason code 1.
    X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(INFOCERT), new Date());
    builder.addCRLEntry(BigInteger.valueOf(13), new Date(), 1);
    Entry entry = new Entry("cn=CRL," + BASE);
    entry.addAttribute("objectClass", "cRLDistributionPoint");
    entry.addAttribute("certificateRevocationList;binary", builder.build(signer()).getEncoded());
    ldap.add(entry);
    // The URL gives host, port, entry DN and the binary attribute to read, and it is what the
    // certificates carry as their distribution point.
    crl = "ldap://localhost:" + ldap.getListenPort() + "/cn=CRL," + BASE + "?certificateRevocationList;binary";
  }

  @Test
  public void aTrustedCertificateLogsInAndRunsTheSslProcedure() throws Exception
  {
    X509Certificate[] certs = chain(certificate(INFOCERT, SUBJECT, 12, 30, crl));
    // Serial 12 is not revoked, so the login is accepted and a user named after the tax code is
    // created. The later count of one user shows that the repeated login and getCredentialId,
    // which answers 0, reuse that user instead of adding another.
    assertEquals(0, DBLoginWrapper.authenticate(certs));
    assertEquals(CF, query("select u.nominativo from utenti u, soggetti s where s.utente = u.utente and s.codice_fiscale = ?", CF));
    assertEquals(0, DBLoginWrapper.authenticate(certs, DRIVER, DATABASE));
    assertEquals(0, DBLoginWrapper.getCredentialId(certs));
    assertEquals("1", query("select count(*) from utenti"));
    // Every LDAP connection opened to fetch the list must be closed by now.
    assertLdapConnectionsClosed();
    // DBLogin used directly on the wrapping connection lets each statement it prepared be checked
    // for being closed.
    assertEquals(0, new DBLogin(keepingStatements()).authenticate(certs));
    assertStatementsClosed();
  }

  @Test
  public void revokedExpiredOrUncheckableCertificatesAreRefused() throws Exception
  {
    // Three refusals: serial 13 is revoked, a certificate with no distribution point cannot be
    // checked, and days -1 has expired. None of them creates a user.
    assertEquals(-1, DBLoginWrapper.authenticate(chain(certificate(INFOCERT, SUBJECT, 13, 30, crl))));
    assertEquals(-1, DBLoginWrapper.authenticate(chain(certificate(INFOCERT, SUBJECT, 12, 30, null))));
    assertEquals(-1, DBLoginWrapper.authenticate(chain(certificate(INFOCERT, SUBJECT, 12, -1, crl))));
    assertNull(query("select 1 from utenti"));
  }

  @Test
  public void theTaxCodeComesOutOfEachSubjectForm() throws Exception
  {
    user("MROSSI", "segreta");
    exec("insert into soggetti (codice_fiscale, utente) values (?, 'MROSSI')", CF);
    // Two more issuers are trusted, and each is tried with a different subject form. One has the
    // tax code as SERIALNUMBER; the other has it leading the CN, followed by a slash and more
    // text. Every form must yield the same tax code and so the user linked to it in soggetti.
    String aruba = "C=IT, O=ArubaPEC S.p.A., CN=ArubaPEC CA di prova";
    String infocamere = "C=IT, O=InfoCamere, CN=InfoCamere CA di prova";
    registro("PRODUCTS/SSLLOGIN/EMITTENTI", "ArubaPEC", certificate(aruba, SUBJECT, 1, 1, null).getIssuerDN().getName());
    registro("PRODUCTS/SSLLOGIN/EMITTENTI", "InfoCamere", certificate(infocamere, SUBJECT, 1, 1, null).getIssuerDN().getName());
    String cn = "C=IT, O=Ente, CN=" + CF + "/7420000000012345.ab1cd=";
    assertEquals("MROSSI", DBLoginWrapper.getUser(chain(certificate(INFOCERT, SUBJECT, 1, 1, null))));
    assertEquals("MROSSI", DBLoginWrapper.getUser(chain(certificate(aruba, cn, 1, 1, null))));
    assertEquals("MROSSI", DBLoginWrapper.getUser(chain(certificate(infocamere, "C=IT, CN=" + CF + "/7420000000012345.ab1cd=", 1, 1, null)), DRIVER, DATABASE));
  }

  @Test
  public void anUntrustedCertificateIsTheStoredCredential() throws Exception
  {
    X509Certificate certificate = storedCredential();
    // The untrusted certificate matches the stored one, so authenticate answers credential 42
    // rather than 0, and getUser gives the nominativo of that credential's user.
    assertEquals(42, DBLoginWrapper.authenticate(chain(certificate)));
    assertEquals(42, DBLoginWrapper.getCredentialId(chain(certificate), DRIVER, DATABASE));
    String user = DBLoginWrapper.getUser(chain(certificate));
    assertEquals("LUCA.BIANCHI", user);
    exec("insert into moduli (modulo, progetto) values ('MOD', 'PROG')");
    exec("insert into diritti_accesso (utente, modulo, istanza) values ('U0000051', 'MOD', 'IST')");
    // That nominativo together with credential 42 passes authorize once its user holds a right.
    assertTrue(DBLoginWrapper.authorize(user, "MOD", "IST", 42, "WEB") >= 0);
    // Same issuer and subject but serial 2, and no stored credential matches it, so it is refused
    // and has no user.
    X509Certificate other = certificate("C=IT, CN=CA non fidata", SUBJECT, 2, 30, null);
    assertEquals(-1, DBLoginWrapper.authenticate(chain(other)));
    assertNull(DBLoginWrapper.getUser(chain(other)));
  }

  @Test
  public void aBlobIsReadAsItsCertificate() throws Exception
  {
    X509Certificate certificate = storedCredential();
    // A SerialBlob of the encoded bytes is read as the certificate itself, while bytes that are
    // not a certificate give -1.
    assertEquals("LUCA.BIANCHI", DBLoginWrapper.getUser(new SerialBlob(certificate.getEncoded())));
    assertEquals("LUCA.BIANCHI", DBLoginWrapper.getUser(new SerialBlob(certificate.getEncoded()), DRIVER, DATABASE));
    assertEquals(42, DBLoginWrapper.authenticate(new SerialBlob(certificate.getEncoded())));
    assertEquals(0, DBLoginWrapper.authenticate(new SerialBlob(certificate(INFOCERT, SUBJECT, 12, 30, crl).getEncoded()), DRIVER, DATABASE));
    assertEquals(-1, DBLoginWrapper.authenticate(new SerialBlob("non un certificato".getBytes())));
  }

  @Test
  public void thePemTextGivesItsDistinguishedNames() throws Exception
  {
    String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeBase64String(certificate(INFOCERT, SUBJECT, 1, 1, null).getEncoded())
        + "\n-----END CERTIFICATE-----\n";
    // The expected names list their parts in the reverse of the order used to build them. versione
    // is compared with a fixed text.
    assertEquals("CN=CA di prova, O=InfoCert Servizi di Certificazione, C=IT", DBLoginWrapper.getIssuerDN(pem));
    assertEquals("CN=Mario Rossi, SERIALNUMBER=" + CF + ", C=IT", DBLoginWrapper.getSubjectDN(pem));
    assertEquals("V1.19 del 31/03/2012", DBLoginWrapper.versione());
  }
}
