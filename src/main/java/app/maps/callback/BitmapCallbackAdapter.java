package app.maps.callback;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * Adapts the bitmap-ready callback base to a JsonModel.BitmapCallback; the model argument is not
 * kept.
 */
final class BitmapCallbackAdapter extends callbacks.BitmapReadyCallbackBase {
    final JsonModel.BitmapCallback callback;

    BitmapCallbackAdapter(JsonModel model, JsonModel.BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onWrappedBitmapLoaded(wrapper.ObjectHandle handle) throws RemoteException {
        // The handle is unwrapped and cast, so the wrapped object must be a Bitmap or a
        // ClassCastException is thrown.
        this.callback.accept((Bitmap) wrapper.ObjectHandles.unwrap(handle));
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) throws RemoteException {
        this.callback.accept(bitmap);
    }
}
