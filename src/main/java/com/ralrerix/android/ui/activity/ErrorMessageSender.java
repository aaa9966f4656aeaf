/*
 * Keeps the ErrorHandler it was created with, in a final field.
 */
package com.ralrerix.android.ui.activity;

/**
 * Posts a document error to the viewer's handler (see SendMessageRunnable).
 */
class ErrorMessageSender {
    final ErrorHandler host;

    ErrorMessageSender(ErrorHandler host) {
        this.host = host;
    }
}
