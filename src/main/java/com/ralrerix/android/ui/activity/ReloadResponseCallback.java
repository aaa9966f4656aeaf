/*
 * Handles the server's reply to a reload request for one document of a DocumentViewerActivity. The
 * reply may arrive on any thread, so all work is posted to the UI thread. There the pending
 * request id is cleared first, and the reply is then matched against the document now shown. A
 * matching success loads the pending document, and a matching failure hides the overlay and shows
 * the server's message.
 */
package com.ralrerix.android.ui.activity;

import app.auth.ReportFragment;
import app.data.JsonUtils;
import app.logging.AppLog;

import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.controller.Commander;

import org.json.JSONException;

/**
 * Reloads the current document once the server has closed the old instances and restored its
 * page. A reply that arrives after the user moved to another document only hides the overlay.
 */
class ReloadResponseCallback implements ResponseCallback {
    final DocumentViewerActivity activity;
    /**
     * The id of the document the reload was sent for. A null id never matches, so such a reply
     * only hides the overlay.
     */
    final String documentId;

    ReloadResponseCallback(DocumentViewerActivity activity, String documentId) {
        this.activity = activity;
        this.documentId = documentId;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void returnResponse(final String response, final boolean success) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pending request is cleared on every path, before any early return.
                DocumentViewerActivity.setPendingRequestIdFor(activity, null);
                ReportFragment current = DocumentViewerActivity.currentDocumentFor(activity);
                if (current == null || documentId == null || !documentId.equals(current.getDocumentId())) {
                    Commander.hideOverlay(activity);
                    return;
                }
                if (success) {
                    // The overlay is left shown here; only the mismatch and failure paths hide it.
                    DocumentViewerActivity.loadDocumentFromServerFor(activity, current.getPendingDocument());
                    return;
                }
                Commander.hideOverlay(activity);
                try {
                    // A reply without a "message" field gives an empty string. A reply that is not
                    // JSON is only logged, and no error is shown.
                    activity.handleError(JsonUtils.parseJsonObject(response).optString("message"), false);
                } catch (JSONException e) {
                    AppLog.ignore(e);
                }
            }
        });
    }
}
