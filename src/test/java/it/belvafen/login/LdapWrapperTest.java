/*
 * Checks LDAPLoginWrapper's direct calls against an in-memory directory holding one user entry.
 * authenticate binds with an explicit host, port, DN and password and answers 0 or -1.
 * setAttributo writes an attribute of the user's own entry, which is read back through telefono.
 * setAttributo takes either an explicit URL or the servers listed in registro, and with several
 * servers it must reach each user on the server holding its entry.
 */
package it.belvafen.login;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class LdapWrapperTest extends LdapFixture
{
  private InMemoryDirectoryServer ldap;
  private String dn;
  private String url;

  @Before
  public void oneServer() throws Exception
  {
    ldap = directory();
    ldapServer(Constants.LDAP_KEY, ldap);
    dn = person(ldap, "mrossi", "Ldap.Pwd");
    url = "ldap://localhost:" + ldap.getListenPort();
  }

  private String telefono() throws Exception
  {
    return ldap.getEntry(dn).getAttributeValue("telephoneNumber");
  }

  @Test
  public void authenticateBindsAsTheUser()
  {
    assertEquals(0, LDAPLoginWrapper.authenticate("localhost", ldap.getListenPort(), dn, "Ldap.Pwd"));
    assertEquals(-1, LDAPLoginWrapper.authenticate("localhost", ldap.getListenPort(), dn, "sbagliata"));
    // An empty password is expected to give -1 as well.
    assertEquals(-1, LDAPLoginWrapper.authenticate("localhost", ldap.getListenPort(), dn, ""));
  }

  @Test
  public void setAttributoChangesTheUsersEntry() throws Exception
  {
    // The first call names the server by URL; the second relies on the servers configured in
    // registro.
    assertEquals(0, LDAPLoginWrapper.setAttributo(url, "mrossi", "Ldap.Pwd", "telephoneNumber", "0101"));
    assertEquals("0101", telefono());
    assertEquals(0, LDAPLoginWrapper.setAttributo("mrossi", "Ldap.Pwd", "telephoneNumber", "0202"));
    assertEquals("0202", telefono());
  }

  @Test
  public void setAttributoChangesTheUsersEntryWithSeveralServers() throws Exception
  {
    InMemoryDirectoryServer altro = directory();
    ldapServer(Constants.LDAP_KEY + "/SERVER1", altro);
    String lbianchi = person(altro, "lbianchi", "Altro.Pwd");
    assertEquals(0, LDAPLoginWrapper.setAttributo(url, "mrossi", "Ldap.Pwd", "telephoneNumber", "0303"));
    assertEquals("0303", telefono());
    assertEquals(0, LDAPLoginWrapper.setAttributo("mrossi", "Ldap.Pwd", "telephoneNumber", "0404"));
    assertEquals("0404", telefono());
    assertEquals(0, LDAPLoginWrapper.setAttributo("lbianchi", "Altro.Pwd", "telephoneNumber", "0505"));
    assertEquals("0505", altro.getEntry(lbianchi).getAttributeValue("telephoneNumber"));
    // A user found on no server gives -1.
    assertEquals(-1, LDAPLoginWrapper.setAttributo("nessuno", "x", "telephoneNumber", "0606"));
  }
}
