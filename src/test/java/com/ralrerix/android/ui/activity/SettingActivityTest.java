/*
 * Opens the settings screen from the library's menu against the shared report server. It edits
 * servers, projects, certificates and the request list, then checks that changes reach the stored
 * configuration JSON and the library's next requests. The library activity is opened once per test
 * and kept in a field, so later openSettings calls reuse it. The settings controller of the latest
 * screen is kept so leaveSettings can tear it down. Every page change is awaited through shown,
 * which polls the fragment container until a fragment of the wanted type has a view.
 */
package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.auth.AboutFragment;
import app.auth.CertificateFragment;
import app.auth.ErrorReportFragment;
import app.auth.LegalFragment;
import app.auth.ProjectListFragment;
import app.auth.ProjectSettingsFragment;
import app.auth.ServerSettingsFragment;
import app.data.CacheManager;

import com.ralrerix.android.DocumentFromServerTest;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ReportServer;
import com.ralrerix.android.ui.fragment.SettingOverviewFragment;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.SettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSwitch;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * The settings screens, reached as a user does: from the library's menu, Settings. Each page
 * opens from the overview, and what it changes is stored and used by the requests that follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class SettingActivityTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /**
     * Null until the first openSettings in a test; after that it is the same library for the whole
     * test.
     */
    private FolderBrowseActivity library;
    /**
     * Replaced by each openSettings; leaveSettings pauses, stops and destroys the one it holds.
     */
    private ActivityController<SettingActivity> settings;

    @Test
    public void editingAServerRefusesAWrongPortAndStoresAGoodOne() throws Exception {
        SettingActivity activity = openSettings();
        View page = open(activity, "127.0.0.1", ServerSettingsFragment.class).getView();
        IntegerSettingEditText port = page.findViewById(R.id.serverPortField);
        String stored = port.getText();
        // 70000 is outside 0 to 65535. The check runs only when a project row is tapped, and the
        // stored port stays unchanged while the value is invalid.
        port.setText("70000");
        // a project's row checks the server with what was typed, once it is valid
        click(findText(page, "Sales Analysis"));
        TextView message = page.findViewById(R.id.messageText);
        waitUntil(() -> message.isShown() ? message : null);
        assertEquals("Port Enter a value from 0 to 65535", message.getText().toString());
        assertEquals(stored, config().getServers()[0].getPort());

        // A port that was free a moment ago, so a later request to it should find nothing
        // listening.
        int free = freePort();
        port.setText(String.valueOf(free));
        // The stored JSON is read only after the settings screen is left and torn down. The new
        // port is then under "cty", "wsl", first server, "po".
        leaveSettings(activity);
        JSONObject server = new JSONObject(MstrApplication.getInstance().getProjectContext().getStoredConfigJson())
                .getJSONObject("cty").getJSONArray("wsl").getJSONObject(0);
        assertEquals(free, server.getInt("po"));
        // the library's next request goes to the port stored, where nothing answers
        library.onOptionsItemSelected(menu(library).findItem(R.id.shellMenuRefresh));
        TextView failure = library.findViewById(R.id.folderMessage);
        waitUntil(() -> failure.getText().toString().contains(":" + free) ? failure : null);
        // and the server's page shows it when the settings open again
        page = open(openSettings(), "127.0.0.1", ServerSettingsFragment.class).getView();
        assertEquals(String.valueOf(free), ((IntegerSettingEditText) page.findViewById(R.id.serverPortField)).getText());
    }

    @Test
    public void aNewServerIsDroppedUntilItHasANameAndDeleteRemovesAServer() throws Exception {
        SettingActivity activity = openSettings();
        open(activity, getString(R.string.newServerTitle), ServerSettingsFragment.class);
        // Opening the new-server row adds a second server entry at once. Leaving it without a name
        // drops it again.
        assertEquals(2, config().getServers().length);
        activity.onBackPressed();
        shown(activity, SettingOverviewFragment.class);
        assertEquals(1, config().getServers().length);

        View page = open(activity, getString(R.string.newServerTitle), ServerSettingsFragment.class).getView();
        ((SettingEditText) page.findViewById(R.id.serverNameField)).setText("reports.example.com");
        activity.onBackPressed();
        shown(activity, SettingOverviewFragment.class);
        assertEquals("reports.example.com", config().getServers()[1].getHost());

        page = open(activity, "reports.example.com", ServerSettingsFragment.class).getView();
        // The action button on an existing server's page deletes it and returns to the overview,
        // where its row no longer shows.
        page.findViewById(R.id.serverActionButton).performClick();
        View overview = shown(activity, SettingOverviewFragment.class).getView();
        assertNull(findText(overview, "reports.example.com"));
        assertEquals(1, config().getServers().length);
        assertEquals("127.0.0.1", config().getServers()[0].getHost());
    }

    @Test
    public void aboutShowsTheVersionAndOpensLegal() throws Exception {
        SettingActivity activity = openSettings();
        View about = open(activity, getString(R.string.aboutTitle), AboutFragment.class).getView();
        // The version text comes from the app's own About page. Legal then loads the legalUrl
        // string in a WebView and sets the bar title.
        assertNotNull(findText(about, "Version 0.1.0"));

        click(findText(about, "Legal"));
        WebView page = shown(activity, LegalFragment.class).getView().findViewById(R.id.webView);
        String url = getString(R.string.legalUrl);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals("Legal", activity.getActionBarTitle());
    }

    @Test
    public void clearCertificateInTheBarClearsAndLeaves() throws Exception {
        SettingActivity activity = openSettings();
        open(activity, getString(R.string.certificateTitle), CertificateFragment.class);
        // the menu's item shows as its action view, which the page prepares
        View clear = waitUntil(() -> findText(activity.getWindow().getDecorView(), "Clear certificate"));
        clear.performClick();
        // Clearing the certificate also leaves its page, back to the overview.
        shown(activity, SettingOverviewFragment.class);
    }

    @Test
    public void aProjectChangeIsUsedByTheNextLoginWhoseFailureIsReportedUntilCleared() throws Exception {
        SettingActivity activity = openSettings();
        View server = open(activity, "127.0.0.1", ServerSettingsFragment.class).getView();
        click(findText(server, "Sales Analysis"));
        View project = shown(activity, ProjectSettingsFragment.class).getView();
        // the server's own default credentials, which are empty, instead of the project's
        ((SettingSwitch) project.findViewById(R.id.credentialsSwitch)).setChecked(true);
        project.findViewById(R.id.submitButton).performClick();
        shown(activity, ServerSettingsFragment.class);
        JSONObject stored = new JSONObject(MstrApplication.getInstance().getProjectContext().getStoredConfigJson())
                .getJSONObject("cty").getJSONArray("wsl").getJSONObject(0).getJSONArray("pl").getJSONObject(0);
        assertTrue(stored.getBoolean("udc"));
        leaveSettings(activity);

        // With those credentials the library's refresh fails to log in, and that failure is
        // recorded as a failed task.
        library.onOptionsItemSelected(menu(library).findItem(R.id.shellMenuRefresh));
        TextView failure = library.findViewById(R.id.folderMessage);
        waitUntil(() -> failure.getText().toString().contains("wrong login or password") ? failure : null);

        activity = openSettings();
        Fragment requests = open(activity, getString(R.string.projectListTitle), ProjectListFragment.class);
        ListView list = requests.getView().findViewById(android.R.id.list);
        // The failed login shows in the request list as the taskFailed text joined to the task
        // description with " - ".
        TextView failed = waitUntil(() -> findText(list, getString(R.string.taskFailed) + " - " + getString(R.string.loginTaskDescription)));
        // The row is two levels above the matched text. Its position in the list is what
        // performItemClick needs to open the error report.
        View row = (View) failed.getParent().getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        View report = shown(activity, ErrorReportFragment.class).getView();
        assertNotNull(findText(report, "Login failure: wrong login or password."));
        assertNotNull(findText(report, "Sales Analysis"));

        activity.onBackPressed();
        ListView shownAgain = shown(activity, ProjectListFragment.class).getView().findViewById(android.R.id.list);
        assertTrue(shownAgain.getCount() > 0);
        Menu bar = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        // The clear item is found by its title among the toolbar's items, polled until the page
        // has added it.
        MenuItem clear = waitUntil(() -> {
            for (int i = 0; i < bar.size(); i++) {
                if (getString(R.string.clearMenuTitle).contentEquals(bar.getItem(i).getTitle())) return bar.getItem(i);
            }
            return null;
        });
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, clear));
        // Clearing empties both the shown list and the CacheManager's entries.
        assertEquals(0, shownAgain.getCount());
        assertTrue(CacheManager.getInstance().getEntries().isEmpty());
    }

    /** The start up to the library, then its menu's Settings; the overview shows first. */
    private SettingActivity openSettings() throws Exception {
        // The first call opens the library and waits for its folder list to fill, so that its menu
        // acts on a loaded library.
        if (library == null) {
            library = DocumentFromServerTest.openTheLibrary();
            ListView items = library.findViewById(R.id.folderList);
            waitUntil(() -> items.getCount() > 0 ? items : null);
        }
        library.onOptionsItemSelected(menu(library).findItem(R.id.shellMenuSettings));
        // nextStarted takes the intent the library started for SettingActivity. setup runs the new
        // activity through to resumed.
        settings = Robolectric.buildActivity(SettingActivity.class, nextStarted(library, SettingActivity.class)).setup();
        shown(settings.get(), SettingOverviewFragment.class);
        return settings.get();
    }

    /** Back to the overview, and back again out of the settings screen. */
    private void leaveSettings(SettingActivity activity) throws Exception {
        // Each back press pops one page, and idle lets the fragment change finish before the next
        // check. The last press at the overview finishes the activity.
        while (!(shown(activity, Fragment.class) instanceof SettingOverviewFragment)) {
            activity.onBackPressed();
            DocumentViewerActivityTest.idle();
        }
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        settings.pause().stop().destroy();
    }

    private static Menu menu(FolderBrowseActivity library) {
        // A RoboMenu filled by the library's own onCreateOptionsMenu, so findItem works without a
        // drawn action bar.
        Menu menu = new RoboMenu(library);
        library.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the overview's row, or a page's row, with this text; the page it opens. */
    private static <T extends Fragment> T open(SettingActivity activity, String row, Class<T> page) throws Exception {
        // The row is searched in the page shown now; the polling covers rows that appear after the
        // view is created.
        Fragment current = shown(activity, Fragment.class);
        click(waitUntil(() -> findText(current.getView(), row)));
        return shown(activity, page);
    }

    /** A row is the text itself, or the setting view around it. */
    private static void click(TextView text) {
        // Returns nothing, but asserts the click reached a listener on the text or on its direct
        // parent.
        View row = text.isClickable() ? text : (View) text.getParent();
        assertTrue(row.performClick());
    }

    private static <T extends Fragment> T shown(SettingActivity activity, Class<T> type) throws Exception {
        // Fragment.class matches whatever page is shown. A page counts as shown only once its view
        // exists.
        return type.cast(waitUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.setting_fragment_container);
            return type.isInstance(f) && f.getView() != null ? f : null;
        }));
    }

    private static app.config2.ProjectConfig config() {
        return MstrApplication.getInstance().getConfigObject();
    }

    private static String getString(int id) {
        return MstrApplication.getInstance().getString(id);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed on return, so the port
        // is free again though nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
