package com.ralrerix.android.ui.activity;

import app.resources.ResourceIds2;

/**
 * Picks what to do after prompts load: refresh the menu, submit, show the prompt dialog or report
 * a load error.
 */
class PromptsUiRunnable implements Runnable {
    private final PromptsResponseCallback callback;

    PromptsUiRunnable(PromptsResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.menuOnly) {
            callback.activity.invalidateOptionsMenu();
            // A re-prompt shows the dialog only when applying the pending selection returns 1.
            if (callback.reprompt && DocumentViewerActivity.getReportFragment(callback.activity).applyPendingSelection(true, callback.activity) == 1) {
                DocumentViewerActivity.showPromptDialog(callback.activity);
            }
        } else if (DocumentViewerActivity.getReportFragment(callback.activity).getDataSet() != null && DocumentViewerActivity.getReportFragment(callback.activity).getDataSet().getCount() >= DocumentViewerActivity.getReportFragment(callback.activity).getDataSet().getSize()) {
            if (callback.autoSubmit) {
                callback.activity.onSubmit(false);
            } else if (DocumentViewerActivity.getReportFragment(callback.activity).applyPendingSelection(true, callback.activity) != 2) {
                DocumentViewerActivity.showPromptDialog(callback.activity);
            }
        } else {
            callback.activity.handleError(callback.activity.getString(ResourceIds2.promptsLoadError), true);
        }
    }
}
