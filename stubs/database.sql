-- Stand-in for the Oracle database that holds the user database (not the real one): the tables
-- and routines that src/main/resources/query.properties and the library's own SQL use, in their
-- plainest working form, for MariaDB in sql_mode ORACLE. Errors raise Oracle's numbers through
-- MYSQL_ERRNO, which the JDBC driver hands back as getErrorCode().
SET sql_mode = 'ORACLE';

DROP VIEW IF EXISTS diritti_effettivi;
DROP TABLE IF EXISTS registro, utenti, gruppi, utenti_gruppo, moduli, diritti_accesso, profili,
  livelli, credenziali, soggetti, accessi, richieste;
DROP SEQUENCE IF EXISTS utenti_seq;

CREATE TABLE registro (chiave VARCHAR2(512) NOT NULL, stringa VARCHAR2(100) NOT NULL,
  valore VARCHAR2(2000), commento VARCHAR2(2000), PRIMARY KEY (chiave, stringa));

-- note holds marks such as 'Autenticazione=LDAP'; stato: U in use, S suspended, P password to change
CREATE SEQUENCE utenti_seq START WITH 1000;
CREATE TABLE utenti (utente VARCHAR2(8) PRIMARY KEY, nominativo VARCHAR2(40) NOT NULL UNIQUE,
  password VARCHAR2(100), note VARCHAR2(2000), stato VARCHAR2(1) DEFAULT 'U' NOT NULL,
  ultimo_login DATE);
CREATE TABLE gruppi (gruppo VARCHAR2(40) PRIMARY KEY);
CREATE TABLE utenti_gruppo (utente VARCHAR2(8) NOT NULL, gruppo VARCHAR2(40) NOT NULL,
  PRIMARY KEY (utente, gruppo));

-- a right belongs to a user or to a group; ldap = 'SI' when the group is managed through LDAP
CREATE TABLE moduli (modulo VARCHAR2(40) PRIMARY KEY, progetto VARCHAR2(40) NOT NULL);
CREATE TABLE diritti_accesso (utente VARCHAR2(40) NOT NULL, modulo VARCHAR2(40) NOT NULL,
  istanza VARCHAR2(40) NOT NULL, ldap VARCHAR2(2) DEFAULT 'NO' NOT NULL,
  PRIMARY KEY (utente, modulo, istanza));
CREATE VIEW diritti_effettivi AS
  SELECT utente, modulo, istanza FROM diritti_accesso
  UNION SELECT ug.utente, d.modulo, d.istanza FROM utenti_gruppo ug, diritti_accesso d
  WHERE d.utente = ug.gruppo;
CREATE TABLE profili (utente VARCHAR2(8) NOT NULL, modulo VARCHAR2(40) NOT NULL,
  istanza VARCHAR2(40) NOT NULL, profilo NUMBER(10) NOT NULL);
-- the security level of a module and instance; a credential of at least that level meets it
CREATE TABLE livelli (modulo VARCHAR2(40) NOT NULL, istanza VARCHAR2(40) NOT NULL,
  livello NUMBER(10) NOT NULL, PRIMARY KEY (modulo, istanza));
CREATE TABLE credenziali (id_credenziale NUMBER(10) PRIMARY KEY, utente VARCHAR2(8) NOT NULL,
  soggetto VARCHAR2(1000), emittente VARCHAR2(1000), certificato BLOB,
  livello NUMBER(10) DEFAULT 0 NOT NULL);

CREATE TABLE soggetti (ni INT AUTO_INCREMENT PRIMARY KEY, codice_fiscale VARCHAR2(16),
  cognome VARCHAR2(100), nome VARCHAR2(100), email VARCHAR2(200), utente VARCHAR2(8));

CREATE TABLE accessi (id INT AUTO_INCREMENT PRIMARY KEY, sessione NUMBER(20),
  esito VARCHAR2(10), istanza VARCHAR2(40), modulo VARCHAR2(40), utente VARCHAR2(8),
  note VARCHAR2(2000), credenziale NUMBER(10), data DATE DEFAULT SYSDATE);
CREATE TABLE richieste (id INT AUTO_INCREMENT PRIMARY KEY, utente VARCHAR2(8),
  note VARCHAR2(2000), modulo VARCHAR2(40), istanza VARCHAR2(40), stato VARCHAR2(1));

DELIMITER $$

-- the stored form of a password, upper-cased first unless registro PRODUCTS/AUTHENTICATION
-- PwdCase is 'any', as the library saves it; error 20999 when the user is unknown
CREATE OR REPLACE FUNCTION CRYPT(p_nominativo VARCHAR2, p_password VARCHAR2) RETURN VARCHAR2 AS
  n NUMBER;
  v_case VARCHAR2(2000);
BEGIN
  SELECT COUNT(*) INTO n FROM utenti WHERE nominativo = p_nominativo;
  IF n = 0 THEN
    SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = 20999, MESSAGE_TEXT = 'utente sconosciuto';
  END IF;
  SELECT MAX(valore) INTO v_case FROM registro
  WHERE chiave = 'PRODUCTS/AUTHENTICATION' AND stringa = 'PwdCase';
  IF v_case IS NULL OR LOWER(v_case) <> 'any' THEN
    RETURN SHA2(UPPER(p_password), 256);
  END IF;
  RETURN SHA2(p_password, 256);
END;
$$

CREATE OR REPLACE PROCEDURE CRYPT_PASSWORD(p_password IN OUT VARCHAR2(4000)) AS
BEGIN
  p_password := SHA2(p_password, 256);
END;
$$

CREATE OR REPLACE PROCEDURE LOGIN_SETUP(p_nominativo VARCHAR2) AS
BEGIN
  UPDATE utenti SET ultimo_login = SYSDATE WHERE nominativo = p_nominativo;
END;
$$

-- a suspended user is refused (20900); one who must change his password is warned (20001)
CREATE OR REPLACE PROCEDURE CHECK_ACCESSO(p_progetto VARCHAR2, p_istanza VARCHAR2,
  p_modulo VARCHAR2, p_utente VARCHAR2) AS
  v_stato VARCHAR2(1);
BEGIN
  SELECT stato INTO v_stato FROM utenti WHERE utente = p_utente;
  IF v_stato = 'S' THEN
    SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = 20900, MESSAGE_TEXT = 'utente sospeso';
  ELSIF v_stato = 'P' THEN
    SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = 20001, MESSAGE_TEXT = 'password da cambiare';
  END IF;
END;
$$

CREATE OR REPLACE PROCEDURE REGISTRA_ACCESSO(p_id OUT NUMBER, p_sessione NUMBER,
  p_esito VARCHAR2, p_istanza VARCHAR2, p_modulo VARCHAR2, p_utente VARCHAR2, p_note VARCHAR2,
  p_credenziale NUMBER) AS
BEGIN
  INSERT INTO accessi (sessione, esito, istanza, modulo, utente, note, credenziale)
  VALUES (p_sessione, p_esito, p_istanza, p_modulo, p_utente, p_note, p_credenziale);
  p_id := LAST_INSERT_ID();
END;
$$

-- of the effective rights of a group only p_ldap ('SI' when managed through LDAP) is given here
CREATE OR REPLACE PROCEDURE GET_CAAC_EFFETTIVE(p_tipo IN OUT VARCHAR2(1), p_progetto VARCHAR2,
  p_istanza VARCHAR2, p_modulo VARCHAR2, p_gruppo VARCHAR2, p6 IN OUT VARCHAR2(100),
  p7 IN OUT VARCHAR2(100), p8 IN OUT VARCHAR2(100), p9 IN OUT NUMBER, p10 IN OUT NUMBER,
  p11 IN OUT NUMBER, p12 IN OUT NUMBER, p13 IN OUT VARCHAR2(100), p_ldap IN OUT VARCHAR2(2),
  p15 IN OUT NUMBER, p16 IN OUT VARCHAR2(100)) AS
BEGIN
  SELECT MAX(d.ldap) INTO p_ldap FROM diritti_accesso d, moduli m
  WHERE d.utente = p_gruppo AND d.modulo = p_modulo AND d.istanza = p_istanza
    AND m.modulo = d.modulo AND m.progetto = p_progetto;
END;
$$

-- 1 when the user, himself or through one of his groups, has a right on module and instance
CREATE OR REPLACE FUNCTION DIRITTO_ACCESSO3(p_utente VARCHAR2, p_modulo VARCHAR2,
  p_istanza VARCHAR2) RETURN NUMBER AS
  n NUMBER;
BEGIN
  SELECT COUNT(*) INTO n FROM diritti_effettivi
  WHERE utente = p_utente AND modulo = p_modulo AND istanza = p_istanza;
  RETURN LEAST(n, 1);
END;
$$

-- the newer version takes a fourth value ('NO' from the library), which this stand-in does not read
CREATE OR REPLACE FUNCTION DIRITTO_ACCESSO(p_utente VARCHAR2, p_modulo VARCHAR2,
  p_istanza VARCHAR2, p_opzione VARCHAR2) RETURN NUMBER AS
BEGIN
  RETURN DIRITTO_ACCESSO3(p_utente, p_modulo, p_istanza);
END;
$$

CREATE OR REPLACE PROCEDURE REGISTRA_RICHIESTA(p_richiesta IN OUT VARCHAR2(20),
  p_utente VARCHAR2, p_note VARCHAR2, p_modulo VARCHAR2, p_istanza VARCHAR2) AS
BEGIN
  INSERT INTO richieste (utente, note, modulo, istanza, stato)
  VALUES (p_utente, p_note, p_modulo, p_istanza, 'R');
  p_richiesta := LAST_INSERT_ID();
END;
$$

-- mode 'A' grants the request: the user gets the right on its module and instance
CREATE OR REPLACE PROCEDURE GESTISCI_RICHIESTA(p_richiesta VARCHAR2, p_modo VARCHAR2) AS
BEGIN
  UPDATE richieste SET stato = p_modo WHERE id = p_richiesta;
  IF p_modo = 'A' THEN
    INSERT INTO diritti_accesso (utente, modulo, istanza)
    SELECT utente, modulo, istanza FROM richieste r WHERE id = p_richiesta AND NOT EXISTS
      (SELECT 1 FROM diritti_accesso d WHERE d.utente = r.utente AND d.modulo = r.modulo
       AND d.istanza = r.istanza);
  END IF;
END;
$$

-- mapping procedure of an LDAP login (registro <server key>/MAPPING/DATABASE, procedureName):
-- the subject of the tax code, created for the user of the nominativo when there is none
CREATE OR REPLACE PROCEDURE MAPPA_SOGGETTO(p_codice_fiscale VARCHAR2, p_nominativo VARCHAR2,
  p_password VARCHAR2, p_ni OUT NUMBER) AS
BEGIN
  SELECT MAX(ni) INTO p_ni FROM soggetti WHERE codice_fiscale = p_codice_fiscale;
  IF p_ni IS NULL THEN
    INSERT INTO soggetti (codice_fiscale, utente)
    SELECT p_codice_fiscale, MAX(utente) FROM utenti WHERE nominativo = UPPER(p_nominativo);
    p_ni := LAST_INSERT_ID();
  END IF;
END;
$$

-- SSL procedure of a certificate login (registro PRODUCTS/SSLLOGIN, procedureName): the user of
-- the tax code, created with the tax code as nominativo when there is none
CREATE OR REPLACE PROCEDURE SSL_UTENTE(p_codice_fiscale VARCHAR2, p_nominativo OUT VARCHAR2,
  p_utente OUT VARCHAR2) AS
BEGIN
  SELECT MAX(u.nominativo), MAX(u.utente) INTO p_nominativo, p_utente FROM soggetti s, utenti u
  WHERE u.utente = s.utente AND s.codice_fiscale = p_codice_fiscale;
  IF p_utente IS NULL THEN
    p_utente := 'U' || NEXTVAL(utenti_seq);
    p_nominativo := p_codice_fiscale;
    INSERT INTO utenti (utente, nominativo) VALUES (p_utente, p_nominativo);
    UPDATE soggetti SET utente = p_utente WHERE codice_fiscale = p_codice_fiscale;
    IF SQL%ROWCOUNT = 0 THEN
      INSERT INTO soggetti (codice_fiscale, utente) VALUES (p_codice_fiscale, p_utente);
    END IF;
  END IF;
END;
$$

CREATE OR REPLACE PACKAGE SOGGETTO AS
  PROCEDURE INIT(p_ni NUMBER);
  PROCEDURE SET_EMAIL(p_email VARCHAR2);
END;
$$

CREATE OR REPLACE PACKAGE BODY SOGGETTO AS
  ni_corrente NUMBER;
  PROCEDURE INIT(p_ni NUMBER) AS
  BEGIN
    ni_corrente := p_ni;
  END;
  PROCEDURE SET_EMAIL(p_email VARCHAR2) AS
  BEGIN
    UPDATE soggetti SET email = p_email WHERE ni = ni_corrente;
  END;
END;
$$

DELIMITER ;
