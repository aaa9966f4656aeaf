/*
 * Routes a launch or a new intent to the next screen and then closes itself, so this screen never
 * stays on the back stack. handleIntent takes an event id from the "evt" extra, or from the
 * external URL when that extra is 0. It maps the id to a target intent through homeScreenIntent,
 * folderIntent or linkIntent, copies the alert and push extras onto that intent, and starts it
 * with no transition animation. When a configuration reload launched it, the old configuration
 * string is compared with the current one to decide whether the whole task is cleared.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.config2.JsonRecord;
import app.config2.ObjectData;
import app.config2.ProjectConfig;
import app.data.UriHelper;
import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main entry after the startup screen. It has no screen of its own: it opens the home screen
 * that the configuration names (its home screen source type: 2 the customized button screen, 3 a
 * document, 4 a folder, anything else the shared library), or the screen an "evt" asks for
 * (3995 home, 3996 shared library, at the folder a folderID names, 3997 subscriptions), and closes.
 */
public class NativeMainActivity extends MstrBaseActivity {
    static final int EVT_HOME_SCREEN = 3995;
    static final int EVT_SHARED_LIBRARY = 3996;
    static final int EVT_SUBSCRIPTIONS = 3997;
    static final String EXTERNAL_URL = "com.ralrerix.android.webapp.ExternalUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports the app as not initialized, nothing is routed and this
        // screen is not finished here.
        if (!isInitialized()) {
            return;
        }
        // The stores are unlocked once the start has got here: the engine may read its keys.
        myApp.initHttpTransport();
        // the app is up with its configuration: the network notice's latency checker starts
        myApp.updateNotificationService();
        // Routing runs once per creation, and the screen finishes right after, whatever target was
        // chosen.
        handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest intent, although routing reads the
        // parameter directly.
        setIntent(intent);
        handleIntent(intent);
        finish();
    }

    @Override
    protected boolean isActionBarSupported() {
        return false;
    }

    private void handleIntent(Intent intent) {
        String externalUrl = intent.getStringExtra(EXTERNAL_URL);
        // An absent "evt" extra reads as 0, which means the home screen unless a URL supplies an
        // event.
        int evt = intent.getIntExtra("evt", 0);
        // The URL is read only when no explicit event was given, so an explicit event wins even if
        // a URL is present. For example, evt 3997 with a URL still opens subscriptions.
        if (evt == 0 && externalUrl != null) {
            evt = UriHelper.getEventId(UriHelper.parseUri(externalUrl));
        }

        Intent next;
        switch (evt) {
            case EVT_SUBSCRIPTIONS:
                next = folderIntent(null, 2);
                break;
            case EVT_SHARED_LIBRARY:
                // linkedFolder returns null when there is no URL or no folderID, and folderIntent
                // then opens the library at its default folder.
                next = folderIntent(linkedFolder(externalUrl), 1);
                break;
            case EVT_HOME_SCREEN:
            case 0:
                next = homeScreenIntent();
                break;
            default:
                // Any other event is a link into a document, which the viewer reads from the URL.
                next = linkIntent(externalUrl);
                break;
        }

        if (intent.getBooleanExtra("fromConfiguration", false)) {
            // A reloaded configuration may name another home screen: screens built from the old
            // one are closed.
            String oldConfig = intent.getStringExtra("oldConfig");
            ProjectConfig config = myApp.getConfigObject();
            // A missing old configuration or a missing current one counts as a change, so the task
            // is cleared in either case. Only an equal configuration string keeps the existing
            // task.
            if (oldConfig == null || config == null || !oldConfig.equals(config.toString())) {
                AppLog.debug("Configuration changed, rebuilding the home screen");
                // NEW_TASK together with CLEAR_TASK removes every activity of the task, so the
                // target starts as the only one.
                next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        if (intent.getStringExtra("alertEvents") != null) {
            next.putExtra("alertEvents", intent.getStringExtra("alertEvents"));
        }
        if (intent.hasExtra("isPushNotificationSubscription")) {
            // a pushed document opens for its user; a subscription's after the subscriptions are synced
            next.putExtra("isPushNotificationSubscription", intent.getBooleanExtra("isPushNotificationSubscription", false));
            // userID is copied only together with the push flag, and it is null when the source
            // intent had none.
            next.putExtra("userID", intent.getStringExtra("userID"));
        }
        startActivity(next);
        // Passing 0 for both animations suppresses the transition, so the hop through this screen
        // is not seen.
        overridePendingTransition(0, 0);
    }

    /**
     * The home screen that the configuration's home screen source names.
     */
    Intent homeScreenIntent() {
        // The configuration must already be loaded: unlike handleIntent, this method does not
        // check it for null.
        ProjectConfig config = myApp.getConfigObject();
        Intent home;
        switch (config.getHandshakeSourceType()) {
            case 2:
                home = new Intent(this, CustomizedHomeScreenActivity.class);
                home.putExtra("show_settings", true);
                break;
            case 3:
                JsonRecord doc = config.getHandshake().getResultSource().getInfo();
                home = new Intent(this, DocumentViewerActivity.class);
                home.putExtra("projectID", doc.getStringSetting("pid").getValue());
                home.putExtra("documentID", doc.getStringSetting("did").getValue());
                home.putExtra("documentName", doc.getStringSetting("n").getValue());
                // isReport is true only when the "t" setting equals 3. Integer.equals also gives
                // false for a null value, so a document with no type opens as a document, not a
                // report.
                home.putExtra("isReport", Integer.valueOf(3).equals(doc.getIntSetting("t").getValue()));
                home.putExtra("checkSubscriptionCache", true);
                home.putExtra("UsedAsHomeScreen", true);
                break;
            case 4:
                ObjectData folder = config.getHandshake().getFileDataSource();
                JSONObject info = folder.getInfoJson();
                // A folder with no info JSON falls back to the default folder, the same as the
                // shared library case.
                home = folderIntent(info != null ? info.toString() : null, 1);
                break;
            default:
                home = folderIntent(null, 1);
                break;
        }
        // CLEAR_TOP with SINGLE_TOP reuses a home screen instance already in the task instead of
        // stacking a second one.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return home;
    }

    private Intent folderIntent(String folderJson, int folderType) {
        Intent folder = new Intent(this, FolderBrowseActivity.class);
        // Type 2 is what the subscriptions event asks for, and it also sets the separate
        // "subscription" flag. Type 1 is used for the library and for folders.
        folder.putExtra("subscription", folderType == 2);
        folder.putExtra("folder_type", folderType);
        if (folderJson != null) {
            // When no folder is named, the extra is left out rather than put as null.
            folder.putExtra("specified_folder", folderJson);
        }
        folder.putExtra("show_settings", true);
        return folder;
    }

    /**
     * The folder a link names (folderID, in the project pid), as the folder screen reads it; null
     * when the link names none.
     */
    private String linkedFolder(String externalUrl) {
        Uri uri = externalUrl != null ? UriHelper.parseUri(externalUrl) : null;
        String folderId = UriHelper.getQueryParamIgnoreCase(uri, "folderID");
        if (TextUtils.isEmpty(folderId)) {
            return null;
        }
        try {
            // The folder is written as a JSON object with did set to the folder id and t set to 8.
            // putOpt drops pid when the link has none. For example, folderID=ABC&pid=P1 gives did
            // ABC, t 8 and pid P1.
            return new JSONObject().put("did", folderId).put("t", 8)
                    .putOpt("pid", UriHelper.getQueryParamIgnoreCase(uri, "pid")).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private Intent linkIntent(String externalUrl) {
        Uri uri = UriHelper.parseUri(externalUrl);
        String documentId = UriHelper.getQueryParamIgnoreCase(uri, "did");
        // A link without a document id falls back first to its folder, and then to the configured
        // home screen.
        if (TextUtils.isEmpty(documentId)) {
            String folder = linkedFolder(externalUrl);
            return folder != null ? folderIntent(folder, 1) : homeScreenIntent();
        }
        Intent doc = new Intent(this, DocumentViewerActivity.class);
        doc.putExtra("documentID", documentId);
        doc.putExtra("projectID", UriHelper.getQueryParamIgnoreCase(uri, "pid"));
        // Only did and pid are extracted here; the whole URL also travels as the EXTERNAL_URL
        // extra.
        doc.putExtra(EXTERNAL_URL, externalUrl);
        return doc;
    }
}
