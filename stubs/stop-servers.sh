#!/bin/sh
# Stops the servers that start-servers.sh started, and waits until they are gone.
state="${BOWER_STUB_STATE:-/tmp/bowerchat-stubs}"
for f in "$state/prosody.pid" "$state/rest.pid"; do
    [ -f "$f" ] || continue
    pid="$(cat "$f")"
    kill "$pid" 2>/dev/null
    for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    rm -f "$f"
done
exit 0
