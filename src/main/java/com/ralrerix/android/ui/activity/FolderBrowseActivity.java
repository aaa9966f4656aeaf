/*
 * Shows one server listing as a plain list. onCreate reads the extras, picks the project and logs
 * in if a project is current; browse then asks the server for either the subscriptions or the
 * folder's contents. The response arrives on the callback, moves to the UI thread and fills two
 * parallel lists, the JSON items and the adapter's names. Tapping an entry opens a nested browse
 * screen for type 8, and the document viewer otherwise. pendingRequest lets closeBrowse cancel a
 * request still in flight.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.config2.Project;
import app.config2.ProjectConfig;
import app.logging.AppLog;

import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.network.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a folder of the current project (folder_type 1: the folder given as specified_folder, else
 * the project's shared library) or the user's subscriptions (folder_type 2, subscription=true).
 * A folder opens another browse screen, a document or report opens the viewer.
 */
public class FolderBrowseActivity extends MstrBaseActivity {
    private ListView listView;
    private TextView messageView;
    private View progress;
    /**
     * Kept in the same order as the adapter's names, so a clicked position indexes the JSON entry
     * behind it.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private JSONObject folder;
    private boolean subscriptions;
    private boolean showSettings;
    /**
     * Id of the request in flight, cleared when its response arrives; null means there is nothing
     * to cancel.
     */
    private String pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base activity is not ready, the screen stays empty and none of the views below
        // are set.
        if (!isInitialized()) {
            return;
        }
        setContentView(R.layout.shell_folder_browse);
        setupActionBarIfNecessary();
        listView = (ListView) findViewById(R.id.folderList);
        messageView = (TextView) findViewById(R.id.folderMessage);
        progress = findViewById(R.id.folderProgress);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(items.get(position));
            }
        });

        Intent intent = getIntent();
        // Either extra switches to subscription mode. folder_type defaults to 1, a folder listing.
        subscriptions = intent.getBooleanExtra("subscription", false) || intent.getIntExtra("folder_type", 1) == 2;
        showSettings = intent.getBooleanExtra("show_settings", false);
        String specified = intent.getStringExtra("specified_folder");
        if (specified != null) {
            try {
                folder = new JSONObject(specified);
            } catch (JSONException e) {
                // Bad JSON leaves folder null, so the screen behaves as if no folder had been
                // given.
                AppLog.ignore(e);
            }
        }
        String title = intent.getStringExtra("specified_title");
        if (title == null) {
            // An explicit title wins, then the folder's n field, then the fixed subscriptions or
            // shared library title.
            title = folder != null ? folder.optString("n") : getString(subscriptions ? R.string.shell_subscriptions_title : R.string.shell_shared_library_title);
        }
        setActionBarTitle(title);
        // The Up arrow is shown only when another screen of the task lies below this one.
        setDisplayHomeAsUpEnabled(!isTaskRoot());
        // Runs before the server state is read, so the folder's project is the one logged into.
        selectProject();
        Project project = myApp.getServerState();
        if (project != null) {
            // postLogin then starts the listing or shows the login error.
            login(project.getServerConfig(), project);
        } else {
            // With no project, browse shows the no-project message unless subscriptions are being
            // listed.
            browse(false);
        }
    }

    @Override
    protected void postLogin(Project project, String message, boolean success) {
        if (success) {
            browse(false);
        } else {
            showMessage(message);
        }
    }

    /**
     * The folder's project becomes the current one; without a folder the current project stays,
     * or the configuration's first one is taken.
     */
    private void selectProject() {
        ProjectConfig config = myApp.getConfigObject();
        Project project = null;
        if (folder != null && folder.has("pid")) {
            project = config.findItem(folder.optString("pid"));
        }
        if (project == null && myApp.getServerState() == null && !config.getAllItems().isEmpty()) {
            project = config.getAllItems().get(0);
        }
        if (project != null) {
            myApp.setServerSession(project.getServerConfig(), project);
        }
    }

    private void browse(boolean refresh) {
        if (myApp.getServerState() == null && !subscriptions) {
            showMessage(getString(R.string.shell_no_project_message));
            return;
        }
        setProgressVisible(true);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void returnResponse(final String response, final boolean success) {
                // The callback may arrive off the UI thread, and the views may be touched only on
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResponse(response, success);
                    }
                });
            }
        };
        try {
            if (subscriptions) {
                pendingRequest = ServerRequests.getSubscriptions(myApp, callback);
            } else {
                // The third argument is true exactly when there is no folder or the folder lacks a
                // did. refresh is true only from the refresh menu item.
                pendingRequest = ServerRequests.folderBrowse(myApp, folder, folder == null || !folder.has("did"), refresh, callback);
            }
        } catch (Exception e) {
            setProgressVisible(false);
            showMessage(e.getMessage());
        }
    }

    private void showResponse(String response, boolean success) {
        // Cleared first so that closeBrowse no longer tries to cancel a finished request.
        pendingRequest = null;
        setProgressVisible(false);
        if (isFinishing()) {
            return;
        }
        // Emptied before parsing, so an error or a parse failure leaves an empty list rather than
        // stale rows.
        items.clear();
        adapter.clear();
        try {
            JSONObject json = new JSONObject(response);
            if (!success) {
                // An error reply shows its message field, or the whole text if it has none. Text
                // that is not JSON at all goes to the catch below.
                showMessage(json.optString("message", response));
                return;
            }
            if (folder != null && TextUtils.isEmpty(getActionBarTitle())) {
                // a linked folder (NativeMainActivity) names only its id: its list has its name
                setActionBarTitle(json.optString("n"));
            }
            // The array key follows the mode. A missing array gives an empty list and the
            // empty-folder message.
            JSONArray list = json.optJSONArray(subscriptions ? "subscriptions" : "items");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                items.add(item);
                adapter.add(item.optString("n"));
            }
        } catch (JSONException e) {
            // A success that is not valid JSON shows the parse error, and a failure shows the raw
            // response text.
            showMessage(success ? getString(R.string.shell_folder_parse_error) : response);
            return;
        }
        adapter.notifyDataSetChanged();
        showMessage(items.isEmpty() ? getString(R.string.shell_empty_folder_message) : null);
    }

    private void openItem(JSONObject item) {
        int type = item.optInt("t");
        Project project = myApp.getServerState();
        // Type 8 entries open as a folder. A new browse screen gets a folder object holding the
        // current project id (or an empty string), and the entry's did, name, type, st and acg.
        if (type == 8) {
            JSONObject sub = new JSONObject();
            try {
                sub.put("pid", project != null ? project.getProjectId() : "");
                sub.put("did", item.optString("did"));
                sub.put("n", item.optString("n"));
                sub.put("t", type);
                sub.put("st", item.optInt("st"));
                sub.put("acg", item.optString("acg"));
            } catch (JSONException e) {
                AppLog.ignore(e);
            }
            Intent next = new Intent(this, FolderBrowseActivity.class);
            next.putExtra("specified_folder", sub.toString());
            next.putExtra("folder_type", 1);
            next.putExtra("show_settings", showSettings);
            startActivity(next);
            return;
        }
        Intent doc = new Intent(this, DocumentViewerActivity.class);
        doc.putExtra("documentID", item.optString("did"));
        doc.putExtra("documentName", item.optString("n"));
        // Only type 3 is marked as a report; every other type opens as a document.
        doc.putExtra("isReport", type == 3);
        if (subscriptions) {
            // A subscription entry supplies its own project id and is passed whole, with
            // checkSubscriptionCache set.
            doc.putExtra("projectID", item.optString("projectID"));
            doc.putExtra("sub", item.toString());
            doc.putExtra("checkSubscriptionCache", true);
        } else {
            doc.putExtra("projectID", project != null ? project.getProjectId() : "");
        }
        startActivity(doc);
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    private void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the browse screen, as when its login is cancelled.
     */
    public void closeBrowse() {
        // Cancels only when a request is in flight and the transport exists, then always finishes.
        if (pendingRequest != null && myApp.getHttpTransport() != null) {
            myApp.getHttpTransport().cancelRequest(pendingRequest);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.shellMenuRefresh, 0, R.string.shell_refresh);
        if (showSettings) {
            menu.add(0, R.id.shellMenuSettings, 1, R.string.shell_settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.shellMenuRefresh) {
            // A refresh keeps the same mode but passes true, which only the folder listing
            // forwards.
            browse(true);
            return true;
        } else if (id == R.id.shellMenuSettings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
