#!/usr/bin/env bash
# Brings up the stand-in for the Oracle user database: MariaDB (Debian's mariadb-server) in
# sql_mode ORACLE, with database and user "login" (password "login") on localhost and the
# tables and routines of stubs/database.sql, loaded anew on every run.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
  apt-get install -y mariadb-server || { apt-get update && apt-get install -y mariadb-server; }
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "SET GLOBAL sql_mode = 'ORACLE';
  CREATE DATABASE IF NOT EXISTS login;
  CREATE USER IF NOT EXISTS 'login'@'localhost' IDENTIFIED BY 'login';
  GRANT ALL ON login.* TO 'login'@'localhost';"
mariadb login < database.sql
