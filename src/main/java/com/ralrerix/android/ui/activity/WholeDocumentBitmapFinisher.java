/*
 * Delivers the bitmap held in the task's single result slot to the task's callback; the task posts
 * it after an interrupted wait when a callback exists.
 */
package com.ralrerix.android.ui.activity;

class WholeDocumentBitmapFinisher implements Runnable {
    private final WholeDocumentBitmapTask task;

    WholeDocumentBitmapFinisher(WholeDocumentBitmapTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.callback.onBitmapReady(task.result[0]);
    }
}
