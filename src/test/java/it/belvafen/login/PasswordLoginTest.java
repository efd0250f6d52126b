/*
 * Tests password login through DBLoginWrapper.authenticate against the fixture database, which
 * returns 0 on success and -1 on refusal, along with the parsing done by Nominativo and Ruolo.
 * Each test seeds users and registry settings through the DbFixture helpers, then reads the
 * results back with query. A success sets utenti.ultimo_login, and a wrong password leaves a row
 * in accessi.
 */
package it.belvafen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PasswordLoginTest extends DbFixture
{
  @Test
  public void theRightPasswordIsAcceptedAndSetsTheLoginUp() throws Exception
  {
    user("MROSSI", "segreta");
    // The user is stored as MROSSI but logs in as mrossi, so the user name is matched without
    // regard to case.
    assertEquals(0, DBLoginWrapper.authenticate("mrossi", "segreta"));
    assertNotNull(query("select ultimo_login from utenti where utente = 'MROSSI'"));
  }

  @Test
  public void aWrongPasswordIsRefusedAndRegistered() throws Exception
  {
    user("MROSSI", "segreta");
    assertEquals(-1, DBLoginWrapper.authenticate("MROSSI", "sbagliata"));
    assertEquals("WPW", query("select esito from accessi where utente = 'MROSSI'"));
    assertNull(query("select ultimo_login from utenti where utente = 'MROSSI'"));
  }

  @Test
  public void thePasswordIsUpperCasedUnlessPwdCaseIsAny() throws Exception
  {
    user("MROSSI", "Segreta1");
    // Stored as Segreta1 but typed as SEGRETA1, the password still passes, because by default it
    // is compared in upper case.
    assertEquals(0, DBLoginWrapper.authenticate("MROSSI", "SEGRETA1"));
    registro(Constants.KEY_AUTH, "PwdCase", "any");
    // Once PwdCase is any, the stored value, which was made from the upper-cased text, no longer
    // matches the mixed-case password. The next line rewrites it from the exact text.
    assertEquals(-1, DBLoginWrapper.authenticate("MROSSI", "Segreta1"));
    exec("update utenti set password = CRYPT(nominativo, 'Segreta1')");
    assertEquals(0, DBLoginWrapper.authenticate("MROSSI", "Segreta1"));
    assertEquals(-1, DBLoginWrapper.authenticate("MROSSI", "SEGRETA1"));
  }

  @Test
  public void anUnknownUserIsRefused() throws Exception
  {
    assertEquals(-1, DBLoginWrapper.authenticate("NESSUNO", "segreta"));
    // An unknown user is refused without writing any access row.
    assertNull(query("select 1 from accessi"));
  }

  @Test
  public void theDriverFormLogsInOnItsOwnConnection() throws Exception
  {
    user("MROSSI", "segreta");
    assertEquals(0, DBLoginWrapper.authenticate("MROSSI", "segreta", DRIVER, DATABASE));
    assertEquals(-1, DBLoginWrapper.authenticate("MROSSI", "sbagliata", DRIVER, DATABASE));
    assertEquals(-1, DBLoginWrapper.authenticate("NESSUNO", "segreta", DRIVER, DATABASE));
  }

  @Test
  public void nominativoSplitsTheDomainCapsTheLengthAndQuotesApostrophes()
  {
    Nominativo n = new Nominativo("mRossi@Ente.IT");
    assertEquals("mRossi", n.getUser());
    assertEquals("Ente.IT", n.getDomainName());
    assertEquals("MROSSI@ENTE.IT", n.getNominativo());
    assertEquals("mRossi@Ente.IT", n.getCompleteLogin());
    assertNull(new Nominativo("mrossi").getDomainName());
    // A 45-character login is cut to its first 40 characters and upper-cased.
    assertEquals("ABCDEFGHIJABCDEFGHIJABCDEFGHIJABCDEFGHIJ",
        new Nominativo("abcdefghijabcdefghijabcdefghijabcdefghijKLMNO").getNominativo());
    // Each apostrophe turns into a backquote.
    assertEquals("D`ANGELO`S", new Nominativo("d'angelo's").getNominativoSenzapici());
  }

  @Test
  public void ruoloReadsModuleInstanceAndProfile()
  {
    Ruolo r = new Ruolo("MOD@IST@3");
    assertEquals("MOD", r.getModulo());
    assertEquals("IST", r.getIstanza());
    assertEquals(3, r.getProfilo());
    assertEquals(false, new Ruolo("MOD@IST").hasProfile());
  }
}
