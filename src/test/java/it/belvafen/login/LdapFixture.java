package it.belvafen.login;

import static org.junit.Assert.assertEquals;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * LDAP servers for the tests: UnboundID in-memory directories under dc=ente,dc=it, on free
 * localhost ports, without schema checking, with the connection user cn=admin (password admin).
 */
public abstract class LdapFixture extends DbFixture
{
  static final String BASE = "dc=ente,dc=it";
  private List servers = new ArrayList();
  private AtomicInteger openConnections = new AtomicInteger();

  /** a started directory holding ou=utenti and ou=gruppi */
  protected InMemoryDirectoryServer directory() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    config.setSchema(null);
    config.addAdditionalBindCredentials("cn=admin", "admin");
    config.setAccessLogHandler(new Handler()
    {
      public void publish(LogRecord record)
      {
        if (record.getMessage().contains("] CONNECT "))
          openConnections.incrementAndGet();
        else if (record.getMessage().contains("] DISCONNECT "))
          openConnections.decrementAndGet();
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    });
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: " + BASE, "objectClass: domain", "dc: ente");
    server.add("dn: ou=utenti," + BASE, "objectClass: organizationalUnit", "ou: utenti");
    server.add("dn: ou=gruppi," + BASE, "objectClass: organizationalUnit", "ou: gruppi");
    server.startListening();
    servers.add(server);
    return server;
  }

  /** adds uid=<uid>,ou=utenti with that password and the given "attribute: value" lines; gives its DN */
  protected static String person(InMemoryDirectoryServer server, String uid, String password, String... attributes) throws Exception
  {
    String dn = "uid=" + uid + ",ou=utenti," + BASE;
    String[] ldif = new String[attributes.length + 5];
    ldif[0] = "dn: " + dn;
    ldif[1] = "objectClass: inetOrgPerson";
    ldif[2] = "uid: " + uid;
    ldif[3] = "cn: " + uid;
    ldif[4] = "userPassword: " + password;
    System.arraycopy(attributes, 0, ldif, 5, attributes.length);
    server.add(ldif);
    return dn;
  }

  /** registro of an LDAP server under key: host, port, context and connection user */
  protected void ldapServer(String key, InMemoryDirectoryServer server) throws SQLException
  {
    registro(key, "Server", "localhost");
    registro(key, "Porta", String.valueOf(server.getListenPort()));
    registro(key, "Contesto", BASE);
    registro(key, "TipoAutenticazione", "ClearText");
    registro(key, "UtenteConnessioneLDAP", "cn=admin");
    registro(key, "PwdConnessioneLDAP", "admin");
  }

  /** fails unless every connection to the directories is closed within a second */
  protected void assertLdapConnectionsClosed() throws InterruptedException
  {
    for (int i = 0; i < 20 && openConnections.get() > 0; i++)
      Thread.sleep(50);
    assertEquals(0, openConnections.get());
  }

  @After
  public void shutDown()
  {
    for (int i = 0; i < servers.size(); i++)
      ((InMemoryDirectoryServer)servers.get(i)).shutDown(true);
  }
}
