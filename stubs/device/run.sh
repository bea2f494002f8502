#!/usr/bin/env bash
# Starts the phone stand-in (Device.kt): builds the app, starts the internet stand-in, then runs
# the app under Robolectric, reading commands from standard input. Usage: bash stubs/device/run.sh
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test-compile -DskipInternet=true >&2
bash stubs/internet/start.sh target/internet >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=target/internet/hosts \
  -Djavax.net.ssl.trustStore=target/internet/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/internet/classpath.txt)" app.pulso.device.DeviceKt
