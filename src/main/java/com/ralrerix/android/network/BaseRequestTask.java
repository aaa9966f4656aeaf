/*
 * Base for AsyncTask-based requests that holds the request, the transport, the worker and the
 * timing fields that subclasses fill in. As an EventCallbacks it receives progress from the worker
 * and forwards it through publishProgress to the transport on the main thread. On cancellation it
 * stops the worker and notifies that the request has finished.
 */
package com.ralrerix.android.network;

import android.os.AsyncTask;

import app.data.TaggedLog;

/**
 * An <code>AsyncTask</code> implementation of an HTTP request.
 *
 */
public abstract class BaseRequestTask<Result> extends AsyncTask<ServerRequest, Integer, Result> 
  implements EventCallbacks {

  /**
   * Set by the subclass inside doInBackground, so it is null if the task is cancelled before that
   * point.
   */
  protected SynchronousHttpRequest worker;
  protected boolean success = false;
  protected long startTime = 0, waitStartTime = 0, postStartTime = 0;
  protected HttpRequestTransport transport;
  protected ServerRequest request;

  public BaseRequestTask(HttpRequestTransport transport, ServerRequest req) {
    this.transport = transport;
    this.request = req;
  }

  @Override
  public void reportProgress(int percentComplete) {
    // publishProgress queues the value so that onProgressUpdate runs on the main thread.
    this.publishProgress(percentComplete);
  }

  @Override
  public ServerRequest getRequest() {
    return request;
  }

  protected String buildCancelledResponse() {
    final StringBuilder sb = new StringBuilder();
    if (TaggedLog.isTraceEnabled()) {
      TaggedLog.logTrace("MSTR Android", "XHR cancelled, id=" + request.id);
    }
    // For id "42" this builds { 'message' : 'Requested cancelled.', 'reqID': '42'}, using single
    // quotes rather than strict JSON.
    sb.append("{ 'message' : 'Requested cancelled.', 'reqID': ").append(
        "'" + request.id + "'").append("}");
    return sb.toString();
  }

  @Override
  protected void onProgressUpdate(final Integer... percentageComplete) {
    // Only the first published value is forwarded.
    this.transport.reportProgress(percentageComplete[0], this.request);
  }

  @Override
  protected void onCancelled() {
    // Needs a null check because cancellation can happen before doInBackground has created the
    // worker.
    if (this.worker != null) {
      this.worker.cancel();
    }
    this.request.notifyFinished();
    super.onCancelled();
  }

}
