#!/usr/bin/env bash
# Starts the phone stand-in (Device.kt): builds the app, starts the internet stand-in, then runs
# the app under Robolectric, reading commands from standard input. Usage: bash stubs/device/run.sh
# (INTERNET_DIR: where the stand-in's certificate and hosts file go; target/internet by default)
set -euo pipefail
cd "$(dirname "$0")/../.."
NET=${INTERNET_DIR:-target/internet}
mvn -B -q test-compile -DskipInternet=true >&2
bash stubs/internet/start.sh "$NET" >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file="$NET/hosts" \
  -Djavax.net.ssl.trustStore="$NET/trust.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat "$NET/classpath.txt")" app.pulso.device.DeviceKt
