#!/usr/bin/env bash
# Test build step: a key for the API server's host name, served by the tests' local server, and a
# trust store that trusts it (the tests' JVM settings point at both).
set -euo pipefail
d=${1:-target}/test-tls
[ -f "$d/trust.p12" ] && exit 0
mkdir -p "$d"
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
  -ext SAN=dns:api.service.example -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias api -keystore "$d/server.p12" -storepass changeit -file "$d/api.cer"
keytool -importcert -noprompt -alias api -file "$d/api.cer" -keystore "$d/trust.p12" -storetype PKCS12 \
  -storepass changeit
