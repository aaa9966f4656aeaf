package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;

import rendering.BitmapLoader;

/**
 * Stores a loaded page bitmap, unscaled, in the shared cache under the fragment's id.
 */
class ThumbnailPutCallback implements BitmapLoader.BitmapResultCallback {
    private final ThumbnailLoadCallback callback;

    ThumbnailPutCallback(ThumbnailLoadCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A later load for the same page index replaces the earlier entry.
        callback.cache.put(callback.fragment.getId(), bitmap);
    }
}
