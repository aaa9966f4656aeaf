/*
 * A plain mutable holder; success stays false until something sets it.
 */
package com.ralrerix.android.network;

/**
 * The outcome of a blocking request: filled in by the response callback while the caller waits
 * on this object.
 */
public class PreloadResult {
    public boolean success;
    public String response;
}
