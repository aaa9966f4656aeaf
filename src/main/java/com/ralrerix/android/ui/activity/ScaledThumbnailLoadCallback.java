/*
 * Waits for a bitmap loader to become ready, then starts a load through
 * ScaledThumbnailPutCallback. That callback reads the scale factors, cache and fragment from these
 * package-visible fields to store a scaled copy keyed by the map fragment's id.
 */
package com.ralrerix.android.ui.activity;

import android.util.SparseArray;

import rendering.BitmapLoadListener;
import rendering.BitmapLoader;
import com.google.android.gms.maps.SupportMapFragment;

class ScaledThumbnailLoadCallback implements BitmapLoadListener {
    final float scaleX;
    final float scaleY;
    final DocumentViewerActivity activity;
    final SparseArray cache;
    final SupportMapFragment fragment;

    ScaledThumbnailLoadCallback(DocumentViewerActivity activity, float scaleX, float scaleY, SparseArray cache, SupportMapFragment fragment) {
        this.activity = activity;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.cache = cache;
        this.fragment = fragment;
    }

    @Override
    public void onLoaderReady(BitmapLoader loader) {
        loader.load(new ScaledThumbnailPutCallback(this));
    }
}
