package com.ralrerix.android;

import com.ralrerix.android.network.HttpBinaryRequestTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
    /** The last session used on each server (by service URL). */
    private final Map<String, String> sessions = new HashMap<>();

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
        if (isExecution(taskId)) {
            transport.sendStreamingRequest(module, requestId, uri, callbackName, "", false);
        } else {
            transport.sendRequest(module, requestId, uri, callbackName, "", false);
        }
    }

    /**
     * A reply as bytes. The transport passes the request's success as "finished": a failed
     * request brings the error JSON that the transport built from the server's reply.
     */
    public void processData(byte[] data, int length, boolean finished, String requestId, String callbackName) {
        String text = data == null ? "" : new String(data, 0, Math.min(length, data.length), StandardCharsets.UTF_8);
        complete(requestId, text, finished);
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
        if (success) {
            store(task, text);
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
        } else if (("loadDocLayout".equals(task.taskId) || "setDocLayout".equals(task.taskId))) {
            String doc = lastDocumentId();
            if (doc != null) {
                layouts.put(doc + "\u001f" + task.params.optString("layoutKey"), reply);
            }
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
                || "androidRWExecute".equals(taskId) || "getDocumentJSON".equals(taskId);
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
