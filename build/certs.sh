#!/bin/bash
# Makes, once, what lets the JVM reach the backend stand-in (stubs/backend) by the code's own URLs:
# <target>/certs/hosts (every backend host name of the code -> $STANDIN_ADDRESS, default 127.0.0.1, for -Djdk.net.hosts.file),
# a self-signed certificate for all of them (backend.p12, the stand-in's key) and a truststore holding it
# (truststore.p12). Password: changeit. Usage: build/certs.sh <target dir>
set -e
out="${1:-target}/certs"
[ -f "$out/truststore.p12" ] && [ -f "$out/hosts" ] && exit 0
hosts="api.example api.wallet-service.example vending.walletservice.example api.vending-service.example
 vending.backend.example backend.example vending.payments.example api.payments.example vending.example payments.example
 registration-service.example api.machines.example api.vendor.example staging.backend.example api.wallet-backend.example
 machines.lookup-service.example"
mkdir -p "$out"
rm -f "$out/backend.p12" "$out/truststore.p12" "$out/backend.cer"
san=$(printf 'dns:%s,' $hosts)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" \
  -ext "SAN=${san%,}" -keystore "$out/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -rfc -alias backend -keystore "$out/backend.p12" -storepass changeit -file "$out/backend.cer" 2>/dev/null
keytool -importcert -noprompt -alias backend -file "$out/backend.cer" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit 2>/dev/null
printf "127.0.0.1 localhost\n%s %s\n" "${STANDIN_ADDRESS:-127.0.0.1}" "$(echo $hosts)" > "$out/hosts"
