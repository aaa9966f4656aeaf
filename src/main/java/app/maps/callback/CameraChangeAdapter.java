package app.maps.callback;

import com.google.android.gms.maps.model.CameraPosition;

import callbacks.CameraChangeCallbackBase;

/**
 * Forwards each camera change to the given callback; the model argument is not kept.
 */
final class CameraChangeAdapter extends CameraChangeCallbackBase {
    final JsonModel.CameraCallback callback;

    CameraChangeAdapter(JsonModel model, JsonModel.CameraCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onCameraChange(CameraPosition position) {
        this.callback.accept(position);
    }
}
