#!/usr/bin/env bash
# Stops the stub server (stubs/server/StubServer.java) started by stubs/start-server.sh, by the
# process id that script recorded in target/stub-server/server.pid.
set -u

PIDFILE=$(cd "$(dirname "$0")/.." && pwd)/target/stub-server/server.pid
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
	PID=$(cat "$PIDFILE")
	kill "$PID"
	for _ in $(seq 1 50); do
		kill -0 "$PID" 2>/dev/null || break
		sleep 0.1
	done
	echo "stub server stopped (pid $PID)"
else
	echo "stub server not running"
fi
rm -f "$PIDFILE"
