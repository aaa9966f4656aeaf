#!/usr/bin/env python3
"""STAND-IN for the report server (the BI server's task servlet), which can't be had.

A small server on loopback that answers the tasks the app sends, from the plain data files in
data/: one configuration (one server, one project), users with passwords and privileges, folders
and subscriptions, three documents (in the format the app's model reads), stored transactions and an
image. It checks credentials and sessions, lists what its data holds and keeps what is submitted
(in memory, while it runs).

Each task is a GET or a form POST with "taskId" in its query or body, on any path (the app sends
them to <pt>/servlet/taskProc, the configuration URL is whatever the user enters). A failed task
answers HTTP 500 with the headers X-MSTR-TaskFailureMsg and X-MSTR-TaskErrorCode, from which the
app builds its {message, code, status} error.

    python3 stubs/server/report_server.py [--port 8080] [--data DIR]

The port may also come from REPORT_SERVER_PORT; port 0 takes a free one. The first line written
is "listening on 127.0.0.1:PORT". With REPORT_SERVER_LOG set, each task and failure is logged.
"""
import argparse
import copy
import json
import os
import secrets
import sys
import threading
import time
import urllib.parse
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"

# error codes the app acts on
LOGIN_FAILED = -2147216963      # bad login or password: credentials are marked invalid
SESSION_INVALID = -2147468986   # the session is dropped and the login made again
TASK_FAILED = -2147467259       # any other failure

NO_SESSION_TASKS = {"getMobileConfiguration", "checkLatency", "getProjects", "mobileLogin",
                    "usherLogin", "getNativeOidcConfig", "closeSessions", "changePassword"}


class TaskError(Exception):
    def __init__(self, message, code=TASK_FAILED, status=500):
        super().__init__(message)
        self.code = code
        self.status = status


def select_panels(node, panels):
    """Sets selKey of each panel stack (by its key) in the document data to the panel picked."""
    if isinstance(node, dict):
        if node.get("k") in panels and "panels" in node:
            node["selKey"] = panels[node["k"]]
        node = list(node.values())
    if isinstance(node, list):
        for child in node:
            select_panels(child, panels)


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


class Store:
    """The data files, and what the clients submitted since the start."""

    def __init__(self, data_dir):
        self.dir = data_dir
        self.config = load(os.path.join(data_dir, "config.json"))
        self.users = load(os.path.join(data_dir, "users.json"))
        self.folders = load(os.path.join(data_dir, "folders.json"))
        self.transactions = load(os.path.join(data_dir, "transactions.json"))
        self.documents = {}
        doc_dir = os.path.join(data_dir, "documents")
        for name in sorted(os.listdir(doc_dir)):
            if name.endswith(".json"):
                doc = load(os.path.join(doc_dir, name))
                self.documents[doc["oid"]] = doc
        self.sessions = {}   # sessionState -> {"user", "projectID"}
        self.messages = {}   # message id -> {"oid", "user", "answers"}
        self.submitted = []  # transactions sent on to the warehouse
        self.lock = threading.Lock()

    def user(self, login):
        return self.users["users"].get(login)

    def project(self, project_id):
        return self.users["projects"].get(project_id)


class Tasks:
    def __init__(self, store, port):
        self.store = store
        self.port = port

    # --- no session -------------------------------------------------------------------------

    def check_web_credentials(self, p):
        # wsam 1 is anonymous; 2 (basic) and 3 (NTLM, domain\user) name a user of the server
        if p.get("wsam", "1") not in ("", "1"):
            login = p.get("wsuid", "").split("\\")[-1]
            user = self.store.user(login)
            if user is None or user["password"] != p.get("wspwd", ""):
                raise TaskError("Web server login failed.", LOGIN_FAILED, 401)

    def getMobileConfiguration(self, p):
        self.check_web_credentials(p)
        cfg = copy.deepcopy(self.store.config)
        cfg.pop("iams", None)
        cfg.pop("_note", None)
        for server in cfg["cty"]["wsl"]:
            server["nm"] = HOST
            server["po"] = self.port
        return cfg

    def checkLatency(self, p):
        self.check_web_credentials(p)
        return {"latency": 0, "time": int(time.time() * 1000)}

    def getProjects(self, p):
        servers = []
        for s in self.store.users["servers"]:
            if p.get("server") and p["server"] != s["name"]:
                continue
            servers.append({"name": s["name"], "projects": [
                {"name": self.store.project(pid)["name"], "id": pid} for pid in s["projects"]]})
        return {"servers": servers}

    def getNativeOidcConfig(self, p):
        base = "http://%s:%d" % (HOST, self.port)
        iams = copy.deepcopy(self.store.config.get("iams", []))
        for iam in iams:
            for key in ("authorization_endpoint", "token_endpoint"):
                iam[key] = base + iam[key]
        return {"iams": iams}

    def login(self, p):
        project_id = p.get("projectID", "")
        project = self.store.project(project_id)
        if project is None or (p.get("server") and p["server"] != project["server"]):
            raise TaskError("The project %s is not on this server." % project_id)
        user = self.store.user(p.get("userid", ""))
        if user is None or user["password"] != p.get("password", ""):
            raise TaskError("Login failure: wrong login or password.", LOGIN_FAILED)
        if project_id not in user["projects"]:
            raise TaskError("The user has no access to the project.", LOGIN_FAILED)
        state = secrets.token_hex(24).upper()
        with self.store.lock:
            self.store.sessions[state] = {"user": p["userid"], "projectID": project_id}
        return {"sessionState": state, "isCompatible": True, "userGUID": user["guid"],
                "name": user["name"], "serverversion": "stand-in"}

    mobileLogin = login
    usherLogin = login

    def closeSessions(self, p):
        closed = 0
        with self.store.lock:
            for state in p.get("sessionStates", "").split(","):
                if self.store.sessions.pop(state.strip(), None) is not None:
                    closed += 1
        return {"closed": closed}

    def changePassword(self, p):
        user = self.store.user(p.get("userid", ""))
        if user is None or user["password"] != p.get("password", ""):
            raise TaskError("Login failure: wrong login or password.", LOGIN_FAILED)
        if not p.get("newPassword"):
            raise TaskError("The new password is empty.")
        with self.store.lock:
            user["password"] = p["newPassword"]
        return {}

    # --- with a session ---------------------------------------------------------------------

    def project_id(self, p, s):
        return p.get("projectID") or p.get("projectId") or s["projectID"]

    def getPrivileges(self, p, s):
        user = self.store.user(s["user"])
        return "".join("<pri>%d</pri>" % n for n in user["privileges"]) + \
            "<uid>%s</uid><groupids>%s</groupids>" % (user["guid"], ",".join(user["groups"]))

    def getProjectSettings(self, p, s):
        return {"projectID": self.project_id(p, s), "settings": {}}

    def folderBrowse(self, p, s):
        tree = self.store.folders.get(self.project_id(p, s))
        if tree is None:
            raise TaskError("Unknown project.")
        fid = p.get("folderID") or (tree["root"] if p.get("systemFolder") else p.get("did"))
        folder = tree["folders"].get(fid or tree["root"])
        if folder is None:
            raise TaskError("The folder %s does not exist." % fid)
        types = [int(t) for t in p.get("objectType", "8,3,55").split(",") if t.strip()]
        return {"did": fid or tree["root"], "n": folder["n"],
                "items": [i for i in folder["items"] if i["t"] in types]}

    def getSubscriptions(self, p, s):
        return {"subscriptions": self.store.folders["subscriptions"].get(s["user"], [])}

    def document(self, oid):
        doc = self.store.documents.get(oid)
        if doc is None:
            raise TaskError("The object %s does not exist." % oid)
        return doc

    def message(self, p, s):
        mid = p.get("messageID") or p.get("msgID") or p.get("id")
        if not mid:
            # layout and page tasks name no message: the user's latest one
            mids = [m for m, v in self.store.messages.items() if v["user"] == s["user"]]
            mid = mids[-1] if mids else None
        msg = self.store.messages.get(mid)
        if msg is None or msg["user"] != s["user"]:
            raise TaskError("The message %s is not open." % mid)
        return mid, msg

    def status(self, msg):
        needs = "prompts" in self.store.documents[msg["oid"]] and msg["answers"] is None
        return 2 if needs else 1

    def execute(self, p, s):
        oid = p.get("objectID") or p.get("reportID") or p.get("did")
        self.document(oid)
        mid = secrets.token_hex(16).upper()
        answers = p.get("promptsAnswerXML") or p.get("promptAnswerXML")
        with self.store.lock:
            self.store.messages[mid] = {"oid": oid, "user": s["user"], "answers": answers}
        msg = self.store.messages[mid]
        return {"id": mid, "status": self.status(msg)}

    RWExecute = execute
    reportExecute = execute

    def getPrompts(self, p, s):
        mid, msg = self.message(p, s)
        return self.store.documents[msg["oid"]].get("prompts", {})

    def answerPrompts(self, p, s):
        mid, msg = self.message(p, s)
        answers = p.get("promptAnswerXML") or p.get("promptsAnswerXML")
        if not answers:
            raise TaskError("No prompt answers.")
        with self.store.lock:
            msg["answers"] = answers
        return {"id": mid, "status": 1}

    def pollStatus(self, p, s):
        mid, msg = self.message(p, s)
        return {"id": mid, "status": self.status(msg)}

    def docRefresh(self, p, s):
        return dict(self.pollStatus(p, s), downloadBinary=True)

    def results(self, p, s):
        mid, msg = self.message(p, s)
        if self.status(msg) != 1:
            raise TaskError("The prompts of the message %s are not answered." % mid)
        doc = copy.deepcopy(self.store.documents[msg["oid"]])
        doc.pop("prompts", None)
        doc.pop("_note", None)
        doc["mid"] = mid
        select_panels(doc["data"], msg.get("panels", {}))
        return doc

    androidRWExecute = results
    getDocumentJSON = results

    def loadDocLayout(self, p, s):
        doc = self.results(p, s)
        if p.get("layoutKey") not in [layout["k"] for layout in doc["defn"]["layouts"]]:
            raise TaskError("The layout %s does not exist." % p.get("layoutKey"))
        doc["currlaykey"] = p["layoutKey"]
        return doc

    setDocLayout = loadDocLayout

    def setCurrentPanel(self, p, s):
        # the message's document keeps the panel picked in a panel stack
        mid, msg = self.message(p, s)
        with self.store.lock:
            msg.setdefault("panels", {})[p.get("panelStackKey", "")] = p.get("key", "")
        return {"id": mid, "status": 1}

    def closeInstances(self, p, s):
        with self.store.lock:
            for mid in p.get("messageIDs", p.get("messageID", "")).split(","):
                self.store.messages.pop(mid.strip(), None)
        return {}

    # transactions

    def queue(self, s):
        return self.store.transactions.setdefault(s["user"], {})

    def getOfflineTransaction(self, p, s):
        return self.queue(s)

    def DocTransaction(self, p, s):
        mid, msg = self.message(p, s)
        entry = {"timestamp": p.get("timestamp") or time.strftime("%Y%m%d%H%M%S"),
                 "keyContext": p.get("keyContext", ""), "actions": p.get("actions", "")}
        with self.store.lock:
            if p.get("isPending") == "true":
                doc = self.store.documents[msg["oid"]]
                group = self.queue(s).setdefault(s["projectID"], {}).setdefault(
                    msg["oid"], {"name": doc["n"], "pending": [], "failed": []})
                group["pending"].append(entry)
            else:
                self.store.submitted.append(dict(entry, document=msg["oid"], user=s["user"]))
        return {"id": mid, "status": 1}

    def validateTransaction(self, p, s):
        self.message(p, s)
        return {"valid": True}

    def group(self, p, s):
        docs = self.queue(s).get(self.project_id(p, s), {})
        group = docs.get(p.get("documentId", ""))
        if group is None:
            raise TaskError("No stored transactions for %s." % p.get("documentId"))
        return group

    def editOfflineTransaction(self, p, s):
        self.group(p, s)
        return self.execute({"objectID": p["documentId"], "promptsAnswerXML": "stored"}, s)

    def deleteOfflineTransaction(self, p, s):
        group = self.group(p, s)
        stamps = set(p.get("timeStamp", "").split(","))
        kinds = ["pending" if x.strip() == "true" else "failed" for x in p.get("isPendings", "true").split(",")]
        with self.store.lock:
            for kind in set(kinds):
                group[kind] = [t for t in group[kind] if t["timestamp"] not in stamps]
        return self.queue(s)

    def submitOfflineTransaction(self, p, s):
        docs = self.queue(s).get(self.project_id(p, s), {})
        count = 0
        with self.store.lock:
            for oid, group in docs.items():
                for entry in group["pending"]:
                    self.store.submitted.append(dict(entry, document=oid, user=s["user"]))
                    count += 1
                group["pending"] = []
        return {"submitted": count}

    def getRWEmbeddedImage(self, p, s):
        path = os.path.join(self.store.dir, "images", os.path.basename(p.get("oid", "")) + ".png")
        if not os.path.isfile(path):
            raise TaskError("The image %s does not exist." % p.get("oid"), status=404)
        with open(path, "rb") as f:
            return f.read()

    # --- dispatch ---------------------------------------------------------------------------

    def run(self, p):
        task_id = p.get("taskId", "")
        method = TASKS.get(task_id)
        if method is None:
            raise TaskError("Unknown task: %s" % task_id, status=400)
        if task_id in NO_SESSION_TASKS:
            return method(self, p)
        session = self.store.sessions.get(p.get("sessionState", ""))
        if session is None:
            raise TaskError("The session has expired or is not valid.", SESSION_INVALID)
        return method(self, p, session)


TASKS = {name: getattr(Tasks, name) for name in NO_SESSION_TASKS | {
    "getPrivileges", "getProjectSettings", "folderBrowse", "getSubscriptions", "RWExecute",
    "reportExecute", "getPrompts", "answerPrompts", "pollStatus", "docRefresh", "androidRWExecute",
    "getDocumentJSON", "loadDocLayout", "setDocLayout", "closeInstances", "getOfflineTransaction",
    "DocTransaction", "validateTransaction", "editOfflineTransaction", "deleteOfflineTransaction",
    "submitOfflineTransaction", "getRWEmbeddedImage", "setCurrentPanel"}}


class Handler(BaseHTTPRequestHandler):
    tasks = None

    def params(self):
        p = dict(urllib.parse.parse_qsl(urllib.parse.urlsplit(self.path).query, keep_blank_values=True))
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("application/x-www-form-urlencoded"):
            p.update(urllib.parse.parse_qsl(body.decode("utf-8"), keep_blank_values=True))
        elif ctype.startswith("multipart/form-data"):
            msg = BytesParser(policy=HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if name and not part.get_filename():
                    p[name] = part.get_content()
        elif ctype.startswith("application/json") and body:
            p.update({k: v if isinstance(v, str) else json.dumps(v) for k, v in json.loads(body).items()})
        return p

    def answer(self):
        try:
            params = self.params()
            self.log_message("task %s", params.get("taskId"))
            reply = self.tasks.run(params)
            if isinstance(reply, bytes):
                data, ctype = reply, "image/png"
            elif isinstance(reply, str):
                data, ctype = reply.encode("utf-8"), "text/plain; charset=utf-8"
            else:
                data, ctype = json.dumps(reply).encode("utf-8"), "application/json; charset=utf-8"
            self.send_response(200)
            self.send_header("Content-Type", ctype)
        except TaskError as e:
            self.log_message("failed: %s", e)
            data = json.dumps({"message": str(e), "code": e.code}).encode("utf-8")
            self.send_response(e.status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("X-MSTR-TaskFailureMsg", str(e))
            self.send_header("X-MSTR-TaskErrorCode", str(e.code))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = answer
    do_POST = answer

    def log_message(self, fmt, *args):
        if os.environ.get("REPORT_SERVER_LOG"):
            sys.stderr.write("report-server: " + fmt % args + "\n")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in report server (loopback only).")
    ap.add_argument("--port", type=int, default=int(os.environ.get("REPORT_SERVER_PORT", "8080")))
    ap.add_argument("--data", default=os.path.join(here, "data"))
    args = ap.parse_args()
    server = ThreadingHTTPServer((HOST, args.port), Handler)
    Handler.tasks = Tasks(Store(args.data), server.server_address[1])
    print("listening on %s:%d" % (HOST, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
