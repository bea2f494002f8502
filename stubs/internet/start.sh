#!/usr/bin/env bash
# Starts the internet stand-in (Internet.kt: one HTTPS server on 127.0.0.1:443 standing in for YouTube,
# its artwork and stream hosts, lrclib.net, open.spotify.com and auth.pulso.test). Usage: start.sh DIR
# Makes in DIR a self-signed certificate for every host (server.p12, server.pem), the trust store
# trust.p12 (password changeit) and the hosts file for -Djdk.net.hosts.file, then starts the server
# unless the same build already answers. The class path is $INTERNET_CP if set, else the project's
# test class path (target/test-classes, target/classes and the test-scope dependencies).
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: start.sh DIR" >&2; exit 2; }
mkdir -p "$1"; DIR=$(cd "$1" && pwd)
HERE=$(cd "$(dirname "$0")" && pwd); ROOT=$(cd "$HERE/../.." && pwd)
HOSTS=(www.youtube.com youtube.com m.youtube.com music.youtube.com i.ytimg.com yt3.ggpht.com
       rr1---sn-local.googlevideo.com lrclib.net open.spotify.com auth.pulso.test)
PASS=changeit
if [ ! -s "$DIR/server.p12" ]; then
  rm -f "$DIR/trust.p12" "$DIR/server.pem"
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Pulso internet stand-in" \
    -ext "SAN=$(printf 'dns:%s,' "${HOSTS[@]}")ip:127.0.0.1" -keystore "$DIR/server.p12" -storetype PKCS12 \
    -storepass $PASS -keypass $PASS
fi
if [ ! -s "$DIR/trust.p12" ] || [ ! -s "$DIR/server.pem" ]; then
  rm -f "$DIR/trust.p12"
  keytool -exportcert -rfc -alias stand-in -keystore "$DIR/server.p12" -storepass $PASS -file "$DIR/server.pem"
  keytool -importcert -noprompt -alias stand-in -file "$DIR/server.pem" -keystore "$DIR/trust.p12" -storetype PKCS12 -storepass $PASS
fi
{ echo "127.0.0.1 localhost $(hostname)"; printf '127.0.0.1 %s\n' "${HOSTS[@]}"; } > "$DIR/hosts"
BUILD=$(cat "$HERE"/*.kt "$HERE/catalog.yaml" "$DIR/server.pem" | sha256sum | cut -c1-16)

probe() { curl -s --max-time 3 --resolve auth.pulso.test:443:127.0.0.1 "$@" https://auth.pulso.test/__stand-in 2>/dev/null || true; }
current() { [[ "$(probe --cacert "$DIR/server.pem")" == *"\"build\":\"$BUILD\""* ]]; }
busy() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }

if busy; then
  if current; then echo "internet stand-in already up"; exit 0; fi
  # An older build of this stand-in (other code, data or certificate): stop it by the pid it reports.
  OLD=$(probe -k | sed -n 's/.*"stand_in":"pulso-internet".*"pid":\([0-9]*\).*/\1/p')
  [ -n "$OLD" ] || { echo "127.0.0.1:443 is taken by something that is not the stand-in" >&2; exit 1; }
  echo "replacing internet stand-in pid $OLD"
  kill "$OLD"
  for _ in $(seq 50); do busy || break; sleep 0.2; done
fi

if [ -n "${INTERNET_CP:-}" ]; then CP=$INTERNET_CP; else
  DEPS="$DIR/classpath.txt"
  if [ ! -s "$DEPS" ] || [ "$ROOT/pom.xml" -nt "$DEPS" ]; then
    (cd "$ROOT" && { mvn -B -o -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$DEPS" ||
                     mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$DEPS"; })
  fi
  CP="$ROOT/target/test-classes:$ROOT/target/classes:$(cat "$DEPS")"
fi
setsid nohup java -Djava.awt.headless=true -cp "$CP" pulso.internet.InternetKt "$DIR/server.p12" "$HERE/catalog.yaml" "$BUILD" \
  > "$DIR/server.log" 2>&1 < /dev/null &
echo $! > "$DIR/server.pid"
for _ in $(seq 150); do
  if current; then echo "internet stand-in up (pid $(cat "$DIR/server.pid"), log $DIR/server.log)"; exit 0; fi
  kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null || break
  sleep 0.2
done
echo "internet stand-in did not start; see $DIR/server.log" >&2
tail -20 "$DIR/server.log" >&2
exit 1
