/*
 * Checks DBLoginWrapper.authorize and the DBLoginQueries lookups against the emptied database that
 * DbFixture hands over. Each test starts from the rights laid down in @Before and adds only the
 * rows its case needs. It then reads the result either as -1 or as an id, whose accessi row
 * assertRegistered compares with the expected access type, instance, module, user and credential.
 * Most calls come in two forms, one on the default connection and one given DRIVER and DATABASE,
 * and both forms are expected to register the same way.
 */
package it.belvafen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

public class AuthorizationTest extends DbFixture
{
  /** MROSSI in group UFFICIO, which has the right on MOD (project PROG) and IST */
  @Before
  public void rights() throws SQLException
  {
    user("MROSSI", "segreta");
    exec("insert into moduli (modulo, progetto) values ('MOD', 'PROG')");
    exec("insert into gruppi (gruppo) values ('UFFICIO')");
    exec("insert into utenti_gruppo (utente, gruppo) values ('MROSSI', 'UFFICIO')");
    // The right is given to the group UFFICIO, not to the user, so each granted authorize below
    // depends on the user's membership in that group.
    exec("insert into diritti_accesso (utente, modulo, istanza) values ('UFFICIO', 'MOD', 'IST')");
  }

  /** the access of that id: access type, instance, module, user and credential */
  private void assertRegistered(int id, String access) throws SQLException
  {
    // A negative id is the refusal answer, so it is checked first. The query then joins the five
    // columns with single spaces: access type WEB, instance IST, module MOD, user MROSSI and
    // credential 7 give "WEB IST MOD MROSSI 7".
    assertTrue(id >= 0);
    assertEquals(access,
        query("select esito || ' ' || istanza || ' ' || modulo || ' ' || utente || ' ' || credenziale from accessi where id = ?", id));
  }

  @Test
  public void authorizeRegistersTheAccessAndAnswersItsId() throws Exception
  {
    // The lower-case name is registered in upper case, so the user is matched whatever the case of
    // the name.
    assertRegistered(DBLoginWrapper.authorize("mrossi", "MOD", "IST", 7, "WEB"), "WEB IST MOD MROSSI 7");
    assertRegistered(DBLoginWrapper.authorize("MROSSI", "MOD", "IST", 8, DRIVER, DATABASE, "APP"), "APP IST MOD MROSSI 8");
  }

  @Test
  public void theProfileFormAsksForTheProfile() throws Exception
  {
    exec("insert into profili (utente, modulo, istanza, profilo) values ('MROSSI', 'MOD', 'IST', 3)");
    // The extra argument 3 matches the profili row and is granted; profile 4 in the last call has
    // no row and is refused.
    assertRegistered(DBLoginWrapper.authorize("MROSSI", "MOD", "IST", 0, 3, "WEB"), "WEB IST MOD MROSSI 0");
    assertRegistered(DBLoginWrapper.authorize("MROSSI", "MOD", "IST", 0, 3, DRIVER, DATABASE, "APP"), "APP IST MOD MROSSI 0");
    assertEquals(-1, DBLoginWrapper.authorize("MROSSI", "MOD", "IST", 0, 4, "WEB"));
  }

  @Test
  public void authorizeRefusesWithoutRightProjectOrStateAndLetsWarningsThrough() throws Exception
  {
    // The three refusals each have a different cause: ALTRA has no right, ORFANO has a right but
    // no moduli row and so no project, and state S blocks the user. State P still lets the call
    // through.
    assertEquals(-1, DBLoginWrapper.authorize("MROSSI", "MOD", "ALTRA", 0, "WEB"));
    exec("insert into diritti_accesso (utente, modulo, istanza) values ('MROSSI', 'ORFANO', 'IST')");
    assertEquals(-1, DBLoginWrapper.authorize("MROSSI", "ORFANO", "IST", 0, "WEB"));
    exec("update utenti set stato = 'S'");
    assertEquals(-1, DBLoginWrapper.authorize("MROSSI", "MOD", "IST", 0, "WEB"));
    exec("update utenti set stato = 'P'");
    assertRegistered(DBLoginWrapper.authorize("MROSSI", "MOD", "IST", 0, "WEB"), "WEB IST MOD MROSSI 0");
    // Only the single granted call is registered, so none of the refusals above added a row.
    assertEquals("1", query("select count(*) from accessi"));
  }

  @Test
  public void aSecurityLevelAsksForACredentialOfThatLevel() throws Exception
  {
    exec("insert into livelli (modulo, istanza, livello) values ('MOD', 'IST', 2)");
    // Credential 5 is level 1 and credential 6 is level 2, while the module instance requires
    // level 2, so only credential 6 is accepted.
    exec("insert into credenziali (id_credenziale, utente, livello) values (5, 'MROSSI', 1), (6, 'MROSSI', 2)");
    assertEquals(-1, DBLoginWrapper.authorize("MROSSI", "MOD", "IST", 5, "WEB"));
    assertRegistered(DBLoginWrapper.authorize("MROSSI", "MOD", "IST", 6, "WEB"), "WEB IST MOD MROSSI 6");
  }

  @Test
  public void hasAccessRightsFallsBackToTheOlderQueries() throws Exception
  {
    // keepingStatements wraps the connection so that every statement DBLoginQueries prepares can
    // be checked afterwards for being closed.
    DBLoginQueries queries = new DBLoginQueries(keepingStatements());
    int[] errors = {6553, 904};
    try
    {
      for (int i = 0; i < errors.length; i++)
      {
        // DIRITTO_ACCESSO is redefined to raise each error number in turn. hasAccessRights must
        // still give the right answer for both instances, so each of these errors has to lead it
        // to other queries rather than to a failure.
        exec("create or replace function DIRITTO_ACCESSO(a VARCHAR2, b VARCHAR2, c VARCHAR2, d VARCHAR2) return NUMBER as "
            + "begin signal sqlstate '45000' set MYSQL_ERRNO = " + errors[i] + "; return 0; end");
        assertTrue(queries.hasAccessRights("MROSSI", "MOD", "IST"));
        assertFalse(queries.hasAccessRights("MROSSI", "MOD", "ALTRA"));
      }
      assertStatementsClosed();
    }
    finally
    {
      // This restores a DIRITTO_ACCESSO that delegates to DIRITTO_ACCESSO3, so later tests find a
      // working function even when an assertion above fails.
      exec("create or replace function DIRITTO_ACCESSO(a VARCHAR2, b VARCHAR2, c VARCHAR2, d VARCHAR2) return NUMBER as "
          + "begin return DIRITTO_ACCESSO3(a, b, c); end");
    }
  }

  @Test
  public void getAuthenticationTypeReadsTheUsersMark() throws Exception
  {
    ldapUser("LDAPUSER", "x");
    // The LDAP mark in note gives LDAP, and the lower-case name still finds the user; a plain user
    // gives INTERNA.
    assertEquals("LDAP", DBLoginWrapper.getAuthenticationType("ldapuser"));
    assertEquals("INTERNA", DBLoginWrapper.getAuthenticationType("MROSSI", DRIVER, DATABASE));
  }

  @Test
  public void aGrantedRequestGivesTheRight() throws Exception
  {
    assertEquals(-1, DBLoginWrapper.authorize("MROSSI", "MOD", "NUOVA", 0, "WEB"));
    // After registraRichiesta the request is stored in state A, and authorize then grants NUOVA,
    // which was refused just before.
    new DBLoginQueries(con).registraRichiesta(con, "MROSSI", "MOD", "NUOVA", null, Logger.getLogger(getClass()));
    assertEquals("A", query("select stato from richieste where utente = 'MROSSI'"));
    assertRegistered(DBLoginWrapper.authorize("MROSSI", "MOD", "NUOVA", 0, "WEB"), "WEB NUOVA MOD MROSSI 0");
  }

  @Test
  public void lookUpsByTaxCode() throws Exception
  {
    user("LBIANCHI", "x");
    exec("insert into soggetti (codice_fiscale, cognome, nome, utente) values ('RSSMRA80A01H501U', 'ROSSI', 'MARIO', 'MROSSI'), "
        + "('BNCLGU70B02F205X', 'BIANCHI', 'LUIGI', 'LBIANCHI')");
    DBLoginQueries queries = new DBLoginQueries(con);
    // With two arguments, userExists checks that the tax code belongs to that user; with one, it
    // gives the user holding the code or null. subjectExists with two names depends on their
    // order, given name first. With a logger, it looks up the tax code.
    assertTrue(queries.userExists("MROSSI", "RSSMRA80A01H501U"));
    assertFalse(queries.userExists("MROSSI", "BNCLGU70B02F205X"));
    assertEquals("LBIANCHI", queries.userExists("BNCLGU70B02F205X"));
    assertNull(queries.userExists("XXXXXX00X00X000X"));
    assertTrue(queries.subjectExists("MARIO", "ROSSI"));
    assertFalse(queries.subjectExists("ROSSI", "MARIO"));
    assertTrue(queries.subjectExists("RSSMRA80A01H501U", Logger.getLogger(getClass())));
    assertFalse(queries.subjectExists("XXXXXX00X00X000X", Logger.getLogger(getClass())));
  }
}
