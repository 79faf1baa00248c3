#!/usr/bin/env bash
# Runs a command beside the server stand-in: installs its packages, makes a trust store from its
# certificate, starts it on a free port, runs the command with DALVINIA_HOST, DALVINIA_TRUSTSTORE,
# DALVINIA_TRUSTSTORE_PASSWORD and DALVINIA_SERVER_LOG set, and stops it again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
(cd "$here" && npm ci --silent --no-audit --no-fund)

work=$(mktemp -d)
keytool -importcert -noprompt -alias dalvinia-stand-in -file "$here/cert.pem" \
    -keystore "$work/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
node "$here/server.js" >"$work/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true; rm -rf "$work"' EXIT

port=
for _ in $(seq 100); do
    port=$(sed -n 's/^listening on \([0-9]*\)$/\1/p' "$work/server.log")
    [ -n "$port" ] && break
    sleep 0.1
done
[ -n "$port" ] || { cat "$work/server.log"; echo "the server stand-in did not start" >&2; exit 1; }

export DALVINIA_HOST="localhost:$port"
export DALVINIA_TRUSTSTORE="$work/truststore.p12"
export DALVINIA_TRUSTSTORE_PASSWORD=changeit
export DALVINIA_SERVER_LOG="$work/server.log"
"$@"
