package app.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.maps.callback.ViewerEvent;
import app.maps.callback.ViewerFragment;
import app.maps.callback.ViewerListener;

/**
 * Viewer fragment that forwards each viewer event to an optional change listener.
 */
public class CallbackFragment extends ViewerFragment {


    public interface ChangeListener {
        void onChange(ViewerEvent event);
    }

    private ChangeListener listener;

    public void setListener(ChangeListener iListener) {
        listener = iListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The listener is looked up on each event, so setListener can be called before or after
        // the view is created; with no listener events are dropped.
        setViewerListener(new ViewerListener() {
            @Override
            public void onEvent(ViewerEvent event) {
                if (listener != null) {
                    listener.onChange(event);
                }
            }
        });
        return view;
    }
}
