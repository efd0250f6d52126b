/*
 * Keeps a user's rows in the utenti_gruppo table in step with LDAP group membership. The shared
 * map links local group names to LDAP group entries, and the "member" attribute of each entry is
 * read through LdapUtil over the shared Connection. insertUserInGroups walks every mapped group
 * and adds a row for each one that lists the user's DN. deleteUserFromGroups starts from the rows
 * already stored and removes those whose mapped LDAP group no longer lists the DN. Both methods
 * compare DNs after trimming and without regard to case.
 */
package it.belvafen.login;

import it.belvafen.login.ldap.DirContextOperations;
import it.belvafen.login.ldap.LdapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class Group
{
  private Logger log = Logger.getLogger(this.getClass());
  /**
   * Keys are local group names and values are the LDAP entry names read for "member". Both methods
   * look up LDAP groups only through this map.
   */
  private HashMap ad4GroupsIntoLDAP = null;
  private Connection con = null;

  public Group(final HashMap ad4GroupsIntoLDAP
               , final HashMap ldapGroupsIntoAd4
               , final Connection con)
  {
    this.ad4GroupsIntoLDAP = ad4GroupsIntoLDAP;
    // This one connection serves the LDAP lookups through LdapUtil, the utenti_gruppo query and
    // the DBLoginQueries inserts and deletes.
    this.con = con;
  }

  public void insertUserInGroups(final LDAPServer server
                                 , final Nominativo n
                                 , final String utente
                                 , final String userDN) throws NamingException
                                                             , SQLException
                                                             , CommunicationException
  {
    log.debug(new StringBuffer("GROUP: inserimento gruppi per il server ").append(server));

    // Built only for its connection URL, which is the protocol chosen from the server's
    // authentication type followed by server.toString().
    final LDAPLogin ldl = new LDAPLogin(server, con);

    // An empty map returns here before any LDAP query is made.
    if (ad4GroupsIntoLDAP.isEmpty())
    {
      log.debug("Attenzione, nessun gruppo mappato!");

      return;
    }

    String gruppo;
    for (final Iterator iteratorOverAd4Groups = ad4GroupsIntoLDAP.keySet().iterator();
         iteratorOverAd4Groups.hasNext();)
    {
      gruppo = (String)iteratorOverAd4Groups.next();
      log.debug(new StringBuffer("Sto osservando i membri del gruppo: ").append(ad4GroupsIntoLDAP.get(gruppo)));

      // A null result is treated as a group with no members and only logged.
      final String[] users = LdapUtil.getAttributes(DirContextOperations.getInstance(), con, ldl.getConnectionURL(), ad4GroupsIntoLDAP.get(gruppo).toString(), "member");

      if (users != null)
      {
        log.debug(new StringBuffer("Lunghezza users: ").append(users.length));

        for (int i = 0; i < users.length; i++)
        {
          log.debug(new StringBuffer("In esame ora: ").append(users[i]).append(" e mi chiedo se e' uguale a: ").append(userDN));

          // The match is by trimmed, case-insensitive equality, so " CN=Rossi,DC=x " matches
          // "cn=rossi,dc=x".
          if (users[i].trim().equalsIgnoreCase(userDN.trim()))
          {
            log.debug(new StringBuffer(n.getNominativo()).append(": ").append("utente ").append(userDN).append(" appartiene al gruppo ").append(gruppo));

            final DBLoginQueries queries = new DBLoginQueries(con);
            // A count of 1 means a new row. Any other count is logged as the user already being in
            // the group.
            final int insertedRows = queries.doInsert(utente, gruppo);

            if (insertedRows == 1)
              log.debug(new StringBuffer(n.getNominativo()).append(": ").append("Inserito utente ").append(utente).append(" nel gruppo ").append(gruppo));
            else
              log.debug(new StringBuffer(n.getNominativo()).append(": ").append("Utente ").append(utente).append(" gia' presente nel gruppo ").append(gruppo));
          }
          else
          {
            log.debug(new StringBuffer("I due nomi differiscono:\n").append(users[i]).append("##\n").append(userDN).append("##"));
            // compareTo is case-sensitive and untrimmed, so it can be non-zero even for DNs the
            // check above would treat as equal. It serves only as a diagnostic.
            log.debug(new StringBuffer("Comparazione: ").append(users[i].compareTo(userDN)));
          }
        }
      }
      else
      {
        log.debug("Attenzione, il gruppo non ha membri");
      }
    }
  }

  /**
   * ldl supplies the LDAP URL and queries performs the deletes. The group list is read with this
   * object's own connection.
   */
  public void deleteUserFromGroups(final String userDN
                                   , final Nominativo n
                                   , final String utente
                                   , final LDAPLogin ldl
                                   , final DBLoginQueries queries) throws SQLException
                                                                        , NamingException
                                                                        , AuthenticationException
  {
    log.debug(new StringBuffer("cancellazione dai gruppi dell'utente ").append(userDN));

    log.debug(new StringBuffer(n.getNominativoSenzapici()).append(": ").append("Controllo dei gruppi ad4 per utente ").append(utente));

    //	 cerco nella tabella dei gruppi a 4 quali gruppi ha associato l'utente:
    final PreparedStatement ps = con.prepareStatement("select gruppo from utenti_gruppo where utente = ?");
    ps.setString(1, utente);

    final ResultSet rs = ps.executeQuery();
    log.debug(new StringBuffer(n.getNominativoSenzapici()).append(": ").append("Eseguita query di selezione da utenti_gruppo"));

    while (rs.next())
    {
      final String gruppo = rs.getString(1);
      log.debug(new StringBuffer(n.getNominativo()).append(": ").append("Esame del gruppo ").append(gruppo));

      // Stored groups with no LDAP mapping are never checked or removed.
      if (ad4GroupsIntoLDAP.containsKey(gruppo))
      {
        log.debug(new StringBuffer(n.getNominativo()).append(": ").append("Ricerca dei membri del gruppo LDAP ").append(gruppo));

        final String[] users = LdapUtil.getAttributes(DirContextOperations.getInstance(), con, ldl.getConnectionURL(), (String)ad4GroupsIntoLDAP.get(gruppo), "member");
        log.debug(new StringBuffer(n.getNominativo()).append(": ").append("Ottenuti i ").append(users != null ? users.length : 0).append(" membri del gruppo ").append(gruppo));

        // found stays false when the group has no members or lookup returns null. For example, an
        // empty LDAP group causes the user's row for it to be deleted.
        boolean found = false;
        if (users != null)
          for (int i = 0; i < users.length; i++)
          {
            if (users[i].trim().equalsIgnoreCase(userDN.trim()))
              found = true;
          }

        if (!found)
        {
          log.debug(new StringBuffer(n.getNominativo()).append(": ").append("Utente ").append(utente).append(" cancellato in LDAP, Cancellazione dal gruppo ").append(gruppo));
          queries.deleteUserFromGroup(utente, gruppo);
        }
        else
        {
          log.debug(new StringBuffer(n.getNominativo()).append(": ").append("Utente ").append(utente).append(" ancora presente nel gruppo ").append(gruppo));
        }
      }
    }

    // The statement and result set are closed only after every stored group has been processed.
    rs.close();
    ps.close();

  }

}
