/*
 * Drives the photo path of "Store Visit Photos" through Robolectric. Clicking the uploader
 * widget's first child starts PhotoUploadingActivity; the second dialog choice starts a picker for
 * a result. The test answers that picker with a content Uri whose stream holds PNG bytes from
 * png(). The uploader's result intent carries "imagePath", the file saved on the device. The first
 * test hands that result to the viewer and submits. It then logs in directly through ReportServer
 * and polls getRWEmbeddedImage until the server's bytes equal the file. Last it reopens the
 * document, and the gallery shows and opens the photo. The second test checks that a 1600x1200
 * picture keeps its size in the saved file.
 */
package com.ralrerix.android;

import static com.ralrerix.android.DataEntryFromServerTest.submit;
import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.openFrom;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static com.ralrerix.android.ui.view.PinchZoomTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.activity.PhotoUploadingActivity;
import com.ralrerix.android.ui.activity.PhotoViewerActivity;
import com.ralrerix.android.ui.view.widget.ImageUploadWidget;
import com.ralrerix.android.ui.view.widget.PhotoGalleryWidget;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * A photo from a document: "Store Visit Photos" of the stand-in server (stubs/server) holds the
 * photo uploader and a gallery over the same photo slots. The photo picked in the uploader goes
 * to the server with the cells that name it, the submit fills the slot, and the gallery then
 * shows it, opened from the file on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class PhotoUploadFromServerTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void aPhotoPickedInTheUploaderIsOnTheServerAndInTheGallery() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        // the phone lets the app read its pictures, and knows what a .jpg is
        shadowOf(library.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        Activity viewer = openFrom(library, "Store Visit Photos", "DA00000000000000000000000000000A");
        View screen = viewer.getWindow().getDecorView();

        ((ViewGroup) waitUntil(() -> find(screen, ImageUploadWidget.class))).getChildAt(0).performClick();
        // The intent is kept so that the uploader's result can be paired with it when it is handed
        // back to the viewer.
        Intent upload = nextStarted(viewer, PhotoUploadingActivity.class);
        Activity uploading = Robolectric.buildActivity(PhotoUploadingActivity.class, upload).setup().get();
        // Second choice of the source dialog; the test then expects an activity started for a
        // result, the picker.
        shadowOf(waitUntil(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog())).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = waitUntil(() -> shadowOf(uploading).getNextStartedActivityForResult());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Once registered, opening the Uri through the content resolver yields a 64x48 PNG.
        shadowOf(uploading.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(64, 48)));
        // Answers the picker as a gallery would: RESULT_OK, with the picked Uri as the data.
        shadowOf(uploading).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ((EditText) uploading.findViewById(R.id.photoDescription)).setText("Front shelf");
        uploading.findViewById(R.id.photoOkButton).performClick();
        Intent photo = shadowOf(uploading).getResultIntent();
        // Activities built separately do not pass results to each other, so the result goes to the
        // viewer by hand, with the original intent.
        shadowOf(viewer).receiveResult(upload, shadowOf(uploading).getResultCode(), photo);
        submit(screen);

        String path = photo.getStringExtra("imagePath");
        String url = ReportServer.serviceUrl();
        // A separate session, logged in directly, lets the test query the server without the app's
        // own session.
        String session = new JSONObject(ReportServer.post(url, ReportServer.login(url, "alice", "alice-pass"))
                .body().string()).getString("sessionState");
        // The image is asked for by the saved file's name; a path ending in ".../shot.jpg" gives
        // the oid "shot.jpg".
        JSONObject image = new JSONObject().put("taskId", "getRWEmbeddedImage").put("sessionState", session)
                .put("oid", Paths.get(path).getFileName().toString());
        // stored returns null until the server has the image, so this polls; equal bytes mean the
        // file on the device went up unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get(path)), waitUntil(() -> stored(url, image)));

        View again = openFrom(library, "Store Visit Photos", "DA00000000000000000000000000000A").getWindow().getDecorView();
        // The description showing on the reopened document marks that the gallery holds the photo;
        // only then is the widget taken.
        PhotoGalleryWidget photos = waitUntil(() -> findText(again, "Front shelf") != null ? find(again, PhotoGalleryWidget.class) : null);
        photos.findViewById(R.id.imageView).performClick();
        Activity shown = Robolectric.buildActivity(PhotoViewerActivity.class,
                nextStarted((Activity) photos.getContext(), PhotoViewerActivity.class)).setup().get();
        ImageView large = waitUntil(() -> shown.findViewById(R.id.largeImage));
        // A non-null drawable shows the large image was loaded from the file.
        waitUntil(() -> large.getDrawable());
    }

    @Test
    public void aPhotoLargerThanTheScreenIsUploadedAtItsOwnSize() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        shadowOf(library.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity viewer = openFrom(library, "Store Visit Photos", "DA00000000000000000000000000000A");
        // the widget may show before its button
        waitUntil(() -> {
            ViewGroup widget = find(viewer.getWindow().getDecorView(), ImageUploadWidget.class);
            // Null while either the widget or its first child is missing, so the wait goes on
            // until the button exists.
            return widget == null ? null : widget.getChildAt(0);
        }).performClick();
        Intent upload = nextStarted(viewer, PhotoUploadingActivity.class);
        Activity uploading = Robolectric.buildActivity(PhotoUploadingActivity.class, upload).setup().get();
        shadowOf(waitUntil(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog())).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = waitUntil(() -> shadowOf(uploading).getNextStartedActivityForResult());
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(uploading.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(1600, 1200)));
        // Robolectric's bitmap decoding does not read the pixels, so the hint makes a decode of
        // this Uri report 1600x1200.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 1600, 1200);
        shadowOf(uploading).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        uploading.findViewById(R.id.photoOkButton).performClick();
        // the uploader keeps the original size (no size set): the file is not cut to the screen
        BufferedImage sent = ImageIO.read(Paths.get(shadowOf(uploading).getResultIntent().getStringExtra("imagePath")).toFile());
        // Compared as a single "WxH" string, so a failure shows both dimensions at once.
        assertEquals("1600x1200", sent.getWidth() + "x" + sent.getHeight());
    }

    /** The bytes the server gives for the image, once it has them. */
    private static byte[] stored(String url, JSONObject image) {
        try {
            okhttp3.Response reply = ReportServer.post(url, image);
            // A failed reply means the image is not stored yet; null makes waitUntil try again, as
            // does any exception below.
            return reply.isSuccessful() ? reply.body().bytes() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A picture as a phone's gallery hands it over: PNG bytes. */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the size matters; the RGB image is written as PNG into memory.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
