/*
 * Sets the app up through the library once, then sends a folder link to the startup activity and
 * follows the started activities to the folder screen. That screen must list an item of the folder
 * and show the folder's name, while an item of the library's root must be absent.
 */
package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.activity.NativeMainActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A link to a folder of the library (the shared library's event, 3996, with the folder's id), as
 * another app or a document opens it once the app is set up: the folder's own list shows, under
 * the folder's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class FolderLinkTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void aFolderLinkOpensThatFolder() throws Exception {
        // Only the set-up state is needed; the library activity itself is not used again.
        openTheLibrary();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ralrerix://?evt=3996&folderID=F0000000000000000000000000000002"));
        Activity start = Robolectric.buildActivity(MstrStartupActivity.class, link).setup().get();
        // Each activity is built from the intent its predecessor started, as Robolectric launches
        // none itself.
        Activity main = Robolectric.buildActivity(NativeMainActivity.class, nextStarted(start, NativeMainActivity.class)).setup().get();
        View folder = Robolectric.buildActivity(FolderBrowseActivity.class, nextStarted(main, FolderBrowseActivity.class))
                .setup().get().getWindow().getDecorView();
        // Waiting for an item of the folder first means the list has loaded, so the absence check
        // that follows does not pass merely on an empty list.
        waitUntil(() -> findText(folder, "Sales Overview"));
        // an item of the library's root, not of the Sales folder
        assertNull(findText(folder, "Store Visit Survey"));
        // The folder's name must show on the same screen.
        waitUntil(() -> findText(folder, "Sales"));
    }
}
