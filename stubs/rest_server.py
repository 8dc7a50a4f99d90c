# Stand-in for the app's REST API (user/v1, message/v1, group/v1, scheduledmessages/v1), its upload
# URLs and the Google Drive v3 files calls used for backups. Python 3 stdlib only.
import email.parser, email.policy, gzip, json, mimetypes, os, re, secrets, subprocess, sys, threading, time, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DOMAIN = "bower-chat-demo"
STATE = os.environ.get("BOWER_STUB_STATE", "/tmp/bowerchat-stubs")
PORT = int(os.environ.get("BOWER_REST_PORT", "8089"))
PROSODY_CFG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "prosody.cfg.lua")
STATE_FILE, OUTBOX = os.path.join(STATE, "rest-state.json"), os.path.join(STATE, "outbox.jsonl")
FILES, DRIVE = os.path.join(STATE, "files"), os.path.join(STATE, "drive")
lock = threading.RLock()
S = {"users": {}, "codes": {}, "groups": {}, "scheduled": {}, "drive": {}, "uploads": {}}


def save():
    with open(STATE_FILE + ".tmp", "w") as f:
        json.dump(S, f)
    os.replace(STATE_FILE + ".tmp", STATE_FILE)


def now_ms():
    return int(time.time() * 1000)


def digits(s):
    return re.sub(r"\D", "", s or "")


def jid_of(s):
    return digits(s.split("@")[0]) + "@" + DOMAIN


def same_number(a, b):
    return bool(a and b) and (a.endswith(b) or b.endswith(a))


def send(kind, to, **fields):
    entry = dict(kind=kind, to=to, time=now_ms(), **fields)
    with open(OUTBOX, "a") as f:
        f.write(json.dumps(entry) + "\n")


def provision(user):
    # The XMPP account <digits>@bower-chat-demo gets the user's current token as its password
    subprocess.run(["prosodyctl", "--config", PROSODY_CFG, "register", user["phoneNumber"], DOMAIN, user["token"]])


def new_user(jid):
    return dict(id=uuid.uuid4().hex, name="", phoneNumber=digits(jid.split("@")[0]), createdAt=now_ms(), jId=jid,
                lastSeen=0, lastSeenEnabled=0, showProfilePicture=0, showStatus=0, messageAlert=True,
                profilePictureURL=None, appVersion="", os="", isPremium=0, isPremiumReminder=0, status="",
                fcmToken="", expireDate="0", expireDateReminder="0", blocked=[], contacts=[], token=None,
                registered=False)


def user_json(u, viewer):
    def visible(flag):
        if viewer == u["jId"]:
            return True
        if viewer in u["blocked"] or flag == 2:
            return False
        return flag == 0 or any(same_number(viewer.split("@")[0], c) for c in u["contacts"])
    jid, scheduled = u["jId"], ",".join(k for k, m in S["scheduled"].items() if m["from_jid"] == u["jId"])
    seen = u["lastSeen"] if visible(u["lastSeenEnabled"]) else 0
    return dict(
        id=u["id"], name=u["name"], phoneNumber=u["phoneNumber"], createdAt=u["createdAt"], jId=jid,
        lastSeen=seen, badgeCount=0,
        lastSeenEnabled=u["lastSeenEnabled"], showProfilePicture=u["showProfilePicture"], showStatus=u["showStatus"],
        showMessageAlert=u["messageAlert"], showGroupAlert=True, messageVibration=True,
        profilePictureURL=u["profilePictureURL"] if visible(u["showProfilePicture"]) else None,
        online=now_ms() - seen < 60000, groups=",".join(g for g, v in S["groups"].items() if jid in v["users"]),
        readyMessages=scheduled, __v=0, appVersion=u["appVersion"], isPremium=u["isPremium"],
        isPremiumReminder=u["isPremiumReminder"], os=u["os"], status=u["status"] if visible(u["showStatus"]) else "",
        fcmToken=u["fcmToken"] if viewer == jid else "", scheduledMessages=scheduled, expireDate=u["expireDate"],
        expireDateReminder=u["expireDateReminder"], blocked=u["blocked"],
        blockedBy=[k for k, o in S["users"].items() if jid in o["blocked"]])


def group_json(gjid):
    g = S["groups"].get(gjid) or dict(name="", groupPicUrl=None, createdAt=0, users=[], admins=[], _id="")
    return dict(name=g["name"], groupPicUrl=g["groupPicUrl"], createdAt=g["createdAt"], groupJID=gjid,
                groupUsers=",".join(g["users"]), admins=",".join(g["admins"]), _id=g["_id"])


def rfc3339(t):
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


# A file is kept under the bearer token that made it (GoogleAuthUtil's one token per account): only that token finds it
def drive_create(meta, data, token):
    fid = uuid.uuid4().hex
    f = dict(id=fid, name=meta.get("name", "Untitled"), mimeType=meta.get("mimeType", "application/octet-stream"),
             parents=meta.get("parents") or ["root"], modifiedTime=rfc3339(time.time()), token=token)
    if data is not None:
        with open(os.path.join(DRIVE, fid), "wb") as out:
            out.write(data)
        f["size"] = str(len(data))
    S["drive"][fid] = f
    return f


def drive_space(f):
    while f["parents"][0] in S["drive"]:
        f = S["drive"][f["parents"][0]]
    return "appDataFolder" if f["parents"][0] == "appDataFolder" else "drive"


def drive_delete(fid):
    for child in [k for k, f in S["drive"].items() if fid in f["parents"]]:
        drive_delete(child)
    S["drive"].pop(fid, None)
    if os.path.exists(os.path.join(DRIVE, fid)):
        os.remove(os.path.join(DRIVE, fid))


def drive_matches(f, q):
    for clause in re.split(r"\s+and\s+", q.strip()) if q.strip() else []:
        m = re.fullmatch(r"(name|mimeType)\s*=\s*'(.*)'", clause.strip())
        p = re.fullmatch(r"'(.*)'\s+in\s+parents", clause.strip())
        if m and f[m[1]] != m[2].replace("\\'", "'") or p and p[1] not in f["parents"]:
            return False
    return True


def push_due():
    # Each scheduled message still held is pushed at its schedule_time, as push_notification_content_available pushes
    while True:
        time.sleep(0.2)
        with lock:
            for uid in [k for k, m in S["scheduled"].items() if int(m["schedule_time"]) <= now_ms()]:
                m = S["scheduled"].pop(uid)
                sender, group = S["users"].get(m["from_jid"], {}), m.get("isGroupMessage") == "true"
                data = dict(userJID=m["from_jid"], to_j_id=m["to_jid"], messageUniqueId=uid, message_body=m["content"],
                            messageType=m.get("type", "0"), message_title=sender.get("name", ""), isGroupMessage="1" if group else "0")
                if group:
                    data.update(groupJID=m["to_jid"], message_title=data["message_title"] + " @" + S["groups"].get(m["to_jid"], {}).get("name", ""))
                for to in [j for j in S["groups"].get(m["to_jid"], {}).get("users", []) if j != m["from_jid"]] if group else [m["to_jid"]]:
                    send("push", to, fcm_token=S["users"].get(to, {}).get("fcmToken"), data=data, **{"from": m["from_jid"]})
                save()


def parts(content_type, body):
    msg = email.parser.BytesParser(policy=email.policy.default).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    return [(p.get_param("name", header="content-disposition"), p.get_filename(), p.get_content_type(),
             p.get_payload(decode=True)) for p in msg.iter_parts()]


class Handler(BaseHTTPRequestHandler):
    def answer(self, obj, code=200, ctype="application/json", headers=()):
        data = obj if isinstance(obj, bytes) else json.dumps(obj).encode()
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while (n := int(self.rfile.readline().split(b";")[0], 16)) > 0:
                data += self.rfile.read(n)
                self.rfile.readline()
            self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return gzip.decompress(data) if self.headers.get("Content-Encoding") == "gzip" else data

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/outbox":
            with open(OUTBOX) as f:
                lines = [json.loads(l) for l in f if l.strip()]
            to = q.get("to")
            return self.answer([e for e in lines if to is None or digits(str(e["to"]).split("@")[0]) == digits(to.split("@")[0])])
        if url.path.startswith("/files/") and os.path.isfile(os.path.join(FILES, os.path.basename(url.path))):
            with open(os.path.join(FILES, os.path.basename(url.path)), "rb") as f:
                return self.answer(f.read(), ctype=mimetypes.guess_type(url.path)[0] or "application/octet-stream")
        if url.path.startswith("/drive/v3/files"):
            return self.drive("GET", url.path, q)
        self.answer({"success": False, "message": "not found"}, 404)

    def do_DELETE(self):
        url = urlsplit(self.path)
        self.drive("DELETE", url.path, {})

    def do_PUT(self):
        url = urlsplit(self.path)
        self.drive("PUT", url.path, {k: v[0] for k, v in parse_qs(url.query).items()})

    def drive(self, method, path, q):
        if not self.headers.get("Authorization", "").startswith("Bearer ") or not self.headers["Authorization"][7:].strip():
            return self.answer({"error": {"code": 401, "message": "Login Required"}}, 401)
        body = self.body() if method in ("POST", "PUT") else b""
        token = self.headers["Authorization"][7:].strip()
        fid = path.rsplit("/", 1)[1] if path.startswith("/drive/v3/files/") else None
        with lock:
            if method == "POST" and path == "/drive/v3/files":
                f = drive_create(json.loads(body or b"{}"), None, token)
            elif method == "POST" and q.get("uploadType") == "multipart":
                ps = parts(self.headers["Content-Type"], body)
                f = drive_create(json.loads(ps[0][3]), ps[1][3], token)
            elif method == "POST" and q.get("uploadType") == "resumable":
                upload = uuid.uuid4().hex
                S["uploads"][upload] = dict(meta=json.loads(body or b"{}"), size=0)
                location = "http://%s/upload/drive/v3/files?uploadType=resumable&upload_id=%s" % (self.headers["Host"], upload)
                return self.answer({}, headers=[("Location", location)])
            elif method == "PUT" and q.get("upload_id") in S["uploads"]:
                up, part = S["uploads"][q["upload_id"]], os.path.join(DRIVE, q["upload_id"] + ".part")
                with open(part, "ab") as out:
                    out.write(body)
                up["size"] += len(body)
                total = self.headers.get("Content-Range", "/*").rsplit("/", 1)[1]
                if total != "*" and up["size"] < int(total):
                    return self.answer(b"", 308, headers=[("Range", "bytes=0-%d" % (up["size"] - 1))])
                with open(part, "rb") as data:
                    f = drive_create(S["uploads"].pop(q["upload_id"])["meta"], data.read(), token)
                os.remove(part)
            elif method == "GET" and fid is None:
                spaces = q.get("spaces", "drive").split(",")
                return self.answer({"files": [f for f in S["drive"].values()
                                              if f.get("token") == token and drive_space(f) in spaces and drive_matches(f, q.get("q", ""))]})
            elif fid not in S["drive"] or S["drive"][fid].get("token") != token:
                return self.answer({"error": {"code": 404, "message": "File not found: %s" % fid}}, 404)
            elif method == "DELETE":
                drive_delete(fid)
                save()
                return self.answer(b"", 204)
            elif q.get("alt") == "media":
                with open(os.path.join(DRIVE, fid), "rb") as data:
                    return self.answer(data.read(), ctype=S["drive"][fid]["mimeType"])
            else:
                f = S["drive"][fid]
            save()
        self.answer(f)

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path.startswith("/upload/drive/") or url.path.startswith("/drive/"):
            return self.drive("POST", url.path, {k: v[0] for k, v in parse_qs(url.query).items()})
        ctype, body = self.headers.get("Content-Type", ""), self.body()
        if ctype.startswith("multipart/"):
            form = {name: (filename, data) for name, filename, _, data in parts(ctype, body)}
        else:
            form = {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}
        with lock:
            token = self.headers.get("x-access-token")
            me = next((u for u in S["users"].values() if token and u["token"] == token), None)
            if me:
                me["lastSeen"] = now_ms()
            name = url.path[len("/api/"):] if url.path.startswith("/api/") else None
            handler = getattr(self, "api_" + re.sub(r"\W", "_", name or ""), None)
            if handler is None:
                return self.answer({"success": False, "message": "not found"}, 404)
            if me is None and name not in ("user/v1/send_verification", "user/v1/check_verification",
                                           "user/v1/refresh_token", "message/v1/upload_file"):
                return self.answer({"success": False, "message": "invalid token"}, 401)
            try:
                result = handler(form, me)
            except (KeyError, ValueError) as e:
                return self.answer({"success": False, "message": "bad request: %r" % e}, 400)
            save()
        self.answer(result)

    def api_user_v1_send_verification(self, form, me):
        number = digits(form.get("phone_number"))
        if not number:
            return {"to": None}
        code = "%06d" % secrets.randbelow(10 ** 6)
        S["codes"][jid_of(number)] = code
        send("sms", number, type=form.get("type", "sms"), text="Your verification code is %s" % code)
        return {"to": form["phone_number"]}

    def api_user_v1_check_verification(self, form, me):
        jid = jid_of(form.get("phone_number") or form.get("j_id", ""))
        if not form.get("code") or S["codes"].get(jid) != form["code"]:
            return {"valid": False, "token": None}
        del S["codes"][jid]
        user = S["users"].setdefault(jid, new_user(jid))
        user["token"] = secrets.token_hex(24)
        provision(user)
        return {"valid": True, "token": user["token"]}

    def api_user_v1_refresh_token(self, form, me):
        user = S["users"].get(jid_of(form.get("j_id", "")))
        if user is None:
            return {"token": None}
        user["token"] = secrets.token_hex(24)
        provision(user)
        return {"token": user["token"]}

    def api_user_v1_register(self, form, me):
        me["name"], me["registered"] = form.get("user_name", me["name"]), True
        if form.get("xmpp") == "true":
            provision(me)
        return {"success": True, "message": "registered", "data": user_json(me, me["jId"])}

    def api_user_v1_push_notification_content_available(self, form, me):
        target = S["users"].get(jid_of(form.get("to_j_id", "")))
        if target and me["jId"] in target["blocked"]:
            return {"success": False, "message": "blocked"}
        send("push", form.get("to_j_id"), fcm_token=target and target["fcmToken"], data=form, **{"from": me["jId"]})
        return {"success": True, "message": "sent"}

    def api_user_v1_get_user_info(self, form, me):
        user = S["users"].get(jid_of(form.get("j_id", "")))
        found = user is not None and user["registered"]
        return {"success": found, "result": user_json(user if found else new_user(jid_of(form.get("j_id", ""))), me["jId"])}

    def api_user_v1_set_user_info(self, form, me):
        for key in ("profilePictureURL", "status", "os", "appVersion"):
            me[key] = form.get(key, me[key])
        for key in ("lastSeenEnabled", "showStatus", "showProfilePicture", "isPremium", "isPremiumReminder"):
            me[key] = int(form.get(key, me[key]))
        if "messageAlert" in form:
            me["messageAlert"] = form["messageAlert"] == "true"
        if "expireDate" in form:
            me["expireDateReminder" if "isPremiumReminder" in form else "expireDate"] = form["expireDate"]
        return {"success": True, "result": user_json(me, me["jId"])}

    def api_user_v1_delete_account(self, form, me):
        del S["users"][me["jId"]]
        return {"success": True, "result": "deleted"}

    def api_user_v1_get_users_by_phone(self, form, me):
        numbers = [n for n in map(digits, form.get("phoneList", "").split("|")) if n]
        me["contacts"] = numbers
        found = [u for u in S["users"].values() if u["registered"] and any(same_number(u["phoneNumber"], n) for n in numbers)]
        return {"result": {"user": [user_json(u, me["jId"]) for u in found]}}

    def api_user_v1_update_last_seen(self, form, me):
        seen = int(form.get("last_seen", 0))
        me["lastSeen"] = seen if seen > 10 ** 11 else seen * 1000
        return {"success": True, "j_id": me["jId"], "last_seen": me["lastSeen"] // 1000}

    def api_user_v1_get_last_seen(self, form, me):
        user = S["users"].get(jid_of(form.get("j_id", "")))
        seen = user_json(user, me["jId"])["lastSeen"] if user else 0
        return {"success": seen > 0, "j_id": form.get("j_id", ""), "last_seen": seen // 1000}

    def api_user_v1_send_invite_sms(self, form, me):
        send("sms", digits(form.get("phone_number")), text=form.get("message_content", ""), **{"from": me["jId"]})
        return {"success": True, "message": "sent"}

    def api_user_v1_blockUser(self, form, me):
        if jid_of(form["j_id"]) not in me["blocked"]:
            me["blocked"].append(jid_of(form["j_id"]))
        return {"success": True, "result": me["blocked"]}

    def api_user_v1_unBlockUser(self, form, me):
        me["blocked"] = [j for j in me["blocked"] if j != jid_of(form["j_id"])]
        return {"success": True, "result": me["blocked"]}

    def api_user_v1_set_fcm_token(self, form, me):
        me["fcmToken"] = form.get("fcm_token", "")
        return {"success": True, "message": "saved"}

    def api_message_v1_upload_file(self, form, me):
        filename, data = form["message_file"]
        # Retrofit sends the String part through Moshi, so it arrives JSON-quoted: ".jpg"
        ext = form.get("file_extension", (None, b""))[1].decode().strip('"') or os.path.splitext(filename or "")[1]
        name = uuid.uuid4().hex + ext
        with open(os.path.join(FILES, name), "wb") as out:
            out.write(data)
        url = "http://%s/files/%s" % (self.headers["Host"], name)
        is_image = (mimetypes.guess_type(name)[0] or "").startswith("image/")
        return {"success": True, "message": "uploaded", "data": dict(
            _id=name, __v="0", messageId="", fromJId=me["jId"] if me else "", toJId="", imageName=name, imagePath=url,
            createdAt=now_ms(), thumbnailName=name if is_image else "", thumbnailPath=url if is_image else "")}

    def api_group_v1_createGroup(self, form, me):
        S["groups"][form["groupJID"]] = dict(
            name=form.get("name", ""), groupPicUrl=form.get("groupPicURL") or None, createdAt=int(form.get("createdAt", 0)),
            users=[j.strip() for j in form.get("groupUsers", "").split(",") if j.strip()],
            admins=[form.get("adminJID", me["jId"])], _id=uuid.uuid4().hex)
        return {"success": True, "message": group_json(form["groupJID"])}

    def group_change(self, form, change):
        group = S["groups"].get(form.get("groupJID"))
        if group:
            change(group)
        return {"success": group is not None, "message": group_json(form.get("groupJID", ""))}

    def api_group_v1_getGroup(self, form, me):
        return self.group_change(form, lambda g: None)

    def api_group_v1_setGroupImage(self, form, me):
        return self.group_change(form, lambda g: g.update(groupPicUrl=form.get("groupPicURL") or None))

    def api_group_v1_updateGroupName(self, form, me):
        return self.group_change(form, lambda g: g.update(name=form.get("name", g["name"])))

    def api_group_v1_addAdmin(self, form, me):
        return self.group_change(form, lambda g: g["admins"].append(form["newAdminJID"]) if form["newAdminJID"] not in g["admins"] else None)

    def api_group_v1_changeAdmin(self, form, me):
        return self.group_change(form, lambda g: g.update(admins=[form["newAdminJID"]]))

    def api_group_v1_removeAdmin(self, form, me):
        return self.group_change(form, lambda g: g.update(admins=[j for j in g["admins"] if j != form.get("removeJID")]))

    def api_group_v1_removeFromGroup(self, form, me):
        return self.group_change(form, lambda g: g.update(users=[j for j in g["users"] if j != form.get("userJID")]))

    def api_group_v1_addUserToChannel(self, form, me):
        return self.group_change(form, lambda g: g["users"].append(form["userJID"]) if form["userJID"] not in g["users"] else None)

    def api_scheduledmessages_v1_create_ready_message(self, form, me):
        S["scheduled"][form["uid"]] = dict(form, from_jid=form.get("from_jid", me["jId"]), title="")
        return {"success": True, "message": S["scheduled"][form["uid"]]}

    def api_scheduledmessages_v1_update_ready_message(self, form, me):
        message = S["scheduled"].get(form.get("uid"))
        if message:
            message.update(form)
        return {"success": message is not None, "message": message}

    def api_scheduledmessages_v1_delete_ready_message(self, form, me):
        return {"success": S["scheduled"].pop(form.get("uid"), None) is not None, "message": form.get("uid")}


if __name__ == "__main__":
    for d in (FILES, DRIVE):
        os.makedirs(d, exist_ok=True)
    open(OUTBOX, "a").close()
    if os.path.exists(STATE_FILE):
        with open(STATE_FILE) as f:
            S.update(json.load(f))
    threading.Thread(target=push_due, daemon=True).start()
    print("REST stand-in on http://127.0.0.1:%d/api/ (state in %s)" % (PORT, STATE), file=sys.stderr)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
