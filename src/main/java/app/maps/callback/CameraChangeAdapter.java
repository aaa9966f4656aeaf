/*
 * Forwards each camera change to the wrapped OnCameraChangeListener; the map passed to the
 * constructor is ignored, so the adapter holds only the callback.
 */
package app.maps.callback;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

final class CameraChangeAdapter implements GoogleMap.OnCameraChangeListener {
    final GoogleMap.OnCameraChangeListener callback;

    CameraChangeAdapter(GoogleMap model, GoogleMap.OnCameraChangeListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onCameraChange(CameraPosition position) {
        this.callback.onCameraChange(position);
    }
}
