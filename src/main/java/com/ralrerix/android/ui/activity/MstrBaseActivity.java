/*
 * Subclasses call super.onCreate and then check isInitialized before building their views, because
 * the base redirects when the configuration is missing. While the screen is resumed, it is
 * attached to MstrApplication and listens for network changes, which drive the offline indicator.
 * Permission callbacks and the project id are kept here until their result arrives.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.config2.Project;
import app.config2.ServerConfig;
import app.data.LocationCallbacks;
import app.data.PermissionHelper;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.ui.view.ActionBarSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens. It checks that the application is ready (else it goes back to the
 * startup screen), keeps the action bar's custom title, spinner and offline indicator, attaches
 * itself to MstrApplication while resumed, routes permission results to the registered callbacks
 * and logs a project in for subclasses (login, then postLogin).
 */
public abstract class MstrBaseActivity extends AppCompatActivity implements LocationCallbacks.LocationUpdateListener {
    protected MstrApplication myApp;
    protected ActionBarSpinner actionBarSpinner;
    protected TextView offlineIndicator;
    private TextView actionBarTitle;
    /**
     * Set once in onCreate from whether the application holds a configuration object.
     */
    private boolean initialized;
    /**
     * Set by any activity launch from this screen and cleared on the next resume.
     */
    private boolean startedActivity;
    private boolean resumeFromCallingOtherApp;
    /**
     * The id of the project passed to the latest login call; null when that project was null.
     */
    private String projectId;
    private PermissionHelper.PermissionCallback permissionGrantListener;
    private final List<PermissionHelper.PermissionCallback> multiWidgetPermissionCallbacks = new ArrayList<>();

    /**
     * False when the application has no configuration yet (for example after the process was
     * restarted on this screen); the activity then redirects to the startup screen.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Restarts the app's start (passcode, stores, configuration) and closes this screen.
     */
    public void redirectToStarupActivity() {
        Intent intent = new Intent(this, myApp.getStartupActivityClass());
        // The new task clears the back stack, so Back cannot return to screens that lack a
        // configuration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected boolean shouldShowOfflineIndicator() {
        return true;
    }

    protected boolean isActionBarSupported() {
        return true;
    }

    /**
     * Puts the custom view (title, layout spinner, offline indicator) into the action bar, once.
     */
    public void setupActionBarIfNecessary() {
        ActionBar actionBar = getSupportActionBar();
        // A non-null title view means the custom view is already installed; screens that turn off
        // action bar support never get one.
        if (!isActionBarSupported() || actionBar == null || actionBarTitle != null) {
            return;
        }
        // Inflated with the action bar's themed context so its text matches the bar's theme.
        View custom = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.shell_action_bar, null);
        actionBarTitle = (TextView) custom.findViewById(R.id.actionBarTitle);
        actionBarSpinner = (ActionBarSpinner) custom.findViewById(R.id.actionBarSpinner);
        offlineIndicator = (TextView) custom.findViewById(R.id.offlineIndicator);
        actionBar.setCustomView(custom, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Copies a title that may have been set before the custom view existed.
        actionBarTitle.setText(getTitle());
        setActionBarOfflineIndicatorVisibility(!myApp.isOnlineAccessible());
    }

    public void setActionBarTitle(String title) {
        // The window title is set too, so getActionBarTitle still works before the custom view
        // exists.
        setTitle(title);
        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
        }
    }

    public String getActionBarTitle() {
        if (actionBarTitle != null) {
            return actionBarTitle.getText().toString();
        }
        return getTitle() == null ? null : getTitle().toString();
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setShowTitleEnabled(boolean enabled) {
        if (actionBarTitle != null) {
            actionBarTitle.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowSpinnerEnabled(boolean enabled) {
        if (actionBarSpinner != null) {
            actionBarSpinner.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setActionBarOfflineIndicatorVisibility(boolean visible) {
        if (offlineIndicator != null) {
            // A subclass can keep the indicator hidden however the network stands, as the login
            // screen does.
            offlineIndicator.setVisibility(visible && shouldShowOfflineIndicator() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onNetworkConnectivityChanged(boolean connected) {
        setActionBarOfflineIndicatorVisibility(!connected);
    }

    /**
     * The next permission result goes to this callback, once.
     */
    public void setPermissionGrantListener(PermissionHelper.PermissionCallback listener) {
        this.permissionGrantListener = listener;
    }

    /**
     * Several widgets of one screen may ask at once; every one of them hears the next result.
     */
    public void addPermissionsForMultiWidgets(PermissionHelper.PermissionCallback callback) {
        if (callback != null && !multiWidgetPermissionCallbacks.contains(callback)) {
            multiWidgetPermissionCallbacks.add(callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // No results, which is what a cancelled request returns, count as denied. Results {-1, 0}
        // give granted, since the 0 (granted) ends the loop as true.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // Any one granted permission of the set is enough, as PermissionHelper asks.
            if (result == 0) {
                granted = true;
                break;
            }
            granted = false;
        }
        // Copied and cleared before the calls, so a callback that registers again while being
        // called waits for the next request instead of being dropped.
        List<PermissionHelper.PermissionCallback> callbacks = new ArrayList<>(multiWidgetPermissionCallbacks);
        multiWidgetPermissionCallbacks.clear();
        // The single listener is added only when not already in the list, so it is never called
        // twice.
        if (permissionGrantListener != null && !callbacks.contains(permissionGrantListener)) {
            callbacks.add(permissionGrantListener);
        }
        permissionGrantListener = null;
        for (PermissionHelper.PermissionCallback callback : callbacks) {
            if (granted) {
                callback.onPermissionGranted();
            } else {
                callback.onPermissionDenied();
            }
        }
    }

    /**
     * Logs the project in (or reuses its session) and calls postLogin on the UI thread.
     */
    public void login(ServerConfig server, final Project project) {
        this.projectId = project != null ? project.getProjectId() : null;
        SessionManager.getInstance().login(project, this, new SessionManager.LoginCallback() {
            @Override
            public void onResult(Map result) {
                final String sessionState = (String) result.get("sessionState");
                final String message = (String) result.get("errorMessage");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            // Any non-empty session state counts as success, and the result is
                            // dropped when the screen is already finishing.
                            postLogin(project, message, !TextUtils.isEmpty(sessionState));
                        }
                    }
                });
            }
        }, true);
    }

    /**
     * A no-op by default; subclasses that call login override it.
     */
    protected void postLogin(Project project, String message, boolean success) {
    }

    public String getProjectId() {
        return projectId;
    }

    public boolean hasStartedActivity() {
        return startedActivity;
    }

    public boolean isResumeFromCallingOtherApp() {
        return resumeFromCallingOtherApp;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Plain startActivity calls also arrive here, with request code -1, so any launch marks
        // the flag.
        startedActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MstrApplication) getApplication();
        initialized = myApp.getConfigObject() != null;
        if (!initialized) {
            redirectToStarupActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true only while attachActivity runs, so code reading
        // isResumeFromCallingOtherApp during that call sees whether this resume follows an
        // activity launched from here.
        resumeFromCallingOtherApp = startedActivity;
        myApp.attachActivity(this);
        startedActivity = false;
        resumeFromCallingOtherApp = false;
        myApp.addNetworkListener(this);
        setActionBarOfflineIndicatorVisibility(!myApp.isOnlineAccessible());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume in reverse order, so a paused screen neither hears network changes nor
        // stays attached.
        myApp.removeNetworkListener(this);
        myApp.detachActivity(this);
    }
}
