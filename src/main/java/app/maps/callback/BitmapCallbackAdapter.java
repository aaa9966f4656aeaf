/*
 * Forwards map snapshot results to a wrapped SnapshotReadyCallback, whether the bitmap arrives
 * directly or boxed in an object wrapper.
 */
package app.maps.callback;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;

/**
 * Adapts the map's snapshot callback to a GoogleMap.SnapshotReadyCallback; the model argument is not
 * kept.
 */
final class BitmapCallbackAdapter implements GoogleMap.SnapshotReadyCallback {
    final GoogleMap.SnapshotReadyCallback callback;

    BitmapCallbackAdapter(GoogleMap model, GoogleMap.SnapshotReadyCallback callback) {
        this.callback = callback;
    }

    /**
     * Unwraps the IObjectWrapper with ObjectWrapper.unwrap and casts the result to Bitmap before
     * passing it on; a non-Bitmap object throws ClassCastException.
     */
    public final void onWrappedBitmapLoaded(IObjectWrapper handle) throws RemoteException {
        this.callback.onSnapshotReady((Bitmap) ObjectWrapper.unwrap(handle));
    }

    @Override
    public final void onSnapshotReady(Bitmap bitmap) {
        this.callback.onSnapshotReady(bitmap);
    }
}
