/*
 * Gives a page's bitmap to the callback passed to load, rather than returning it.
 */
package rendering;

import android.graphics.Bitmap;

/**
 * Loads the bitmap of a rendered page and hands it to a callback.
 */
public interface BitmapLoader {

    interface BitmapResultCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    void load(BitmapResultCallback callback);
}
