#!/usr/bin/env bash
# Runs one example: "auth" (against the Auth Service stand-in, started and stopped here) or "scrutiny".
set -euo pipefail
cd "$(dirname "$0")/.."
# The classpaths name the project's modules in the local Maven repository: install them first.
if [ ! -f examples/target/examples-1.0.0-SNAPSHOT.jar ] || [ ! -f stubs/target/stubs-1.0.0-SNAPSHOT.jar ] ||
   [ ! -f examples/target/classpath ] || [ ! -f stubs/target/classpath ]; then
  mvn -B -q install -DskipTests
  mvn -B -q -pl examples,stubs dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath
fi
CP="examples/target/examples-1.0.0-SNAPSHOT.jar:stubs/target/stubs-1.0.0-SNAPSHOT.jar:$(cat examples/target/classpath):$(cat stubs/target/classpath)"
case "${1:-}" in
  auth)
    port=${AUTH_STUB_PORT:-8091}
    java -cp "$CP" com.jalrebex.stubs.AuthServiceStub "$port" & stub=$!
    trap 'kill $stub 2>/dev/null || true' EXIT
    until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do sleep 0.2; done
    java -cp "$CP" com.jalrebex.examples.AuthClientExample "http://localhost:$port" ;;
  scrutiny)
    java ${SCRUTINY_OPTS:-} -cp "$CP" com.jalrebex.examples.ScrutinyExample ;;
  *) echo "usage: examples/run.sh auth|scrutiny" >&2; exit 2 ;;
esac
