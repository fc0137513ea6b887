#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it on 127.0.0.1:5432
# and creates the database and user "coretest" (password "coretest") that the tests, the
# shipped conf/root.conf and the notifier use. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
  if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
  fi
  read -r version cluster _ < <(pg_lsclusters -h | head -1)
  pg_ctlcluster "$version" "$cluster" start
fi
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done

as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(as_postgres "select 1 from pg_roles where rolname = 'coretest'")" = 1 ] ||
  as_postgres "create user coretest password 'coretest'"
[ "$(as_postgres "select 1 from pg_database where datname = 'coretest'")" = 1 ] ||
  as_postgres "create database coretest owner coretest"
PGPASSWORD=coretest psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U coretest coretest \
  -f src/main/resources/mellano/core/schema-postgresql.sql
