#!/usr/bin/env bash
# Makes the TLS material of the stand-in backend (VodApiServer.java) into DIR, if missing:
#   DIR/server.p12      self-signed RSA 2048 key + certificate, CN=localhost, SAN dns:localhost,ip:127.0.0.1,
#                       valid 3650 days (the server's keystore: -Dvod.keystore=DIR/server.p12)
#   DIR/truststore.p12  that certificate alone, for clients (tests) that must trust the server
#   DIR/server.pem      the same certificate as PEM (e.g. curl --cacert DIR/server.pem)
# Store password: changeit. Generated at build/test time; nothing of it is committed.
# Usage: bash stubs/backend/make-cert.sh DIR
set -euo pipefail
DIR="${1:?usage: make-cert.sh DIR}"
PASS=changeit
ALIAS=vodapi
mkdir -p "$DIR"
if [ ! -f "$DIR/server.p12" ]; then
  rm -f "$DIR/truststore.p12" "$DIR/server.pem"
  keytool -genkeypair -alias "$ALIAS" -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$DIR/server.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
fi
if [ ! -f "$DIR/server.pem" ]; then
  keytool -exportcert -rfc -alias "$ALIAS" -keystore "$DIR/server.p12" -storetype PKCS12 \
    -storepass "$PASS" -file "$DIR/server.pem" >/dev/null 2>&1
fi
if [ ! -f "$DIR/truststore.p12" ]; then
  keytool -importcert -noprompt -alias "$ALIAS" -file "$DIR/server.pem" \
    -storetype PKCS12 -keystore "$DIR/truststore.p12" -storepass "$PASS" >/dev/null 2>&1
fi
