#!/bin/bash
# Starts the app under Robolectric, its host here: builds it, starts the backend replacement on a
# free local port, opens the launcher screen and prints what the screens show, then stops.
set -e
cd "$(dirname "$0")"
bash test.sh -q -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=target/cert/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Dvod.keystore=target/cert/server.p12 \
  com.sellevik.vod.host.AppStart
