#!/usr/bin/env python3
"""STAND-IN for the report server (the BI server's task servlet), which can't be had.

A small server on loopback that answers the tasks the app sends, from the plain data files in
data/: one configuration (one server, one project), users with passwords and privileges, folders
and subscriptions, documents (in the format the app's model reads), stored transactions, an image
and media files. It checks credentials and sessions, lists what its data holds and keeps what is submitted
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
import xml.etree.ElementTree as ElementTree
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"

# error codes the app acts on
LOGIN_FAILED = -2147216963      # bad login or password: credentials are marked invalid
PASSWORD_EXPIRED = -2147216960  # the user's password has expired: the app asks for a new one
SESSION_INVALID = -2147468986   # the session is dropped and the login made again
TASK_FAILED = -2147467259       # any other failure

NO_SESSION_TASKS = {"getMobileConfiguration", "checkLatency", "getProjects", "mobileLogin",
                    "usherLogin", "getNativeOidcConfig", "closeSessions", "changePassword",
                    "getPluginVisList"}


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


def prompt_answers(answer_xml):
    """The answers in a prompt answer XML (<rsl><pa did=..>): prompt id -> list of values, the
    text of a value prompt or the display names of the elements chosen in a value-list prompt."""
    answers = {}
    try:
        root = ElementTree.fromstring(answer_xml)
    except ElementTree.ParseError:
        raise TaskError("The prompt answers are not readable.")
    for pa in root.iter("pa"):
        elements = [e.get("disp_n") or e.get("ei", "") for e in pa.iter("e")]
        text = (pa.text or "").strip()
        answers[pa.get("did")] = elements or ([text] if text else [])
    return answers


def check_required(doc, answers):
    """Refuses answers that leave a prompt the document's data marks required ("reqd") empty."""
    for prompt in doc.get("prompts", {}).get("prompts", []):
        if prompt.get("reqd") and not answers.get(prompt.get("loc", {}).get("did")):
            raise TaskError("The prompt %s requires an answer." % prompt.get("ttl", ""))


def fill_answers(node, answers):
    """Puts the answers into the document's text: "{DID}" in a field value stands for the answers
    to the prompt DID."""
    if isinstance(node, dict):
        for key, value in node.items():
            if key == "v" and isinstance(value, str) and "{" in value:
                for did, values in answers.items():
                    value = value.replace("{%s}" % did, ", ".join(values))
                node[key] = value
            else:
                fill_answers(value, answers)
    elif isinstance(node, list):
        for child in node:
            fill_answers(child, answers)


# --- document parts computed from a document's "datasets": graphs, grids, selectors, sort, drill

GRAPH_FORMATS = [  # 0: bar fill, 1: label font, 2: axis line
    {"FormatType": 2, "FillType": 0, "Alpha": 255, "SimpleColor": {"R": 40, "G": 110, "B": 200}},
    {"FormatType": 3, "Alignment": 0, "Alpha": 255, "Color": {"R": 0, "G": 0, "B": 0}, "Size": 12},
    {"FormatType": 1, "Style": 0, "Alpha": 255, "Thickness": 1, "Color": {"R": 0, "G": 0, "B": 0}}]


def find_node(node, key, part):
    """The node of the document data with the key whose server-side description is PART."""
    if isinstance(node, dict):
        if node.get("k") == key and part in node:
            return node
        node = list(node.values())
    for child in node if isinstance(node, list) else []:
        found = find_node(child, key, part)
        if found is not None:
            return found
    return None


def part_node(doc, key, part):
    """The node of the document's data with the key whose description is PART ("_graph", ...);
    the task is refused when the document has none."""
    node = find_node(doc["data"], key, part)
    if node is None:
        raise TaskError("The document has no %s %s." % (part[1:], key))
    return node


def dataset_rows(doc, name, msg):
    """The rows (dicts by column) of the document's dataset NAME that the message's selector
    choices keep: attribute -> element names kept."""
    ds = doc["datasets"][name]
    rows = [dict(zip(ds["columns"], row)) for row in ds["rows"]]
    for attribute, kept in msg.get("selections", {}).items():
        rows = [r for r in rows if attribute not in r or r[attribute] in kept]
    return rows


def metric_totals(rows, attribute, metrics):
    """The sums of the metrics for each element of the attribute, in the order they first come."""
    totals = {}
    for row in rows:
        group = totals.setdefault(row[attribute], dict.fromkeys(metrics, 0))
        for metric in metrics:
            group[metric] += row[metric]
    return totals


def bar_graph(totals, metric, width, height):
    """Drawing instructions (the graph reader's format) for one bar a element, its height the
    element's share of the largest value, its name under it, on an axis."""
    left, right, top, bottom = 10, 10, 10, 20
    axis = height - bottom
    slot = (width - left - right) / max(len(totals), 1)
    peak = max([g[metric] for g in totals.values()] + [1])
    instructions = []
    for i, (name, group) in enumerate(totals.items()):
        h = round((axis - top) * group[metric] / peak)
        x = round(left + slot * i + slot * 0.2)
        instructions += [{"Ins": 101}, {"Ins": 121, "X": x, "Y": axis - h, "W": round(slot * 0.6), "H": h},
                         {"Ins": 501, "Format": 0, "DarkerFactor": 1},
                         {"Ins": 701, "Format": 1, "StartPoint": {"X": x, "Y": height - 5}, "Text": name}]
    instructions += [{"Ins": 101}, {"Ins": 111, "X": left, "Y": axis}, {"Ins": 112, "X": width - right, "Y": axis},
                     {"Ins": 601, "Format": 2}]
    return {"graphType": 1, "GW": width, "GH": height, "FormatList": GRAPH_FORMATS,
            "UnitList": [{"IsAnimated": 0, "InstructionList": instructions}]}


def element_id(attribute, name):
    return "h%s;%s" % (name, attribute)


def crosstab(doc, spec, msg, key):
    """A crosstab (the model's "ghs", "gts" and "gvs") of the metrics' sums by the elements of the
    spec's attribute, from the dataset rows the message keeps. The message's state for the grid
    KEY: "sort" (by an attribute or metric, ascending or not) and "drill" (the attribute drilled to
    and the element drilled from)."""
    attribute, metrics = spec["attribute"], spec["metrics"]
    rows, state = dataset_rows(doc, spec["dataset"], msg), msg.get("grids", {}).get(key, {})
    drill = state.get("drill")
    paths = []
    if drill:
        rows = [r for r in rows if r[attribute] == drill["element"]]
        attribute = drill["attribute"]
    elif spec.get("drill"):
        paths = [[{"n": spec["drill"], "k": "DP" + spec["drill"], "dpi": 0, "t": 1, "im": 1}]]
    totals = metric_totals(rows, attribute, metrics)
    names = list(totals)
    sort = state.get("sort")
    if sort:
        by = sort["by"]
        names.sort(key=(lambda n: n) if by not in metrics else (lambda n: totals[n][by]), reverse=not sort["asc"])
    flags = (8 if spec.get("sortable") else 0) | (1 if paths else 0)  # sortable, drillable
    widths = [{"w": "100px"}] * len(metrics)
    return {"co": True, "css": [{"n": "hdr"}, {"n": "val"}],
            "ghs": {"rhs": {"lock": True, "cws": [{"w": "100px"}] * 2,
                            "items": [{"items": [{"ui": 0, "idx": i, "ts": 3, "rss": i, "at": flags}]} for i in range(len(names))]},
                    "chs": {"cws": widths, "items": [{"items": [{"ui": 0, "idx": j, "ts": 3} for j in range(len(metrics))]}]}},
            "gts": {"row": [{"n": attribute, "id": attribute, "ts": 3, "fs": [{"id": attribute + "F"}],
                             "es": [{"n": n, "id": element_id(attribute, n)} for n in names], "dpsArray": paths}],
                    "col": [{"n": "Metrics", "id": "Metrics", "ts": 3, "fs": [], "es": [{"n": m} for m in metrics]}]},
            "gvs": {"cws": widths, "items": [{"items": [{"v": "{:,}".format(totals[n][m]), "cni": 1, "ts": 3} for m in metrics]}
                                             for n in names]}}


def selector_elements(doc, spec, msg):
    """A selector's elements (the model's "elms"): "All" and the attribute's elements in the
    dataset, the one the message chose selected ("cs", "selectedIndexs")."""
    attribute = spec["attribute"]
    names = list(dict.fromkeys(row[doc["datasets"][spec["dataset"]]["columns"].index(attribute)]
                               for row in doc["datasets"][spec["dataset"]]["rows"]))
    elements = [{"n": "All", "v": "OA:(All);" + attribute}] + [{"n": n, "v": element_id(attribute, n)} for n in names]
    chosen = msg.get("selections", {}).get(attribute)
    index = names.index(chosen[0]) + 1 if chosen else 0
    return {"elms": elements, "cs": [elements[index]], "selectedIndexs": [{"idx": index}], "cnt": len(elements)}


def grid_keys(node):
    """The keys of the grids that the document data describes ("_grid")."""
    if isinstance(node, dict):
        return ([node["k"]] if "_grid" in node else []) + grid_keys(list(node.values()))
    return [key for child in node for key in grid_keys(child)] if isinstance(node, list) else []


def fill_parts(doc, msg):
    """Puts the parts that the data describes ("_graph", ...) into the document data as the
    message's choices have them, and drops the datasets and descriptions from the reply."""
    def fill(node):
        if isinstance(node, dict):
            node.pop("_graph", None)
            spec = node.pop("_selector", None)
            if spec:
                node.update(selector_elements(doc, spec, msg))
            spec = node.pop("_grid", None)
            if spec:
                node.update(crosstab(doc, spec, msg, node["k"]))
            node = list(node.values())
        for child in node if isinstance(node, list) else []:
            fill(child)
    fill(doc["data"])
    doc.pop("datasets", None)


# --- data entry: the cells changeData sends, kept on the message, applied when submitted

IMAGE_MARK = "##mstr_signature_image_path##"   # before the path of an image the app sends


def cell_key(cell):
    """A changed cell: a data-input field (fieldKey), or a cell of a widget's grid (the attribute
    form, or the metric column, of a row)."""
    if cell.get("fieldKey"):
        return "%s/" % cell["fieldKey"]
    return json.dumps({k: v for k, v in cell.items() if k != "newValue"}, sort_keys=True)


def apply_cells(values, oid, cells):
    """Keeps the new values of a document's cells (submitted) as its data."""
    for cell in cells:
        values.setdefault(oid, {})[cell_key(cell)] = cell


def prune_queue(queue):
    """Drops the documents (and projects) left without a queued transaction."""
    for project in list(queue):
        for oid in list(queue[project]):
            if not queue[project][oid]["pending"] and not queue[project][oid]["failed"]:
                del queue[project][oid]
        if not queue[project]:
            del queue[project]


def fill_grid(xtab, cells):
    """A widget's grid cells (an uploaded photo's path and description, its count): the element
    of the row attribute, or the metric value, at the row the cell names."""
    for cell in cells:
        value = str(cell.get("newValue", "")).replace(IMAGE_MARK, "")
        row = cell.get("rowOrdinal", 0)
        for grid in xtab["gts"].get("row", []):
            if "attId" in cell and grid.get("id") == cell["attId"] and row < len(grid["es"]):
                grid["es"][row]["n"] = value
        values = xtab.get("gvs", {}).get("items", [])
        if "colOrdinal" in cell and row < len(values) and cell["colOrdinal"] < len(values[row]["items"]):
            values[row]["items"][cell["colOrdinal"]]["v"] = value


def fill_values(doc, msg, values):
    """Puts the values submitted, and those changed on the message, into the document's fields
    (v, rv), and the message's transaction record (an offline one opened again) into the reply."""
    cells = dict(values, **msg.get("changes", {}))
    def fill(node):
        if isinstance(node, dict):
            cell = cells.get("%s/" % node.get("k"))
            if cell is not None and "v" in node:
                node["v"] = node["rv"] = str(cell.get("newValue", ""))
            if "gts" in node:
                fill_grid(node, cells.values())
            node = list(node.values())
        for child in node if isinstance(node, list) else []:
            fill(child)
    fill(doc["data"])
    if "txrcd" in msg:
        doc["txrcd"] = msg["txrcd"]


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
        self.values = {}     # document id -> {field key: submitted cell}: the data entered
        self.images = {}     # file name -> bytes: the photos uploaded with changeData
        self.devices = {}    # user -> the push tokens of the devices registered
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
        cfg.pop("plugins", None)
        cfg.pop("_note", None)
        for server in cfg["cty"]["wsl"]:
            server["nm"] = HOST
            server["po"] = self.port
        return cfg

    def checkLatency(self, p):
        # the app counts only an empty reply as a reachable server
        self.check_web_credentials(p)
        return ""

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

    def getPluginVisList(self, p):
        # the visualizations the server hosts as plugins (the configuration's "plugins": style name
        # -> its name), which the viewer's widgets look up; asked without a session
        return self.store.config["plugins"]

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
        if user.get("passwordExpired"):
            raise TaskError("The password has expired: change it.", PASSWORD_EXPIRED)
        state = secrets.token_hex(24).upper()
        with self.store.lock:
            self.store.sessions[state] = {"user": p["userid"], "projectID": project_id}
        return {"sessionState": state, "isCompatible": True, "userGUID": user["guid"],
                "name": user["name"], "serverversion": "stand-in",
                "hasEmailScreenPriv": user.get("hasEmailScreenPriv", False)}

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
            user["passwordExpired"] = False
        # the app reads any text in the reply as the failure's
        return ""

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
            # layout and page tasks name no message: the user's latest one, not a background preload
            mids = [m for m, v in self.store.messages.items() if v["user"] == s["user"] and not v.get("preload")]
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

    def browseElements(self, p, s):
        # the elements of an attribute (a value-list prompt's list), from the documents' "elements",
        # a block of them at a time, those whose name holds searchPattern
        attribute = p.get("attributeID", "")
        elements = next((d["elements"][attribute] for d in self.store.documents.values()
                         if attribute in d.get("elements", {})), None)
        if elements is None:
            raise TaskError("The attribute %s does not exist." % attribute)
        pattern = p.get("searchPattern", "")
        if p.get("matchCase") != "true":
            elements = [e for e in elements if pattern.lower() in e["n"].lower()]
        else:
            elements = [e for e in elements if pattern in e["n"]]
        begin = max(int(p.get("blockBegin") or 1), 1)
        count = int(p.get("blockCount") or 25)
        return {"bb": begin, "blockCount": count, "sz": len(elements),
                "es": elements[begin - 1:begin - 1 + count]}

    def answerPrompts(self, p, s):
        mid, msg = self.message(p, s)
        answers = p.get("promptAnswerXML") or p.get("promptsAnswerXML")
        if not answers:
            raise TaskError("No prompt answers.")
        check_required(self.store.documents[msg["oid"]], prompt_answers(answers))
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
        if doc.pop("prompts", None) and msg["answers"].startswith("<"):
            fill_answers(doc["data"], prompt_answers(msg["answers"]))
        doc.pop("elements", None)
        doc.pop("_note", None)
        doc["mid"] = mid
        select_panels(doc["data"], msg.get("panels", {}))
        fill_page_by(doc, msg)
        fill_values(doc, msg, self.store.values.get(msg["oid"], {}))
        fill_info_windows(doc, msg)
        fill_parts(doc, msg)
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
        # submits the cells changed on the message (changeData); a transaction of the offline
        # queue (one the engine queued, or one opened from the queue and edited: it has its
        # timestamp there) goes back into the queue, pending, until submitOfflineTransaction
        mid, msg = self.message(p, s)
        entry = {"timestamp": p.get("timestamp") or time.strftime("%Y%m%d%H%M%S"),
                 "keyContext": p.get("keyContext", ""), "actions": p.get("actions", "")}
        with self.store.lock:
            entry["cells"] = list(msg.pop("changes", {}).values())
            if p.get("timestamp"):
                doc = self.store.documents[msg["oid"]]
                group = self.queue(s).setdefault(s["projectID"], {}).setdefault(
                    msg["oid"], {"name": doc["n"], "pending": [], "failed": []})
                for kind in ("pending", "failed"):
                    group[kind] = [t for t in group[kind] if t["timestamp"] != entry["timestamp"]]
                group["pending"].append(entry)
            else:
                apply_cells(self.store.values, msg["oid"], entry["cells"])
                self.store.submitted.append(dict(entry, document=msg["oid"], user=s["user"]))
        return {"id": mid, "status": 1}

    def changeData(self, p, s):
        # the cells a data-input control (or a widget) changed, kept on the message until it is
        # submitted (DocTransaction); the reply tells nothing more
        mid, msg = self.message(p, s)
        try:
            cells = json.loads(p.get("cells") or "[]")
        except ValueError:
            raise TaskError("The changed cells are not readable.")
        with self.store.lock:
            changes = msg.setdefault("changes", {})
            for cell in cells:
                changes[cell_key(cell)] = cell
            self.store.images.update(p.get("_files", {}))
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
        # the document as the queued transaction left it: a new message holding its cells, and
        # the transaction record (txrcd) the viewer keeps, pending or failed
        group = self.group(p, s)
        kind = "pending" if p.get("isPending") == "true" else "failed"
        entry = next((t for t in group[kind] if t["timestamp"] == p.get("timeStamp")), None)
        if entry is None:
            raise TaskError("No stored transaction at %s." % p.get("timeStamp"))
        mid = self.execute({"objectID": p["documentId"], "promptsAnswerXML": "stored"}, s)["id"]
        with self.store.lock:
            msg = self.store.messages[mid]
            msg["changes"] = {cell_key(c): c for c in entry.get("cells", [])}
            msg["txrcd"] = {"pending": kind == "pending"}
        return self.results({"messageID": mid}, s)

    def deleteOfflineTransaction(self, p, s):
        # the pending list sends one entry a transaction: documents and timestamps joined by
        # U+001F, and a digit each for pending (1) or failed (0)
        docs = p.get("documentId", "").split("\x1f")
        stamps = p.get("timeStamp", "").split("\x1f")
        kinds = ["pending" if x == "1" else "failed" for x in p.get("isPendings", "")]
        with self.store.lock:
            for doc, stamp, kind in zip(docs, stamps, kinds):
                group = self.queue(s).get(self.project_id(p, s), {}).get(doc, {kind: []})
                group[kind] = [t for t in group[kind] if t["timestamp"] != stamp]
            prune_queue(self.queue(s))
        return self.queue(s)

    def submitOfflineTransaction(self, p, s):
        docs = self.queue(s).get(self.project_id(p, s), {})
        count = 0
        with self.store.lock:
            for oid, group in docs.items():
                for entry in group["pending"]:
                    apply_cells(self.store.values, oid, entry.get("cells", []))
                    self.store.submitted.append(dict(entry, document=oid, user=s["user"]))
                    count += 1
                group["pending"] = []
            prune_queue(self.queue(s))
        return {"submitted": count}

    def getRWEmbeddedImage(self, p, s):
        if os.path.basename(p.get("oid", "")) in self.store.images:
            # a photo uploaded with changeData, by its file name
            return self.store.images[os.path.basename(p["oid"])]
        path = os.path.join(self.store.dir, "images", os.path.basename(p.get("oid", "")) + ".png")
        if not os.path.isfile(path):
            raise TaskError("The image %s does not exist." % p.get("oid"), status=404)
        with open(path, "rb") as f:
            return f.read()

    # document parts computed from the data

    def part_message(self, p, s):
        """The message a part's task is for: the graph tasks name the document, not its message,
        and so take the user's latest message of that document."""
        oid = p.get("messageID")
        if oid in self.store.documents:
            mids = [m for m, v in self.store.messages.items() if v["user"] == s["user"] and v["oid"] == oid and not v.get("preload")]
            p = dict(p, messageID=mids[-1] if mids else oid)
        return self.message(p, s)

    def checkRWGraphBackgroundTransparent(self, p, s):
        # the graph's background is transparent where its "_graph" says so ("transparent")
        mid, msg = self.part_message(p, s)
        graph = part_node(self.store.documents[msg["oid"]], p.get("nodeKey"), "_graph")
        return {"transparent": "1" if graph["_graph"].get("transparent") else "0"}

    def getRWGraphImage(self, p, s):
        mid, msg = self.part_message(p, s)
        doc = self.store.documents[msg["oid"]]
        spec = part_node(doc, p.get("nodeKey"), "_graph")["_graph"]
        totals = metric_totals(dataset_rows(doc, spec["dataset"], msg), spec["attribute"], [spec["metric"]])
        return bar_graph(totals, spec["metric"], int(p.get("width") or 400), int(p.get("height") or 200))

    getRWGraphCreated = getRWGraphImage

    def androidSetDocSelectorElements(self, p, s):
        # the selector's choice keeps the dataset rows of the elements chosen ("All" keeps all); the
        # element chosen in a grid's info window selector (ctlKey: the grid's key and "SEL") is kept
        # for the info window, and the answer names the window and the grid as changed
        mid, msg = self.message(p, s)
        doc = self.store.documents[msg["oid"]]
        # the element names of elemList's "h" entries, each up to its ";" (none when "All" is chosen)
        chosen = [e.split(";")[0][1:] for e in p.get("elemList", "").split("\x1e") if e.startswith("h")]
        key = (p.get("ctlKey") or "")[:-3]
        grid = find_node(doc["data"], key, "_grid") if p.get("ctlKey", "").endswith("SEL") else None
        if grid is not None and grid["_grid"].get("infowindow"):
            spec = grid["_grid"]
            with self.store.lock:
                window = msg.setdefault("infowindows", {}).setdefault(spec["infowindow"], {})
                if chosen:
                    window[spec["attribute"]] = chosen[0]
                else:
                    window.pop(spec["attribute"], None)
            return self.changed(mid, s, [spec["infowindow"], key])
        node = part_node(doc, p.get("ctlKey"), "_selector")
        attribute = node["_selector"]["attribute"]
        with self.store.lock:
            if chosen:
                msg.setdefault("selections", {})[attribute] = chosen
            else:
                msg.setdefault("selections", {}).pop(attribute, None)
        return self.changed(mid, s, [p.get("ctlKey")] + node["_selector"].get("targets", []))

    def applySorts(self, p, s):
        # sorts the rows of the message's grids that show the attribute named, by its elements;
        # without a sort list the grids' sorts are cleared
        mid, msg = self.message(p, s)
        doc = self.store.documents[msg["oid"]]
        sorts = json.loads(p.get("sortList") or "[]")
        keys = []
        with self.store.lock:
            grids = msg.setdefault("grids", {})
            for key in grid_keys(doc["data"]):
                state = grids.setdefault(key, {})
                spec = find_node(doc["data"], key, "_grid")["_grid"]
                shown = state["drill"]["attribute"] if state.get("drill") else spec["attribute"]
                for sort in sorts:
                    if sort.get("id") in [shown] + spec["metrics"]:
                        state["sort"] = {"by": sort["id"], "asc": bool(sort.get("asc"))}
                        keys.append(key)
                if not sorts and state.pop("sort", None):
                    keys.append(key)
        if sorts and not keys:
            raise TaskError("No grid shows %s." % sorts[0].get("id"))
        return self.changed(mid, s, keys)

    def GridDrill(self, p, s):
        # drilling from an element of a grid opens a new message of the document whose grid shows
        # the drill path's attribute for that element; the answer is its document
        mid, msg = self.part_message(p, s)
        doc = self.store.documents[msg["oid"]]
        path = p.get("drillPathKey", "")
        keys = [k for k in grid_keys(doc["data"]) if "DP" + find_node(doc["data"], k, "_grid")["_grid"].get("drill", "") == path]
        elements = [e[4:] for e in json.loads(p.get("elementList") or "[]")]
        if not keys or not elements or ";" not in elements[0]:
            raise TaskError("Nothing to drill on the path %s." % path)
        key = p.get("nodeKey") if p.get("nodeKey") in keys else keys[0]
        spec = find_node(doc["data"], key, "_grid")["_grid"]
        drilled = secrets.token_hex(16).upper()
        with self.store.lock:
            state = copy.deepcopy(msg)
            state.setdefault("grids", {})[key] = {"drill": {"attribute": spec["drill"], "element": elements[0].split(";")[0][1:]}}
            self.store.messages[drilled] = state
        return dict(self.results({"messageID": drilled}, s), id=drilled)

    RWGridDrillToReport = GridDrill

    def changed(self, mid, s, keys):
        """The answer to a manipulation: the document as the message has it now, and the keys of
        the parts it changed ("pukeys"), which the viewer renders again."""
        doc = self.results({"messageID": mid}, s)
        doc["pukeys"] = "\x1e".join(keys)
        return doc

    # background sync and push

    def preloadSubscription(self, p, s):
        # a subscribed document, executed ahead for the device's engine to keep: marked as a
        # preload, it is never the message the viewer has open
        reply = self.execute(p, s)
        self.store.messages[reply["id"]]["preload"] = True
        return reply

    def registerDevice(self, p, s):
        # the device's push token, kept for the session's user until it is unregistered
        token = p.get("deviceToken", "")
        if not token:
            raise TaskError("No device token.")
        with self.store.lock:
            tokens = self.store.devices.setdefault(s["user"], [])
            if token not in tokens:
                tokens.append(token)
        return {"devices": len(tokens)}

    def unregisterDevice(self, p, s):
        with self.store.lock:
            tokens = self.store.devices.get(s["user"], [])
            removed = tokens.count(p.get("deviceToken", ""))
            self.store.devices[s["user"]] = [t for t in tokens if t != p.get("deviceToken", "")]
        return {"removed": removed}

    # the viewer's navigator (a layout's page-by), cached documents, multimedia files

    def changeDocGroupBy(self, p, s):
        """The navigator's choice: gbUnits (or gbNodes) holds a unit's attribute (its definition, an
        element such as <at did=".." n=".."/>) and the element picked, each pair separated by 0x1F;
        the message keeps the element for the page-by of that attribute."""
        mid, msg = self.message(p, s)
        parts = (p.get("gbUnits") or p.get("gbNodes") or "").split("\u001f")
        doc = self.store.documents[msg["oid"]]
        specs = {}
        for layout in doc["data"].get("layouts", []):
            specs.update(layout.get("_pageby", {}))
        picked = {}
        for i in range(0, len(parts) - 1, 2):
            try:
                did = ElementTree.fromstring(parts[i]).get("did")
            except ElementTree.ParseError:
                raise TaskError("The page-by unit %s is not readable." % parts[i])
            for key, spec in specs.items():
                if did == spec["did"]:
                    data = doc["datasets"][spec["dataset"]]
                    column = data["columns"].index(spec["attribute"])
                    names = {element_id(spec["attribute"], row[column]): row[column] for row in data["rows"]}
                    if parts[i + 1] not in names:
                        raise TaskError("The element %s is not in the page-by." % parts[i + 1])
                    picked[key] = names[parts[i + 1]]
        if not picked:
            raise TaskError("The document has no such page-by.")
        with self.store.lock:
            msg.setdefault("pageby", {}).update(picked)
        # the document as the message has it now; "updategb" names the layout whose page-by changed,
        # which the viewer renders again
        doc = self.results({"messageID": mid}, s)
        doc["updategb"] = next(layout["k"] for layout in self.store.documents[msg["oid"]]["data"]["layouts"]
                               if set(layout.get("_pageby", {})) & set(picked))
        return doc

    def checkCache(self, p, s):
        """The update check of a document the device shows from its cache: cid names the document,
        utm the time (ms) its copy was made; it needs an update when its data file changed since."""
        doc = self.document(p.get("cid", ""))
        changed = os.path.getmtime(os.path.join(self.store.dir, "documents", doc["oid"] + ".json"))
        return {"needUpdate": int(changed * 1000) > int(p.get("utm") or 0)}

    def getObjectInfo(self, p, s):
        """The objects named (objectIDs, separated by commas) as the project's folders list them,
        with their access (acg): the viewer checks the document it shows when it has no update."""
        ids = p.get("objectIDs", "").split(",")
        items = {item["did"]: item for folder in self.store.folders[self.project_id(p, s)]["folders"].values()
                 for item in folder["items"]}
        return {"objects": [items[oid] for oid in ids if oid in items]}

    def setCurrentView(self, p, s):
        """The viewer's pages: those it left (closed, their message ids) are closed; the one it goes
        back to (restored) becomes the user's latest message, the one the layout tasks work on."""
        closed = [mid for mid in json.loads(p.get("closed") or "[]")
                  if self.store.messages.get(mid, {}).get("user") == s["user"]]
        restored = p.get("restored") if p.get("restored") not in (None, "", "0") else None  # "0": no page
        if restored:
            self.message({"messageID": restored}, s)
        with self.store.lock:
            for mid in closed:
                self.store.messages.pop(mid, None)
            if restored in self.store.messages:
                self.store.messages[restored] = self.store.messages.pop(restored)
        return {"closed": len(closed), "restored": restored or ""}

    def wcDataService(self, p, s):
        """A multimedia widget's download: the file of data/media named by the last part of the URL
        asked for (contentUrls, the first one)."""
        urls = json.loads(p.get("contentUrls") or "[]")
        if not urls:
            raise TaskError("No file asked for.")
        name = os.path.basename(urllib.parse.urlsplit(urllib.parse.unquote(urls[0])).path)
        path = os.path.join(self.store.dir, "media", name)
        if not name or not os.path.isfile(path):
            raise TaskError("The file %s does not exist." % urls[0], status=404)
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
    "submitOfflineTransaction", "getRWEmbeddedImage", "setCurrentPanel", "browseElements",
    # data entry
    "changeData",
    # the document parts' tasks
    "checkRWGraphBackgroundTransparent", "getRWGraphImage", "getRWGraphCreated",
    "applySorts", "GridDrill", "RWGridDrillToReport", "androidSetDocSelectorElements",
    # background sync and push registration
    "preloadSubscription", "registerDevice", "unregisterDevice",
    # the viewer's navigator (a layout's page-by), cached documents, multimedia files
    "changeDocGroupBy", "checkCache", "getObjectInfo", "setCurrentView", "wcDataService"}}


# --- the viewer's navigator: a layout's page-by

def fill_page_by(doc, msg):
    """Builds each layout's page-by ("gbys") from its "_pageby" description: a unit an attribute,
    its elements those of the dataset's rows, the one picked the message's choice (the first
    element at the start). The layout's text then shows the picked elements' rows: "{Attribute}"
    the element's name, "{Metric}" the sum of a numeric column."""
    for layout in doc["data"].get("layouts", []):
        specs = layout.pop("_pageby", None)
        if not specs:
            continue
        units, values = [], {}
        for key, spec in specs.items():
            data = doc["datasets"][spec["dataset"]]
            rows = dataset_rows(doc, spec["dataset"], msg)
            rows = [r for r in rows if all(r.get(a) == v for a, v in values.items())]
            names = list(dict.fromkeys(r[spec["attribute"]] for r in rows))
            picked = msg.get("pageby", {}).get(key)
            picked = picked if picked in names else names[0]
            values[spec["attribute"]] = picked
            units.append({"k": key, "unit": {
                "t": 12, "idx": names.index(picked), "sidx": 0, "eidx": len(names) - 1, "cnt": len(names),
                "all_cnt": len(names), "target": {"did": spec["did"], "n": spec["attribute"], "t": 12},
                "elms": [{"v": element_id(spec["attribute"], n), "n": n} for n in names]}})
        rows = dataset_rows(doc, spec["dataset"], msg)
        rows = [r for r in rows if all(r.get(a) == v for a, v in values.items())]
        texts = {a: [v] for a, v in values.items()}
        for column in data["columns"]:
            if rows and column not in texts and isinstance(rows[0][column], (int, float)):
                texts[column] = ["{:,}".format(sum(r[column] for r in rows))]
        layout["gbys"] = {"groupbys": units}
        fill_answers(layout.get("sections", []), texts)


# --- info windows: a grid whose element headers are a selector with an info window as target

def fill_info_windows(doc, msg):
    """A grid whose "_grid" names an "infowindow" gets the selector the model reads on its row
    headers ("sc", flag 2), its ctlKey the grid's key and "SEL"; a field's "_detail" (attribute,
    list, metric) shows the element chosen for the info window around it: its "list" elements
    and the sum of the metric."""
    chosen = msg.get("infowindows", {})
    def fill(node, window):
        if isinstance(node, dict):
            spec = node.get("_grid")
            if spec and spec.get("infowindow"):
                node.pop("_grid")
                node.update(crosstab(doc, spec, msg, node["k"]))
                node["gts"]["row"][0]["sc"] = {"tks": spec["infowindow"], "ckey": node["k"] + "SEL", "ck": node["k"],
                                               "infowindowTarget": spec["infowindow"]}
                for item in node["ghs"]["rhs"]["items"]:
                    item["items"][0]["at"] |= 2
            spec = node.pop("_detail", None)
            if spec:
                element = chosen.get(window, {}).get(spec["attribute"])
                rows = [r for r in dataset_rows(doc, spec["dataset"], msg) if r[spec["attribute"]] == element]
                node["v"] = "%s: %s; %s %s" % (element, ", ".join(r[spec["list"]] for r in rows), spec["metric"],
                                                "{:,}".format(sum(r[spec["metric"]] for r in rows))) if rows else ""
            if "panels" in node:
                window = node.get("k")
            node = list(node.values())
        for child in node if isinstance(node, list) else []:
            fill(child, window)
    fill(doc["data"], None)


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
                elif part.get_filename():
                    # a file sent with the task (an uploaded photo): its bytes, by file name
                    p.setdefault("_files", {})[part.get_filename()] = part.get_payload(decode=True)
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
