package com.ralrerix.android;

import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.grid.GridCellView;

import com.google.zxing.Result;

import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivityTest;
import com.ralrerix.android.ui.activity.NativeMainActivity;
import com.ralrerix.android.ui.controller.BlockCache;

import java.net.URLEncoder;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The whole job: after a passcode is set, the app takes its configuration from the stand-in
 * server (stubs/server) through its own URL scheme, lists the server's shared folder and opens a
 * document from it; the document is executed on the server and its text and crosstab are
 * shown, or, for a prompted one, its prompts are asked first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class DocumentFromServerTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void documentFromTheFolderListIsExecutedOnTheServerAndShown() throws Exception {
        Activity viewer = openFromTheLibrary("Sales Overview", "D1000000000000000000000000000001");
        View decor = viewer.getWindow().getDecorView();
        assertTrue(waitUntil(() -> findText(decor, "Revenue by region")).isShown());
        assertTrue(waitUntil(() -> findCell(decor, "1,204,300")).isShown());
        View overlay = viewer.findViewById(R.id.overlay);
        waitUntil(() -> overlay.getVisibility() == View.GONE ? overlay : null);
    }

    @Test
    public void aPromptedDocumentAsksItsPromptsFromTheServerFirst() throws Exception {
        FragmentActivity viewer = openFromTheLibrary("Store Visit Survey", "D2000000000000000000000000000002");
        Fragment prompts = waitUntil(() -> viewer.getSupportFragmentManager().findFragmentById(R.id.promptContainer));
        waitUntil(() -> findText(prompts.getView(), "Store"));
        assertNull(findText(viewer.getWindow().getDecorView(), "Store visit"));
    }

    /** Barcodes read in the scanner of a value list are looked up in the list's project, one after
     *  the other: each store they name is reported and comes back. */
    @Test
    public void scannedBarcodesAreLookedUpInTheListsProject() throws Exception {
        openTheLibrary();
        BlockCache.CacheKey list = new BlockCache.CacheKey();
        list.objectId = "A8000000000000000000000000000008";
        list.filter = ReportServer.PROJECT;
        Intent start = new Intent().putExtra("continuousscan", true).putExtra("blockbegin", 1)
                .putExtra("blockcount", 25).putExtra("searchcriteria", list);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, start).setup().get();
        String[] stores = {"Store 6 Airport", "Store 2 Market Street"};
        for (String store : stores) {
            scanner.handleDecode(new Result(store, null, null, null), null);
            waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(store) ? store : null);
        }
        scanner.findViewById(R.id.done_button).performClick();
        JSONArray scanned = new JSONArray(shadowOf(scanner).getResultIntent().getStringExtra("res"));
        assertEquals(stores.length, scanned.length());
        for (int i = 0; i < stores.length; i++) {
            assertEquals(stores[i], new JSONObject(scanned.getString(i)).getString("n"));
        }
    }

    /** The start with a new passcode and the server's configuration, then a document of the library. */
    public static FragmentActivity openFromTheLibrary(String name, String documentId) throws Exception {
        return openFrom(openTheLibrary(), name, documentId);
    }

    /** A document of the library, tapped in its list: the viewer it starts. */
    public static FragmentActivity openFrom(Activity library, String name, String documentId) throws Exception {
        ListView list = library.findViewById(R.id.folderList);
        // the list has views only for the rows on the screen: it moves on a screen at a time
        TextView item = waitUntil(() -> {
            TextView shown = findText(list, name);
            if (shown == null && list.getChildCount() > 0) {
                list.setSelection(list.getLastVisiblePosition() < list.getCount() - 1 ? list.getLastVisiblePosition() : 0);
            }
            return shown;
        });
        list.performItemClick(item, list.getPositionForView(item), 0);
        Intent open = nextStarted(library, DocumentViewerActivity.class);
        assertEquals(documentId, open.getStringExtra("documentID"));
        return Robolectric.buildActivity(DocumentViewerActivity.class, open).setup().get();
    }

    /** The start with a new passcode and the server's configuration, up to the library it opens. */
    public static FolderBrowseActivity openTheLibrary() throws Exception {
        MstrStartupActivity first = Robolectric.buildActivity(MstrStartupActivity.class).setup().get();
        MstrStartupActivityTest.setPasscode(first, "Secret#2024");
        String configUrl = ReportServer.base + "/ReportPortal/servlet/taskProc?taskId=getMobileConfiguration&taskContentType=JSON";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(first.getString(R.string.urlScheme)
                + "://config?url=" + URLEncoder.encode(configUrl, "UTF-8")));
        MstrStartupActivity second = Robolectric.buildActivity(MstrStartupActivity.class, view).setup().get();
        AlertDialog confirm = waitUntil(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent main = nextStarted(second, NativeMainActivity.class);
        Activity nativeMain = Robolectric.buildActivity(NativeMainActivity.class, main).setup().get();
        return Robolectric.buildActivity(FolderBrowseActivity.class,
                nextStarted(nativeMain, FolderBrowseActivity.class)).setup().get();
    }

    public static <T> T waitUntil(Supplier<T> found) throws Exception {
        T value = null;
        for (int i = 0; i < 400 && value == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            value = found.get();
        }
        assertNotNull(value);
        return value;
    }

    /** A crosstab cell draws its own text, so it is found by the cell data it shows. */
    public static GridCellView findCell(View view, String text) {
        if (view instanceof GridCellView && text.equals(((GridCellView) view).measurer.element.rawText)) {
            return (GridCellView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridCellView found = findCell(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static Intent nextStarted(Activity activity, Class<?> type) throws Exception {
        Intent started = waitUntil(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }

}
