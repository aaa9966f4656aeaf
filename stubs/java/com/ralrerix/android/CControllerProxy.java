package com.ralrerix.android;

import com.ralrerix.android.network.BinaryRequestTask;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.ServerRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import executor.BackgroundExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the native engine (libDashboardViewer), whose real code can't be had. The stand-in
 * library stubs/native/DashboardViewer.c only builds this object for
 * HttpBinaryRequestTransport.createControllerInstance; the engine's work is done here, in Java.
 *
 * A task comes in as its JSON parameters (processRequestToNative). It is turned into a query on
 * the task servlet named by "hostUrl" and sent through the app's own transport (sendRequest, or
 * sendStreamingRequest for document executions). The reply bytes come back through processData or
 * processStreamData and are handed, as JSON text, to the ResponseCallback registered under the
 * request id (transport.returnResponse). Successful replies are stored; offline tasks and the
 * cache questions (isCached, getCachedTime, getCacheInfoList, ...) are answered from that store.
 *
 * Data entered while offline stays here: changeData keeps its cells, and a submit (DocTransaction)
 * is queued with them and answered as queued ("offln"). The queue is listed with the server's
 * (getOfflineTransaction), edited and deleted here, and goes to the server, as the changes and
 * the submit it was, when the app submits the offline transactions (submitOfflineTransaction).
 */
public class CControllerProxy {

    /** Parameters that are not sent to the server, or that change on every request. */
    private static final String[] LOCAL_PARAMS = { "hostUrl", "surface", "callback", "offline" };
    private static final String[] VOLATILE_PARAMS = { "requestID", "sessionState", "xts",
            "currentDocument", "pendingDocument" };
    private static final String[] OBJECT_ID_PARAMS = { "objectID", "reportID", "did", "dssId", "documentID" };

    private static int logPriority = 4;

    private JSONObject config;
    private HttpBinaryRequestTransport transporter;
    private final Map<String, Task> pending = new HashMap<>();
    /** Stored replies, by task signature (task id and parameters without the volatile ones). */
    private final Map<String, Entry> replies = new LinkedHashMap<>();
    /** Stored document and report executions, in the order they were made. */
    private final List<Entry> documents = new ArrayList<>();
    private final Map<String, String> layouts = new HashMap<>();
    private final Map<String, Boolean> encodeHtml = new HashMap<>();
    private final Map<String, WebDavItem> webDav = new HashMap<>();
    private String subscriptionList;
    /** Document results by object id, and the document of each message executed. */
    private final Map<String, String> results = new HashMap<>();
    private final Map<String, String> messageDocuments = new HashMap<>();
    /** The document whose execution was last answered from the store (the all-zero message). */
    private String cachedDocument;
    /** The last session used on each server (by service URL). */
    private final Map<String, String> sessions = new HashMap<>();
    /** Transactions submitted while offline: project -> document -> {name, pending, failed}. */
    private final JSONObject offlineQueue = new JSONObject();
    /** Cells changed while offline, until a submit takes them. */
    private JSONArray offlineCells = new JSONArray();
    private int ownRequests;

    /** Called from the stand-in library with the arguments of createControllerInstance. */
    public CControllerProxy(String configJson, byte[] savedState, int length, boolean persistent) {
        try {
            config = new JSONObject(configJson);
        } catch (JSONException e) {
            config = new JSONObject();
        }
        // The saved state (savedState, persistent) is the engine's own; this stand-in starts
        // with an empty store.
    }

    public static void setCurrentLogPriority(int priority) {
        logPriority = priority;
    }

    public void setTransporter(HttpBinaryRequestTransport transport) {
        this.transporter = transport;
    }

    public void changeConfig(String changes) {
        try {
            JSONObject gnl = new JSONObject(changes).optJSONObject("gnl");
            JSONObject current = config.optJSONObject("gnl");
            if (gnl != null && current != null) {
                for (Iterator<String> it = gnl.keys(); it.hasNext();) {
                    String key = it.next();
                    current.put(key, gnl.get(key));
                }
            }
        } catch (JSONException e) {
            // a change that does not parse leaves the settings as they are
        }
    }

    public synchronized void destroy() {
        pending.clear();
        transporter = null;
    }

    // --- tasks ---------------------------------------------------------------------------------

    public void processRequestToNative(String module, String requestId, String jsonParams,
            String callbackName, String extra, Object target) {
        JSONObject params;
        try {
            params = new JSONObject(jsonParams);
        } catch (JSONException e) {
            answer(requestId, callbackName, error("Bad task parameters: " + e.getMessage()), false);
            return;
        }
        String taskId = params.optString("taskId");
        String signature = signature(params);

        String queued = offlineQueueTask(taskId, params);
        if (queued != null) {
            answer(requestId, callbackName, queued, true);
            return;
        }
        if (params.optBoolean("offline", false)) {
            Entry stored;
            synchronized (this) {
                stored = replies.get(signature);
            }
            if (stored != null) {
                answer(requestId, callbackName, stored.reply, true);
            } else {
                answer(requestId, callbackName, error("The task " + taskId + " is not available offline."), false);
            }
            return;
        }

        // The all-zero message is the document the store answered an execution with: its results
        // are the stored ones, with their cache information ("ci") for the update check.
        if ("androidRWExecute".equals(taskId) && params.optString("messageID").matches("0+")) {
            String stored = cachedResults();
            answer(requestId, callbackName, stored != null ? stored : error("The document is not stored."), stored != null);
            return;
        }

        String hostUrl = params.optString("hostUrl");
        if (hostUrl.isEmpty()) {
            answer(requestId, callbackName, error("No server address for the task " + taskId + "."), false);
            return;
        }
        // The engine keeps the session of each server it works with: a task sent without one (the
        // subscription list, which names no project) goes with the last one used there.
        synchronized (this) {
            String session = params.optString("sessionState");
            if (!session.isEmpty()) {
                sessions.put(hostUrl, session);
            } else if (sessions.containsKey(hostUrl)) {
                try {
                    params.put("sessionState", sessions.get(hostUrl));
                } catch (JSONException e) {
                    // a string value always goes in
                }
            }
        }
        String uri = hostUrl + (hostUrl.indexOf('?') < 0 ? "?" : "&") + query(params);
        HttpBinaryRequestTransport transport;
        synchronized (this) {
            transport = transporter;
            pending.put(requestId, new Task(taskId, params, signature, callbackName));
        }
        if (transport == null) {
            return;
        }
        if ("submitOfflineTransaction".equals(taskId)) {
            // what was queued here goes to the server first, then the server submits its queue
            final String submitUri = uri;
            sendQueued(hostUrl, params, new Then() {
                @Override
                public void done(String reply, boolean success) {
                    if (success) {
                        transport.sendRequest(module, requestId, submitUri, callbackName, "", false);
                    } else {
                        complete(requestId, reply, false);
                    }
                }
            });
            return;
        }
        if (isExecution(taskId)) {
            transport.sendStreamingRequest(module, requestId, uri, callbackName, "", false);
        } else {
            send(transport, module, requestId, uri, callbackName);
        }
    }

    /**
     * A reply as bytes. The transport passes the request's success as "finished": a failed
     * request brings the error JSON that the transport built from the server's reply.
     */
    public void processData(byte[] data, int length, boolean finished, String requestId, String callbackName) {
        String text = data == null ? "" : new String(data, 0, Math.min(length, data.length), StandardCharsets.UTF_8);
        Task task;
        synchronized (this) {
            task = pending.get(requestId);
        }
        if (finished && task != null && "wcDataService".equals(task.taskId)) {
            // a multimedia file: kept in the app's data folder, its path is what the store keeps
            try {
                text = saveMedia(task, data, Math.min(length, data.length));
            } catch (IOException e) {
                complete(requestId, error("Saving the file failed: " + e.getMessage()), false);
                return;
            }
        }
        complete(requestId, text, finished);
    }

    /** Writes a downloaded multimedia file to the media folder, under the last part of its URL. */
    private String saveMedia(Task task, byte[] data, int length) throws IOException {
        String url = task.params.optJSONArray("contentUrls") != null ? task.params.optJSONArray("contentUrls").optString(0) : "";
        String name = url.substring(url.lastIndexOf('/') + 1);
        JSONObject gnl = config.optJSONObject("gnl");
        File folder = new File(gnl != null ? gnl.optString("adf") : "", "media");
        if (name.isEmpty() || (!folder.isDirectory() && !folder.mkdirs())) {
            throw new IOException("no place for " + url);
        }
        File file = new File(folder, URLDecoder.decode(name, "UTF-8"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, length);
        }
        return file.getAbsolutePath();
    }

    public void processStreamData(InputStream stream, int length, boolean finished, String requestId, String callbackName) {
        String text;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 1024));
            if (stream != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            text = out.toString("UTF-8");
        } catch (IOException e) {
            complete(requestId, error("Reading the reply failed: " + e.getMessage()), false);
            return;
        }
        complete(requestId, text, finished);
    }

    public synchronized boolean cancelRequest(String requestId) {
        return pending.remove(requestId) != null;
    }

    private void complete(String requestId, String text, boolean success) {
        Task task;
        synchronized (this) {
            task = pending.remove(requestId);
        }
        if (task == null) {
            // cancelled, or not ours
            return;
        }
        if (task instanceof OwnTask) {
            ((OwnTask) task).then.done(text, success);
            return;
        }
        if (success && "getOfflineTransaction".equals(task.taskId)) {
            text = withOfflineQueue(text);
        }
        if (success) {
            store(task, text);
            if ("preloadSubscription".equals(task.taskId)) {
                keepPreloaded(requestId, task, text);
                return;
            }
        } else if (!reachedServer(text) && storedExecution(task)) {
            // the server can't be reached: an execution the viewer doesn't refresh (csp), or a
            // preloaded subscription's, is answered from the store, as the device's cache
            text = "{\"id\":\"00000000000000000000000000000000\",\"status\":1}";
            success = true;
        } else if (text.isEmpty()) {
            text = error("The task " + task.taskId + " failed.");
        }
        answer(requestId, task.callbackName, text, success);
    }

    private void answer(String requestId, String callbackName, String json, boolean success) {
        HttpBinaryRequestTransport transport;
        synchronized (this) {
            transport = transporter;
        }
        if (transport != null) {
            transport.returnResponse(json, success, callbackName, requestId);
        }
    }

    // --- the store -----------------------------------------------------------------------------

    private synchronized void store(Task task, String reply) {
        long now = System.currentTimeMillis();
        Entry entry = new Entry(task.params, reply, now);
        replies.put(task.signature, entry);
        if ("getSubscriptions".equals(task.taskId)) {
            subscriptionList = reply;
        } else if (isExecution(task.taskId) && entry.objectId != null) {
            for (Iterator<Entry> it = documents.iterator(); it.hasNext();) {
                Entry e = it.next();
                if (e.objectId.equals(entry.objectId) && e.projectId.equals(entry.projectId)
                        && e.subscription == entry.subscription) {
                    it.remove();
                }
            }
            documents.add(entry);
            try {
                messageDocuments.put(new JSONObject(reply).optString("id"), entry.objectId);
            } catch (JSONException e) {
                // a reply without a message names no results
            }
        } else if (("loadDocLayout".equals(task.taskId) || "setDocLayout".equals(task.taskId))) {
            String doc = lastDocumentId();
            if (doc != null) {
                layouts.put(doc + "\u001f" + task.params.optString("layoutKey"), reply);
            }
        } else if ("androidRWExecute".equals(task.taskId) && messageDocuments.containsKey(task.params.optString("messageID"))) {
            results.put(messageDocuments.get(task.params.optString("messageID")), reply);
        } else if ("wcDataService".equals(task.taskId)) {
            JSONArray urls = task.params.optJSONArray("contentUrls");
            JSONArray roles = task.params.optJSONArray("DBRoleIDs");
            for (int i = 0; urls != null && i < urls.length(); i++) {
                WebDavItem item = new WebDavItem();
                item.content = reply;
                item.dbRole = roles != null ? roles.optString(i) : "";
                item.time = now;
                webDav.put(urls.optString(i), item);
            }
        }
    }

    /** Whether a failed request reached the server: the transport's error then has its HTTP status. */
    private static boolean reachedServer(String error) {
        try {
            return new JSONObject(error).has("status");
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * A document execution of a document whose results are stored, not asked to refresh the cache
     * (csp) unless it is stored as a subscription.
     */
    private synchronized boolean storedExecution(Task task) {
        String objectId = firstOf(task.params, OBJECT_ID_PARAMS);
        boolean stored = ("RWExecute".equals(task.taskId) || "reportExecute".equals(task.taskId))
                && objectId != null && results.containsKey(objectId)
                && findDocument(task.params.optString("projectID"), objectId, 0, task.params.optBoolean("csp")) != null;
        if (stored) {
            cachedDocument = objectId;
        }
        return stored;
    }

    /**
     * Keeps a preloaded subscription's results, fetched as the viewer fetches an opened document's,
     * then answers the preload.
     */
    private void keepPreloaded(final String requestId, final Task task, final String reply) {
        try {
            final JSONObject params = new JSONObject().put("taskId", "androidRWExecute")
                    .put("sessionState", task.params.optString("sessionState"))
                    .put("messageID", new JSONObject(reply).optString("id"));
            sendOwn(task.params.optString("hostUrl"), params, new Then() {
                @Override
                public void done(String document, boolean success) {
                    if (success) {
                        store(new Task("androidRWExecute", params, signature(params), ""), document);
                    }
                    answer(requestId, task.callbackName, reply, true);
                }
            });
        } catch (JSONException e) {
            answer(requestId, task.callbackName, reply, true);
        }
    }

    /** The stored results of the document last answered from the store, with its cache information. */
    private synchronized String cachedResults() {
        Entry entry = cachedDocument == null ? null : findDocument(null, cachedDocument, 0, false);
        if (entry == null || !results.containsKey(cachedDocument)) {
            return null;
        }
        try {
            JSONObject document = new JSONObject(results.get(cachedDocument));
            document.put("ci", new JSONObject().put("cid", entry.objectId).put("utm", entry.time).put("tp", entry.subtype));
            return document.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private String lastDocumentId() {
        return documents.isEmpty() ? null : documents.get(documents.size() - 1).objectId;
    }

    private Entry findDocument(String projectId, String objectId, int subtype, boolean subscription) {
        for (int i = documents.size() - 1; i >= 0; i--) {
            Entry e = documents.get(i);
            if (e.objectId.equals(objectId) && (projectId == null || projectId.isEmpty() || projectId.equals(e.projectId))
                    && (subtype <= 0 || e.subtype <= 0 || subtype == e.subtype) && (!subscription || e.subscription)) {
                return e;
            }
        }
        return null;
    }

    public synchronized boolean isCached(String projectId, String objectId, int subtype, boolean offline, boolean subscription) {
        return objectId != null && findDocument(projectId, objectId, subtype, subscription) != null;
    }

    public synchronized long getCachedTime(String projectId, String objectId, int subtype, boolean offline, boolean subscription) {
        Entry e = objectId == null ? null : findDocument(projectId, objectId, subtype, subscription);
        return e != null ? e.time : -1L;
    }

    public synchronized boolean isLayoutCached(String documentId, String layoutKey) {
        return layouts.containsKey(documentId + "\u001f" + layoutKey);
    }

    /** The stored executions of the project or session named by key, as client-info records. */
    public synchronized String getCacheInfoList(String key) {
        JSONArray list = new JSONArray();
        try {
            for (Entry e : documents) {
                if (key == null || key.isEmpty() || key.equals(e.projectId) || key.equals(e.session)) {
                    JSONObject ci = new JSONObject();
                    ci.put("cid", e.objectId);
                    ci.put("utm", e.time);
                    ci.put("tp", e.subtype);
                    list.put(new JSONObject().put("ci", ci));
                }
            }
        } catch (JSONException ignore) {
            // the values are plain strings and numbers
        }
        return list.toString();
    }

    public synchronized void removeLiveCache(String key, String clientId) {
        for (Iterator<Entry> it = documents.iterator(); it.hasNext();) {
            Entry e = it.next();
            if (e.objectId.equals(clientId) && (key == null || key.isEmpty() || key.equals(e.projectId) || key.equals(e.session))) {
                it.remove();
                replies.values().remove(e);
            }
        }
    }

    public synchronized void removeProjectCaches(String projectId) {
        for (Iterator<Entry> it = replies.values().iterator(); it.hasNext();) {
            if (it.next().projectId.equals(projectId)) {
                it.remove();
            }
        }
        for (Iterator<Entry> it = documents.iterator(); it.hasNext();) {
            if (it.next().projectId.equals(projectId)) {
                it.remove();
            }
        }
    }

    public synchronized void clearCaches() {
        replies.clear();
        documents.clear();
        layouts.clear();
        subscriptionList = null;
    }

    public synchronized String getSubscriptionListJSON() {
        return subscriptionList != null ? subscriptionList : "{}";
    }

    /** One boolean a link target: whether the document it opens is stored. */
    public synchronized String checkLinkTargetsCache(String request, String previousPageKey, boolean offline) {
        JSONArray result = new JSONArray();
        try {
            JSONArray items = new JSONObject(request).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String objectId = item == null ? null : firstOf(item, OBJECT_ID_PARAMS);
                result.put(objectId != null && findDocument(item.optString("projectID"), objectId, item.optInt("st", 0), false) != null);
            }
        } catch (JSONException e) {
            return "[]";
        }
        return result.toString();
    }

    public synchronized void setShouldEncodeHtmlForJsWidget(String key, boolean encode) {
        encodeHtml.put(key, encode);
    }

    // --- the offline transaction queue -------------------------------------------------------

    /**
     * The queue's part of a task, answered here (null when the task goes on as usual): offline,
     * the changes and submits are kept and the queue is listed; a queued transaction is edited
     * (the document as its changes left it) and deleted here, offline or not.
     */
    private synchronized String offlineQueueTask(String taskId, JSONObject params) {
        boolean offline = params.optBoolean("offline", false);
        try {
            if ("changeData".equals(taskId) && offline) {
                JSONArray cells = new JSONArray(params.optString("cells", "[]"));
                for (int i = 0; i < cells.length(); i++) {
                    offlineCells.put(cells.get(i));
                }
                return "{}";
            } else if ("DocTransaction".equals(taskId)) {
                // a transaction opened from the queue has its timestamp there; a new one none
                String stamp = params.isNull("timestamp") ? "" : params.optString("timestamp");
                if (!offline) {
                    // a queued transaction, opened and submitted again online: the server keeps it
                    removeQueued(null, stamp);
                    return null;
                }
                JSONObject document = storedDocument("mid", params.optString("messageID"));
                JSONObject entry = new JSONObject();
                entry.put("timestamp", stamp.isEmpty()
                        ? new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date()) : stamp);
                entry.put("keyContext", params.optString("keyContext"));
                entry.put("actions", params.optString("actions"));
                entry.put("messageID", params.optString("messageID"));
                entry.put("cells", offlineCells);
                offlineCells = new JSONArray();
                removeQueued(null, stamp);
                String project = params.optString("projectID");
                String objectId = document != null ? document.optString("oid") : params.optString("messageID");
                JSONObject docs = offlineQueue.optJSONObject(project);
                if (docs == null) {
                    offlineQueue.put(project, docs = new JSONObject());
                }
                JSONObject group = docs.optJSONObject(objectId);
                if (group == null) {
                    String name = document != null ? document.optString("n") : "";
                    docs.put(objectId, group = new JSONObject().put("name", name)
                            .put("pending", new JSONArray()).put("failed", new JSONArray()));
                }
                group.getJSONArray("pending").put(entry);
                return new JSONObject().put("offln", true).put("timestamp", entry.getString("timestamp")).toString();
            } else if ("getOfflineTransaction".equals(taskId) && offline) {
                Entry stored = replies.get(signature(params));
                return withOfflineQueue(stored != null ? stored.reply : "{}");
            } else if ("editOfflineTransaction".equals(taskId)) {
                JSONObject entry = findQueued(params.optString("documentId"), params.optString("timeStamp"));
                JSONObject result = entry == null ? null : storedDocument("oid", params.optString("documentId"));
                if (result == null) {
                    return null;
                }
                fillCells(result.opt("data"), entry.getJSONArray("cells"));
                result.put("txrcd", new JSONObject().put("pending", true));
                offlineCells = new JSONArray(entry.getJSONArray("cells").toString());
                return result.toString();
            } else if ("deleteOfflineTransaction".equals(taskId)) {
                String[] docs = params.optString("documentId").split("\u001f");
                String[] stamps = params.optString("timeStamp").split("\u001f");
                boolean all = true;
                for (int i = 0; i < docs.length && i < stamps.length; i++) {
                    all &= removeQueued(docs[i], stamps[i]);
                }
                if (!all && !offline) {
                    return null;
                }
                Entry stored = replies.get(signature(new JSONObject().put("taskId", "getOfflineTransaction")));
                return withOfflineQueue(stored != null ? stored.reply : "{}");
            }
        } catch (JSONException e) {
            return error("The offline transaction is not readable: " + e.getMessage());
        }
        return null;
    }

    /** The server's queue (a getOfflineTransaction reply) with the transactions queued here. */
    private synchronized String withOfflineQueue(String reply) {
        try {
            JSONObject queue = reply.trim().isEmpty() ? new JSONObject() : new JSONObject(reply);
            for (Iterator<String> p = offlineQueue.keys(); p.hasNext();) {
                String project = p.next();
                JSONObject docs = offlineQueue.getJSONObject(project);
                JSONObject into = queue.optJSONObject(project);
                if (into == null) {
                    queue.put(project, into = new JSONObject());
                }
                for (Iterator<String> d = docs.keys(); d.hasNext();) {
                    String doc = d.next();
                    JSONObject group = docs.getJSONObject(doc);
                    JSONObject target = into.optJSONObject(doc);
                    if (target == null) {
                        into.put(doc, target = new JSONObject().put("name", group.optString("name"))
                                .put("pending", new JSONArray()).put("failed", new JSONArray()));
                    }
                    JSONArray pending = group.getJSONArray("pending");
                    for (int i = 0; i < pending.length(); i++) {
                        target.getJSONArray("pending").put(new JSONObject()
                                .put("timestamp", pending.getJSONObject(i).getString("timestamp")));
                    }
                }
            }
            return queue.toString();
        } catch (JSONException e) {
            return reply;
        }
    }

    /** A transaction queued here, by document and timestamp. */
    private JSONObject findQueued(String objectId, String stamp) throws JSONException {
        for (Iterator<String> p = offlineQueue.keys(); p.hasNext();) {
            JSONObject group = offlineQueue.getJSONObject(p.next()).optJSONObject(objectId);
            JSONArray pending = group == null ? new JSONArray() : group.getJSONArray("pending");
            for (int i = 0; i < pending.length(); i++) {
                if (pending.getJSONObject(i).getString("timestamp").equals(stamp)) {
                    return pending.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * Takes a queued transaction out (of any document when objectId is null), in any project; a
     * document left without one leaves the queue. True when one was there.
     */
    private boolean removeQueued(String objectId, String stamp) throws JSONException {
        boolean removed = false;
        for (Iterator<String> p = offlineQueue.keys(); p.hasNext();) {
            String key = p.next();
            JSONObject docs = offlineQueue.getJSONObject(key);
            for (Iterator<String> d = docs.keys(); d.hasNext();) {
                String doc = d.next();
                if (objectId != null && !objectId.equals(doc)) {
                    continue;
                }
                JSONArray pending = docs.getJSONObject(doc).getJSONArray("pending");
                for (int i = pending.length() - 1; i >= 0; i--) {
                    if (pending.getJSONObject(i).getString("timestamp").equals(stamp)) {
                        pending.remove(i);
                        removed = true;
                    }
                }
                if (pending.length() == 0) {
                    d.remove();
                }
            }
            if (docs.length() == 0) {
                p.remove();
            }
        }
        return removed;
    }

    /** The newest stored document (a reply with its data) whose key (mid, oid) has the value. */
    private JSONObject storedDocument(String key, String value) {
        JSONObject newest = null;
        long time = -1;
        for (Entry e : replies.values()) {
            try {
                JSONObject reply = e.reply.trim().startsWith("{") ? new JSONObject(e.reply) : null;
                if (reply != null && reply.has("data") && value.equals(reply.optString(key)) && e.time >= time) {
                    newest = reply;
                    time = e.time;
                }
            } catch (JSONException ignore) {
                // not a document
            }
        }
        return newest;
    }

    /** Puts the cells' new values into the document data's fields, as the server does. */
    private static void fillCells(Object node, JSONArray cells) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (int i = 0; i < cells.length(); i++) {
                JSONObject cell = cells.getJSONObject(i);
                if (object.has("v") && cell.optString("fieldKey").equals(object.optString("k"))) {
                    object.put("v", cell.optString("newValue"));
                    object.put("rv", cell.optString("newValue"));
                }
            }
            for (Iterator<String> it = object.keys(); it.hasNext();) {
                fillCells(object.get(it.next()), cells);
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                fillCells(((JSONArray) node).get(i), cells);
            }
        }
    }

    /**
     * Sends the transactions of the submit's project queued here to the server, one after the
     * other as they were made: their changes, then the submit, which the server keeps in its
     * queue under the transaction's timestamp.
     */
    private void sendQueued(final String hostUrl, final JSONObject submit, final Then then) {
        final JSONObject entry;
        final String objectId;
        try {
            synchronized (this) {
                JSONObject docs = offlineQueue.optJSONObject(submit.optString("projectId", submit.optString("projectID")));
                String first = docs == null || docs.length() == 0 ? null : docs.keys().next();
                objectId = first;
                entry = first == null ? null : docs.getJSONObject(first).getJSONArray("pending").getJSONObject(0);
            }
            if (entry == null) {
                then.done("{}", true);
                return;
            }
            JSONObject changes = new JSONObject().put("taskId", "changeData")
                    .put("sessionState", submit.optString("sessionState"))
                    .put("messageID", entry.getString("messageID")).put("cells", entry.getJSONArray("cells"));
            final JSONObject transaction = new JSONObject().put("taskId", "DocTransaction")
                    .put("sessionState", submit.optString("sessionState"))
                    .put("messageID", entry.getString("messageID")).put("keyContext", entry.optString("keyContext"))
                    .put("actions", entry.optString("actions")).put("isPending", true)
                    .put("timestamp", entry.getString("timestamp"));
            sendOwn(hostUrl, changes, new Then() {
                @Override
                public void done(String reply, boolean success) {
                    if (!success) {
                        then.done(reply, false);
                        return;
                    }
                    sendOwn(hostUrl, transaction, new Then() {
                        @Override
                        public void done(String reply, boolean success) {
                            if (!success) {
                                then.done(reply, false);
                                return;
                            }
                            try {
                                synchronized (CControllerProxy.this) {
                                    removeQueued(objectId, entry.getString("timestamp"));
                                }
                            } catch (JSONException e) {
                                then.done(error(e.getMessage()), false);
                                return;
                            }
                            sendQueued(hostUrl, submit, then);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            then.done(error("The offline transaction is not readable: " + e.getMessage()), false);
        }
    }

    /** A request of the engine's own, whose reply goes to then instead of a callback. */
    private void sendOwn(String hostUrl, JSONObject params, Then then) {
        HttpBinaryRequestTransport transport;
        String requestId;
        synchronized (this) {
            transport = transporter;
            requestId = "engine" + (++ownRequests);
            pending.put(requestId, new OwnTask(params, then));
        }
        if (transport != null) {
            send(transport, "NativeMain", requestId, hostUrl + (hostUrl.indexOf('?') < 0 ? "?" : "&") + query(params), "");
        }
    }

    /**
     * Sends a task through the app's transport. A local image that its values name (a photo or a
     * signature: the marker, then the file's path) goes with it, as a file part of its post
     * (ServerRequest.addFile): that request is made here, as the transport's sendRequest makes one.
     */
    private static void send(HttpBinaryRequestTransport transport, String module, String requestId, String uri, String callbackName) {
        ServerRequest request = new ServerRequest(module, uri, requestId, callbackName, "");
        String text = URLDecoder.decode(uri, StandardCharsets.UTF_8).replace("\\/", "/");
        Matcher matcher = Pattern.compile("##mstr_signature_image_path##([^\"&]+)").matcher(text);
        while (matcher.find()) {
            File file = new File(matcher.group(1));
            if (file.isFile()) {
                request.addFile(file.getName(), file);
            }
        }
        if (request.getFiles() == null) {
            transport.sendRequest(module, requestId, uri, callbackName, "", false);
        } else {
            new BinaryRequestTask(transport, request).executeOnExecutor(BackgroundExecutor.getExecutor(), request);
        }
    }

    private interface Then {
        void done(String reply, boolean success);
    }

    // --- multimedia (WebDAV) files, stored from wcDataService replies ---------------------------

    public synchronized String checkWebDavCache(String url, String dbRole) {
        WebDavItem item = webDav.get(url);
        return item != null && (dbRole == null || dbRole.isEmpty() || dbRole.equals(item.dbRole)) ? item.content : "";
    }

    public synchronized String getWebDavCachedContent(String url) {
        WebDavItem item = webDav.get(url);
        return item != null ? item.content : "";
    }

    public synchronized boolean isCacheItemNewWithURL(String url, String dbRole) {
        WebDavItem item = webDav.get(url);
        return item != null && item.time > item.ribbonTime;
    }

    public synchronized boolean setVisitedForCacheItemWithURL(String url) {
        WebDavItem item = webDav.get(url);
        if (item == null) {
            return false;
        }
        item.visited = true;
        return true;
    }

    public synchronized boolean setNewRibbonTimeForCacheWithURL(String url) {
        WebDavItem item = webDav.get(url);
        if (item == null) {
            return false;
        }
        item.ribbonTime = System.currentTimeMillis();
        return true;
    }

    public synchronized boolean doneViewingContentForURL(String url) {
        WebDavItem item = webDav.get(url);
        return item != null && item.visited;
    }

    public synchronized void clearWebDavCache() {
        webDav.clear();
    }

    // --- helpers -------------------------------------------------------------------------------

    private static boolean isExecution(String taskId) {
        return "RWExecute".equals(taskId) || "reportExecute".equals(taskId)
                || "androidRWExecute".equals(taskId) || "getDocumentJSON".equals(taskId)
                || "preloadSubscription".equals(taskId);
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String firstOf(JSONObject params, String[] names) {
        for (String n : names) {
            String v = params.optString(n, "");
            if (!v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    /** The task's parameters as a form query; objects and arrays go as their JSON text. */
    static String query(JSONObject params) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("taskId=").append(URLEncoder.encode(params.optString("taskId"), "UTF-8"));
            for (Iterator<String> it = params.keys(); it.hasNext();) {
                String key = it.next();
                if ("taskId".equals(key) || contains(LOCAL_PARAMS, key) || params.isNull(key)) {
                    continue;
                }
                sb.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.opt(key)), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    static String signature(JSONObject params) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Iterator<String> it = params.keys(); it.hasNext();) {
            String key = it.next();
            if (!contains(LOCAL_PARAMS, key) && !contains(VOLATILE_PARAMS, key)) {
                sorted.put(key, String.valueOf(params.opt(key)));
            }
        }
        return sorted.toString();
    }

    private static String error(String message) {
        return "{\"message\":" + JSONObject.quote(message) + "}";
    }

    private static class Task {
        final String taskId;
        final JSONObject params;
        final String signature;
        final String callbackName;

        Task(String taskId, JSONObject params, String signature, String callbackName) {
            this.taskId = taskId;
            this.params = params;
            this.signature = signature;
            this.callbackName = callbackName;
        }
    }

    private static class OwnTask extends Task {
        final Then then;

        OwnTask(JSONObject params, Then then) {
            super(params.optString("taskId"), params, signature(params), "");
            this.then = then;
        }
    }

    private static class Entry {
        final String projectId;
        final String objectId;
        final String session;
        final int subtype;
        final boolean subscription;
        final String reply;
        final long time;

        Entry(JSONObject params, String reply, long time) {
            this.projectId = params.optString("projectID");
            this.objectId = firstOf(params, OBJECT_ID_PARAMS);
            this.session = params.optString("sessionState");
            this.subtype = params.optInt("st", 0);
            this.subscription = params.has("sub_id") || params.optBoolean("isSubscription", false);
            this.reply = reply;
            this.time = time;
        }
    }

    private static class WebDavItem {
        String content;
        String dbRole;
        long time;
        long ribbonTime;
        boolean visited;
    }
}
