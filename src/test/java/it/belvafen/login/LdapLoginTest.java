/*
 * Checks password login for users held in an LDAP directory that is started before each test and
 * described in registro under LDAP_KEY. Each test adds directory entries and registro settings,
 * calls DBLoginWrapper.authenticate for 0 or -1, and then reads the database to see what the login
 * changed. That can be the access registered, the user created, its groups, its saved password or
 * its subject data. The settings covered are synchronisation, group mapping, attribute mapping,
 * several servers and a server that is down.
 */
package it.belvafen.login;

import static org.junit.Assert.assertEquals;

import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class LdapLoginTest extends LdapFixture implements Constants
{
  private InMemoryDirectoryServer ldap;

  @Before
  public void oneServer() throws Exception
  {
    ldap = directory();
    ldapServer(LDAP_KEY, ldap);
  }

  /**
   * Joins the group names with single spaces in name order, such as "GRPLDAP GRUPPO_LDAP", so one
   * string comparison checks the whole set. It gives null when the user has no group.
   */
  private String groupsOf(String nominativo) throws SQLException
  {
    return query("select group_concat(gruppo order by gruppo separator ' ') from utenti_gruppo g, utenti u "
        + "where g.utente = u.utente and u.nominativo = ?", nominativo);
  }

  @Test
  public void theLdapPasswordLogsInAndAWrongOneIsRegistered() throws Exception
  {
    // The directory and the database hold different passwords, and only the directory one logs in,
    // even with the name in lower case. The refused attempt is registered with outcome WPW.
    person(ldap, "mrossi", "Ldap.Pwd");
    ldapUser("MROSSI", "Db.Pwd");
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Ldap.Pwd"));
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Ldap.Pwd", DRIVER, DATABASE));
    assertEquals(-1, DBLoginWrapper.authenticate("mrossi", "Db.Pwd"));
    assertEquals("WPW", query("select esito from accessi where utente = 'MROSSI'"));
    assertLdapConnectionsClosed();
  }

  @Test
  public void anExpiredLdapPasswordIsRefused() throws Exception
  {
    // With the extra passwordExpired attribute on the entry, even the correct password is refused.
    person(ldap, "mrossi", "Ldap.Pwd", "passwordExpired: 1");
    ldapUser("MROSSI", "Db.Pwd");
    assertEquals(-1, DBLoginWrapper.authenticate("mrossi", "Ldap.Pwd"));
  }

  @Test
  public void insertUpdateCreatesTheUserInItsGroupsAndSavesThePassword() throws Exception
  {
    String dn = person(ldap, "mrossi", "Ldap.Pwd");
    // InsertUpdate creates the missing user at login. The user ends up in GRPLDAP and in
    // GRUPPO_LDAP, whose right is marked ldap SI, but not in GRUPPO_DB, whose right is marked NO.
    // MANCANTE is not in gruppi and shows up in the note of a WPW access.
    registro(LDAP_KEY, "SyncType", "InsertUpdate");
    registro(LDAP_KEY, "DefaultInsertGroups", "GRUPPO_LDAP, GRUPPO_DB, MANCANTE");
    exec("insert into gruppi (gruppo) values ('GRPLDAP'), ('GRUPPO_LDAP'), ('GRUPPO_DB')");
    exec("insert into moduli (modulo, progetto) values ('MOD', 'PROG')");
    exec("insert into diritti_accesso (utente, modulo, istanza, ldap) values ('GRUPPO_LDAP', 'MOD', 'IST', 'SI'), "
        + "('GRUPPO_DB', 'MOD', 'IST', 'NO')");
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Ldap.Pwd"));
    assertEquals("GRPLDAP GRUPPO_LDAP", groupsOf("MROSSI"));
    assertEquals("WPW", query("select esito from accessi a, utenti u where a.utente = u.utente and a.note like '%MANCANTE%'"));
    // The saved password is the SHA-256 of the typed password in upper case, so Ldap.Pwd is stored
    // as sha2('LDAP.PWD', 256). The user also receives the LDAP mark.
    assertEquals(LDAP_AUTHENTICATION, query("select note from utenti where password = sha2('LDAP.PWD', 256)"));

    ldap.modify("dn: " + dn, "changetype: modify", "replace: userPassword", "userPassword: Nuova.Pwd");
    // With PwdCase set to any, the changed directory password is saved as typed, so the next login
    // replaces the stored hash with sha2('Nuova.Pwd', 256).
    registro(KEY_AUTH, "PwdCase", "any");
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Nuova.Pwd"));
    assertEquals("MROSSI", query("select nominativo from utenti where password = sha2('Nuova.Pwd', 256)"));
  }

  @Test
  public void creaConDominioDecidesTheNameKeptAndTheCreatedUserLogsInThroughLdapAgain() throws Exception
  {
    person(ldap, "mrossi", "Ldap.Pwd");
    String dn = person(ldap, "lbianchi", "Ldap.Pwd");
    registro(LDAP_KEY, "SyncType", "InsertUpdate");
    registro(LDAP_KEY, "SavePassword", "no");
    assertEquals(0, DBLoginWrapper.authenticate("mrossi@ente.it", "Ldap.Pwd"));
    registro(LDAP_KEY, "CreaConDominio", "no");
    assertEquals(0, DBLoginWrapper.authenticate("lbianchi@ente.it", "Ldap.Pwd"));
    assertEquals("LBIANCHI MROSSI@ENTE.IT", query("select group_concat(nominativo order by nominativo separator ' ') from utenti where password is null"));
    // Both created users log in through LDAP again; the second does so under its plain name, with
    // a password changed only in the directory.
    assertEquals(0, DBLoginWrapper.authenticate("mrossi@ente.it", "Ldap.Pwd"));
    ldap.modify("dn: " + dn, "changetype: modify", "replace: userPassword", "userPassword: Nuova.Pwd");
    assertEquals(0, DBLoginWrapper.authenticate("lbianchi", "Nuova.Pwd"));
  }

  @Test
  public void authorizationMappingFollowsTheLdapGroups() throws Exception
  {
    String dn = person(ldap, "mrossi", "Ldap.Pwd");
    // Only the redazione group lists the user's DN, while archivio lists a different member.
    ldap.add("dn: cn=redazione,ou=gruppi," + BASE, "objectClass: groupOfNames", "cn: redazione", "member: " + dn);
    ldap.add("dn: cn=archivio,ou=gruppi," + BASE, "objectClass: groupOfNames", "cn: archivio", "member: cn=admin");
    registro(LDAP_KEY, "AuthorizationMapping", "yes");
    registro(LDAP_KEY + "/GRUPPI", "REDAZIONE", "cn=redazione,ou=gruppi," + BASE);
    registro(LDAP_KEY + "/GRUPPI", "ARCHIVIO", "cn=archivio,ou=gruppi," + BASE);
    ldapUser("MROSSI", "Db.Pwd");
    exec("insert into utenti_gruppo (utente, gruppo) values ('MROSSI', 'ARCHIVIO')");
    // A wrong password leaves the database groups untouched. The right one replaces them with the
    // mapped directory groups, so ARCHIVIO goes and REDAZIONE comes in.
    assertEquals(-1, DBLoginWrapper.authenticate("mrossi", "sbagliata"));
    assertEquals("ARCHIVIO", groupsOf("MROSSI"));
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Ldap.Pwd"));
    assertEquals("REDAZIONE", groupsOf("MROSSI"));
  }

  @Test
  public void mappingKeysSetTheSubjectData() throws Exception
  {
    person(ldap, "mrossi", "Ldap.Pwd", "employeeNumber: RSSMRA80A01H501U");
    ldapUser("MROSSI", "Db.Pwd");
    // MAPPING gives a fixed EMAIL value, MAPPING/KEY reads CODICE_FISCALE from employeeNumber, and
    // MAPPING/DATABASE names the procedure and data source. After login, the soggetti row for that
    // tax code holds the user and the email.
    registro(LDAP_KEY + "/MAPPING", "EMAIL", "mario.rossi@ente.it");
    registro(LDAP_KEY + "/MAPPING/KEY", "CODICE_FISCALE", "employeeNumber");
    registro(LDAP_KEY + "/MAPPING/DATABASE", "procedureName", "MAPPA_SOGGETTO");
    registro(LDAP_KEY + "/MAPPING/DATABASE", "dataSource", "jdbc/login");
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Ldap.Pwd"));
    assertEquals("MROSSI mario.rossi@ente.it", query("select utente || ' ' || email from soggetti where codice_fiscale = 'RSSMRA80A01H501U'"));
  }

  @Test
  public void severalServersAreChosenByDomainOrTriedInTurn() throws Exception
  {
    InMemoryDirectoryServer altro = directory();
    ldapServer(LDAP_KEY + "/SERVER1", altro);
    // The second server, under SERVER1, is tied to the @altro.it suffix. A user of the first
    // server is refused when logging in with that suffix, while names without a suffix are
    // accepted from either server.
    registro(LDAP_KEY + "/SERVER1", "SuffissoNominativo", "@altro.it");
    person(altro, "lbianchi", "Altro.Pwd", "userPrincipalName: lbianchi@altro.it");
    person(ldap, "mrossi", "Ldap.Pwd");
    assertEquals(0, DBLoginWrapper.authenticate("lbianchi@altro.it", "Altro.Pwd"));
    assertEquals(-1, DBLoginWrapper.authenticate("mrossi@altro.it", "Ldap.Pwd"));
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Ldap.Pwd"));
    assertEquals(0, DBLoginWrapper.authenticate("lbianchi", "Altro.Pwd"));
  }

  @Test
  public void anLdapServerThatIsDownFallsBackToTheSavedPasswordUnlessMandatory() throws Exception
  {
    person(ldap, "mrossi", "Alfa.Mb1");
    ldapUser("MROSSI", "Db.Pwd");
    // The first login succeeds against the directory. Once the server is down, the same password
    // is still accepted, which means it was saved by that login, while the database-only password
    // is refused. With Mandatory set, a server that is down refuses the login.
    registro(LDAP_KEY, "AuthorizationMapping", "yes");
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Alfa.Mb1"));
    ldap.shutDown(true);
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "Alfa.Mb1"));
    assertEquals(-1, DBLoginWrapper.authenticate("mrossi", "Db.Pwd"));
    registro(LDAP_KEY, "Mandatory", "yes");
    assertEquals(-1, DBLoginWrapper.authenticate("mrossi", "Alfa.Mb1"));
  }
}
