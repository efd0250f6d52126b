package it.belvafen.login;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.driver.OracleDriver;

import org.junit.Before;

/**
 * Empties the stand-in database before each test and gives short helpers to fill and read it,
 * on the session's default connection, as the host hands it to the library.
 */
public abstract class DbFixture
{
  static final String DRIVER = "jdbc:mariadb";
  static final String DATABASE = System.getProperty("oracle.defaultConnection").substring(DRIVER.length() + 1);

  protected Connection con;
  private List statements = new ArrayList();

  @Before
  public void emptyTables() throws SQLException
  {
    con = new OracleDriver().defaultConnection();
    String[] tables = {"registro", "utenti", "gruppi", "utenti_gruppo", "moduli", "diritti_accesso", "profili",
        "livelli", "credenziali", "soggetti", "accessi", "richieste"};
    for (int i = 0; i < tables.length; i++)
      exec("delete from " + tables[i]);
  }

  private PreparedStatement prepare(String sql, Object... values) throws SQLException
  {
    PreparedStatement ps = con.prepareStatement(sql);
    for (int i = 0; i < values.length; i++)
      ps.setObject(i + 1, values[i]);
    return ps;
  }

  protected void exec(String sql, Object... values) throws SQLException
  {
    PreparedStatement ps = prepare(sql, values);
    ps.executeUpdate();
    ps.close();
  }

  /** the first column of the first row, null when there is none */
  protected String query(String sql, Object... values) throws SQLException
  {
    PreparedStatement ps = prepare(sql, values);
    ResultSet rs = ps.executeQuery();
    String retval = rs.next() ? rs.getString(1) : null;
    ps.close();
    return retval;
  }

  /** a user whose code is his nominativo, with the stored form of password that CRYPT gives */
  protected void user(String nominativo, String password) throws SQLException
  {
    exec("insert into utenti (utente, nominativo) values (?, ?)", nominativo, nominativo);
    exec("update utenti set password = CRYPT(nominativo, ?) where nominativo = ?", password, nominativo);
  }

  /** a user of the user database who logs in through LDAP: he bears the Autenticazione=LDAP mark */
  protected void ldapUser(String nominativo, String password) throws SQLException
  {
    user(nominativo, password);
    exec("update utenti set note = ? where nominativo = ?", Constants.LDAP_AUTHENTICATION, nominativo);
  }

  protected void registro(String chiave, String stringa, String valore) throws SQLException
  {
    exec("insert into registro (chiave, stringa, valore) values (?, ?, ?)", chiave, stringa, valore);
  }

  /** the default connection, keeping each statement that it prepares for assertStatementsClosed */
  protected Connection keepingStatements()
  {
    return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, (proxy, method, args) -> {
      try
      {
        Object result = method.invoke(con, args);
        if (result instanceof Statement)
          statements.add(result);
        return result;
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
    });
  }

  protected void assertStatementsClosed() throws SQLException
  {
    for (int i = 0; i < statements.size(); i++)
      assertTrue(((Statement)statements.get(i)).isClosed());
  }
}
