/*
 * Unscaled counterpart of ScaledThumbnailLoadCallback: once the loader is ready it starts a load
 * whose ThumbnailPutCallback stores the bitmap as-is in the shared cache under the map fragment's
 * id.
 */
package com.ralrerix.android.ui.activity;

import android.util.SparseArray;

import rendering.BitmapLoadListener;
import rendering.BitmapLoader;
import com.google.android.gms.maps.SupportMapFragment;

class ThumbnailLoadCallback implements BitmapLoadListener {
    final DocumentViewerActivity activity;
    final SparseArray cache;
    final SupportMapFragment fragment;

    ThumbnailLoadCallback(DocumentViewerActivity activity, SparseArray cache, SupportMapFragment fragment) {
        this.activity = activity;
        this.cache = cache;
        this.fragment = fragment;
    }

    @Override
    public void onLoaderReady(BitmapLoader loader) {
        loader.load(new ThumbnailPutCallback(this));
    }
}
