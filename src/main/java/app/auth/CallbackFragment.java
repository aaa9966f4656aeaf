package app.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that forwards the ready map to an optional change listener.
 */
public class CallbackFragment extends SupportMapFragment {


    public interface ChangeListener {
        void onMapReady(GoogleMap map);
    }

    private ChangeListener listener;

    public void setListener(ChangeListener iListener) {
        listener = iListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The listener is looked up on each event, so setListener can be called before or after
        // the view is created; with no listener the ready map is dropped.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                if (listener != null) {
                    listener.onMapReady(map);
                }
            }
        });
        return view;
    }
}
