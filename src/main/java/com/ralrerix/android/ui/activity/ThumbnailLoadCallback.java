package com.ralrerix.android.ui.activity;

import android.util.SparseArray;

import rendering.BitmapLoadListener;
import rendering.BitmapLoader;
import app.maps.callback.ViewerFragment;

/**
 * Starts an unscaled thumbnail load once the loader is ready; the cache and fragment are read back
 * by the put callback.
 */
class ThumbnailLoadCallback implements BitmapLoadListener {
    final DocumentViewerActivity activity;
    final SparseArray cache;
    final ViewerFragment fragment;

    ThumbnailLoadCallback(DocumentViewerActivity activity, SparseArray cache, ViewerFragment fragment) {
        this.activity = activity;
        this.cache = cache;
        this.fragment = fragment;
    }

    @Override
    public void onLoaderReady(BitmapLoader loader) {
        loader.load(new ThumbnailPutCallback(this));
    }
}
