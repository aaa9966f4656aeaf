package com.ralrerix.android.network;

import android.os.AsyncTask;

import app.data.JsonUtils;
import app.data.TaggedLog;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests.ResponseHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The <code>HttpRequestTransport</code> class is the interface between JavaScript and HTTP.
 * JavaScript functions don't make URI and HTTP utility calls, they only call
 * {@link #serverRequest(String, String, String, String, String)}. The result is passed to the
 * callback registered for the request.
 * 
 */
public class HttpRequestTransport {
  protected static final String TAG = "MSTR Android";

  protected static final String TASK_ENVELOPE = "taskEnv";
  protected static final String TASK_CONTENT_TYPE = "taskContentType";

  protected static final String XHR_TIME_STAMP = "xts";

  protected HashMap<String, ResponseCallback> mCallbacks;
  protected static final boolean DEBUG = false;
  protected static final String RECONCILE_TAG = "HttpRequestTransport";
  protected MstrApplication application;
  /**
   * Guarded by this object's monitor; callbacks use the mCallbacks monitor instead.
   */
  private LinkedHashMap<String, Object> mRunningTasks;

  private long requestCount;

  public HttpRequestTransport(final MstrApplication application) {
    this.mRunningTasks = new LinkedHashMap<>();
    this.mCallbacks = new HashMap<>();
    this.application = application;
  }

  public void addCallback(final String id, final ResponseCallback webview) {
    if (null != webview) {
      synchronized (mCallbacks) {
        mCallbacks.put(id, webview);
      }
    }
  }

  synchronized void addTask(final String key, final Object value) {
    this.mRunningTasks.put(key, value);
  }

  /**
   * Builds an error message from the given exception.
   */
  public String buildResultsFromException(final Exception e) {
    final String errorMsg = "'" + JsonUtils.escapeJs(e.getClass() + ":" + e.getMessage()) + "'";

    final StringBuilder sb = new StringBuilder();
    sb.append("{ 'message': ").append(errorMsg).append("}");
    return sb.toString();
  }

  public boolean cancelRequest(final String id) {
    if (TaggedLog.isDebugEnabled()) {
      TaggedLog.logDebug("MSTR Android", "Received cancel request for request, id=" + id);
    }
    // The callback is removed along with the task, so a late cancel response finds no receiver.
    final AsyncRequestTask task = (AsyncRequestTask) removeTask(id);
    if (task != null) {
      task.cancel(true);
      return true;
    }
    return false;
  }

  public ResponseCallback getCallback(final String id) {
    synchronized (mCallbacks) {
      return mCallbacks.get(id);
    }
  }

  public String getImage(final String imgHex) {
    return imgHex;
  }

  public MstrApplication getMyApp() {
    return this.application;
  }

  synchronized Object getTask(final String key) {
    return this.mRunningTasks.get(key);
  }

  /**
   * Traps implementation of callback. 1.) Sends the response to the callback's response
   * handler. 2.) Removes the task from the HttpRequestTransport to indicate that it's not
   * running anymore.
   * 
   * @param incoming The incoming response.
   * @param success True if success, false otherwise.
   * @param callback The success callback.
   * @param taskId The taskId for this response.
   */
  void loadResponse(final StringBuilder incoming, final boolean success, final String callback,
      final String taskId) {
    final ResponseCallback webView = getCallback(taskId);
    if (null != webView) {
      try {
        webView.returnResponse(incoming.toString(), success);
      } catch (Throwable e) {
        // While reauthenticating, the callback stays registered so the retried request can still
        // reach it; the error is then rethrown.
        if (webView instanceof ResponseHandler
           && ((ResponseHandler) webView).isReauthenticating()) {
          removeTaskInternally(taskId);
        } else {
          removeTask(taskId);
        }
        throw e;
      }
    }
    if (webView instanceof ResponseHandler && ((ResponseHandler) webView).isReauthenticating()) {
      removeTaskInternally(taskId);
    } else {
      removeTask(taskId);
    }
  }

  public void onConfigChanged(final JSONObject oldConfig, final JSONObject newConfig) {
    // Do nothing
  }

  public void removeCallback(final String id) {
    synchronized (mCallbacks) {
      this.mCallbacks.remove(id);
    }
  }

  /**
   * Removes the task and removes the callback pointer to avoid a memory leak.
   */
  synchronized Object removeTask(final String key) {
    // Takes the mCallbacks lock while holding this object's lock; keep that order to avoid
    // deadlock.
    removeCallback(key);
    return this.mRunningTasks.remove(key);
  }

  /**
   * Removes the task but keeps its callback registered.
   * @return mRunningTask object
   */
  synchronized Object removeTaskInternally(final String key) {
    return this.mRunningTasks.remove(key);
  }

  public void reportProgress(int percentComplete, ServerRequest req) {
    if (this.application != null) {
      req.notifyStarted();
    }

    ResponseCallback webview = getCallback(req.id);
    if (null != webview) {
      webview.onProgress(percentComplete);
    }
  }

  /**
   * Called by the request task when it has finished or has been cancelled, so that the
   * response is dispatched to the callback registered for the task.
   */
  public void returnResponse(final String incoming, final boolean success,
      final String callback, final String taskId) {
    if (TaggedLog.isDebugEnabled()) {
      TaggedLog.logDebug("MSTR Android", "HTTP JS: request " + taskId + " "
          + (success ? "SUCCESSFUL!" : "FAILED!") + ", len=" + incoming.length() + ", resp="
          + incoming);
    }
    // pass back image hex string directly
    String cleanedResponse = taskId.endsWith("getRWGraphImage") ? "'" + incoming + "'" : incoming;

    loadResponse(new StringBuilder(cleanedResponse), success, callback, taskId);
  }

  /**
   * <p>
   * The <code>serverRequest</code> method starts an asynchronous request for the given URI.
   * The response is passed to the callback registered under the task id.
   * </p>
   */
  public void serverRequest(final String moduleName, final String taskId,
      final String incoming, final String callback, final String cancelCb) {
    try {
      if (TaggedLog.isDebugEnabled()) {
        TaggedLog.logDebug("MSTR Android", "Received http request, id='" + taskId + "', uri="
            + incoming + ", cb=" + callback);
      }
      final ServerRequest req = new ServerRequest(moduleName, incoming, taskId, callback, cancelCb);

      final AsyncTask<ServerRequest, Integer, String> task = new AsyncRequestTask(this, req);
      addTask(taskId, task);
      task.execute(req);

    } catch (final Exception e) {
      // The built message is passed to the callback, which also removes the task.
      loadResponse(new StringBuilder(buildResultsFromException(e)), false, callback, taskId);
    }
  }

  public PreloadResult synchronousServerRequest(final String moduleName, final String incoming)
      throws InterruptedException {
    final PreloadResult result = new PreloadResult();

    final boolean[] done = new boolean[1];
    final ResponseCallback callback = new ResponseCallback() {
      @Override
      public void onProgress(int percentComplete) {
      }

      @Override
      public void returnResponse(String response, boolean success) {
        result.success = success;
        result.response = response;

        synchronized (result) {
          done[0] = true;
          result.notifyAll();
        }

      }

    };
    // The result lock is held before the request starts, and wait releases it, so a fast response
    // cannot notify before the wait begins.
    synchronized (result) {
      String id;
      synchronized (this) {
        // A timestamp plus module plus counter keeps ids unique across calls.
        id = System.currentTimeMillis() + moduleName + String.valueOf(this.requestCount++);
        addCallback(id, callback);
      }
      serverRequest(moduleName, id, incoming, "", "");

      // After ten minutes, or a spurious wakeup, the result can come back unfilled.
      if (!done[0]) {
        result.wait(600000); // Wait up to ten minutes
      }
    }

    return result;
  }
}
