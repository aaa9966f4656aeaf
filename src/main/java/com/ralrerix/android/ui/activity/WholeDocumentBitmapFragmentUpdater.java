/*
 * Runs on the UI thread once every page bitmap is cached. It folds each page into one screenshot
 * through composeScreenshotFor, using the result slot as the accumulator, then empties the cache
 * and page list and hands the result to the callback when one is set.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

class WholeDocumentBitmapFragmentUpdater implements Runnable {
    private final WholeDocumentBitmapTask task;

    WholeDocumentBitmapFragmentUpdater(WholeDocumentBitmapTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (Integer pageIndex : (List<Integer>) task.pageIndices) {
            Fragment fragment = (SupportMapFragment) task.activity.getSupportFragmentManager().findFragmentById(pageIndex);
            Bitmap currentPageBitmap = (Bitmap) task.bitmapCache.get(pageIndex);
            task.result[0] = DocumentViewerActivity.composeScreenshotFor(task.activity, fragment.getView(), currentPageBitmap, task.result[0]);
            // Once composed, each page's cache slot is nulled and its bitmap recycled, so no
            // cached page bitmap is usable after this loop.
            task.bitmapCache.put(pageIndex, null);
            currentPageBitmap.recycle();
        }
        task.bitmapCache.clear();
        task.pageIndices.clear();
        if (task.callback != null) {
            task.callback.onBitmapReady(task.result[0]);
        }
    }
}
