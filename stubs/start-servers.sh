#!/bin/sh
# Starts the XMPP server (prosody, 127.0.0.1:5222) and the REST stand-in (127.0.0.1:$BOWER_REST_PORT)
# in the background and waits until both answer. Does nothing for a server that already runs.
export BOWER_STUB_STATE="${BOWER_STUB_STATE:-/tmp/bowerchat-stubs}"
export BOWER_REST_PORT="${BOWER_REST_PORT:-8089}"
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$BOWER_STUB_STATE/prosody"
up() { python3 -c "import socket,sys; socket.create_connection(('127.0.0.1', int(sys.argv[1])), 1)" "$1" 2>/dev/null; }
if ! up 5222; then
    nohup prosody --config "$here/prosody.cfg.lua" -F > "$BOWER_STUB_STATE/prosody.out" 2>&1 &
fi
if ! up "$BOWER_REST_PORT"; then
    nohup python3 "$here/rest_server.py" > "$BOWER_STUB_STATE/rest.log" 2>&1 &
    echo $! > "$BOWER_STUB_STATE/rest.pid"
fi
for i in $(seq 100); do
    if up 5222 && python3 -c "import urllib.request,sys; urllib.request.urlopen(sys.argv[1], timeout=1)" \
            "http://127.0.0.1:$BOWER_REST_PORT/outbox" 2>/dev/null; then
        echo "XMPP (prosody): 127.0.0.1:5222, domain bower-chat-demo, MUC conference.bower-chat-demo"
        echo "REST: http://127.0.0.1:$BOWER_REST_PORT/api/  outbox: http://127.0.0.1:$BOWER_REST_PORT/outbox"
        echo "State and logs: $BOWER_STUB_STATE"
        exit 0
    fi
    sleep 0.2
done
echo "servers did not come up; see $BOWER_STUB_STATE/prosody.log, prosody.out and rest.log" >&2
exit 1
