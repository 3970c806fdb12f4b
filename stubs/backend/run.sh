#!/bin/bash
# Starts the backend stand-in (BackendServer.java, not the real backend) on 127.0.0.1:443 (or the port given),
# from the project root, with no build: Java's single-file launcher plus Gson from ~/.m2.
# Point a JVM at it with -Djdk.net.hosts.file=target/certs/hosts -Djavax.net.ssl.trustStore=target/certs/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit; or try it with curl --cacert target/certs/backend.cer --resolve <host>:443:127.0.0.1
cd "$(dirname "$0")/../.."
build/certs.sh target
exec java -cp "$HOME/.m2/repository/com/google/code/gson/gson/2.8.6/gson-2.8.6.jar" \
  stubs/backend/java/stubs/backend/BackendServer.java --port "${1:-443}" --data stubs/backend/data.json --keystore target/certs/backend.p12 --address "${STANDIN_ADDRESS:-127.0.0.1}"
