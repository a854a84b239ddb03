#!/usr/bin/env python3
# Stand-in for the SDK's analytics back end (deployment, sessions, logs, attribute values, push
# tokens, campaigns and their template zips, privacy policy, GDPR requests, test devices), which
# can't be had here. It keeps what it receives in memory, per app key (the FAID the SDK sends).
#
# Start:  python3 stubs/backend/server.py --port 0 --data <folder>
#   It binds 127.0.0.1 only; with --port 0 it picks a free port. It prints "LISTENING <port>" on
#   stdout once ready and logs each request line to stderr. Point the SDK at it as an HTTP proxy
#   (http.proxyHost=127.0.0.1, http.proxyPort=<port>, protocol "http"): requests then come in
#   absolute form ("POST http://auth.x.test/api/deployment HTTP/1.1"); origin form works as well.
#
# Data folder (read on each request, so it can be changed while the server runs):
#   apps.json                    {"<app key>": {"token": "<service domain>", "country_code": "FR"}}
#   campaigns/<app key>/*.json   one campaign object per file (or a list of them), in the shape
#                                Campaign.parse reads; a template campaign's contents.url is either
#                                an absolute URL or a bare file name from templates/, which is
#                                answered as http://<host of the request>/templates/<name>
#   templates/<name>.zip         template archives, served at /templates/<name>.zip on any host;
#   templates/<name>/            a folder instead of the zip is zipped on the fly
#   policy/<app key>.json        the privacy policy object ({"version": "1.0", "languages": {...}})
#   test_device_tokens.json      {"<token>": {"app_key": "<app key>", "name": "<device name>"}}
#
# GET /_state answers everything held, as JSON.

import argparse
import io
import json
import os
import sys
import threading
import uuid
import zipfile
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_DIR = "."
LOCK = threading.Lock()
STATE = {"apps": {}}


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "+0000"


def log(message):
    sys.stderr.write(message + "\n")
    sys.stderr.flush()


def read_json_file(path, default=None):
    try:
        with open(path, "r", encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return default
    except (OSError, ValueError) as e:
        log("cannot read %s: %s" % (path, e))
        return default


def apps_list():
    apps = read_json_file(os.path.join(DATA_DIR, "apps.json"), {})
    return apps if isinstance(apps, dict) else {}


def app_state(app_key):
    """The state held for one app key, created on first use. Call with LOCK held."""
    return STATE["apps"].setdefault(app_key, {
        "deployment_requests": 0,
        "sessions": {},
        "attributes": {},
        "push_tokens": {},
        "test_devices": {},
        "gdpr_requests": [],
        "template_downloads": [],
    })


def app_key_of_host(host, apps):
    """The app key whose service domain the host names: <token>[-env].<tld> or sor-<token>..."""
    if not host:
        return None
    label = host.split(".")[0]
    if label.startswith("sor-"):
        label = label[4:]
    found = [key for key, app in apps.items() if isinstance(app, dict) and app.get("token")
             and (label == app["token"] or label.startswith(app["token"] + "-"))]
    return found[0] if len(found) == 1 else None


def is_newer(held, asked):
    try:
        held_version = float(held)
    except (TypeError, ValueError):
        return False
    try:
        return held_version > float(asked)
    except (TypeError, ValueError):
        # No usable version on the device: anything held is newer.
        return True


def zip_folder(folder):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as z:
        for root, _dirs, files in os.walk(folder):
            for name in sorted(files):
                full = os.path.join(root, name)
                z.write(full, os.path.relpath(full, folder))
    return buffer.getvalue()


def fail(message, **extra):
    answer = {"success": False, "error_message": message}
    answer.update(extra)
    return answer


class Handler(BaseHTTPRequestHandler):
    server_version = "BackendStandIn/1.0"
    host = ""

    # ---- plumbing -------------------------------------------------------------------------------

    def log_message(self, fmt, *args):
        log("%s %s" % (self.host or "-", fmt % args))

    def parse_target(self):
        parts = urlsplit(self.path)
        host = parts.hostname if parts.scheme else None
        if not host:
            host = (self.headers.get("Host") or "").split(":")[0]
        self.host = host.lower() if host else ""
        self.route = parts.path or "/"
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def read_json_body(self):
        raw = self.read_body()
        try:
            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except (UnicodeDecodeError, ValueError):
            return None
        return body if isinstance(body, dict) else None

    def send_bytes(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, obj, status=200):
        self.send_bytes(status, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8")

    def send_not_modified(self):
        self.send_response(304)
        self.send_header("Content-Length", "0")
        self.send_header("Connection", "close")
        self.end_headers()

    def resolve_app(self, app_key):
        """The app key from the request (FAID / api_key), or the one the host names."""
        apps = apps_list()
        if not app_key:
            app_key = app_key_of_host(self.host, apps)
        if app_key and app_key in apps:
            return app_key
        return None

    # ---- dispatch -------------------------------------------------------------------------------

    POST_ROUTES = {
        "/api/deployment": "deployment",
        "/api/sessionId": "session_id",
        "/api/logs": "logs",
        "/api/attribute_values": "attribute_values",
        "/api/notification": "notification",
        "/api/gdpr/collect": "gdpr_collect",
        "/api/gdpr/erasure": "gdpr_erasure",
        "/api/user_test_devices/register_device_id": "register_test_device",
    }
    GET_ROUTES = {
        "/api/campaigns": "campaigns",
        "/api/data_wallet/policy": "policy",
        "/_state": "state",
    }

    def do_POST(self):
        self.parse_target()
        name = self.POST_ROUTES.get(self.route)
        if name is None:
            self.read_body()
            self.send_json(fail("no such endpoint: POST " + self.route), 404)
            return
        body = self.read_json_body()
        if body is None:
            self.send_json(fail("the body is not a JSON object"))
            return
        self.send_json(getattr(self, "post_" + name)(body))

    def do_GET(self):
        self.parse_target()
        if self.route.startswith("/templates/"):
            self.get_template()
            return
        name = self.GET_ROUTES.get(self.route)
        if name is None:
            self.send_json(fail("no such endpoint: GET " + self.route), 404)
            return
        getattr(self, "get_" + name)()

    # ---- endpoints ------------------------------------------------------------------------------

    def post_deployment(self, body):
        app_key = body.get("FAID")
        app = apps_list().get(app_key) if isinstance(app_key, str) else None
        if not isinstance(app, dict):
            return fail("unknown app key")
        with LOCK:
            app_state(app_key)["deployment_requests"] += 1
        return {"success": True, "result": {"service_domain": app.get("token", ""),
                                            "countryCode": app.get("country_code", "")}}

    def post_session_id(self, body):
        app_key = self.resolve_app(body.get("FAID"))
        if app_key is None:
            return fail("unknown app key")
        session_data = body.get("sessionData")
        if not isinstance(session_data, dict):
            return fail("sessionData is missing")
        session_id = uuid.uuid4().hex
        with LOCK:
            app_state(app_key)["sessions"][session_id] = {
                "created": now(),
                "host": self.host,
                "deviceId": session_data.get("deviceId"),
                "apiContext": self.headers.get("APIContext"),
                "sessionData": session_data,
                "logs": [],
            }
        return {"success": True, "result": {"sessionId": session_id}}

    def post_logs(self, body):
        app_key = self.resolve_app(body.get("FAID"))
        if app_key is None:
            return fail("unknown app key")
        sessions = body.get("sessions")
        if not isinstance(sessions, list) or not all(isinstance(s, dict) for s in sessions):
            return fail("sessions is missing")
        count = 0
        with LOCK:
            held = app_state(app_key)["sessions"]
            for sent in sessions:
                session_id = sent.get("sessionId")
                if not session_id:
                    continue
                # A session id this server did not issue (e.g. from before a restart) is kept too.
                session = held.setdefault(session_id, {"created": now(), "deviceId": body.get("deviceId"),
                                                       "apiContext": self.headers.get("APIContext"),
                                                       "sessionData": None, "logs": []})
                for entry in sent.get("logs") or []:
                    if isinstance(entry, dict):
                        session["logs"].append(dict(entry, received=now(), host=self.host))
                        count += 1
        return {"success": True, "result": {"logs": count}}

    def post_attribute_values(self, body):
        app_key = self.resolve_app(body.get("api_key"))
        if app_key is None:
            return fail("unknown app key")
        values = body.get("customer_attribute_values")
        if not isinstance(values, list) or not all(isinstance(v, dict) for v in values):
            return fail("customer_attribute_values is missing")
        for value in values:
            if not value.get("customer_id") or not value.get("attribute_key"):
                return fail("customer_id and attribute_key are required")
            action = (value.get("action_type") or "none").lower()
            if action not in ("none", "add", "remove", "del"):
                return fail("unknown action_type: " + str(value.get("action_type")))
        with LOCK:
            customers = app_state(app_key)["attributes"]
            for value in values:
                customer = customers.setdefault(value["customer_id"], {
                    "customer_id_type": value.get("customer_id_type"), "values": {}, "dates": {}})
                customer["customer_id_type"] = value.get("customer_id_type")
                key = value["attribute_key"]
                item = value.get("attribute_value")
                action = (value.get("action_type") or "none").lower()
                held = customer["values"].get(key)
                if action == "none":
                    # A plain value sets it; a null value resets (removes) the attribute.
                    if item is None:
                        customer["values"].pop(key, None)
                        customer["dates"].pop(key, None)
                        continue
                    customer["values"][key] = item
                elif action == "add":
                    members = held if isinstance(held, list) else []
                    if item not in members:
                        members.append(item)
                    customer["values"][key] = members
                elif action == "remove":
                    members = held if isinstance(held, list) else []
                    customer["values"][key] = [m for m in members if m != item]
                else:  # "del": empties the set
                    customer["values"][key] = []
                customer["dates"][key] = value.get("attribute_date")
        return {"success": True, "result": {"attribute_values": len(values)}}

    def post_notification(self, body):
        app_key = self.resolve_app(body.get("FAID"))
        if app_key is None:
            return fail("unknown app key")
        if not body.get("deviceId") or not body.get("deviceToken"):
            return fail("deviceId and deviceToken are required")
        record = {k: v for k, v in body.items() if k not in ("FAID", "deviceId")}
        record["updated"] = now()
        with LOCK:
            app_state(app_key)["push_tokens"][body["deviceId"]] = record
        return {"success": True}

    def gdpr(self, body, erase):
        app_key = self.resolve_app(body.get("FAID"))
        if app_key is None:
            return fail("unknown app key")
        device_id = body.get("deviceId")
        user_id = body.get("userId")
        token = self.query.get("token")
        if not device_id and not user_id:
            return fail("deviceId or userId is required")
        kind = "erasure" if erase else "collect"
        with LOCK:
            state = app_state(app_key)
            found = {"sessions": {}, "attributes": {}, "push_tokens": {}, "test_devices": {}}
            for session_id, session in list(state["sessions"].items()):
                if device_id and session.get("deviceId") == device_id:
                    found["sessions"][session_id] = session
                    if erase:
                        del state["sessions"][session_id]
                elif user_id:
                    own = [e for e in session["logs"] if e.get("logUserId") == user_id]
                    if own:
                        found["sessions"][session_id] = dict(session, logs=own)
                        if erase:
                            session["logs"] = [e for e in session["logs"] if e.get("logUserId") != user_id]
            for store in ("attributes", "push_tokens", "test_devices"):
                for ident in [i for i in state[store] if i in (device_id, user_id)]:
                    found[store][ident] = state[store][ident]
                    if erase:
                        del state[store][ident]
            record = {"type": kind, "token": token, "deviceId": device_id, "userId": user_id,
                      "requestDate": body.get("requestDate"), "packageName": body.get("packageName"),
                      "sdkPlatform": body.get("sdkPlatform"), "sdkVersion": body.get("sdkVersion"),
                      "received": now(),
                      "found": {k: len(v) for k, v in found.items()}}
            state["gdpr_requests"].append(record)
            answer = json.loads(json.dumps(found))
        if erase:
            return {"success": True, "result": {"token": token, "erased": record["found"]}}
        return {"success": True, "result": {"token": token, "deviceId": device_id, "userId": user_id,
                                            "data": answer}}

    def post_gdpr_collect(self, body):
        return self.gdpr(body, False)

    def post_gdpr_erasure(self, body):
        return self.gdpr(body, True)

    def post_register_test_device(self, body):
        data = body.get("user_test_device")
        if not isinstance(data, dict):
            return fail("user_test_device is missing", errorId=2)
        token = data.get("token")
        device_id = data.get("dvId")
        tokens = read_json_file(os.path.join(DATA_DIR, "test_device_tokens.json"), {})
        issued = tokens.get(token) if isinstance(tokens, dict) and isinstance(token, str) else None
        if not isinstance(issued, dict):
            return fail("Unknown token: this registration link is not valid.", errorId=1)
        if not device_id:
            return fail("The device id is missing.", errorId=2)
        app_key = issued.get("app_key") or ""
        name = issued.get("name") or ("Test device " + str(device_id))
        device = {"name": name, "dvId": device_id, "token": token, "registered": now()}
        with LOCK:
            app_state(app_key)["test_devices"][device_id] = device
        return {"success": True, "result": {"device": device}}

    def get_campaigns(self):
        app_key = self.resolve_app(self.query.get("FAID"))
        if app_key is None:
            self.send_json(fail("unknown app key"))
            return
        folder = os.path.join(DATA_DIR, "campaigns", app_key)
        names = sorted(n for n in os.listdir(folder) if n.endswith(".json")) if os.path.isdir(folder) else []
        result = {}
        for name in names:
            loaded = read_json_file(os.path.join(folder, name))
            for campaign in loaded if isinstance(loaded, list) else [loaded]:
                if not isinstance(campaign, dict) or "identifier" not in campaign:
                    log("campaigns/%s/%s: not a campaign object with an identifier, skipped" % (app_key, name))
                    continue
                contents = campaign.get("contents")
                url = contents.get("url") if isinstance(contents, dict) else None
                if isinstance(url, str) and url and "://" not in url:
                    campaign = dict(campaign, contents=dict(
                        contents, url="http://%s/templates/%s" % (self.host or "127.0.0.1", url)))
                result[str(campaign["identifier"])] = campaign
        self.send_json({"success": True, "result": result})

    def get_template(self):
        name = self.route[len("/templates/"):]
        if not name or "/" in name or "\\" in name or name.startswith("."):
            self.send_json(fail("bad template name"), 404)
            return
        path = os.path.join(DATA_DIR, "templates", name)
        folder = path[:-4] if name.endswith(".zip") else path
        if os.path.isfile(path):
            with open(path, "rb") as f:
                data = f.read()
        elif os.path.isdir(folder):
            data = zip_folder(folder)
        else:
            self.send_json(fail("no such template: " + name), 404)
            return
        app_key = self.resolve_app(self.query.get("FAID"))
        if app_key is not None:
            with LOCK:
                app_state(app_key)["template_downloads"].append(
                    {"name": name, "deviceId": self.query.get("deviceId"), "received": now()})
        self.send_bytes(200, data, "application/zip")

    def get_policy(self):
        app_key = self.resolve_app(self.query.get("FAID"))
        if app_key is None:
            self.send_json(fail("unknown app key"))
            return
        policy = read_json_file(os.path.join(DATA_DIR, "policy", app_key + ".json"))
        if not isinstance(policy, dict) or not is_newer(policy.get("version", "0.0"),
                                                         self.query.get("if_modified_since_version")):
            self.send_not_modified()
            return
        self.send_json({"success": True, "result": policy})

    def get_state(self):
        with LOCK:
            data = json.dumps(STATE, sort_keys=True)
        self.send_bytes(200, data.encode("utf-8"), "application/json; charset=utf-8")


def main():
    global DATA_DIR
    parser = argparse.ArgumentParser(description="Stand-in for the SDK's analytics back end.")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (0: pick a free one)")
    parser.add_argument("--data", required=True, help="data folder (apps.json, campaigns/, ...)")
    args = parser.parse_args()
    DATA_DIR = os.path.abspath(args.data)
    if not os.path.isfile(os.path.join(DATA_DIR, "apps.json")):
        log("warning: %s has no apps.json: every app key will be refused" % DATA_DIR)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
