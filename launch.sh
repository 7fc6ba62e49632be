#!/bin/sh
# Starts the app under Robolectric as a phone would (launcher/Launcher.kt); standard input acts as
# the page. Arguments go to the JVM, e.g. -Dlaunch.seconds=60.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.cp </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.security.properties=stubs/keystore.security \
  -Djavax.net.ssl.trustStore=target/stub-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit "$@" \
  -cp target/test-classes:target/classes:$(cat target/test.cp) org.junit.runner.JUnitCore launcher.Launcher
