package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle server-side driver that the host database supplies (not the real
 * driver). Inside the database, defaultConnection() gives the session's own connection; here it
 * opens once, and then hands back, a connection to the JDBC URL that the system property
 * "oracle.defaultConnection" names (the stand-in database of stubs/database.sh).
 */
public class OracleDriver
{
  private static Connection defaultConnection;

  public synchronized Connection defaultConnection() throws SQLException
  {
    if (defaultConnection == null)
      defaultConnection = DriverManager.getConnection(System.getProperty("oracle.defaultConnection"));
    return defaultConnection;
  }
}
