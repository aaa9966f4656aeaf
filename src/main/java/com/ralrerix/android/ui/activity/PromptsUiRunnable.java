/*
 * Runs on the UI thread after prompts load. A menu-only request refreshes the options menu and,
 * when re-prompting, shows prompts only if applying the pending selection returns 1. Otherwise, if
 * the data set has at least as many items as prompts, it submits at once when auto-submit is set,
 * or else shows prompts unless applying the selection returns 2. A missing data set, or one with
 * fewer items than prompts, is reported as a prompts-load error.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.R;


class PromptsUiRunnable implements Runnable {
    private final PromptsResponseCallback callback;

    PromptsUiRunnable(PromptsResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.menuOnly) {
            callback.activity.invalidateOptionsMenu();
            if (callback.reprompt && DocumentViewerActivity.currentDocumentFor(callback.activity).applyPendingSelection(true, callback.activity) == 1) {
                callback.activity.showPrompts(false);
            }
        } else if (DocumentViewerActivity.currentDocumentFor(callback.activity).getDataSet() != null && DocumentViewerActivity.currentDocumentFor(callback.activity).getDataSet().getCount() >= DocumentViewerActivity.currentDocumentFor(callback.activity).getDataSet().getPromptCount()) {
            if (callback.autoSubmit) {
                callback.activity.onSubmit(false);
            } else if (DocumentViewerActivity.currentDocumentFor(callback.activity).applyPendingSelection(true, callback.activity) != 2) {
                callback.activity.showPrompts(false);
            }
        } else {
            callback.activity.handleError(callback.activity.getString(R.string.promptsLoadError), true);
        }
    }
}
