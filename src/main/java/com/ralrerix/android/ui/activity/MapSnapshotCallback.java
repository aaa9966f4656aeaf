/*
 * One instance serves one map fragment: it is registered as the map-ready callback, then becomes
 * the snapshot callback for that same map.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Asks a map fragment's map for a snapshot and files it in the shared array under the fragment's
 * id, where the waiting screenshot task picks it up.
 */
class MapSnapshotCallback implements OnMapReadyCallback, GoogleMap.SnapshotReadyCallback {
    private final SparseArray<Bitmap> snapshots;
    /**
     * Read once, when the callback is built, so the snapshot is filed under the fragment's id even
     * if the fragment is gone later.
     */
    private final int fragmentId;

    MapSnapshotCallback(SparseArray<Bitmap> snapshots, Fragment fragment) {
        this.snapshots = snapshots;
        this.fragmentId = fragment.getId();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.snapshot(this);
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        // Locks the shared array because the screenshot task reads and empties it from its own
        // thread.
        synchronized (snapshots) {
            snapshots.put(fragmentId, bitmap);
        }
    }
}
