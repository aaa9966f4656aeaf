/*
 * Handles the server reply to a prompts request. It clears the pending request id; on success it
 * parses the reply, loads locale formats when present, builds the prompt data set and stores it on
 * the current document, and on failure it reports the server's message. When there is nothing to
 * show, it marks the document as having no content and downloads its data if none is loaded.
 * Otherwise it posts PromptsUiRunnable to show the prompts or submit. Any exception, including
 * malformed JSON, becomes a non-fatal error carrying the exception's message.
 */
package com.ralrerix.android.ui.activity;

import app.data.LocaleConfig;
import app.logging.AnalyticsTracer;
import app.logging.LogFeatureNames;
import app.report.PromptFactory;

import app.prompt.DataItem;
import app.prompt.ItemGroup;

import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.controller.Commander;

import executor.UiExecutor;

import java.util.List;

import org.json.JSONObject;

class PromptsResponseCallback implements ResponseCallback {
    final DocumentViewerActivity activity;
    final String documentId;
    final boolean menuOnly;
    final boolean reprompt;
    final boolean autoSubmit;

    PromptsResponseCallback(DocumentViewerActivity activity, boolean menuOnly, String documentId, boolean reprompt, boolean autoSubmit) {
        this.activity = activity;
        this.menuOnly = menuOnly;
        this.documentId = documentId;
        this.reprompt = reprompt;
        this.autoSubmit = autoSubmit;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void returnResponse(String response, boolean success) {
        // Cleared before parsing, so every outcome, including a thrown exception, leaves no
        // pending request.
        DocumentViewerActivity.setPendingRequestIdFor(activity, null);
        try {
            // Analytics are recorded only for full prompt requests, not for menu-only ones.
            if (!menuOnly) {
                AnalyticsTracer.trackEvent(LogFeatureNames.rsdExecutionName, "Get Prompts Request");
            }
            if (success) {
                DocumentViewerActivity.currentDocumentFor(activity).setRefreshing(true);
                // A null, empty or "{}" reply counts as no prompts and takes the no-content branch
                // below.
                if (response != null && response.length() != 0 && !response.equals("{}")) {
                    JSONObject json = new JSONObject(response);
                    if (json.has("lcl_format_xml")) {
                        LocaleConfig.getInstance().loadFormatsFromString(json.optInt("lcl"), json.optString("lcl_format_xml"));
                    }
                    ItemGroup dataSet = PromptFactory.getInstance().createFilter(json);
                    // Three cases follow. A data set with items is stored and the UI runnable is
                    // posted. With no data set, or one with no items and no prompts, the document
                    // is marked empty and the method returns without posting. A data set with no
                    // items but a positive prompt count skips both branches and still posts the
                    // runnable.
                    boolean hasFiltersAndValidPrompts = dataSet != null && dataSet.getPromptCount() > 0;
                    if (dataSet != null && dataSet.getCount() != 0) {
                        DocumentViewerActivity.currentDocumentFor(activity).setDataSet(dataSet);
                        if (DocumentViewerActivity.currentDocumentFor(activity).getDocument() != null) {
                            DocumentViewerActivity.currentDocumentFor(activity).getDocument().setPrompts(dataSet);
                        }
                        List<DataItem> promptItems = dataSet.getItems();
                        if (promptItems != null && DocumentViewerActivity.currentDocumentFor(activity).getController() != null) {
                            // Each prompt of type 1 or 2 records one analytics entry, labelled as
                            // a value prompt or an attribute element prompt; other types record
                            // nothing.
                            for (DataItem item : promptItems) {
                                switch (item.getPromptType()) {
                                    case 1:
                                        DocumentViewerActivity.currentDocumentFor(activity).getController();
                                        Commander.addTrackData(null, null, "URL API/Link Drill", null, "Answer Prompt-Value Prompt", 1L, true);
                                        break;
                                    case 2:
                                        DocumentViewerActivity.currentDocumentFor(activity).getController();
                                        Commander.addTrackData(null, null, "URL API/Link Drill", null, "Answer Prompt-Attribute Element Prompt", 1L, true);
                                }
                            }
                        }
                    } else if (!hasFiltersAndValidPrompts) {
                        DocumentViewerActivity.currentDocumentFor(activity).setHasContent(false);
                        if (DocumentViewerActivity.currentDocumentFor(activity).getDocument() == null) {
                            // Data is downloaded only when the current document has none loaded,
                            // so an already loaded document is not fetched again.
                            DocumentViewerActivity.downloadDocumentDataFor(activity, DocumentViewerActivity.currentDocumentFor(activity), documentId, null);
                        }
                        return;
                    }
                    UiExecutor.post(new PromptsUiRunnable(this));
                } else {
                    DocumentViewerActivity.currentDocumentFor(activity).setHasContent(false);
                    if (DocumentViewerActivity.currentDocumentFor(activity).getDocument() == null) {
                        DocumentViewerActivity.downloadDocumentDataFor(activity, DocumentViewerActivity.currentDocumentFor(activity), documentId, null);
                    }
                }
            } else {
                // On failure the reply is parsed for its message; if that parse throws, the catch
                // below reports the exception's message instead.
                activity.handleError(new JSONObject(response).optString("message"), true);
            }
        } catch (Exception e) {
            activity.handleError(e.getMessage(), false);
        }
    }
}
