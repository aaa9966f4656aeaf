/*
 * Receives a loaded bitmap, scales each side by the owning load callback's factors, stores the
 * scaled copy in the shared cache under the fragment's id, and logs its new size.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;
import android.util.Log;

import rendering.BitmapLoader;

class ScaledThumbnailPutCallback implements BitmapLoader.BitmapResultCallback {
    private final ScaledThumbnailLoadCallback callback;

    ScaledThumbnailPutCallback(ScaledThumbnailLoadCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // Each side is rounded to the nearest pixel: width 1080 at 0.5 gives 540, and 1001 at 0.5
        // gives 501 because 500.5 rounds up. The false flag turns off bilinear filtering.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * callback.scaleX),
                Math.round(bitmap.getHeight() * callback.scaleY),
                false
        );
        callback.cache.put(callback.fragment.getId(), scaledBitmap);
        Log.i("DocumentView", "put bitmap, size: " + scaledBitmap.getWidth() + ", " + scaledBitmap.getHeight());
    }
}
