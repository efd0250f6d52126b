package it.belvafen.login;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Legge le impostazioni della tabella registro (chiave, stringa, valore, commento).
 */
public class RegistroUtility
{
  private Connection con;

  public RegistroUtility(Connection con)
  {
    this.con = con;
  }

  /**
   * @return il valore della stringa indicata sotto la chiave, null se non c'e'
   */
  public String leggiStringa(String chiave, String stringa) throws SQLException
  {
    return leggi("valore", chiave, stringa);
  }

  /**
   * @return il commento della stringa indicata sotto la chiave, null se non c'e'
   */
  public String leggiCommento(String chiave, String stringa) throws SQLException
  {
    return leggi("commento", chiave, stringa);
  }

  private String leggi(String colonna, String chiave, String stringa) throws SQLException
  {
    PreparedStatement ps = con.prepareStatement("select " + colonna + " from registro where chiave = ? and stringa = ?");
    ResultSet rs = null;
    try
    {
      ps.setString(1, chiave);
      ps.setString(2, stringa);
      rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
    finally
    {
      if (rs != null)
        rs.close();
      ps.close();
    }
  }
}
