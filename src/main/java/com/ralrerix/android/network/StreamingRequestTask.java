/*
 * Performs one server request on a background thread and hands the result to the binary transport
 * on the main thread. A successful request delivers the open response stream. A failed, thrown or
 * cancelled request delivers error bytes instead. Timestamps around each phase feed optional logs.
 */
package com.ralrerix.android.network;

import java.io.InputStream;

import app.data.ErrorMessages;
import app.data.TaggedLog;
import app.data.Clock;

public class StreamingRequestTask extends BaseRequestTask<InputStream> {

    private HttpBinaryRequestTransport binaryTransport;
    private byte[] responseBytes;
    private int statusCode;

    public StreamingRequestTask(HttpBinaryRequestTransport transport, ServerRequest request) {
        super(transport, request);
        this.binaryTransport = transport;
    }

    @Override
    protected InputStream doInBackground(ServerRequest... params) {
        InputStream responseStream=null;
        try {
            startTime = Clock.now();

            if (TaggedLog.isTraceEnabled()) {
                TaggedLog.logTrace("Nimbus Android", "ASYNC TASK (BINARY): uri=" + params[0].toString());
            }
            // Only params[0] is executed, and its worker is kept in the inherited field.
            worker = new SynchronousHttpRequest(this, params[0], binaryTransport.getMyApp());
            responseStream = worker.executeForStream();
            success = worker.isSuccess();
            if(!success)
            {
                // On a non-success the worker's response text is kept as bytes, since the failure
                // path delivers bytes rather than a stream.
                responseBytes=worker.getResponseText().getBytes();
            }
            statusCode = worker.getContentLength();

            // Marks the end of background work, so onPostExecute can log how long the result
            // waited for the main thread.
            waitStartTime = Clock.now();
            if (TaggedLog.isWtfEnabled()) {
                TaggedLog.logWtf("Nimbus Android", "ASYNC TASK (BINARY): tm=" + Clock.elapsedSince(startTime) + ", success=" + (success ? "true" : "false"));
            }
        } catch (Throwable e) {

            if (TaggedLog.isTraceEnabled()) {
                TaggedLog.logTrace("Nimbus Android", "EXCEPTION executing background task: " + e.toString());
            }

            // Any Throwable is turned into an error JSON message, so the caller still receives a
            // response.
            String errMsg = ErrorMessages.toErrorJson("Nimbus Android", e, binaryTransport.getMyApp());

            responseBytes = errMsg.getBytes();
            success = false;
        }
        return responseStream;
    }

    @Override
    protected void onPostExecute(InputStream string) {
        postStartTime = Clock.now();
        if (TaggedLog.isWtfEnabled()) {
            TaggedLog.logWtf("Nimbus Android", "ASYNC TASK: wait tm=" + Clock.elapsedSince(waitStartTime)+"ms, result="+success);
        }
        // success decides which returnResponse overload runs: the stream one with true, or the
        // byte one with the failure flag.
        if (success) {
            binaryTransport.returnResponse(string,statusCode,true, request.successCallback, request);
        } else {
            binaryTransport.returnResponse(responseBytes, success, request.successCallback, request);
        }

        if (TaggedLog.isWtfEnabled()) {
            TaggedLog.logWtf("Nimbus Android", "ASYNC TASK: post-execute time=" + Clock.elapsedSince(postStartTime) + "ms, TOTAL="+Clock.elapsedSince(startTime));
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after cancel, so this is the only
        // delivery for a cancelled task.
        binaryTransport.returnResponse(buildCancelledResponse().getBytes(), false, request.successCallback, request);
        super.onCancelled();
    }
}
