/*
 * Pairs a DocumentViewerActivity with the NodeProperties of the node in error; both are fixed at
 * construction.
 */
package com.ralrerix.android.ui.activity;

import app.core.NodeProperties;

/**
 * The document error being reported: the viewer that shows it and the node it concerns.
 */
class ErrorHandler {
    final DocumentViewerActivity activity;
    final NodeProperties properties;

    ErrorHandler(DocumentViewerActivity activity, NodeProperties properties) {
        this.activity = activity;
        this.properties = properties;
    }
}
