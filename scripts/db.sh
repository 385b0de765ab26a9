#!/bin/bash
# Installs MariaDB when missing, starts it, creates the database and its user and loads
# conf/schema.sql. Safe to run again: the schema only creates missing tables.
set -e
cd "$(dirname "$0")/.."
DB=${DB_NAME:-mellevex}
if ! command -v mariadbd >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
# dcmtk's storescu forwards studies (STORESCU), its storescp is the DICOM peer stand-in and it
# converts the DICOM media's files (stubs/utils/bin/convert); xorriso and zip pack their images
# (stubs/component/cd/createcd.sh). printrepTask.sh is linked into the runtime CASES_HOME.
for pkg in xorriso zip dcmtk:storescu; do
    command -v "${pkg#*:}" >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${pkg%%:*}" >/dev/null; }
done
mkdir -p var/component/cases && ln -sf "$PWD/stubs/component/cases/printrepTask.sh" var/component/cases/
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mariadbd-safe --user=mysql >/dev/null 2>&1 &)
    for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS $DB;
  CREATE USER IF NOT EXISTS 'mellevex'@'localhost' IDENTIFIED BY 'mellevex';
  CREATE USER IF NOT EXISTS 'mellevex'@'127.0.0.1' IDENTIFIED BY 'mellevex';
  GRANT ALL ON *.* TO 'mellevex'@'localhost'; GRANT ALL ON *.* TO 'mellevex'@'127.0.0.1';"
mariadb "$DB" < conf/schema.sql
