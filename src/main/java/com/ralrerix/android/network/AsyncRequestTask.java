/*
 * Runs one ServerRequest on a background thread through a SynchronousHttpRequest and hands the
 * resulting string to the HttpRequestTransport when the task completes or is cancelled.
 * doInBackground sets the success flag and timing fields inherited from BaseRequestTask, and
 * onPostExecute reads them afterwards, so both must run in that order on the same task object. A
 * background failure becomes an error JSON string rather than an exception, so the callback still
 * receives a response.
 */
package com.ralrerix.android.network;

import app.data.Clock;
import app.data.ErrorMessages;
import app.data.TaggedLog;

/**
 * An <code>AsyncTask</code> implementation of an HTTP request.
 *
 */
public class AsyncRequestTask extends BaseRequestTask<String> {

  public AsyncRequestTask(HttpRequestTransport transport, ServerRequest req) {
    super(transport, req);
  }

  @Override
  protected String doInBackground(final ServerRequest... params) {
    String results = null;
    try {
      startTime = Clock.now();
      if (TaggedLog.isTraceEnabled()) {
        TaggedLog.logTrace("MSTR Android", "ASYNC TASK: uri=" + params[0].toString());
      }
      // Kept in the inherited field so that BaseRequestTask.onCancelled can cancel the request
      // while it is still running.
      worker = new SynchronousHttpRequest(this, params[0], transport.getMyApp());
      results = worker.executeForString();
      success = worker.isSuccess();
      // Marks the end of background work; onPostExecute measures from here how long the result
      // waited before the main thread delivered it.
      waitStartTime = Clock.now();
      if (TaggedLog.isWtfEnabled()) {
        TaggedLog.logWtf("MSTR Android", "ASYNC TASK: tm=" + Clock.elapsedSince(startTime)
            + ", success=" + (success ? "true" : "false"));
      }
    } catch (final Exception e) {
      if (TaggedLog.isTraceEnabled()) {
        TaggedLog.logTrace("MSTR Android", "EXCEPTION executing background task: " + e.toString());
      }
      // The exception is turned into an error JSON string and success is forced to false, so the
      // callback gets a failure response instead of nothing.
      results = ErrorMessages.toErrorJson("MSTR Android", e, this.transport.getMyApp());
      this.success = false;
    }
    return results;
  }

  @Override
  protected void onPostExecute(final String result) {
    try {
      postStartTime = Clock.now();
      if (TaggedLog.isWtfEnabled()) {
        TaggedLog.logWtf("MSTR Android", "ASYNC TASK: wait tm=" + Clock.elapsedSince(waitStartTime)
            + "ms, result=" + result);
      }
      // The request id is the key the transport uses to find the registered callback and the
      // running task it then removes.
      this.transport.returnResponse(result, this.success, this.request.successCallback,
          this.request.id);
      if (TaggedLog.isWtfEnabled()) {
        TaggedLog.logWtf("MSTR Android", "ASYNC TASK: post-execute time=" + Clock.elapsedSince(
                postStartTime) + "ms, TOTAL=" + Clock.elapsedSince(this.startTime));
      }
    } catch (final Exception e) {
      // An exception from dispatching the response is only logged at trace level and is not
      // rethrown.
      if (TaggedLog.isTraceEnabled()) {
        TaggedLog.logTrace("MSTR Android", "EXCEPTION executing background task: " + e.toString());
      }
      this.success = false;
    }
  }

  @Override
  protected void onCancelled() {
    // The cancelled message is sent with success false before super.onCancelled, which then
    // cancels the worker and notifies that the request has finished.
    this.transport.returnResponse(buildCancelledResponse(), false, this.request.successCallback,
        this.request.id);
    super.onCancelled();
  }

}
