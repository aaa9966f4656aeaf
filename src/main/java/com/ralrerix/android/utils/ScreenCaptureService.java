/*
 * Captures one frame of the screen through MediaProjection, crops it to a requested rectangle and
 * broadcasts it locally. onHandleIntent reads the projection result, display size, density and
 * view rectangle from the intent extras. startVirtualDisplay then mirrors the screen into an
 * ImageReader, waits, and calls captureAndBroadcast, which polls for an image, crops it, releases
 * the projection and sends the result. The capture path, the projection's stop callback and
 * onDestroy all call releaseProjection, which nulls each resource so that later calls do nothing
 * further.
 */
package com.ralrerix.android.utils;

import com.ralrerix.android.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.AppLog;
import app.routing.DeviceUtils;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.SystemClock;

import com.ralrerix.android.MstrApplication;

import java.nio.ByteBuffer;

public class ScreenCaptureService extends IntentService {

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private Intent resultData;
    private int resultCode;
    private Point displayPoint;
    private int dpi;
    private Rect viewRect;
    /**
     * Runs releaseProjection when the projection is stopped. Because the fields are nulled after
     * the first release, a repeated call here releases nothing twice.
     */
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            releaseOnStop(ScreenCaptureService.this);
        }
    };

    public ScreenCaptureService() {
        super("");
    }

    static void releaseOnStop(ScreenCaptureService service) {
        service.releaseProjection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseProjection();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // From API level 29 the service enters the foreground with a notification before obtaining
        // the projection, and captureAndBroadcast leaves the foreground again.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(3, buildForegroundNotification());
        }

        // Without extras, nothing is captured and no result broadcast is sent.
        if (intent.getExtras() == null) {
            return;
        }
        resultData = (Intent) intent.getExtras().get("resultData");
        resultCode = intent.getExtras().getInt("resultCode");
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        mediaProjection.registerCallback(projectionCallback, null);

        displayPoint = (Point) intent.getExtras().get("defaultDisplayPoint");
        dpi = intent.getExtras().getInt("dpi");
        viewRect = (Rect) intent.getExtras().get("viewRect");

        startVirtualDisplay();
    }

    private Notification buildForegroundNotification() {
        Notification.Builder builder = new Notification.Builder(this);

        builder.setContentTitle(getText(R.string.screenCaptureTitle));

        return DeviceUtils.prepareNotificationBuilder(this, builder).build();
    }

    /**
     * Polls the reader every 100 ms until an image arrives. An UnsupportedOperationException ends
     * the attempt and returns null.
     */
    private Bitmap acquireBitmap() {
        Image image;
        do {
            SystemClock.sleep(100);
            AppLog.infoTagged("ScreenCaptureService", "try to acquire latest image");

            try {
                image = imageReader.acquireLatestImage();
            } catch (UnsupportedOperationException e) {
                AppLog.errorTagged("ScreenCaptureService", "UnsupportedOperationException was thrown when acquire latest image.");
                return null;
            }
        } while (image == null);

        Bitmap bitmapInTime;
        Bitmap bitmap = null;
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        final int pixelStride = planes[0].getPixelStride();
        final int rowStride = planes[0].getRowStride();
        // rowStride can exceed pixelStride times width, so the bitmap is widened by the padding
        // pixels to match the buffer's row layout. For example, width 1080, pixelStride 4 and
        // rowStride 4352 give a rowPadding of 32 bytes and a bitmap 1088 pixels wide.
        final int rowPadding = rowStride - pixelStride * width;
        bitmapInTime = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bitmapInTime.copyPixelsFromBuffer(buffer);

        // Closing the image returns its buffer to the reader, which is created to hold at most two
        // images.
        image.close();
        bitmap = bitmapInTime;
        return bitmap;
    }

    private void captureAndBroadcast() {
        Bitmap bitmap = null;
        Bitmap captureBitmap = null;

        bitmap = acquireBitmap();

        // crop the captured screen to the requested view area
        if (bitmap != null) {
            // Cropping to viewRect also drops the extra padding columns when the rectangle lies
            // within the display width. Bitmap.createBitmap throws if the rectangle extends past
            // the captured bitmap.
            captureBitmap = Bitmap.createBitmap(bitmap, viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
            bitmap.recycle();
        }
        // The projection is released before broadcasting, whether or not a bitmap was captured.
        releaseProjection();

        // On success, receivers get this action with a captureResult extra; a failed capture sends
        // the same action without it.
        Intent intent = new Intent("com.ralrerix.android.webapp.capture.result");
        if (captureBitmap != null) {
            intent.putExtra("captureResult", captureBitmap);
        }
        LocalBroadcastManager.getInstance(MstrApplication.getInstance()).sendBroadcast(intent);

        if (Build.VERSION.SDK_INT >= 29) {
            stopForeground(true);
        }
    }

    private void startVirtualDisplay() {
        int bitmapWidth = displayPoint.x;
        int bitmapHeight = displayPoint.y;
        int density = dpi;

        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        // The reader is reused across intents only while its size still matches the requested
        // display size.
        if (imageReader == null || imageReader.getWidth() != bitmapWidth || imageReader.getHeight() != bitmapHeight) {
            imageReader = ImageReader.newInstance(bitmapWidth, bitmapHeight, PixelFormat.RGBA_8888, 2);
        }
        String name = "ScreenCapture";
        AppLog.infoTagged("ScreenCaptureService", "Setting up a VirtualDisplay: " + bitmapWidth + "x" + bitmapHeight + " (" + density + ")");
        virtualDisplay = mediaProjection.createVirtualDisplay(name, bitmapWidth, bitmapHeight, density, flags, imageReader.getSurface(), null, null);
        // Waits 500 ms after creating the mirrored display before polling for a frame, then
        // captures on the same worker thread.
        SystemClock.sleep(500);
        captureAndBroadcast();
    }

    private void releaseProjection() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }
}
