package com.ralrerix.android.network;

/**
 * Receives the outcome of a server request: progress while it runs, then the response text.
 */
public interface ResponseCallback {

	/**
	 * Called while the request runs.
	 *
	 * @param progress percent complete
	 */
	void onProgress(int progress);

	/**
	 * Called once the request has finished.
	 *
	 * @param response the response text (JSON), or the error message
	 * @param success whether the request succeeded
	 */
	void returnResponse(String response, boolean success);
}
