/*
 * Drives the library screen through Robolectric against the report server that ReportServer's
 * class rule starts, in two phases. First it drops and restores the active network with setNetwork
 * and waits for the "Offline" label to show and then hide. Then it stops the server and binds its
 * port with a local ServerSocket, and opens the library again. holdFolderRequest runs on a
 * background thread, catches the folder request and leaves it unanswered. The main thread closes
 * the listener and polls with waitUntil until the latest toast carries both the not-answering
 * message and "No connection".
 */
package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.OfflineEntryFromServerTest.setNetwork;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import com.ralrerix.android.ui.activity.FolderBrowseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The network notice, from the app's start: a dropped network marks the screen "Offline"; a server
 * that stops answering (it takes the library's request and never replies, then takes no connection
 * at all) is found out by the latency check, which shows the notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class NetworkNoticeTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void aDroppedNetworkShowsOfflineAndAServerThatStopsAnsweringTheNotice() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        View screen = library.getWindow().getDecorView();
        waitUntil(() -> findText(screen, "Sales Overview"));
        // The label is expected to be in the layout while the network is up, but not shown.
        assertFalse(findText(screen, "Offline").isShown());

        // Saved so that the same NetworkInfo can be restored after setNetwork(null) has removed
        // the active network.
        NetworkInfo network = ((ConnectivityManager) library.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(library, null);
        // TRUE only once the label shows and null otherwise: the way every waitUntil call here
        // signals "not yet".
        waitUntil(() -> findText(screen, "Offline").isShown() ? Boolean.TRUE : null);
        setNetwork(library, network);
        waitUntil(() -> findText(screen, "Offline").isShown() ? null : Boolean.TRUE);

        int port = URI.create(ReportServer.base).getPort();
        ReportServer.stopServer();
        // listen returns null while the exiting server still holds the port, so the bind is
        // retried until it succeeds.
        try (ServerSocket silent = waitUntil(() -> listen(port))) {
            // accept blocks, so the loop runs off the test thread; the future completes with the
            // held socket, or with null on an IOException.
            CompletableFuture<Socket> taken = CompletableFuture.supplyAsync(() -> holdFolderRequest(silent));
            // the library is opened again: its request is taken and never answered
            Robolectric.buildActivity(FolderBrowseActivity.class, library.getIntent()).setup();
            // getNow(null) stays null until the folder request is caught; the socket is kept open
            // and unanswered for the whole block.
            try (Socket request = waitUntil(() -> taken.getNow(null))) {
                // With the listener closed, new connections such as the latency check are refused,
                // while the held request still hangs.
                silent.close();
                Toast notice = waitUntil(() -> {
                    Toast toast = ShadowToast.getLatestToast();
                    // The latest toast may be an older one, so its view is searched for the
                    // message before it is accepted.
                    return toast != null && findText(toast.getView(), "The server is not answering.") != null ? toast : null;
                });
                assertTrue(findText(notice.getView(), "No connection") != null);
            }
        }
    }

    /**
     * Takes the connections to the server's port: the library's folder request is held and never
     * answered, any other (a latency check, a sync) is dropped unanswered.
     */
    private static Socket holdFolderRequest(ServerSocket silent) {
        // Any IOException, including a failed accept once the listener is closed, ends the loop
        // with null.
        try {
            while (true) {
                Socket connection = silent.accept();
                // A read that waits 10000 ms throws SocketTimeoutException, an IOException, so a
                // silent client cannot block the loop forever.
                connection.setSoTimeout(10000);
                InputStream in = connection.getInputStream();
                StringBuilder request = new StringBuilder();
                byte[] buffer = new byte[4096];
                int n;
                int task;
                // Reads until "taskId=" is present with at least 20 characters from its start,
                // which is enough to test for the 19-character "taskId=folderBrowse". The loop
                // also stops at the end of the stream. Example: with "taskId=" at index 100, it
                // reads until the length is 120.
                while (((task = request.indexOf("taskId=")) < 0 || request.length() < task + 20)
                        && (n = in.read(buffer)) > 0) {
                    // ISO-8859-1 maps each byte to one char, so a chunk boundary never splits or
                    // corrupts a character.
                    request.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                }
                if (request.indexOf("taskId=folderBrowse") >= 0) {
                    // Returned without closing, so the library's request stays open and
                    // unanswered.
                    return connection;
                }
                connection.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The server's port, once the server has let it go. */
    private static ServerSocket listen(int port) {
        try {
            // Binds the loopback address only, with a backlog of 50.
            return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            return null;
        }
    }
}
