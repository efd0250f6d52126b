/*
 * Tests login tokens: makeToken issues one for a nominativo, and authenticate or getUser accept it
 * alone, with a matching user, or over the fixture's driver connection. A tokenTimeout registry
 * value makes tokens expire. A TokenManager built with its own Base64 key reads back the token it
 * holds.
 */
package it.belvafen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class TokenTest extends DbFixture
{
  /**
   * Forty characters, the longest nominativo that Nominativo keeps.
   */
  private static final String FULL = "ABCDEFGHIJABCDEFGHIJABCDEFGHIJABCDEFGHIJ";

  @Test
  public void aFreshTokenAuthenticatesAndAForgedOneDoesNot() throws Exception
  {
    String token = DBLoginWrapper.makeToken("MROSSI");
    assertEquals(0, DBLoginWrapper.authenticate(token));
    assertEquals(0, DBLoginWrapper.authenticate(token, DRIVER, DATABASE));
    // A token works as the password of its own user only.
    assertEquals(0, DBLoginWrapper.authenticate("MROSSI", token));
    assertEquals(-1, DBLoginWrapper.authenticate("LBIANCHI", token));
    // A token-shaped hex string that makeToken did not issue is still refused.
    assertEquals(-1, DBLoginWrapper.authenticate("0A1B2C3D4E5F60718293A4B5C6D7E8F9"));
    assertEquals(-1, DBLoginWrapper.authenticate("non un token"));
  }

  @Test
  public void getUserGivesTheNominativoOfTheToken() throws Exception
  {
    assertEquals("MROSSI", DBLoginWrapper.getUser(DBLoginWrapper.makeToken("MROSSI")));
    assertEquals(FULL, DBLoginWrapper.getUser(DBLoginWrapper.makeToken(FULL), DRIVER, DATABASE));
    assertNull(DBLoginWrapper.getUser("non un token"));
  }

  @Test
  public void aManagerWithItsOwnKeyReadsItsToken() throws Exception
  {
    TokenManager tm = new TokenManager(con, "MROSSI", Base64.encodeBase64String("un'altra chiave!".getBytes()));
    assertTrue(tm.isTokenValid());
    // The nominativo comes back padded, so it is trimmed before the comparison.
    assertEquals("MROSSI", tm.getNominativo().trim());
  }

  @Test
  public void tokensExpireAfterTheTimeoutAlsoForAFullLengthNominativo() throws Exception
  {
    // The timeout is set to 2, and the wait of 3100 ms below is meant to outlast it for both
    // tokens.
    registro(Constants.KEY_AUTH, "tokenTimeout", "2");
    String token = DBLoginWrapper.makeToken("MROSSI");
    String full = DBLoginWrapper.makeToken(FULL);
    assertEquals(0, DBLoginWrapper.authenticate(token));
    assertEquals(0, DBLoginWrapper.authenticate(full));
    Thread.sleep(3100);
    assertEquals(-1, DBLoginWrapper.authenticate(token));
    assertEquals(-1, DBLoginWrapper.authenticate(full));
  }
}
