#!/usr/bin/env bash
# Starts the Geotab connector with everything it needs on this machine: PostgreSQL, the Auth Service
# stand-in and the Geotab API stand-in (both in stubs/). Ctrl-C stops what this script started.
# Ports: AUTH_STUB_PORT (8081), GEOTAB_STUB_PORT (8443), PORT (8080, the connector).
set -euo pipefail
cd "$(dirname "$0")"

AUTH_STUB_PORT=${AUTH_STUB_PORT:-8081}
GEOTAB_STUB_PORT=${GEOTAB_STUB_PORT:-8443}
PORT=${PORT:-8080}
STORE_PASSWORD=changeit
WORK=target/run
mkdir -p "$WORK"

# The stand-ins' classpath names the project's modules in the local Maven repository: install them first.
if [ ! -f 002_geotab/target/geotab-connector-1.0.0-SNAPSHOT.jar ] || [ ! -f stubs/target/stubs-1.0.0-SNAPSHOT.jar ] ||
   [ ! -f "$WORK/stubs.classpath" ]; then
  mvn -B -q install -DskipTests
  mvn -B -q -pl stubs dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$PWD/$WORK/stubs.classpath"
fi

bash .ci/postgres.sh

# A self-signed certificate for the Geotab stand-in, and a trust store holding it for the connector.
if [ ! -f "$WORK/truststore.p12" ]; then
  rm -f "$WORK/geotab-stub.p12"
  keytool -genkeypair -alias geotab -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
    -ext SAN=dns:localhost -keystore "$WORK/geotab-stub.p12" -storetype PKCS12 -storepass "$STORE_PASSWORD" >/dev/null 2>&1
  keytool -exportcert -rfc -alias geotab -keystore "$WORK/geotab-stub.p12" -storepass "$STORE_PASSWORD" -file "$WORK/geotab-stub.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias geotab -file "$WORK/geotab-stub.pem" -keystore "$WORK/truststore.p12" \
    -storetype PKCS12 -storepass "$STORE_PASSWORD" >/dev/null 2>&1
fi

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true; wait 2>/dev/null || true' EXIT INT TERM

STUBS_CP="stubs/target/stubs-1.0.0-SNAPSHOT.jar:$(cat "$WORK/stubs.classpath")"
java -cp "$STUBS_CP" com.jalrebex.stubs.AuthServiceStub "$AUTH_STUB_PORT" & pids+=($!)
java -cp "$STUBS_CP" com.jalrebex.stubs.GeotabApiStub "$GEOTAB_STUB_PORT" "$WORK/geotab-stub.p12" "$STORE_PASSWORD" & pids+=($!)

PORT=$PORT \
AUTH_SERVICE_HOST=http://localhost:$AUTH_STUB_PORT \
GEOTAB_HOST=https://localhost:$GEOTAB_STUB_PORT/apiv1 \
PASSWORD_KEY=${PASSWORD_KEY:-local-password-key} \
SUPPORT_ACCOUNT=${SUPPORT_ACCOUNT:-support} \
GEOTAB_ADMIN_USERNAME=${GEOTAB_ADMIN_USERNAME:-connector-admin@company.example} \
GEOTAB_ADMIN_PASSWORD=${GEOTAB_ADMIN_PASSWORD:-admin-password} \
DO_ALLOW_IMPERSONATION=${DO_ALLOW_IMPERSONATION:-true} \
java -Djavax.net.ssl.trustStore="$WORK/truststore.p12" -Djavax.net.ssl.trustStorePassword="$STORE_PASSWORD" \
  -Djavax.net.ssl.trustStoreType=PKCS12 -jar 002_geotab/target/geotab-connector-1.0.0-SNAPSHOT.jar & pids+=($!)

until curl -s "http://localhost:$PORT/actuator/health" >/dev/null; do
  kill -0 "${pids[2]}" 2>/dev/null || { echo "the connector did not start" >&2; exit 1; }
  sleep 1
done
cat <<EOF

Geotab connector:          http://localhost:$PORT   (health: http://localhost:$PORT/actuator/health)
Auth Service stand-in:     http://localhost:$AUTH_STUB_PORT
Geotab API stand-in:       https://localhost:$GEOTAB_STUB_PORT/apiv1

A token from the Auth Service stand-in (the user and tenant are made when new):
  curl -s -X POST http://localhost:$AUTH_STUB_PORT/v1/token -H 'Content-Type: application/json' \\
       -d '{"userCode":"alice","tenantCode":"acme"}'

Ctrl-C stops everything.
EOF
wait
