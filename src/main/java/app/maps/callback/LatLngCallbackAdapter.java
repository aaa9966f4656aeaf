/*
 * Forwards each map click and its LatLng to the wrapped OnMapClickListener; the constructor's map
 * argument is not stored.
 */
package app.maps.callback;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class LatLngCallbackAdapter implements GoogleMap.OnMapClickListener {
    final GoogleMap.OnMapClickListener callback;

    LatLngCallbackAdapter(GoogleMap model, GoogleMap.OnMapClickListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onMapClick(LatLng latLng) {
        this.callback.onMapClick(latLng);
    }
}
