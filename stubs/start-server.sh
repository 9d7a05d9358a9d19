#!/usr/bin/env bash
# Starts the stub server (stubs/server/StubServer.java) that stands in for the publisher's file
# hosts and Google's Places / Geocoding web services: HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443.
# Makes its self-signed certificate (keystore and the tests' trust store) with keytool when missing,
# compiles the server into target/stub-server/classes, starts it in the background and waits until
# it answers. Does nothing when it is already running. Log: target/stub-server/server.log.
# Stop it with stubs/stop-server.sh.
#
# JVM options the tests need (surefire argLine), paths relative to the project root:
#   -Djdk.net.hosts.file=${project.basedir}/stubs/server/hosts
#   -Djavax.net.ssl.trustStore=${project.basedir}/target/stub-server/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
STATE=$ROOT/target/stub-server
PW=changeit
PIDFILE=$STATE/server.pid

answers() {
	(exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null
}
running() {
	[ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null
}

if ! running && answers; then
	# our server whose pid file went (e.g. with target/): adopt it by the pid listening on :80
	PID=$(ss -ltnpH 'sport = :80' 2>/dev/null | grep -o 'pid=[0-9]*' | head -1 | cut -d= -f2 || true)
	if [ -n "$PID" ] && tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q "StubServer $ROOT "; then
		mkdir -p "$STATE"
		echo "$PID" >"$PIDFILE"
	fi
fi
if running && [ -f "$STATE/truststore.p12" ] && answers; then
	echo "stub server already running (pid $(cat "$PIDFILE"))"
	exit 0
fi
if running; then
	# running without its stores (e.g. after a clean): start afresh with a new certificate
	"$ROOT/stubs/stop-server.sh"
fi
if answers; then
	echo "ports 80/443 on 127.0.0.1 are taken by another process" >&2
	exit 1
fi

mkdir -p "$STATE"
if [ ! -f "$STATE/keystore.p12" ] || [ ! -f "$STATE/truststore.p12" ]; then
	rm -f "$STATE/keystore.p12" "$STATE/truststore.p12" "$STATE/stub.crt"
	SAN=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$ROOT/stubs/server/hosts")ip:127.0.0.1
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-server" \
		-ext "SAN=$SAN" -storetype PKCS12 -keystore "$STATE/keystore.p12" -storepass "$PW" -keypass "$PW" >/dev/null 2>&1
	keytool -exportcert -rfc -alias stub -keystore "$STATE/keystore.p12" -storepass "$PW" -file "$STATE/stub.crt" >/dev/null 2>&1
	keytool -importcert -noprompt -alias stub -file "$STATE/stub.crt" -storetype PKCS12 \
		-keystore "$STATE/truststore.p12" -storepass "$PW" >/dev/null 2>&1
fi

SRC=$ROOT/stubs/server/StubServer.java
if [ ! -f "$STATE/classes/StubServer.class" ] || [ "$SRC" -nt "$STATE/classes/StubServer.class" ]; then
	rm -rf "$STATE/classes"
	javac -nowarn -d "$STATE/classes" "$SRC"
fi

setsid nohup java -Djava.awt.headless=true -cp "$STATE/classes" StubServer "$ROOT" "$STATE/keystore.p12" "$PW" \
	>"$STATE/server.log" 2>&1 </dev/null &
echo $! >"$PIDFILE"

for _ in $(seq 1 100); do
	if answers; then
		echo "stub server running (pid $(cat "$PIDFILE")); JVM options for the tests:"
		echo "  -Djdk.net.hosts.file=$ROOT/stubs/server/hosts -Djavax.net.ssl.trustStore=$STATE/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PW"
		exit 0
	fi
	if ! running; then
		break
	fi
	sleep 0.2
done
echo "stub server did not start; see $STATE/server.log" >&2
cat "$STATE/server.log" >&2
exit 1
