/*
 * Captures the document viewer's screen through MediaProjection and hands the result to a
 * ScreenshotCallback. Setting a listener starts a capture. Without a stored grant it asks the user
 * with request code 30, and the activity must forward onActivityResult so an accepted grant is
 * stored and capture starts again. With a grant it registers a local receiver and starts
 * ScreenCaptureService with the grant, screen size, density and content bounds. The service's
 * result broadcast reaches onCaptureResult, which unregisters the receiver and reports a bitmap or
 * a failure. The activity is held weakly, and steps are skipped once it is gone or finishing.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import broadcast.LocalBroadcaster;
import app.logging.AppLog;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.ScreenCaptureService;

import java.lang.ref.WeakReference;

public class ScreenshotHelper {
    private static String logTag = "ScreenCapture";
    /**
     * This count is shared by all instances and counts consecutive failures; a successful capture
     * resets it to 0.
     */
    private static int failureCount = 0;
    private int resultCode;
    private Intent resultData;
    private ScreenshotCallback listener = null;
    private WeakReference<DocumentViewerActivity> activityRef = null;
    private MediaProjectionManager projectionManager = null;
    private boolean capturing = false;
    /**
     * Forwards the service's result broadcast to onCaptureResult. It is registered in startCapture
     * and unregistered there.
     */
    private BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScreenshotHelper.this.onCaptureResult(intent);
        }
    };

    public interface ScreenshotCallback {
        void onCaptured(Bitmap bitmap);

        void onFailed();
    }

    /**
     * A null activity leaves projectionManager null.
     */
    public ScreenshotHelper(DocumentViewerActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        if (activity != null) {
            this.projectionManager = (MediaProjectionManager) activity.getSystemService("media_projection");
        }
    }

    public static int getFailureCount() {
        return failureCount;
    }

    public static ScreenshotHelper create(DocumentViewerActivity activity) {
        return new ScreenshotHelper(activity);
    }

    private void startCapture() {
        if (!this.capturing) {
            // A code of 0 or missing data means no usable grant is stored, so the user must
            // confirm first.
            if (this.resultCode == 0 || this.resultData == null) {
                AppLog.infoTagged(logTag, "Requesting confirmation");
                Activity activity = this.activityRef.get();
                if (activity != null) {
                    // Request code 30 must match the check in onActivityResult, which stores the
                    // grant and calls this method again.
                    activity.startActivityForResult(this.projectionManager.createScreenCaptureIntent(), 30);
                    return;
                }
                return;
            }
            DocumentViewerActivity activity2 = this.activityRef.get();
            if (activity2 != null && !activity2.isFinishing()) {
                // Registered before the service starts, so the result broadcast cannot arrive
                // before a receiver exists.
                LocalBroadcaster.getInstance(activity2).registerReceiver(this.captureReceiver, new IntentFilter("com.ralrerix.android.webapp.capture.result"));
                Configuration configuration = activity2.getResources().getConfiguration();
                int screenDensity = configuration.densityDpi;
                Point sizePoint = new Point();
                // From API 30 the size comes from the maximum window bounds; earlier versions use
                // the display's real size, which includes system decorations.
                if (Build.VERSION.SDK_INT >= 30) {
                    Rect windowSize = activity2.getWindowManager().getMaximumWindowMetrics().getBounds();
                    sizePoint = new Point(windowSize.width(), windowSize.height());
                } else {
                    Display display = activity2.getWindowManager().getDefaultDisplay();
                    display.getMetrics(new DisplayMetrics());
                    display.getRealSize(sizePoint);
                }
                Intent intent = new Intent(activity2, ScreenCaptureService.class);
                intent.putExtra("resultData", this.resultData);
                intent.putExtra("resultCode", this.resultCode);
                intent.putExtra("defaultDisplayPoint", sizePoint);
                intent.putExtra("dpi", screenDensity);
                intent.putExtra("viewRect", activity2.getContentBounds());
                // From API 29 the service is started as a foreground service.
                if (Build.VERSION.SDK_INT >= 29) {
                    activity2.startForegroundService(intent);
                } else {
                    activity2.startService(intent);
                }
                // From API 34 the grant is dropped after one use, so the next capture goes back to
                // asking the user.
                if (Build.VERSION.SDK_INT >= 34) {
                    this.resultData = null;
                    this.resultCode = 0;
                }
            }
        }
    }

    /**
     * A non-null listener starts a capture right away, provided the activity still exists.
     */
    public void setListener(ScreenshotCallback value) {
        this.listener = value;
        if (this.listener != null && this.activityRef.get() != null) {
            startCapture();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30) {
            // -1 is RESULT_OK; any other code is treated as a cancel and no grant is stored.
            if (resultCode != -1) {
                AppLog.infoTagged(logTag, "User cancelled");
                return;
            }
            DocumentViewerActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                AppLog.infoTagged(logTag, "Starting screen capture");
                this.resultCode = resultCode;
                this.resultData = data;
                startCapture();
            }
        }
    }

    protected void onCaptureResult(Intent data) {
        // Cleared before the activity check, so even a late result resets this flag.
        this.capturing = false;
        DocumentViewerActivity activity = this.activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            // The receiver is removed even when no listener is set, so each result ends the
            // registration made for that capture.
            LocalBroadcaster.getInstance(activity).unregisterReceiver(this.captureReceiver);
            if (this.listener == null) {
                return;
            }
            Bitmap bitmap = null;
            // The service returns the bitmap in the captureResult extra. A missing or null extra
            // is reported through onFailed.
            if (data.hasExtra("captureResult")) {
                bitmap = (Bitmap) data.getExtras().get("captureResult");
            }
            if (bitmap != null) {
                AppLog.debugTagged(logTag, "bitmap create success");
                this.listener.onCaptured(bitmap);
                failureCount = 0;
                return;
            }
            this.listener.onFailed();
            failureCount++;
        }
    }
}
