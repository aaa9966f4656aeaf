/*
 * Callback for a running request's percent progress and its ServerRequest.
 */
package com.ralrerix.android.network;

/**
 * Receives the progress of a running HTTP request and gives access to the request itself.
 */
public interface EventCallbacks {

    void reportProgress(int percentComplete);

    ServerRequest getRequest();
}
