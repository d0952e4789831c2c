#!/usr/bin/env bash
# Installs (when missing) and starts PostgreSQL, with the connector's role and its databases (the connector's and its tests').
set -euo pipefail
if ! command -v pg_ctlcluster >/dev/null || ! pg_lsclusters -h 2>/dev/null | grep -q .; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
read -r version cluster _ < <(pg_lsclusters -h | head -n 1)
if ! pg_lsclusters -h | grep -q online; then
  # a socket lock left by a server that is no longer running would stop the start
  rm -f /var/run/postgresql/.s.PGSQL.*.lock
  pg_ctlcluster "$version" "$cluster" start
fi
psql_as_postgres() { su postgres -c "psql -qtAc \"$1\""; }
[ "$(psql_as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'geotab'")" = 1 ] ||
  psql_as_postgres "CREATE ROLE geotab LOGIN PASSWORD 'geotab'"
# geotab_connector for the connector, geotab_connector_test for its tests
for database in geotab_connector geotab_connector_test; do
  [ "$(psql_as_postgres "SELECT 1 FROM pg_database WHERE datname = '$database'")" = 1 ] ||
    su postgres -c "createdb -O geotab $database"
done
