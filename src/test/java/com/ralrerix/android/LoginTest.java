package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.network.ServerLoginHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.activity.NativeMainActivity;
import com.ralrerix.android.ui.view.authentication.AuthenticationParametersView;
import com.ralrerix.android.ui.view.authentication.TextParameterRow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The login screen, from the app's start: once the user has logged out (which clears the stored
 * credentials), a link to a document opens the viewer, whose login asks for the user's name and
 * password in LoginActivity; the server checks them. A password the server reports expired is
 * changed on the server first. The library logs in as the viewer does: a project configured
 * without credentials asks for them there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class LoginTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void aWrongPasswordIsRefusedThenTheRightOneGivesASession() throws Exception {
        Activity[] viewer = new Activity[1];
        LoginActivity login = promptedLogin(loggedOut(), viewer);
        logIn(login, "alice", "wrong");
        refusal("Login failure: wrong login or password.");
        assertFalse(login.isFinishing());
        // the refused password is not kept as the user's credentials
        assertEquals("", MstrApplication.getInstance().getServerState().getActiveConfig().getPassword());

        logIn(login, "bob", "bob-pass");
        waitUntil(() -> login.isFinishing() ? login : null);
        View document = viewer[0].getWindow().getDecorView();
        waitUntil(() -> findText(document, "Revenue by region"));
        assertEquals("bob", MstrApplication.getInstance().getServerState().getActiveConfig().getLogin());
    }

    @Test
    public void anExpiredPasswordIsChangedOnTheServerThenGivesASession() throws Exception {
        Activity[] viewer = new Activity[1];
        FolderBrowseActivity library = loggedOut();
        LoginActivity login = promptedLogin(library, viewer);
        logIn(login, "carol", "carol-pass");
        refusal("The password has expired");
        login.onBackPressed();

        // the next login, with carol's stored password, is answered as expired: change password
        LoginActivity change = promptedLogin(library, viewer);
        field(change, "oldPassword").setText("carol-pass");
        field(change, "newPassword").setText("carol-new");
        field(change, "confirmNewPassword").setText("carol-new");
        change.findViewById(R.id.loginButton).performClick();
        waitUntil(() -> change.isFinishing() ? change : null);
        View document = viewer[0].getWindow().getDecorView();
        waitUntil(() -> findText(document, "Revenue by region"));
        assertEquals("carol-new", MstrApplication.getInstance().getServerState().getActiveConfig().getPassword());
    }

    @Test
    public void aProjectWithoutCredentialsAsksForThemThenListsTheLibrary() throws Exception {
        ReportServer.stopServer();
        ReportServer.startServer(dataWithoutCredentials());
        try {
            FolderBrowseActivity library = openTheLibrary();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(library, LoginActivity.class)).setup().get();
            logIn(login, "alice", "alice-pass");
            waitUntil(() -> findText(library.getWindow().getDecorView(), "Sales Overview"));
        } finally {
            ReportServer.stopServer();
            ReportServer.startServer();
        }
    }

    /** A folder of the server's data files whose configuration leaves the project's credentials empty. */
    private static String dataWithoutCredentials() throws Exception {
        Path data = Paths.get("stubs/server/data").toAbsolutePath();
        Path copy = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.list(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.createSymbolicLink(copy.resolve(file.getFileName()), file);
            }
        }
        String config = new String(Files.readAllBytes(data.resolve("config.json")), StandardCharsets.UTF_8);
        Files.delete(copy.resolve("config.json"));
        Files.write(copy.resolve("config.json"), config.replace("\"lo\": \"alice\", \"ps\": \"alice-pass\"", "\"lo\": \"\", \"ps\": \"\"")
                .getBytes(StandardCharsets.UTF_8));
        return copy.toString();
    }

    /**
     * The library of the configured app, then the log out a document's logout link offers, once
     * the subscription sync that the library's login starts has ended (a sync still running would
     * log in again with the credentials that the log out is about to clear).
     */
    private static FolderBrowseActivity loggedOut() throws Exception {
        AtomicInteger sync = new AtomicInteger();
        ReconcilerService.ReconcileListener listener = sync::set;
        ReconcilerService.addListener(listener);
        FolderBrowseActivity library = openTheLibrary();
        waitUntil(() -> findText(library.getWindow().getDecorView(), "Sales Overview"));
        waitUntil(() -> sync.get() != ReconcilerService.STATUS_RUNNING ? library : null);
        ReconcilerService.removeListener(listener);
        ServerLoginHelper.showClearCacheDialog(library, null);
        AlertDialog confirm = waitUntil(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(library, MstrStartupActivity.class);
        return library;
    }

    /** A link to "Sales Overview": the viewer it opens (into viewer[0]) and the login it asks for. */
    private static LoginActivity promptedLogin(Activity from, Activity[] viewer) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(from.getString(R.string.urlScheme)
                + "://?evt=4001&did=D1000000000000000000000000000001&pid=B7CA92F04B9FAE8D941C3E9B7E0CD754"));
        Activity start = Robolectric.buildActivity(MstrStartupActivity.class, link).setup().get();
        Activity main = Robolectric.buildActivity(NativeMainActivity.class, nextStarted(start, NativeMainActivity.class)).setup().get();
        viewer[0] = Robolectric.buildActivity(DocumentViewerActivity.class, nextStarted(main, DocumentViewerActivity.class)).setup().get();
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(viewer[0], LoginActivity.class)).setup().get();
    }

    private static void logIn(LoginActivity login, String user, String password) throws Exception {
        field(login, "username").setText(user);
        field(login, "password").setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static EditText field(LoginActivity login, String key) throws Exception {
        AuthenticationParametersView rows = waitUntil(() -> login.findViewById(R.id.parametersView));
        TextParameterRow row = (TextParameterRow) rows.getRow(key);
        assertNotNull(key, row);
        return row.getEditView();
    }

    /** The server's refusal, as the login screen shows it. */
    private static void refusal(String text) throws Exception {
        waitUntil(() -> {
            AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return shown != null && shown.isShowing() && String.valueOf(shadowOf(shown).getMessage()).contains(text) ? shown : null;
        });
    }
}
