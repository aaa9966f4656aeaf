/*
 * Drives the entry document from the report server through an offline submit and checks what the
 * offline queue does with it. submitOffline records the active network in the field network, drops
 * the network, submits, and waits for the offline toast. openThePendingList and Robolectric then
 * build the pending list from the intent that the viewer's menu starts. fieldOnceOnlineAgain and
 * the deletion test give network back through setNetwork, so each of those tests must call
 * submitOffline first. The queue is a static singleton and is cleared before every test.
 */
package com.ralrerix.android;

import static com.ralrerix.android.DataEntryFromServerTest.ENTRY;
import static com.ralrerix.android.DataEntryFromServerTest.ENTRY_ID;
import static com.ralrerix.android.DataEntryFromServerTest.enter;
import static com.ralrerix.android.DataEntryFromServerTest.field;
import static com.ralrerix.android.DataEntryFromServerTest.submit;
import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.openFrom;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static com.ralrerix.android.ui.view.PinchZoomTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import action.OfflineTransactionQueue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListView;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Data entered offline, in "Store Visit Entry" of the stand-in server (stubs/server): the submit
 * is queued in the engine, listed in the pending list, where it can be opened again or deleted,
 * and goes to the server when the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class OfflineEntryFromServerTest {

    /**
     * The same server resource serves every test of the class; JUnit starts it before the first
     * test and stops it after the last.
     */
    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /** The queue is one a process, as the application is: each test's application gets its own. */
    @Before
    public void newQueue() {
        // Clears the static field that holds the queue, so transactions queued by an earlier test
        // in the same JVM are not counted here, as in the count of one asserted later.
        ReflectionHelpers.setStaticField(OfflineTransactionQueue.class, "instance", null);
    }

    @Test
    public void aSubmitWhileOfflineIsQueuedAndGoesToTheServerWhenTheNetworkIsBack() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        Activity viewer = submitOffline(library, "Back room full");
        // Robolectric records started intents instead of launching them, so the pending list is
        // built by hand from the intent that the menu click produced.
        Activity pending = Robolectric.buildActivity(TranspendingActivity.class, openThePendingList(viewer)).setup().get();
        // waitUntil returns the view once findText finds it, and isShown proves the entry's name
        // is listed.
        assertTrue(waitUntil(() -> findText(pending.getWindow().getDecorView(), ENTRY)).isShown());

        // T1 of the reopened entry holds the note only if the queued submit reached the server.
        assertEquals("Back room full", fieldOnceOnlineAgain(library, viewer));
    }

    @Test
    public void aQueuedTransactionOpenedFromThePendingListIsQueuedAgainInItsPlace() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        DocumentViewerActivity viewer = submitOffline(library, "Aisle 4 blocked");
        View screen = viewer.getWindow().getDecorView();

        // submitOffline left the offline toast as the latest one, so resetting makes the wait
        // after the second submit match only that submit's toast.
        ShadowToast.reset();
        Intent list = openThePendingList(viewer);
        Activity pending = Robolectric.buildActivity(TranspendingActivity.class, list).setup().get();
        ExpandableListView transactions = waitUntil(() -> find(pending.getWindow().getDecorView(), ExpandableListView.class));
        // In the flat list, position 0 is the group row, so position 1 is the first transaction
        // under it.
        View transaction = waitUntil(() -> transactions.getChildAt(1));
        transactions.performItemClick(transaction, 1, transactions.getItemIdAtPosition(1));
        // A click on a transaction finishes the pending list with a result, and this wait makes
        // that result ready to read.
        waitUntil(() -> pending.isFinishing() ? Boolean.TRUE : null);
        // Robolectric delivers no result between separately built activities, so the pending
        // list's result is handed to the viewer by hand, with the list's intent as the request.
        shadowOf(viewer).receiveResult(list, shadowOf(pending).getResultCode(), shadowOf(pending).getResultIntent());
        // The viewer has reopened the queued transaction once its document carries an offline
        // timestamp and has stopped loading; entering values earlier would touch the old document.
        waitUntil(() -> viewer.getCurrentDocument().getOfflineTimestamp() != null && !viewer.getCurrentDocument().isInProgress() ? Boolean.TRUE : null);
        enter(screen, "T1", "Aisle 4 clear");
        submit(screen);
        waitUntil(() -> viewer.getString(R.string.offlineSubmitMessage).equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null);
        OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
        // Exactly one transaction is in the entry's group, so the second submit took the place of
        // the queued one rather than adding to it.
        assertEquals(1, queue.getGroupTransactionCount(queue.indexOfGroup(ENTRY_ID)));

        assertEquals("Aisle 4 clear", fieldOnceOnlineAgain(library, viewer));
    }

    @Test
    public void aTransactionDeletedFromThePendingListIsNotSent() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        DocumentViewerActivity viewer = submitOffline(library, "Never sent");

        Activity pending = Robolectric.buildActivity(TranspendingActivity.class, openThePendingList(viewer)).setup().get();
        ExpandableListView transactions = waitUntil(() -> find(pending.getWindow().getDecorView(), ExpandableListView.class));
        View transaction = waitUntil(() -> transactions.getChildAt(1));
        // The long click goes straight to the list's listener; after the done button, the test
        // expects the entry's group to leave the queue, which the wait below checks.
        transactions.getOnItemLongClickListener().onItemLongClick(transactions, transaction, 1, transactions.getItemIdAtPosition(1));
        pending.findViewById(R.id.doneButton).performClick();
        OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
        waitUntil(() -> queue.indexOfGroup(ENTRY_ID) < 0 ? Boolean.TRUE : null);

        // The network is back but nothing is queued, so there is nothing to wait for before
        // reopening.
        setNetwork(viewer, network);
        View again = openFrom(library, ENTRY, ENTRY_ID).getWindow().getDecorView();
        assertNotEquals("Never sent", waitUntil(() -> field(again, "T1")).getText().toString());
    }

    /** With the passcode in force (no test mode), the stores it opened let the app work offline. */
    @Test
    public void theStoresThePasscodeOpenedLetTheAppWorkOffline() throws Exception {
        // Opening the library sets up the application and the config object that is read below.
        openTheLibrary();
        MstrApplication app = MstrApplication.getInstance();
        // Puts the flag into the general config's JSON in place, so canWorkOffline reads it
        // straight away.
        app.getConfigObject().getGeneral().getJson().put("dtm", false);

        assertTrue(app.canWorkOffline());
    }

    /** Gives the network back, waits for the queue to send the entry, and reads T1 opened again. */
    private String fieldOnceOnlineAgain(FolderBrowseActivity library, Activity viewer) throws Exception {
        setNetwork(viewer, network);
        OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
        // The group must be gone and no submit may be running, so that the server holds the write
        // before the entry is reopened.
        waitUntil(() -> queue.indexOfGroup(ENTRY_ID) < 0 && !queue.isSubmitting() ? Boolean.TRUE : null);
        View again = openFrom(library, ENTRY, ENTRY_ID).getWindow().getDecorView();
        return waitUntil(() -> field(again, "T1")).getText().toString();
    }

    /** The network the device had before submitOffline dropped it. */
    private NetworkInfo network;

    /**
     * Opens the entry document from the library, drops the network and submits NOTE in T1 (and a
     * valid T2), which the engine queues: the viewer.
     */
    private DocumentViewerActivity submitOffline(FolderBrowseActivity library, String note) throws Exception {
        DocumentViewerActivity viewer = (DocumentViewerActivity) openFrom(library, ENTRY, ENTRY_ID);
        View screen = viewer.getWindow().getDecorView();
        waitUntil(() -> field(screen, "T1"));
        // Kept so that setNetwork can restore it later; reading it after the drop would give null.
        network = ((ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The network goes before any value is entered, so the submit finds no connection and is
        // queued.
        setNetwork(viewer, null);
        enter(screen, "T1", note);
        enter(screen, "T2", "54321");
        submit(screen);
        // The offline-submit toast is the sign, waited on here, that the engine queued the submit
        // rather than sending it.
        waitUntil(() -> viewer.getString(R.string.offlineSubmitMessage).equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null);
        return viewer;
    }

    /** The pending list, from the viewer's menu: the intent it starts. */
    static Intent openThePendingList(Activity viewer) throws Exception {
        // Clicks the menu item through the shadow; nextStarted then reads the TranspendingActivity
        // intent that the viewer started.
        shadowOf(viewer).clickMenuItem(R.id.menuPendingTransactions);
        return nextStarted(viewer, TranspendingActivity.class);
    }

    /** Drops the network (null) or brings it back, as the system tells the app. */
    static void setNetwork(Activity activity, NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the shadow alone notifies nobody; the connectivity broadcast lets receivers
        // registered for it see the change.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
