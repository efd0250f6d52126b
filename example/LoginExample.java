import it.belvafen.login.DBLoginWrapper;

/**
 * The host's part of a password login: the stand-in OracleDriver's default connection points at
 * the stand-in database (system property oracle.defaultConnection, set in pom.xml), and the
 * answer of DBLoginWrapper.authenticate(user, password) is printed: 0 accepted, -1 refused.
 */
public class LoginExample
{
  public static void main(String[] args) throws Exception
  {
    System.out.println(DBLoginWrapper.authenticate(args[0], args[1]));
  }
}
