/*
 * Authenticates users by token, X.509 certificate or username and password, and authorizes their
 * access to a module instance. The constructor builds every helper over one shared connection and
 * caches the LDAP server list when more than one server is configured. Password login goes to LDAP
 * when the main server is active and the user is an LDAP user, and to AD4 otherwise. LDAP outages
 * can fall back to AD4 unless LDAP login is mandatory. After a successful LDAP login, manageAd4
 * copies the user, its groups and its password into AD4; authorize later checks rights, access
 * limits and credential level, then records the access.
 */
package it.belvafen.login;

import it.belvafen.login.ldap.LdapUtil;
import it.belvafen.login.ssl.SSLParams;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import org.apache.log4j.Logger;

public class DBLogin
    extends AccessControl
    implements Constants {

  private DBLoginQueries queries = null;
  private WrapperUtenti wu = null;
  private static Logger log = Logger.getLogger(DBLogin.class);
  private SSLParams sslParams = null;
  private Accesso accesso = null;
  private LDAPData ldapData = null;
  /**
   * Filled only when more than one LDAP server is configured; the multi-server branches of
   * ldapAuthenticate and manageGroups are the only readers.
   */
  private LDAPServer[] ldapServers = null;

  public DBLogin(Connection newConnection) {
    try {
      // con is inherited, not declared here, and every helper built below shares it.
      con = newConnection;
      queries = new DBLoginQueries(con);
      wu = new WrapperUtenti(con);
      sslParams = new SSLParams(con);
      accesso = new Accesso(con);
      ldapData = new LDAPData(con);

      //Prende tutti i server solo se no onlyoneserver
      if (!ldapData.isOnlyOneLDAPServer()) {
        ldapServers = ldapData.getAllServers();
      }
    }
    catch (SQLException e) {
      // The SQLException is only logged, so any helper after the failing step stays null.
      log.error(e.getMessage(), e);
    }
  }

  public String getNominativo(String user) throws Exception {
    return queries.decode("utente", "nominativo", "utenti", user);
  }

  public String getAuthenticationType(String userName) throws Exception {
    Nominativo n = new Nominativo(userName);
    return queries.getAuthenticationType(queries.getSessionId(), n.getNominativo());
  }

  public int getCredentialId(X509Certificate[] certs) throws Exception {
    Credential c = new Credential(certs, con, sslParams);
    return c.getCredentialId();
  }

  public String getUser(String token) {
    String nominativo = new TokenManager(token, con).getNominativo();
    // A missing name stays null; otherwise surrounding blanks are removed so comparisons such as
    // isTokenOf match.
    return (nominativo == null) ? null : nominativo.trim();
  }

  public String getUser(Blob certificate) throws Exception {
    return queries.getUser(certificate);
  }

  public String getUser(X509Certificate[] certs) throws Exception {
    // Only the first certificate is checked for null; an empty array throws
    // ArrayIndexOutOfBoundsException.
    if (certs[0] == null) {
      return null;
    }

    CertificateChain certChain = new CertificateChain(certs);
    User u = certChain.getUser(sslParams, con);
    if (u != null) {
      return u.getUtente();
    }

    return null;
  }

  public int authenticate(String token) {
    log.debug("Authenticate (token)");
    try {
      TokenManager tm = new TokenManager(token, con);
      // 0 means the token is valid and -1 means it is not, the same convention as the password
      // login.
      return (tm.isTokenValid()) ? 0 : -1;
    }
    catch (NullPointerException npe) { // Token manager non è stato creato.
      log.debug("Problemi nella creazione del Token manager, autenticazione fallita");
      return -1;
    }
  }

  /** true when token is a valid token of the user n: a token logs in only its own user */
  private boolean isTokenOf(String token, Nominativo n) {
    // Short-circuit: the user is read only for a valid token, and the names are compared ignoring
    // case. A null user makes equalsIgnoreCase return false.
    return (0 == authenticate(token)) && n.getNominativo().equalsIgnoreCase(getUser(token));
  }

  public int authenticate(Blob certificate) {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      X509Certificate cert = (X509Certificate) cf.generateCertificate(
          new ByteArrayInputStream(certificate.getBytes(1, (int) certificate.length())));
      // The result comes from the certificate-chain overload, so a valid chain yields a credential
      // id rather than 0.
      return authenticate(new X509Certificate[] {cert});
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      return -1;
    }
  }

  public int authenticate(String userName, String password) throws SQLException, NamingException {
    Nominativo n = new Nominativo(userName);
    // Looked up before authentication. A null value means no AD4 user exists yet, so group
    // management is skipped below.
    String utente = wu.getUtente(n); //Utente Ad4 (stesso nominativo se non previsto il dominio)
    RegistroUtility registro = new RegistroUtility(con);
    // A password that is a valid token for this same user logs in at once. It skips encoding,
    // group management and loginSetup.
    if (isTokenOf(password, n)) {
      log.debug("Determinato token Cohesion, utente autenticato");
      return 0;
    }

    String encodedPassword = null;
    String pwdEncoding = registro.leggiStringa(KEY_AUTH, "PwdEncoding");
    if (pwdEncoding == null) {
      //permetto l'inserimento della password anche con caratteri nazionali
      //attraverso l'utilizzo del parametro Password Encoding che ha il valore di default (ISO8859_1)
      pwdEncoding = "ISO8859_1";
    }

    log.debug(n.getNominativoSenzapici() + ": " + "Authenticate Username/password");
    if (password == null) {
      encodedPassword = "";
    }
    else {
      try {
        // getBytes uses the platform default charset and the bytes are then decoded as
        // pwdEncoding. For example, with a UTF-8 default and ISO8859_1, "è" (two UTF-8 bytes)
        // becomes two characters. An unknown encoding name falls back to the raw password.
        encodedPassword = new String(password.getBytes(), pwdEncoding);
      }
      catch (Exception ignored) {
        encodedPassword = password;
      }
    }

    // Short-circuit: isLdapUser is not queried when the main server is inactive.
    boolean isLdapUser = ( (ldapData.getMainServer().isActive() && n.isLdapUser(con, ldapData)));
    log.debug(n.getNominativoSenzapici() + ": " + "LDAPUser? " + isLdapUser);

    int retval;
    if (isLdapUser) {
      retval = ldapAuthenticate(encodedPassword, n);
    }
    else {
      retval = ad4Authenticate(n, encodedPassword);
    }

    // Communication or availability errors while mapping groups are logged and do not undo a
    // successful login. Other NamingExceptions propagate, and loginSetup runs only after success.
    if (retval == 0) {
      if (utente != null) {
        try {
          manageGroups(n, utente, userName);
        }
        catch (CommunicationException ce) {
          log.warn(ce.getMessage(), ce);
        }
        catch (ServiceUnavailableException sue) {
          log.warn(sue.getMessage(), sue);
        }
      }
      accesso.loginSetup(n.getNominativo());
    }

    return retval;
  }

  private int ldapAuthenticate(String password, Nominativo n) throws SQLException,
      NamingException,
      ServiceUnavailableException, AuthenticationException, CommunicationException {
    // -1 means not authenticated; the server loop below keeps trying while the result is still -1.
    int result = -1;
    String utente = wu.getUtente(n);

    try {
      if (ldapData.isOnlyOneLDAPServer()) {
        result = LdapUtil.serverAuthenticate(ldapData.getMainServer(), n.getUserName(), password, con);
      }
      else {
        if (n.containsDomainName()) {
          log.info("Nominativo contiene dominio, autenticazione su un server specifico...");
          // When no server matches the domain, the result stays -1 and the login fails.
          LDAPServer selectedServer = ldapData.getServerWithDomain(n.getDomainName()); //dominio senza @

          if (selectedServer != null) {
            result = LdapUtil.serverAuthenticate(selectedServer, n.getUserName(), password, con);
          }
          else {
            log.warn("Non è stato selezionato nessun server per l'autenticazione, manca suffisso nominativo?");
          }
        }
        else {
          log.info("Nominativo NON contiene dominio, si cicla su tutti i server");
          result = -1;
          // CommunicationException and ServiceUnavailableException are subclasses of
          // NamingException. In this loop they are caught per server and the next server is tried,
          // so the outer fallbacks apply only to the single-server and domain branches.
          for (int i = 0; i < ldapServers.length && result == -1; i++) {
            try {
              result = LdapUtil.serverAuthenticate(ldapServers[i], n.getUserName(), password, con);
            }
            catch (NamingException ex) {
              log.debug("Fallita Autenticazione sul server " + ldapServers[i].getLdapServer());
              log.warn(ex.getMessage(), ex);
            }

            log.debug(n.getNominativoSenzapici() + ": " +
                "Login result sul server " +
                ldapServers[i].toString() + ": " + result);
          }
        }
      }
    }
    catch (CommunicationException ce) {
      log.warn(ce.getMessage(), ce);
      try {
        log.info("Comunicazione interrotta, verra' effettuato login su ad4");
        // If the AD4 fallback throws, for example because LDAP login is mandatory, the original
        // LDAP exception is rethrown instead.
        result = ad4RecoveryLogin(n, password, ce);
      }
      catch (Exception e) {
        throw ce;
      }
    }
    catch (ServiceUnavailableException sue) {
      log.warn(sue.getMessage(), sue);
      try {
        log.info("Servizio non disponibile, verra' effettuato login su ad4");
        result = ad4RecoveryLogin(n, password, sue);
      }
      catch (Exception e) {
        throw sue;
      }

    }

    // A successful AD4 fallback also reaches case 0, so the sync runs after it too. Utente was
    // read before any insert, so it is null for a user manageAd4 is about to create.
    switch (result) {
      case 0:
        manageAd4(password, n, utente);
        return 0;

      default:
        // Any non-zero result is recorded as a failed access with credential -1, but only for a
        // user already known to AD4.
        if (utente != null) {
          accesso.registraAccesso("WPW", "SI4AU", "SI4AU", utente,
              "Autenticazione fallita: password errata.", -1);
        }

        return -1;
    }
  }

  private boolean theUserHasToBeInserted(LDAPData ldapData, Nominativo n) throws SQLException {
    boolean condition = false;

    // With CreaConDominio the full login is checked when a domain is present, else the bare user.
    // Without it, only the bare user is checked.
    if (ldapData.isCreaConDominio()) {
      if (n.containsDomainName()) {
        if (!wu.userExists(n.getCompleteLogin())) {
          log.debug("Creazione con dominio; " +
              "Nominativo " + n.getCompleteLogin() + " contiene dominio e non esiste -> Creazione Utenza");
          condition = true;
        }
      }
      else {
        if (!wu.userExists(n.getUser())) {
          log.debug("Creazione con dominio; " +
              "Nominativo " + n.getUser() + " NON contiene dominio e non esiste -> Creazione Utenza");
          condition = true;
        }
      }
    }
    else {
      //accettato 'Creazione senza dominio';
      //condiderato L'UTENTE come una quantità,
      //senza riferimenti al dominio.
      if (!wu.userExists(n.getUser())) {
        log.debug("Creazione SENZA dominio; " +
            "Nominativo " + n.getUser() + " non esiste -> Creazione Utenza");

        condition = true;
      }
    }

    // manageAd4 calls this only under the InsertUpdate sync type, so there the isMandatory
    // alternative never changes the outcome.
    if ( (condition) &&
        (ldapData.getSyncType().equalsIgnoreCase("InsertUpdate") || ldapData.isMandatory())) {
      return true;
    }

    return false;
  }

  public void manageAd4(String password, Nominativo n, String utente) throws SQLException,
      NamingException,
      CommunicationException, AuthenticationException {

    // Unless the password case is "any", the password is uppercased before encryption. For
    // example, "Secret" is stored as the crypt of "SECRET".
    if (!queries.getPwdCase().equalsIgnoreCase("any")) {
      password = password.toUpperCase();
    }

    // Encrypted once and reused both for the insert and for the password update further down.
    String pwd = wu.cryptPasswd(password);

    if (ldapData.getSyncType().equalsIgnoreCase("insertupdate")) {
      log.debug(n.getNominativoSenzapici() + " " + "SyncType: InsertUpdate");

      if (theUserHasToBeInserted(ldapData, n)) { //se l'utente va inserito in ad4:
        log.debug(n.getNominativoSenzapici() + ": " + "Nessun utente in AD4, inserimento");
        // Se la password non viene salvata su AD4, l'utente viene inserito senza password
        if (!ldapData.getMainServer().isSavePassword()) {
          // The user is created without a password. The update at the end is also skipped, because
          // it depends on the same flag.
          pwd = null;
        }

        String utenteDaInserire = null;
        // The name to insert is the full login with CreaConDominio, otherwise the domain-free
        // user, or the nominativo as given when there is no domain.
        if (ldapData.isCreaConDominio()) {
          //inserimento con l'utente completo
          utenteDaInserire = n.getCompleteLogin();
        }
        else { //creazione senza dominio
          if (n.containsDomainName()) { //Controllo se contiene riferimenti al dominio
            //inserimento senza dominio
            utenteDaInserire = n.getUser();
          }
          else { //l'utente non contiene riferimenti al dominio
            utenteDaInserire = n.getNominativo();
          }
        }

        // Utente is replaced by the value insertUser returns, and that value is used for GR_LDAP,
        // the group mapping and the default groups.
        utente = wu.insertUser(utenteDaInserire, pwd);
        insertInGR_LDAP(utente);

        manageGroups(n, utente, n.getUserName());
        log.debug(n.getNominativoSenzapici() + ": " + "Inserito " +
            "nominativo " + n.getNominativoSenzapici() +
            " per utente " + utente);
      }

      log.debug(n.getNominativoSenzapici() + ": " +
          "Inserimento utente nei gruppi di appartenenza...");
      String[] insertGroups = ldapData.getDefaultInsertGroups();
      log.debug(n.getNominativoSenzapici() + ": " + "Ottenuti i gruppi:");

      if (insertGroups != null) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < insertGroups.length; i++) {
          sb.append(insertGroups[i]).append(" ");
        }
        String s = sb.toString();
        // This limit affects only the log text. A 2500-character list is logged as its first 1999
        // characters.
        if (s.length() >= 2000) {
          s = s.substring(0, 1999);
        }

        log.debug(n.getNominativoSenzapici() + ": " +
            "Gruppi di Appartenenza per utente: " + s);
      }
      else {
        log.debug(n.getNominativoSenzapici() + ": " +
            "Attenzione, Gruppi Nulli!"); //Se non esistono gruppi
      }

      // Runs for existing and newly inserted users alike, even when insertGroups is null.
      queries.insertUserInGroups(insertGroups, utente, true);
    }

    // Applied whatever the sync type. A return value of 1 from updatePassword is treated as one
    // updated row.
    if (ldapData.getMainServer().isSavePassword()) {

      if (wu.updatePassword(n.getNominativo(), pwd) == 1) {
        log.debug(n.getNominativoSenzapici() + ": " +
            "Password per utente " + n.getNominativo() + " aggiornata");
      }
      else {
        log.debug(n.getNominativoSenzapici() + ": " +
            "Password non aggiornata per utente " + n.getNominativo());
      }
    }
    else { //se non salva la password
      log.debug(n.getNominativoSenzapici() + ": " +
          "Password non sincronizzata su AD4 per utente " + n.getNominativo());
    }
  }

  private void insertInGR_LDAP(String utente) throws SQLException {
    // Membership in GR_LDAP is added only if that group already exists; otherwise a warning is
    // logged and the insert goes on without it.
    if (wu.groupExists(GR_LDAP)) {
      log.info("Inserimento utente nel gruppo GR_LDAP");
      queries.doInsert(utente, GR_LDAP);
    }
    else {
      log.warn("Attenzione, il gruppo GR_LDAP non esiste, l'utente non verrà inserito");
    }
  }

  /**
   * Se il LDAP non risponde viene fatto il tentativo di recupero
   * attraverso l'autenticazione su ad4, a meno che il login LDAP sia obbligatorio.
   *
   * @param n Nominativo
   * @param password password
   * @param e Exception
   * @return esito dell'autenticazione su ad4
   */
  private int ad4RecoveryLogin(Nominativo n, String password, Exception e) throws Exception {
    // Returns the AD4 result (0 or -1) or rethrows e unchanged.
    if (!ldapData.isMandatory()) {
      log.debug(n.getNominativoSenzapici() + ": " + e.getMessage() + ": login su ad4");
      return ad4Authenticate(n, password);
    }
    else { //Login Mandatory
      log.debug(n.getNominativoSenzapici() + ": " + e.getMessage());
      throw e;
    }

  }

  public int authenticate(X509Certificate[] certs) throws Exception {
    CertificateChain certChain = new CertificateChain(certs);
    // An invalid chain gives -1; otherwise the credential id is returned, so callers should not
    // expect 0 on success.
    if (!certChain.isValid()) {
      log.debug("Cert Chain Non valida!");
      return -1;
    }

    return getCredentialId(certs);
  }

  public int authorize(String userName, String module, String instance, int credentialId,
      String accessType) throws Exception {
    Nominativo n = new Nominativo(userName);

    // 1. Controllo Nominativo.
    if (userName == null) {
      log.debug("username nullo, autorizzazione negata");
      return -1;
    }
    // Prendo l'utente che ha il nominativo indicato.
    String utente = getUtente(n.getNominativo()); //devo passare il nominativo di default

    log.debug("Autorizzazione utente " + utente +
        " (nominativo: " + n.getNominativoSenzapici() + ")");

    // 2. Controllo diritti di accesso
    // Ritorna false se NON esistono i diritti.
    if (!queries.hasAccessRights(utente, module, instance)) {
      log.debug("Nessun diritto di accesso, autorizzazione negata");
      return -1;
    }

    // 3. Controllo time out e numero accessi, nel caso li rinnova.
    if (accesso.checkAccesso(utente, module, instance) != 0) {
      return -1;
    }

    // 4. Controllo credential.
    // Controllo se esiste una credential_id associata al servizio.
    if (queries.levelExists(module, instance)) {
      log.debug("Esiste livello di sicurezza associato al servizio, " +
          "controllo credenziali associate al livello");
      if (!queries.credentialExists(utente, module, instance, credentialId)) {
        log.debug("Credenziali insufficienti, accesso negato");
        return -1;
      }
    }

    // 5. Registra accesso
    int retval = accesso.registraAccesso(accessType, instance, module, utente,
        "Accesso a risorsa Web", credentialId);

    // A non-negative value from registraAccesso is returned as is; any negative value becomes -1.
    if (retval >= 0) {
      return retval;
    }
    else {
      return -1;
    }
  }

  public int authorize(String userName, String module, String instance, int credentialId,
      int profile, String accessType) throws Exception {
    Nominativo n = new Nominativo(userName);

    String utente = getUtente(n.getNominativo());

    log.debug("Controllo corrispondenza tra ruolo e profilo");
    // The profile is checked first, then the full five-step authorize runs, which looks up utente
    // again.
    if (!queries.profileExists(utente, module, instance, profile)) {
      log.debug("Nessun profilo associato al ruolo, autorizzazione negata");
      return -1;
    }

    log.debug("Esiste profilo, controllo autorizzazioni...");
    return authorize(userName, module, instance, credentialId, accessType);
  }

  private int ad4Authenticate(Nominativo n, String password) throws SQLException {
    String nominativo = n.getNominativo();

    try {
      // Passwords longer than 40 characters skip wu.login and are tried only as a token.
      if ( (password.length() <= 40) && wu.login(nominativo, password)) {
        log.debug("username/password corretti, login avvenuto...");
        return 0;
      }
      else {
        log.debug("Autenticazione fallita, password errata: si prova con token");
        // Same-user token rule as the password login; a failed token falls through to record the
        // failed access.
        if (isTokenOf(password, n)) {
          return 0;
        }

        String utente = wu.getUtente(n); //utente ad4

        if (utente != null) {
          accesso.registraAccesso("WPW", "SI4AU", "SI4AU", utente,
              "Autenticazione fallita: password errata.", -1);
        }
        return -1;
      }
    }
    catch (SQLException e) {
      // Error 20999 is treated as a failure inside AD4 encryption and gives -1; any other SQL
      // error propagates.
      if (e.getErrorCode() == 20999) {
        log.error("Errore su ad4.crypt: " + e.getMessage());
        return -1;
      }
      else {
        throw e;
      }
    }
  }

  /**In questo metodo viene chiamato groupUtility quando l'utente c'è in ad4*/
  private void manageGroups(Nominativo n, String utente, String userName) throws NamingException,
      SQLException {
    // Built before the mapping check, so it is created even when no mapping follows.
    Group groupUtility = new Group(ldapData.getAd4GroupsIntoLDAP(),
        ldapData.getLdapGroupsIntoAd4(), con);

    if (ldapData.getAuthorizationMapping() == null) {
      return;
    }

    // Mapping runs only when the setting is "yes" in any case and a user exists under the
    // nominativo.
    if (ldapData.getAuthorizationMapping().equalsIgnoreCase("yes") &&
        wu.userExists(n.getNominativo())) {
      log.debug(n.getNominativoSenzapici() + ": " + "Authorization mapping: yes");
      if (!ldapData.isOnlyOneLDAPServer()) {
        // Every configured server is mapped, not only the one that authenticated the user.
        for (int i = 0; i < ldapServers.length; i++) {
          mapGroupData(ldapServers[i], n, utente, userName, groupUtility);
        }
      }
      else {
        mapGroupData(ldapData.getMainServer(), n, utente, userName, groupUtility);
      }

    }
    else {
      log.debug("getAuthorizationMapping " + ldapData.getAuthorizationMapping());
      // Logs only the two values that decided to skip the mapping.
      log.debug("userExists " + wu.userExists(n.getNominativo()));
    }
  }

  private void mapGroupData(LDAPServer server, Nominativo n, String utente, String userName,
      Group groupUtility) throws
      NamingException, SQLException, CommunicationException, AuthenticationException {
    LDAPLogin ldl = new LDAPLogin(server, con);
    // The DN is looked up from the raw userName, not from the parsed nominativo.
    String dn = ldl.getDistinguishedName(server, userName);
    log.debug("Mappatura gruppi per il server: " + server);
    // Groups are added first and stale memberships removed second, both keyed by the same DN.
    groupUtility.insertUserInGroups(server, n, utente, dn);
    groupUtility.deleteUserFromGroups(dn, n, utente, ldl, queries);
  }

  public String getUtente(String nominativo) throws SQLException {
    // Wraps the string in a Nominativo so it resolves to an AD4 user the same way as the login
    // paths do.
    return wu.getUtente(new Nominativo(nominativo));
  }
}
