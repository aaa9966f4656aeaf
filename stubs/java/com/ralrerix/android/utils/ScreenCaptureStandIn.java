// Stand-in for the screen capture that ScreenCaptureService makes through MediaProjection (a
// virtual display mirroring the device's screen), which can't run on the JVM. Given the intent
// that starts the service, it draws what the screen shows, the window of the activity in front,
// at the display size the intent names, crops it to the intent's viewRect as the service does,
// and sends the service's result broadcast.
package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class ScreenCaptureStandIn {

    private ScreenCaptureStandIn() {
    }

    /** Returns the capture it sends. */
    public static Bitmap capture(Activity front, Intent serviceIntent) {
        Point display = serviceIntent.getParcelableExtra("defaultDisplayPoint");
        Rect viewRect = serviceIntent.getParcelableExtra("viewRect");
        Bitmap screen = Bitmap.createBitmap(display.x, display.y, Bitmap.Config.ARGB_8888);
        // Only the front activity's decor view is drawn, so system bars and dialogs in their own
        // windows are missing, which a MediaProjection mirror of the screen would show.
        front.getWindow().getDecorView().draw(new Canvas(screen));
        Bitmap capture = Bitmap.createBitmap(screen, viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
        Intent result = new Intent("com.ralrerix.android.webapp.capture.result");
        result.putExtra("captureResult", capture);
        LocalBroadcastManager.getInstance(front.getApplicationContext()).sendBroadcast(result);
        return capture;
    }
}
