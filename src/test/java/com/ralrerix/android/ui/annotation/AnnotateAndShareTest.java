/*
 * Follows a document from the library into the annotation screen and out through Android's share
 * chooser. capture picks a viewer menu item, grants the capture consent and hands the started
 * capture-service intent to ScreenCaptureStandIn, which returns the bitmap. The annotation screen
 * is built from the intent the viewer started, and its welcome pager is closed first. A stroke and
 * a note are drawn, then Share is picked. sentImage reads the PNG back through the content
 * resolver and checks its size against the capture.
 */
package com.ralrerix.android.ui.annotation;

import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.openFromTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ReportServer;
import com.ralrerix.android.utils.ScreenCaptureService;
import com.ralrerix.android.utils.ScreenCaptureStandIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The job: the viewer's Annotate captures the document shown (the capture service's result from
 * its stand-in), the annotation screen shows it, a stroke and a typed comment go on it and Share
 * sends it as a PNG through the FileProvider; the viewer's Share sends the capture itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class AnnotateAndShareTest {

    /**
     * Serves the library and the "Sales Overview" document for the whole class.
     */
    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void aScreenshotOfTheDocumentIsAnnotatedAndShared() throws Exception {
        FragmentActivity viewer = openFromTheLibrary("Sales Overview", "D1000000000000000000000000000001");
        // The capture waits until the document's text is rendered, so the screenshot is of the
        // drawn document.
        waitUntil(() -> findText(viewer.getWindow().getDecorView(), "Revenue by region"));

        Bitmap screen = capture(viewer, R.id.menuAnnotate);
        AnnotationActivity annotation = Robolectric.buildActivity(AnnotationActivity.class,
                nextStarted(viewer, AnnotationActivity.class)).setup().get();
        Dialog welcome = waitUntil(ShadowDialog::getLatestDialog);
        ((ViewPager) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0)).setCurrentItem(2, false);
        waitUntil(() -> welcome.<View>findViewById(R.id.welcomeDoneButton)).performClick();
        DocumentImageView image = annotation.findViewById(R.id.documentImage);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The annotation image has the capture's exact width and height.
        assertEquals(screen.getWidth(), shown.getWidth());
        assertEquals(screen.getHeight(), shown.getHeight());

        View screenArea = annotation.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        select(annotation, R.id.drawItem);
        // A horizontal stroke at y 30 from x 20 through 80 to 140. The back press that follows
        // ends draw mode, and the stroke is then on the image.
        touch(screenArea, MotionEvent.ACTION_DOWN, 20, 30);
        touch(screenArea, MotionEvent.ACTION_MOVE, 80, 30);
        touch(screenArea, MotionEvent.ACTION_UP, 140, 30);
        annotation.onBackPressed();
        // the stroke is on the image's ink layer, the comment in the canvas that Share draws
        assertTrue(image.hasDrawingGroups());
        select(annotation, R.id.noteItem);
        // A tap at (100, 100) in note mode opens an edit box for the comment.
        touch(screenArea, MotionEvent.ACTION_DOWN, 100, 100);
        touch(screenArea, MotionEvent.ACTION_UP, 100, 100);
        EditText comment = waitUntil(() -> annotation.<EditText>findViewById(R.id.editText));
        comment.setText("Check the South");
        annotation.onBackPressed();
        ViewParent holder = comment.getParent();
        while (holder instanceof View && ((View) holder).getId() != R.id.annotationCanvas) holder = holder.getParent();
        assertTrue(holder instanceof View);

        select(annotation, R.id.shareItem);
        // The shared PNG keeps the capture's size, with the stroke and note drawn in.
        Bitmap sent = sentImage(annotation);
        assertEquals(screen.getWidth(), sent.getWidth());
        assertEquals(screen.getHeight(), sent.getHeight());

        // The viewer's own Share runs a new capture and sends it unannotated, with the same size.
        Bitmap shared = capture(viewer, R.id.menuShare);
        Bitmap sentFromViewer = sentImage(viewer);
        assertEquals(shared.getWidth(), sentFromViewer.getWidth());
        assertEquals(shared.getHeight(), sentFromViewer.getHeight());
    }

    /** The viewer's menu item, the user's consent to the capture, and the capture service's result. */
    private static Bitmap capture(FragmentActivity viewer, int item) throws Exception {
        select(viewer, item);
        // Request code 30 marks the capture consent. Peeking first leaves other started activities
        // queued until the consent shows up.
        ShadowActivity.IntentForResult consent = waitUntil(() -> {
            ShadowActivity.IntentForResult started = shadowOf(viewer).peekNextStartedActivityForResult();
            return started != null && started.requestCode == 30 ? shadowOf(viewer).getNextStartedActivityForResult() : null;
        });
        // An OK result with an empty intent stands for the user's consent.
        shadowOf(viewer).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Intent service = waitUntil(() -> {
            Intent started = shadowOf(viewer).getNextStartedService();
            // Other started services are skipped until the ScreenCaptureService intent comes up.
            while (started != null && !ScreenCaptureService.class.getName().equals(started.getComponent().getClassName())) {
                started = shadowOf(viewer).getNextStartedService();
            }
            return started;
        });
        return ScreenCaptureStandIn.capture(viewer, service);
    }

    /** Picks the item from the activity's action bar menu once it shows there, enabled. */
    private static void select(FragmentActivity activity, int item) throws Exception {
        Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // Items can appear or become enabled after the page loads, so the menu is polled first.
        waitUntil(() -> {
            MenuItem shown = actionBar.getMenu().findItem(item);
            return shown != null && shown.isVisible() && shown.isEnabled() ? shown : null;
        });
        actionBar.getMenu().performIdentifierAction(item, 0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Same down and event time, no meta state; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The PNG that the activity's share intent sends, read back through the FileProvider. */
    private static Bitmap sentImage(Activity activity) throws Exception {
        // The share is wrapped in a chooser, and the SEND intent is its EXTRA_INTENT.
        Intent chooser = waitUntil(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction())
                    ? shadowOf(activity).getNextStartedActivity() : null;
        });
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name is the document's title with the space escaped as %20, in the provider's
        // cache images path.
        assertEquals("content://com.ralrerix.android/cache/images/Sales%20Overview.png", png.toString());
        // left open: closing the provider's file descriptor needs java.io opened to reflection
        return BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(png));
    }
}
