/*
 * Runs one ServerRequest on an AsyncTask worker thread through SynchronousHttpRequest, then hands
 * the bytes and the success flag to the HttpBinaryRequestTransport on the UI thread.
 * doInBackground records startTime and waitStartTime, and onPostExecute records postStartTime, so
 * the trace logs can split network time, queue wait and delivery time. A cancelled task reports
 * through onCancelled instead, with a cancelled response and success false.
 */
package com.ralrerix.android.network;

import app.data.Clock;
import app.data.ErrorMessages;
import app.data.TaggedLog;

/**
 * Runs a binary HTTP request in the background and returns the bytes to the binary transport.
 */
public class BinaryRequestTask extends BaseRequestTask<byte[]> {

	/**
	 * The same object that is passed to the base class, kept with its binary type so that
	 * returnResponse receives byte arrays.
	 */
	private HttpBinaryRequestTransport binaryTransport;
	
	public BinaryRequestTask(HttpBinaryRequestTransport transport, ServerRequest req) {
		super(transport, req);
		this.binaryTransport = transport;
	}

	@Override
	protected byte[] doInBackground(ServerRequest... reqs) {
		byte[] response;
		try {
			startTime = Clock.now();
			if (TaggedLog.isTraceEnabled()) {
				TaggedLog.logTrace("MSTR Android", "ASYNC TASK (BINARY): uri=" + reqs[0].toString());
			}
			worker = new SynchronousHttpRequest(this, reqs[0], binaryTransport.getMyApp());
			response = worker.executeForBytes();
			success = worker.isSuccess();
			waitStartTime = Clock.now(); // doInBackground ends, post execution
											// time starts.
			if (TaggedLog.isWtfEnabled()) {
				TaggedLog.logWtf("MSTR Android", "ASYNC TASK (BINARY): tm=" + Clock.elapsedSince(startTime) + ", success=" + (success ? "true" : "false"));
			}
		} catch (Throwable ex) {
			if (TaggedLog.isTraceEnabled()) {
				TaggedLog.logTrace("MSTR Android", "EXCEPTION executing background task: " + ex.toString());
			}
			success = false;
			// Any throwable still yields a body: the error rendered as JSON text and converted to
			// bytes, with success set to false.
			response = ErrorMessages.toErrorJson("MSTR Android", ex, binaryTransport.getMyApp()).getBytes();
		}

		// A failed worker left in state -1 cancels the task. AsyncTask then calls onCancelled
		// instead of onPostExecute, so the transport gets the cancelled response rather than this
		// one.
		if (!success && worker != null && worker.getState() == -1) {
			cancel(true);
		}

		return response;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		postStartTime = Clock.now();
		if (TaggedLog.isWtfEnabled()) {
			TaggedLog.logWtf("MSTR Android", "ASYNC TASK: wait tm=" + Clock.elapsedSince(waitStartTime) + "ms, result=" + result);
		}
		binaryTransport.returnResponse(result, success, request.successCallback, request);
		if (TaggedLog.isWtfEnabled()) {
			TaggedLog.logWtf("MSTR Android", "ASYNC TASK: post-execute time=" + Clock.elapsedSince(postStartTime) + "ms, TOTAL=" + Clock.elapsedSince(startTime));
		}
	}

	@Override
	protected void onCancelled() {
		binaryTransport.returnResponse(buildCancelledResponse().getBytes(), false, request.successCallback, request);
		super.onCancelled();
	}

}
