/*
 * Background job that builds a bitmap of the whole document. It polls every 100 ms until the cache
 * holds one entry per page index, then posts WholeDocumentBitmapFragmentUpdater to compose the
 * pages on the UI thread. If a sleep is interrupted, it keeps the first non-null cached bitmap as
 * the result and finishes through WholeDocumentBitmapFinisher. If no bitmap is cached yet, it
 * falls back to captureAndRunFor.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

class WholeDocumentBitmapTask implements Runnable {
    final List pageIndices;
    final DocumentViewerActivity activity;
    final SparseArray bitmapCache;
    final Bitmap[] result;
    final DocumentViewerActivity.BitmapCallback callback;
    final float scaleX;
    final float scaleY;

    WholeDocumentBitmapTask(DocumentViewerActivity activity, SparseArray bitmapCache, List pageIndices, Bitmap[] result, DocumentViewerActivity.BitmapCallback callback, float scaleX, float scaleY) {
        this.activity = activity;
        this.bitmapCache = bitmapCache;
        this.pageIndices = pageIndices;
        this.result = result;
        this.callback = callback;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public void run() {
        Log.i("DocumentView", "starting new runnable");

        boolean interrupted = false;
        // The wait ends when the cache's entry count reaches the number of page indices; 3 pages
        // wait for 3 puts.
        waitLoop:
        while (bitmapCache.size() < pageIndices.size()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Log.e("DocumentView", "getWholeDocumentBitmap interrupted");
                // The first non-null bitmap in the cache's key order becomes the result. The cache
                // is cleared and the thread's interrupt flag restored before the loop condition is
                // tested again.
                for (int i = 0; i < bitmapCache.size(); i++) {
                    Bitmap bitmap = (Bitmap) bitmapCache.valueAt(i);
                    if (bitmap != null) {
                        result[0] = bitmap;
                        bitmapCache.clear();
                        Thread.currentThread().interrupt();
                        interrupted = true;
                        continue waitLoop;
                    }
                }
                // No bitmap has been cached yet, so the capture fallback produces the result, and
                // the return skips both posts below.
                DocumentViewerActivity.captureAndRunFor(activity, callback, scaleX, scaleY, result);
                return;
            }
        }
        // The interrupted flag picks the single-bitmap finisher over full composition, and the
        // finisher is posted only when a callback exists.
        if (!interrupted) {
            activity.runOnUiThread(new WholeDocumentBitmapFragmentUpdater(this));
        } else if (callback != null) {
            activity.runOnUiThread(new WholeDocumentBitmapFinisher(this));
        }
    }
}
