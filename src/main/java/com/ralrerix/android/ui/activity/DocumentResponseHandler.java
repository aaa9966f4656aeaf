/*
 * Parses a document-execution reply on the UI thread and decides the next step. It clears the
 * pending request id and records a valid pending page index on the report. Failures are reported
 * through the activity. On success it either continues execution with the returned id and status
 * or requests prompts, depending on the report's prompt index and whether the layout can rotate. A
 * reply that is not valid JSON becomes a parse-error message.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.R;

import app.data.JsonUtils;
import app.logging.AnalyticsTracer;
import app.logging.AppLog;
import app.logging.LogFeatureNames;

import com.ralrerix.android.infrastructure.PageHistory;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import org.json.JSONException;
import org.json.JSONObject;

class DocumentResponseHandler implements Runnable {
    private final DocumentRequestCallback callback;
    private final String response;
    private final boolean success;

    DocumentResponseHandler(DocumentRequestCallback callback, String response, boolean success) {
        this.callback = callback;
        this.response = response;
        this.success = success;
    }

    @MSTRLogInclude(
            tag = MSTRLogFeature.RSDExecution
    )
    @Override
    public void run() {
        // Cleared before anything can return, so the failure and parse-error paths also leave no
        // pending request.
        DocumentViewerActivity.setPendingRequestIdFor(callback.task.activity, null);

        try {
            AnalyticsTracer.trackEvent(LogFeatureNames.rsdExecutionName, "Server Execution Request");
            JSONObject json = JsonUtils.parseJsonObject(response);
            // The default is "0". The page index is stored only if PageHistory accepts the key,
            // and this happens before the success check, so it applies to failed replies too.
            String currentDocument = json.optString("pendingDocument", "0");
            if (PageHistory.isValidKey(currentDocument)) {
                callback.task.report.setPageIndex(currentDocument);
            }
            if (!success) {
                callback.task.activity.handleError(json.optString("message"), true);
                return;
            }
            String id = json.optString("id");
            // An id made only of zeros, such as "000", is logged as loaded from device cache; this
            // flag feeds only the log line.
            boolean isCached = id.matches("0+");
            AppLog.info(String.format(" Document \"%s\" is loaded from device cache: %s", DocumentViewerActivity.currentDocumentFor(callback.task.activity).getEffectiveViewId(), isCached ? "true" : "false"));

            int status = json.optInt("status");

            int promptIndex = callback.task.report.getPromptIndex();
            // A prompt index of -1 or lower means no prompt submission. Rotate-before-prompt is
            // considered only in that case and also needs link prompt answers that the server must
            // apply. Rotate-after-prompt is considered only for an index of 0 or more.
            boolean isSubmitPromptNeeded = promptIndex > -1;
            boolean isServerApplicationNeeded = callback.task.report.getRequestParams() != null
                    && callback.task.report.getRequestParams().hasPromptAnswers()
                    && callback.task.report.getRequestParams().isServerApplicationRequired();
            boolean shouldRotateBeforePrompt = false;
            if (!isSubmitPromptNeeded) {
                shouldRotateBeforePrompt = DocumentViewerActivity.canRotateToLayoutFor(callback.task.activity, callback.task.isLinkDrill || callback.task.forceRotate, callback.task.report.getRequestParams(), status)
                        && isServerApplicationNeeded;
            }
            boolean shouldRotateAfterPrompt = false;
            if (isSubmitPromptNeeded) {
                shouldRotateAfterPrompt = DocumentViewerActivity.canRotateToLayoutFor(callback.task.activity, callback.task.isLinkDrill || callback.task.forceRotate, callback.task.report.getRequestParams(), status);
            }
            // With no rotation, or with prompt index 0, execution continues directly. Otherwise
            // the id becomes the report title and prompts are requested, with autoSubmit true only
            // for a negative index: index -1 with rotate-before gives true, and index 2 gives
            // false.
            if (!shouldRotateBeforePrompt && !shouldRotateAfterPrompt) {
                DocumentViewerActivity.executeStep(callback.task.activity, callback.task.report, id, status, true, callback.task.report.getDataHandler());
            } else if (promptIndex == 0) {
                DocumentViewerActivity.executeStep(callback.task.activity, callback.task.report, id, status, true, callback.task.report.getDataHandler());
            } else {
                callback.task.report.setTitle(id);
                boolean autoSubmit = promptIndex <= 0;
                DocumentViewerActivity.requestPromptsFor(callback.task.activity, id, false, autoSubmit, promptIndex, false);
            }
        } catch (JSONException e) {
            callback.task.activity.handleError(callback.task.activity.getString(R.string.responseParseError), false);
            AppLog.ignore(e);
        }
    }
}
