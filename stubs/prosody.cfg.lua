-- XMPP server for the app (Debian's prosody), on 127.0.0.1:5222; state in $BOWER_STUB_STATE.
local state = ENV_BOWER_STUB_STATE or "/tmp/bowerchat-stubs"
run_as_root = true
data_path = state .. "/prosody"
pidfile = state .. "/prosody.pid"
log = { info = state .. "/prosody.log" }
certificates = state
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
http_ports = {}
https_ports = {}
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = false
modules_enabled = { "roster", "saslauth", "presence", "offline", "blocklist", "disco", "ping", "register" }
modules_disabled = { "s2s" }

VirtualHost "bower-chat-demo"

Component "conference.bower-chat-demo" "muc"
    restrict_room_creation = false
