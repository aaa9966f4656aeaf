package app.maps.callback;

import com.google.android.gms.maps.model.LatLng;

/**
 * Forwards each map click position to the given callback; the model argument is not kept.
 */
final class LatLngCallbackAdapter extends callbacks.LatLngCallbackBase {
    final JsonModel.LatLngCallback callback;

    LatLngCallbackAdapter(JsonModel model, JsonModel.LatLngCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onLatLngClick(LatLng latLng) {
        this.callback.accept(latLng);
    }
}
