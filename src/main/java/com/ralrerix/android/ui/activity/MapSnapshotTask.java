/*
 * Runs off the UI thread, since it sleeps while it polls. Each map's snapshot is layered into the
 * growing screenshot, then recycled.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Waits until every visible map delivered its snapshot, draws each map under the screen capture
 * and hands the composite to the callback on the UI thread through slot 0 of the shared array.
 */
class MapSnapshotTask implements Runnable {
    private final DocumentViewerActivity activity;
    private final SparseArray<Bitmap> snapshots;
    private final List<Integer> visibleMapIds;
    private final Bitmap[] bitmaps;
    private final DocumentViewerActivity.BitmapCallback callback;

    MapSnapshotTask(DocumentViewerActivity activity, SparseArray<Bitmap> snapshots, List<Integer> visibleMapIds,
            Bitmap[] bitmaps, DocumentViewerActivity.BitmapCallback callback, float x, float y) {
        this.activity = activity;
        this.snapshots = snapshots;
        this.visibleMapIds = visibleMapIds;
        this.bitmaps = bitmaps;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Polls every 100 ms until there are as many snapshots as visible maps; an interrupt
        // restores the flag and returns without calling the callback.
        while (snapshots.size() < visibleMapIds.size()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                Log.e("DocumentView", "map snapshot task interrupted");
                Thread.currentThread().interrupt();
                return;
            }
        }
        Bitmap bitmap = null;
        for (Integer mapId : visibleMapIds) {
            final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(mapId);
            final Bitmap mapBitmap = snapshots.get(mapId.intValue());
            // A map whose fragment or view is gone, or whose snapshot is missing, is skipped; if
            // every map is skipped, the callback receives null.
            if (fragment == null || fragment.getView() == null || mapBitmap == null) {
                continue;
            }
            // The first map starts from a null base; for maps 7 and 9, map 9 is drawn onto the
            // result for map 7.
            bitmap = DocumentViewerActivity.composeScreenshotFor(activity, fragment.getView(), mapBitmap, bitmap);
            snapshots.put(mapId, null);
            mapBitmap.recycle();
        }
        // Emptied so the next screenshot starts with no old snapshots and waits for fresh ones.
        snapshots.clear();
        // Slot 0 also keeps the result for a caller that passed no callback.
        bitmaps[0] = bitmap;
        if (callback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onBitmapReady(bitmaps[0]);
                }
            });
        }
    }
}
