/*
 * Fetches the bytes of one resource for its listeners, using a disk cache and a shared pool of
 * five threads. start submits loadResource, which turns the resource key into a cache key and a
 * download URL; load then uses a fresh cache file if there is one, otherwise downloads, writes the
 * cache and notifies. A failed download (null bytes) is retried on a timer until maxRetries, then
 * the cache file is deleted and listeners get onFailed. The cancelled flag is checked between the
 * blocking steps, and cancel also aborts the HTTP request, the pooled task and the retry timer.
 * Subclasses change the base directory, cache age and created loader type.
 */
package com.ralrerix.android.infrastructure;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import app.config2.Project;
import app.data.FileUtils;
import app.logging.AppLog;
import com.ralrerix.android.R;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedResourceLoader {

    /**
     * Shared by every loader instance; resetExecutor replaces it with a new pool.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    protected Future<?> task;

    /**
     * Atomic because start and cancel set it while pool and timer threads read it during a load.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * False unless a subclass sets it; when true, a failed download returns whatever cache file
     * exists for the URL, ignoring getCacheMaxAgeMs.
     */
    protected boolean allowStaleCache;

    protected ResourceInfo resource;
    private Vector<ResourceListener> listeners;
    /**
     * Kept so cancel can abort the request that download is running.
     */
    private SynchronousHttpRequest request;
    private Object lock = new Object();
    /**
     * Written under lock by notifySuccess and notifyError and read through isFailed.
     */
    private Boolean failed = false;

    private Timer retryTimer;
    /**
     * Both limits are read from integer resources when the class initializes, so the application
     * instance must exist before this class is first used.
     */
    private static final int retryDelayMs = MstrApplication.getInstance().getResources().getInteger(R.integer.resourceRetryDelay);
    private static final int maxRetries = MstrApplication.getInstance().getResources().getInteger(R.integer.resourceMaxRetries);
    /**
     * Counts scheduled retries for this loader and only grows; with maxRetries 3, failures at
     * counts 0, 1 and 2 schedule retries and the fourth failed download reports the error, four
     * downloads in all.
     */
    private int retryCount = 0;

    /**
     * Resets the internal ExecutorService used for processing connections.
     */
    public static void resetExecutor() {
        // The new pool is published before the old one is shut down, so loaders started afterwards
        // use it; shutdownNow interrupts running loads and drops queued ones, whose listeners then
        // hear nothing.
        ExecutorService oldExecutor = executor;
        executor = Executors.newFixedThreadPool(5);
        oldExecutor.shutdownNow();
    }

    CachedResourceLoader(ResourceInfo resourceInfo) {
        resource = resourceInfo;
        listeners = new Vector<ResourceListener>();
    }

    /**
     * Runs load again with the same cache key and URL after retryDelayMs on a timer thread; any
     * earlier timer is cancelled first, so only one retry is pending.
     */
    private void scheduleRetry(final String url, final String target) {

        retryCount++;

        if (retryTimer != null) {
            retryTimer.cancel();
        }

        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                load(url, target);
            }
        }, retryDelayMs);
    }

    /**
     * Percent-encodes only the listed characters and copies the rest, including '%', so existing
     * escapes are kept; for example "a b#c" becomes "a%20b%23c".
     */
    private String encodeUrl(String url) {
        StringBuffer encodedUrl = new StringBuffer();

        for (int i = 0; i < url.length(); i++) {
            switch (url.charAt(i)) {
                case ' ':
                    encodedUrl.append("%20");
                    break;
                case '`':
                    encodedUrl.append("%60");
                    break;
                case '#':
                    encodedUrl.append("%23");
                    break;
                case '[':
                    encodedUrl.append("%5b");
                    break;
                case ']':
                    encodedUrl.append("%5d");
                    break;
                case '^':
                    encodedUrl.append("%5e");
                    break;
                case '{':
                    encodedUrl.append("%7b");
                    break;
                case '}':
                    encodedUrl.append("%7d");
                    break;
                case '~':
                    encodedUrl.append("%7e");
                    break;
                default:
                    encodedUrl.append(url.charAt(i));
            }
        }

        return encodedUrl.toString();
    }

    public static boolean isGuid(String targetUrl) {
        // True when the key starts with "GUID"; loadResource uses the text after those four
        // characters as the object id, so "GUIDAB12" gives "AB12".
        return targetUrl != null && targetUrl.length() >= 4 && targetUrl.substring(0, 4).equals("GUID");
    }

    public static boolean isRemoteUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }
        int i = url.indexOf("://");
        if (i != -1 && i < 6) {
            return false;
        }

        return !isGuid(url);
    }

    protected void notifySuccess(byte[] data) {

        ContentCache.getInstance().removeRequest(this);

        synchronized (lock) {
            failed = false;
        }

        // Listeners are skipped once the loader is cancelled, even partway through the loop.
        for (ResourceListener listener : listeners) {
            if (listener != null && !isCancelled()) {
                listener.onSuccess(resource, data);
            }
        }
    }

    protected void writeCache(String sourcePath, byte[] data) {
        FileOutputStream fout = null;
        try {
            // Any old file is deleted before writing; failures are only logged, and load still
            // notifies with the downloaded bytes.
            File imgFile = FileUtils.getValidFile(getCachePath(sourcePath));
            FileUtils.deleteFile(imgFile);
            fout = new FileOutputStream(imgFile);
            fout.write(data);
        } catch (Exception e) {
            AppLog.ignore(e);
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ex) {
                    AppLog.ignore(ex);
                }
            }
        }
    }

    public void start() {
        // Clearing the flag first lets a cancelled loader be started again; the Future is kept so
        // cancel can interrupt the pooled task.
        cancelled.set(false);
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                loadResource();
            }
        };

        task = getExecutor().submit(loadTask);
    }

    void addListener(ResourceListener listener) {
        // A listener equal to one already added is ignored, so each one is notified once per
        // outcome.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    protected String getCachePath(String url) {
        // Unescaping happens first, so "&amp;" and "&" forms of the same URL map to the same file.
        url = unescapeUrl(url);
        StringBuffer sb = new StringBuffer();

        // remove invalid chars in filename
        for (int i = 0; i < url.length(); i++) {
            switch (url.charAt(i)) {
                case '?':
                case '"':
                case '<':
                case '>':
                case ':':
                case '*':
                case '|':
                case '/':
                case '[':
                case ']':
                case '\\':
                    sb.append('_');
                    break;
                default:
                    sb.append(url.charAt(i));
            }
        }

        String projectId = resource.getProjectId();

        // The project folder is created on demand, so computing a path also creates its directory.
        String path = buildCacheDir(getBaseDir(), projectId);
        {
            File cacheFolder = FileUtils.getValidFile(path);
            if (cacheFolder != null && !cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
        }

        return path + sb.toString();
    }

    public void cancel() {

        // Returns at once when already cancelled, so repeated calls do nothing; listeners are not
        // told about a cancel.
        if (isCancelled()) {
            return;
        }

        cancelled.set(true);

        if (request != null) {
            request.cancel();
        }
        if (task != null) {
            task.cancel(true);
        }

        if (retryTimer != null) {
            retryTimer.cancel();
        }

    }

    /**
     * Returns the path only for an existing, non-empty file younger than getCacheMaxAgeMs, or of
     * any age when that is -1; with 1,800,000 ms, a file written 600,000 ms ago passes.
     */
    protected String getValidCachedPath(String sourcePath) {
        String cachePath = getCachePath(sourcePath);
        File cacheFile = FileUtils.getValidFile(cachePath);
        if (cacheFile == null || !cacheFile.exists() || cacheFile.length() <= 0) {
            return null;
        }

        if (getCacheMaxAgeMs() == -1 || System.currentTimeMillis() - cacheFile.lastModified() < getCacheMaxAgeMs()) {
            return cachePath;
        }

        return null;
    }

    /**
     * Project folders sit under getBaseDir, so subclasses move the cache by overriding that
     * method.
     */
    protected String buildCacheDir(String resourceBasePath, String projectId) {
        return getBaseDir() + "/" + projectId + "/";
    }

    /**
     * The base loader returns null; subclasses return a new loader of their own type.
     */
    protected CachedResourceLoader createLoader(ResourceInfo resource) {
        return null;
    }

    /**
     * cachePath is the source key the cache file is named from and target is the URL fetched; for
     * GUID keys the target also carries the session state, so the cache file is shared across
     * sessions.
     */
    public void load(String cachePath, String target) {
        if (isCancelled()) {
            return;
        }

        byte[] data = null;
        String cached = getValidCachedPath(cachePath);
        if (!TextUtils.isEmpty(cached)) {
            data = readCache(cached);
        }

        // Checked after each blocking step so a cancel during the cache read or download stops
        // before any listener is called.
        if (isCancelled()) {
            return;
        }

        if (hasData(data)) {
            notifySuccess(data);
        } else {
            data = download(target);

            if (isCancelled()) {
                return;
            }

            if (hasData(data)) {
                // The cache is written under the source key, not the download URL.
                writeCache(cachePath, data);
                notifySuccess(data);
            } else if (retryCount < maxRetries) {
                scheduleRetry(cachePath, target);
            } else {
                // After the last retry, the cache file for the key is removed before listeners get
                // onFailed.
                FileUtils.deleteFile(FileUtils.getValidFile(getCachePath(cachePath)));
                notifyError("Download image failed.");
            }
        }
    }

    protected void loadResource() {
        String targetUrl = resource != null ? resource.getKey() : null;
        // An empty or missing key fails at once, without retries.
        if (targetUrl == null || targetUrl.length() == 0) {
            notifyError("Invalid resource url");
            return;
        }

        // a file of the app's own (a photo just taken here) is read, not asked of the server
        byte[] local = FileUtils.isAllowedPath(targetUrl) ? readCache(targetUrl) : null;
        if (hasData(local)) {
            notifySuccess(local);
            return;
        }

        if (isRemoteUrl(targetUrl)) {
            // Backslashes become '/' and the key gets the session key hash as a prefix; the result
            // also becomes the resource url and, since load receives it as both arguments, the
            // cache key.
            String tmp = targetUrl.replaceAll("\\\\", "/");
            String currentSessionKey = MstrApplication.getInstance().getSessionKeyHash();
            targetUrl = currentSessionKey + tmp;
            resource.setUrl(targetUrl);
        }

        // GUID keys go to the server's embedded-image task; the server URL is that of the
        // resource's project when the configuration finds it, otherwise the current server's.
        if (isGuid(targetUrl)) {
            String serverUrl = MstrApplication.getInstance().getServerInfo().buildServiceUrl(false);
            Project currentProject = MstrApplication.getInstance().getServerState();
            if (resource.getProjectId() != null) {
                Project project = MstrApplication.getInstance().getConfigObject().findItem(resource.getProjectId());
                if (project != null) {
                    currentProject = project;
                }
                if (project != null) {
                    serverUrl = project.getServerConfig().buildServiceUrl(false);
                }

            }
            // The cache key leaves out the session state, so it stays the same from one session to
            // the next.
            final String cachePath = serverUrl + "?taskId=getRWEmbeddedImage&oid=" + targetUrl.substring(4);
            resource.setUrl(cachePath);
            SessionManager.getInstance().loginOrUseSession(currentProject, null, new SessionManager.LoginCallback() {

                @Override
                public void onResult(Map userInfo) {
                    // load runs on whatever thread delivers this callback.
                    String sessionKey = (String) userInfo.get("sessionState");
                    final String imageUrl = cachePath + "&sessionState=" + sessionKey;

                    load(cachePath, imageUrl);
                }
            }, false, false);
        } else {
            load(targetUrl, targetUrl);
        }
    }

    protected byte[] readCache(String sourcePath) {
        byte[] cache = null;
        String imgFilePath = sourcePath.startsWith("file://") ?
                sourcePath.substring(7) : sourcePath;
        File imgFile = FileUtils.getValidFile(imgFilePath);
        if (imgFile != null && imgFile.exists()) {
            try (FileInputStream fin = new FileInputStream(imgFile)) {
                // The buffer is sized to the file and filled by one read; a missing file gives
                // null, and so does end of stream or any exception.
                cache = new byte[(int) imgFile.length()];

                int readSize = fin.read(cache);
                if (readSize < 0) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        return cache;
    }

    protected int getCacheMaxAgeMs() {
        // 30 minutes, that is 30 * 60 * 1000 = 1,800,000 ms; subclasses may override it, and -1
        // disables expiry.
        return (30 * 60) * 1000;
    }

    ResourceInfo getResource() {
        return resource;
    }

    protected ExecutorService getExecutor() {
        return executor;
    }

    protected String getBaseDir() {
        return MstrApplication.getInstance().getExternalFilesPath();
    }

    Object getLock() {
        return lock;
    }

    boolean hasListeners() {
        return listeners.size() > 0;
    }

    boolean isFailed() {
        return failed;
    }

    /**
     * Only null counts as no data; an empty array is treated as data.
     */
    public boolean hasData(byte[] data) {
        if (data == null) {
            return false;
        }
        return true;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    protected byte[] download(String targetUrl) {
        if (isCancelled()) {
            return null;
        }

        byte[] data = null;
        String encodedUrl = encodeUrl(targetUrl);
        ServerRequest serverRequest = new ServerRequest("", encodedUrl, "", "", "");
        serverRequest.setMethod(ServerRequest.HttpMethod.GET);
        // Stored in the field before it runs so cancel can abort it from another thread.
        request = new SynchronousHttpRequest(serverRequest, null);

        data = request.executeForBytes();

        // A failed request returns null, which makes load retry or fail, unless stale cache is
        // allowed and a cache file exists.
        if (!request.isSuccess()) {
            if (allowStaleCache) {
                // Fall-back to locally cached data, if available
                byte[] cache = readCache(getCachePath(encodedUrl));
                if (cache != null) {
                    return cache;
                }
            }

            // Parse the error message from the response, if available
            if (data != null) {
                try {
                    new JSONObject(new String(data)).optString("message");
                } catch (JSONException e) {
                    // ignored
                }
            }

            return null;
        }

        return data;
    }

    /**
     * Listeners are called from whichever background thread ran the load; this class posts nothing
     * to the UI thread.
     */
    static public interface ResourceListener {
        public void onSuccess(ResourceInfo resource, byte[] data);
        public void onFailed(ResourceInfo resource, String error);
    }

    /**
     * Turns four HTML entities and "%20" back into characters, so "a%20b&amp;c" becomes "a b&c".
     */
    protected String unescapeUrl(String url) {
        url = url.replaceAll("&amp;","&");
        url = url.replaceAll("&lt;","<");
        url = url.replaceAll("&gt;",">");
        url = url.replaceAll("&quot;","\"");
        url = url.replaceAll("%20", " ");
        return url;
    }

    void removeListener(ResourceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Mirrors notifySuccess, but sets failed to true and calls onFailed.
     */
    protected void notifyError(String error) {

        ContentCache.getInstance().removeRequest(this);

        synchronized (lock) {
            failed = true;
        }

        for (ResourceListener listener : listeners) {
            if (listener != null && !isCancelled()) {
                listener.onFailed(resource, error);
            }
        }
    }
}
