/*
 * Builds lines such as LoginActivity.onResume task=5. The task id tells apart instances of one
 * class that live in different tasks.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;

import app.logging.AppLog;

/**
 * Writes an activity's lifecycle steps to the app log.
 */
final class LifecycleLogger {
    private LifecycleLogger() {
    }

    static void logLifecycle(String step, Activity activity) {
        AppLog.debug(activity.getClass().getSimpleName() + "." + step + " task=" + activity.getTaskId());
    }
}
