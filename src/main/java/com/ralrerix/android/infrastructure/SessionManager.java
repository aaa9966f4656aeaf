/*
 * Keeps one server session state per project, keyed by project id, server name and port, and logs
 * in when a project has none. loginOrUseSession answers from the in-memory map or starts a
 * LoginThread. That thread holds a per-key semaphore so only one login per key runs at a time,
 * sends a LoginRequest and finishes through its callbacks. Responses pass through
 * handleLoginResponse, which stores the session, updates privileges and registers for push. Each
 * change to the map is mirrored by saveSessionCache into a JSON cache of session states and
 * cookies per service URL, which clearSessions later uses to close those sessions on the servers.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.gcm.RegistrationIntentService;
import com.ralrerix.android.network.CookieJars;
import com.ralrerix.android.network.CredentialStore;
import com.ralrerix.android.network.DeviceCookieJar;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import app.config.ConfigAdapter;
import app.config.KeyValueManager;
import app.config2.Project;
import app.config2.ProjectConfig;
import app.config2.ServerConfig;
import toast.ToastMaker;
import app.data.JsonUtils;
import app.data.PlayServicesUtils;
import app.logging.AppLog;
import executor.UiExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    /**
     * Eagerly created singleton; the constructor captures the application instance when the class
     * is initialised.
     */
    private static SessionManager instance = new SessionManager();
    /**
     * Holds the one login progress dialog shown at a time. createProgressDialog cancels any
     * earlier one, and dismissProgressDialog clears this field only when it dismisses this same
     * dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Session entries by sessionKey; each access synchronizes on this map.
     */
    private Map<String, SessionEntry> sessions = new HashMap<>();
    /**
     * Holds one semaphore per sessionKey while a login for that key is in progress; guarded by
     * synchronizing on this map, and entries are removed by releaseSessionLock.
     */
    private Map<String, Semaphore> sessionLocks = new HashMap<>();
    private MstrApplication application;
    private final Object lock = new Object();
    /**
     * Set once the incompatible-server toast step has run so it runs only once; reset by
     * clearSessions.
     */
    private boolean versionWarningShown = false;
    private static String webAppPackage = "com.ralrerix.android.webapp";
    private static String dossierPackage = "com.ralrerix.android.dossier";

    /**
     * Holds one session state string. A null state is stored as the empty string, and the
     * timestamp is refreshed on each update.
     */
    private static class SessionEntry {
        private String sessionState;
        private Date timestamp;

        SessionEntry(String sessionState) {
            update(sessionState);
        }

        private void update(String sessionState) {
            if (sessionState != null) {
                this.sessionState = sessionState;
            }
            else {
                this.sessionState = "";
            }

            this.timestamp = new Date();
        }

        String getSessionState() {
            return this.sessionState;
        }

        boolean isSessionStateEmpty() {
            return (this.sessionState == null || this.sessionState.isEmpty());
        }
    }

    private SessionManager() {
        application = MstrApplication.getInstance();
    }

    /**
     * Builds the key as projectId@serverName:port. For example, project P1 on host h, port 443
     * gives "P1@h:443", so the same project id on two servers gets two sessions.
     */
    private String sessionKey(Project project) {
        return project.getProjectId() + '@' + project.getServerName() + ':' + project.getServerPort();
    }

    /**
     * Concatenates non-empty states with a backslash-pipe separator, so ["a", "", "b"] gives a\|b.
     * Null or empty states are skipped without adding a separator.
     */
    private String joinSessionStates(ArrayList<SessionEntry> sessionEntries) {
        StringBuilder sessionStates = new StringBuilder();
        for (int i = 0; i < sessionEntries.size(); ++i) {
            String sessionState = sessionEntries.get(i).getSessionState();
            if (sessionState != null && sessionState.length() > 0) {
                if (sessionStates.length() > 0) {
                    sessionStates.append("\\|");
                }
                sessionStates.append(sessionState);
            }
        }
        return sessionStates.toString();
    }

    private SessionEntry getSession(Project project) {
        synchronized (sessions) {
            String key = sessionKey(project);
            return sessions.get(key);
        }
    }

    /**
     * Returns null for a null server, else the stored entries of the server's projects, leaving
     * them in the map.
     */
    private ArrayList<SessionEntry> collectSessions(ServerConfig server) {
        if (server == null)
            return null;

        ArrayList<SessionEntry> ses = new ArrayList<SessionEntry>();
        Project[] projects = server.loadProjects();
        SessionEntry se;
        if (projects != null) {
            for (Project proj : projects) {
                se = getSession(proj);
                if (se != null) {
                    ses.add(se);
                }
            }
        }

        return ses;
    }

    /**
     * Switches to the config's own Project object with the same id, when there is one, so the flag
     * is set on that instance before the config is persisted. A missing hasEmailScreenPriv reads
     * as false.
     */
    private void updateProjectPrivileges(Project projectInfo, JSONObject loginInfo) {
        if (projectInfo != null) {
            ProjectConfig config = MstrApplication.getInstance().getConfigObject();
            if (config != null) {
                // Prefer the current config's instance of this project if it differs from the one passed in.
                Project cacheable = config.findItem(projectInfo.getProjectId());
                if (cacheable != null && cacheable != projectInfo) {
                    projectInfo = cacheable;
                }
            }
            projectInfo.setEmbeddedSession(loginInfo.optBoolean("hasEmailScreenPriv"));
            ConfigAdapter param = MstrApplication.getInstance().getProjectContext();
            if (param != null)
                param.persistCurrentConfig();
        }
    }

    /**
     * On a parse error, returns only an errorMessage and changes no state. Otherwise it updates
     * privileges, stores the session unless skipStore is set, and returns sessionState and
     * isCompatible (true when absent). A missing sessionState becomes the empty string, which the
     * lookup methods treat as no session. Push registration and the subscription updater restart
     * run whether or not the session was stored.
     */
    private Map handleLoginResponse(String responseContent, Project projectToUse, boolean skipStore) {
        Map ret = new HashMap();
        JSONObject jResponse;
        try {
            jResponse = JsonUtils.parseJsonObject(responseContent);
        } catch (JSONException e) {
            AppLog.ignore(e);
            ret.put("errorMessage", "Failed to parse response");
            return ret;
        }

        updateProjectPrivileges(projectToUse, jResponse);
        String sessionState = jResponse.optString("sessionState");
        if (!skipStore) {
            putSessionWrapper(projectToUse, new SessionEntry(sessionState));
        }
        ret.put("sessionState", sessionState);
        ret.put("isCompatible", jResponse.optBoolean("isCompatible", true));

        // send update to push api
        registerForNotifications(sessionState, projectToUse);

        // resume subscription refresh
        application.restartSubscriptionUpdater();

        return ret;
    }

    /**
     * Collects each project's stored entry and removes it from the map as it goes, so the returned
     * states are no longer used locally. Each removal also rewrites the cleanup cache.
     */
    private ArrayList<SessionEntry> collectValidSessions(Project[] projects) {
        ArrayList<SessionEntry> sessions = new ArrayList<>();
        if (projects != null) {
            for (Project p : projects) {
                SessionEntry entry = getSession(p);
                if (entry != null) {
                    sessions.add(entry);
                    removeSession(p, entry.getSessionState());
                }
            }
        }
        return sessions;
    }

    private String closeSessions(String serviceUrl, String sessionStates, boolean synchro) {
        return requestCloseSessions(serviceUrl, sessionStates, synchro, false);
    }

    /**
     * Sends a closeSessions task to serviceUrl; an empty URL or an empty state list returns null
     * without a request. With synchro it blocks and returns the response text; otherwise it sends
     * the request asynchronously and returns null. ssoOverrideControl turns SSO retry off.
     */
    private String requestCloseSessions(String serviceUrl, String sessionStates, boolean synchro, boolean ssoOverrideControl) {
        if (serviceUrl == null || serviceUrl.length() <= 0)
            return null;

        if (sessionStates == null || sessionStates.length() <= 0)
            return null;

        ServerRequest request = new ServerRequest("", serviceUrl, "", "", "");
        request.addParam("taskId", "closeSessions");
        request.addParam("sessionStates", sessionStates);

        SynchronousHttpRequest shr = new SynchronousHttpRequest(request, null);
        shr.setSsoRetry(!ssoOverrideControl);
        if (synchro) {
            return shr.executeForString();
        } else {
            shr.executeAsync();
        }
        return null;
    }

    /**
     * Starts push registration only when push is enabled in the general config, Play Services are
     * available and a project is given.
     */
    private void registerForNotifications(String sessionState, Project projectInfo) {

        if (application.getConfigObject().getGeneral().isPushEnabled() &&
            PlayServicesUtils.isPlayServicesAvailable(application) &&
            projectInfo != null) {
            Intent intent = new Intent();
            intent.putExtra("serverUrl", projectInfo.getServerConfig().buildServiceUrl(false));
            intent.putExtra("projectID", projectInfo.getProjectId());
            intent.putExtra("sessionState", sessionState);
            intent.putExtra("userID", projectInfo.getDisplayName());

            RegistrationIntentService.startRegistration(application, intent);
        }
    }

    /**
     * Does nothing without an activity, which is the case for background session requests.
     */
    private void showDialogOnUi(final LoginUiHost host) {
        // No UI for background session requests
        Activity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    createProgressDialog(host);

                    // After creating the dialog, re-get the activity (instead of just calling
                    // <Runnable>.run), just in case it has gone away. We do not cache activity reference.
                    Activity activity = host.getActivity();
                    Dialog dialog = host.getDialog();
                    if (dialog != null && activity != null && !activity.isFinishing()) {
                        dialog.show();
                    }
                }
                catch (Exception ex)
                {
                    // If activity has passed away etc,
                    // swallow this silently.
                    AppLog.ignore(ex);
                }
            }
        });
    }

    /**
     * Releases the permit first so queued logins can proceed. Then it drops the map entry only if
     * it is still this exact semaphore, leaving a newer lock for the key in place. A null lock, as
     * returned after an interrupted acquire, is ignored.
     */
    private void releaseSessionLock(Project project, Semaphore lock) {
        if (lock == null) {
            return;
        }

        // allow login threads queued up to proceed
        lock.release();

        // dispose of lock if currently in the lock collection
        String sessionKey = sessionKey(project);
        synchronized (sessionLocks) {
            Semaphore entry = sessionLocks.get(sessionKey);
            if (entry == lock) {
                // the lock is the one we hold, remove it
                sessionLocks.remove(sessionKey);
            }
        }
    }

    /**
     * Acquire the one and only sessionLock object associated with the session key for the specified <code>project</code>,
     * 	locking two threads from acquiring the same sessionLock by requiring the use of the same Semaphore instance
     */
    private Semaphore acquireSessionLock(Project project) {
        String sessionKey = sessionKey(project);
        Semaphore lock;
        synchronized (sessionLocks) {
            lock = sessionLocks.get(sessionKey);
            if (lock == null) {
                lock = new Semaphore(1);
                sessionLocks.put(sessionKey, lock);
            }
        }

        // Blocks while another login for the same key holds the permit. If interrupted, the key's
        // entry is removed, null is returned and the interrupt flag is restored, so the caller
        // continues without a lock.
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            AppLog.ignore(e);
            sessionLocks.remove(sessionKey);
            lock = null;

            Thread.currentThread().interrupt();
        }

        return lock;
    }

    @MSTRLogInclude(tag = MSTRLogFeature.Login)
    private void putSessionWrapper(final Project pi, SessionEntry se) {
        // Ignores a null project or entry. The privilege request is asynchronous, and only
        // responses marked newLogin update PrivilegeManager. A ServiceException is ignored and the
        // session is stored anyway, then the cleanup cache is rewritten.
        if (pi == null || se == null) {
            return;
        }
        AppLog.info("Create and save session for Server: " + pi.getServerConfig().getHost() + ", Project: " + pi.getProjectName());
        try {
            ServerRequests.getPrivileges(application, pi, new ResponseCallback() {
                @Override
                public void returnResponse(String content, boolean newLogin) {
                    if (newLogin) {
                        PrivilegeManager.getInstance().updatePrivilege(pi, content);
                    }
                }

                @Override
                public void onProgress(int per) {

                }
            });
        } catch (ServiceException e) {
            AppLog.ignore(e);
        }
        synchronized (sessions) {
            String key = sessionKey(pi);
            sessions.put(key, se);
        }

        saveSessionCache();
    }


    /**
     * For each service URL in the cleanup cache, sends an asynchronous close request for its
     * stored session_id string. The cache is read from the server connection store or, if empty
     * there, from default shared preferences. Entries are closed only when name is "session_id",
     * and a JSON error stops the loop at that point and is only logged.
     */
    private void cleanupCachedSessions(String name, boolean ssoOverrideControl) {
        KeyValueManager kvm = MstrApplication.getInstance().getServerConnection();
        String cache = null;

        if(kvm != null)
            cache = kvm.get("session_cleanup_cache");
        if(TextUtils.isEmpty(cache))
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
            cache = sharedPreferences.getString("session_cleanup_cache", "");
        }
        if(!TextUtils.isEmpty(cache))
        {
            try
            {
                JSONObject obj = new JSONObject(cache);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    JSONObject entry = obj.getJSONObject(key);
                    if ("session_id".equals(name))
                    {
                        String sessionIds = entry.getString("session_id");
                        if (sessionIds != null)
                            requestCloseSessions(key, sessionIds, false, ssoOverrideControl);
                    }
                }
            }
            catch (JSONException e)
            {
                Log.d("SessionManager", e.toString());
            }
        }
    }

    /**
     * Closes the given sessions asynchronously at the server's service URL; a null server or an
     * empty list does nothing.
     */
    private void closeSessionsForServer(ArrayList<SessionEntry> ses, ServerConfig server) {
        if (server == null || ses == null || ses.size() == 0)
            return;

        String url = server.buildServiceUrl(false);
        String sids = joinSessionStates(ses);
        closeSessions(url, sids, false);
    }

    /**
     * Exposes what the dialog helpers need from a login: its dialog, a way to cancel it, and the
     * activity, which may be null.
     */
    private interface LoginUiHost {
        ProgressDialog getDialog();
        void setDialog(ProgressDialog dialog);
        void cancel();
        Activity getActivity();
    }

    /**
     * Synchronized so concurrent logins replace the shared dialog one at a time. Cancelling an
     * earlier dialog runs its cancel listener, which cancels the login that owns it.
     */
    private synchronized void createProgressDialog(final LoginUiHost host) {
        if (host == null)
            return;

        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        Activity activity = host.getActivity();

        if (activity != null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(activity.getString(R.string.loginProgressTitle));
            progressDialog.setMessage(activity.getString(R.string.loginProgressMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);

            host.setDialog(progressDialog);

            // Cancelling the dialog cancels the login, which drops its callback. It also closes
            // the browse screen when the activity is a FolderBrowseActivity.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (host != null)
                    {
                        host.cancel();

                        Activity activity = host.getActivity();
                        if (activity != null && activity instanceof FolderBrowseActivity)
                            ((FolderBrowseActivity) activity).closeBrowse();
                    }
                }
            });
        }
    }

    /**
     * Dismisses on the UI thread only while the activity is still alive, and clears the shared
     * field only when it points to this host's dialog.
     */
    private void dismissProgressDialog(final LoginUiHost host) {
        if (host == null) {
            return;
        }
        Activity activity = host.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = host.getDialog();
                    if (dialog != null && host.getActivity() != null && !host.getActivity().isFinishing()) {
                        dialog.dismiss();
                        if (dialog == progressDialog)
                            progressDialog = null;
                    }
                }
            });
        }
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public interface LoginCallback {
        void onResult(Map result);
    }

    /**
     * Runs one login off the UI thread and serves as the LoginRequest callback. run takes the
     * per-key lock, then either finishes with an existing session or sends a request. The lock is
     * released in finish, or when isCancelled finds the login cancelled.
     */
    private class LoginThread extends Thread implements ResultCallback, LoginUiHost {
        private Project project;
        private Activity activity;
        private LoginCallback callback;
        private ProgressDialog dialog;
        private boolean retryOnFailure;
        private boolean cancelled;
        Semaphore lock;

        public LoginThread(Project project, Activity activity, LoginCallback callback, boolean retryOnFailure) {
            super("LoginTask");
            this.project = project;
            this.activity = activity;
            this.callback = callback;
            this.retryOnFailure = retryOnFailure;
        }

        /**
         * Falls back to the application context when no activity is given.
         */
        private Context getContext() {
            return activity != null ? activity : MstrApplication.getInstance();
        }

        /**
         * A non-empty session wins. Otherwise code 2 gives the login-failed text, and any other
         * code gives the manager's server URL, or a fixed message when that is null.
         */
        private Map<String, Object> buildResult(int code, SessionEntry sessEntry, MobileLoginManager loginMgr) {
            Map<String, Object> ret = new HashMap<>();
            if (sessEntry != null && !sessEntry.isSessionStateEmpty()) {
                ret.put("sessionState", sessEntry.getSessionState());
            } else if (code == 2) {
                ret.put("errorMessage", application.getString(R.string.loginFailedMessage));
            } else {
                if (loginMgr.getServerUrl() != null) {
                    ret.put("errorMessage", loginMgr.getServerUrl());
                } else {
                    ret.put("errorMessage", "Invalid Project Credential");
                }
            }

            return ret;
        }

        /**
         * Shows the credential prompt. When it returns 1 but no session is stored yet, runs
         * requestSession and blocks on a zero-permit semaphore until its callback releases it;
         * that request stores its session because update is false. If there is still no session,
         * the prompt is shown once more and a session is read again only if it returns 1.
         */
        private Map<String, Object> authenticate() {
            Semaphore lock = new Semaphore(0);
            MobileLoginManager mgr = MobileLoginManager.getInstance();
            Map<String, Object> params = new HashMap<>();
            params.put("projectInfo", this.project);
            params.put("context", this.activity);

            int code = mgr.showPrompt(params);
            SessionEntry sessEntry = null;
            if (code == 1) {
                sessEntry = getSession(project);
                if (sessEntry == null || sessEntry.isSessionStateEmpty()) {
                    // perform login request for caller of show credentials
                    SessionManager.this.requestSession(project, false, new LoginCallback() {
                        @Override
                        public void onResult(Map result) {
                            lock.release();
                        }
                    });
                    try {
                        lock.acquire();
                    } catch (InterruptedException e) {
                        AppLog.ignore(e);
                        lock.release();
                        Thread.currentThread().interrupt();
                    }
                    sessEntry = getSession(project);
                }

                if (sessEntry == null || sessEntry.isSessionStateEmpty()) {
                    code = mgr.showPrompt(params);
                    if (code == 1) {
                        sessEntry = getSession(project);
                    }
                }
            }

            return buildResult(code, sessEntry, mgr);
        }

        @Override
        public ProgressDialog getDialog() {
            return dialog;
        }

        /**
         * Handles the failure path; a cancelled login returns early, which also releases the lock.
         * A Long errorCode is narrowed to int. With retryOnFailure and non-zero stored credential
         * flags, any code other than -2147221571 replaces the result with authenticate(). That
         * code gets the rejected message instead, and auth mode 33554432 gets the generic failed
         * message.
         */
        @Override
        public void onResult(Map result) {
            if (isCancelled()) {
                return;
            }
            int failCode = 0;

            Object err = result.get("errorCode");
            if (err instanceof Long) {
                failCode = ((Long) err).intValue();
            }

            int flags = CredentialStore.getFlags(project);
            if (retryOnFailure && flags != 0 && failCode != -2147221571) {
                result = authenticate();
            }
            else if (failCode == -2147221571) {
                result.put("errorMessage", application.getString(R.string.loginRejectedMessage));
            }
            else if (project.getActiveConfig().getAuthMode() == 33554432) {
                result.put("errorMessage", application.getString(R.string.loginFailedMessage));
            }
            finish(result);
        }

        @Override
        public void setDialog(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Drops the callback so nothing is reported after cancellation; the lock is released by
         * the next isCancelled check.
         */
        @Override
        public void cancel() {
            this.callback = null;
            this.cancelled = true;
            dismissProgressDialog(this);
        }

        /**
         * Handles the success path from LoginRequest by parsing and storing the raw response. A
         * parse failure goes through onResult so it can be retried; otherwise the result is
         * delivered.
         */
        @Override
        public void onError(String content) {
            if (isCancelled()) {
                return;
            }

            Map result = handleLoginResponse(content, project, false);
            if (result.containsKey("errorMessage")) {
                onResult(result);
            } else {
                finish(result);
            }

            // Shows the incompatible-server toast at most once until clearSessions, and only in
            // the two listed packages. The flag is set even when the package check skips the
            // toast.
            if (result.containsKey("isCompatible") && !(boolean)result.get("isCompatible") && !SessionManager.this.versionWarningShown){
                // This runs on a background thread, so the toast is shown on the UI thread
                UiExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Context context = MstrApplication.getInstance();
                        if (SessionManager.webAppPackage.equals(context.getPackageName()) || SessionManager.dossierPackage.equals(context.getPackageName())) {
                            ToastMaker.makeText(context, context.getResources().getString(R.string.incompatibleServerMessage), Toast.LENGTH_SHORT).show();
                        }
                        SessionManager.this.versionWarningShown = true;
                    }
                });
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        /**
         * Has a side effect: a cancelled thread releases its session lock here, which is why each
         * callback checks it before doing work.
         */
        public boolean isCancelled() {
            if (this.cancelled) {
                releaseSessionLock(project, lock);
            }
            return this.cancelled;
        }

        /**
         * Dismisses the dialog and releases the lock before calling back, so a waiting login for
         * the same key can start at once.
         */
        public void finish(Map result) {

            dismissProgressDialog(this);

            releaseSessionLock(project, lock);

            if (callback != null) {
                callback.onResult(result);
            }
        }

        @Override
        public void run() {

            // Shows the dialog before waiting on the lock, so a queued login displays progress
            // while it waits.
            showDialogOnUi(this);
            lock = acquireSessionLock(project);

            String sessionState = null;
            // Checked after taking the lock, so a login queued behind another for the same key
            // reuses the session the first one stored.
            SessionEntry sessEntry = getSession(project); //check whether session exists
            if (sessEntry != null && sessEntry.getSessionState().length() > 0) {
                sessionState = sessEntry.getSessionState();
            }
            if (sessionState == null) {
                Project projectToUse = project;
                if (projectToUse.getActiveConfig().getAuthMode() == 33554432) {
                    // Refresh the access token and log in with the helper's copy of the project
                    OidcLoginHelper oidcLoginHelper = new OidcLoginHelper(project);
                    // Without an auth state no request is sent; an empty map goes through the
                    // failure path, which also releases the lock.
                    if (oidcLoginHelper.getAuthState() == null)
                    {
                        Map<String, Object> errmap = new HashMap<>();

                        onResult(errmap);
                        return;
                    }
                    oidcLoginHelper.refreshAccessTokenBlocking(this.getContext());
                    projectToUse = oidcLoginHelper.copySessionWithAuth();
                }
                // Uses this thread as the callback, so the response arrives in onResult or
                // onError.
                BaseTask request = new LoginRequest(); //otherwise, send to server
                request.errorCallback = this;
                request.projectInfo = projectToUse;
                request.runInBackground = false;
                request.execute();
            } else { //if session exists
                Map result = new HashMap();
                result.put("sessionState", sessionState);
                finish(result);
            }

        }
    }

    /**
     * Always delivers an existing session through the main looper.
     */
    public void login(Project project, Activity activity, LoginCallback callback, boolean retryOnFailure) {
        this.loginOrUseSession(project, activity, callback, retryOnFailure, true );
    }
    /**
     * Does nothing when callback is null and reports an error map when the project is null. A
     * stored non-empty session is returned without starting a thread, posted to the main looper
     * with forceAsync or run on the caller's thread otherwise. With no session, a LoginThread is
     * started.
     */
    public void loginOrUseSession(Project projectInfo, Activity activity, LoginCallback callback, boolean retryOnFailure, boolean forceAsync) {
        if (callback == null) {
            return;
        }

        if (projectInfo == null) {
            callback.onResult(ImmutableMap.of("errorMessage", "Project info is required"));
            return;
        }

        String sessionState = null;
        SessionEntry sessEntry = getSession(projectInfo); //check whether session exists
        if (sessEntry != null && sessEntry.getSessionState().length() > 0) {
            sessionState = sessEntry.getSessionState();
        }
        if (sessionState == null || sessionState.length() == 0) { //if session doesn't exist
            LoginThread t = new SessionManager.LoginThread(projectInfo, activity, callback, retryOnFailure);
            t.start();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            final String existingState = sessionState;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onResult(ImmutableMap.of("sessionState", existingState));
                }
            };
            if( forceAsync )
                handler.post(r);
            else
                r.run();
        }
    }

    public int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Returns null for a null project or when no non-empty state is stored.
     */
    public String getSessionState(Project projectInfo) {
        String sessionState = null;
        if (projectInfo == null) {
            return null;
        }
        SessionEntry sessEntry = getSession(projectInfo);
        if (sessEntry != null && sessEntry.getSessionState().length() > 0) {
            sessionState = sessEntry.getSessionState();
        }
        return sessionState;

    }

    /**
     * Removes the entry only when it still holds the given state, so a newer session stored
     * meanwhile is kept. The cache is rewritten in either case.
     */
    public void removeSession(Project projectInfo, String sessionState) {
        if (projectInfo == null || sessionState == null) {
            return;
        }
        String sessionKey = sessionKey(projectInfo);
        synchronized (sessions) {
            SessionEntry sessEntry = sessions.get(sessionKey);
            if (sessEntry != null && sessEntry.getSessionState().equals(sessionState)) {
                sessions.remove(sessionKey);
            }
        }
        saveSessionCache();
    }

    /**
     * Rebuilds the cleanup cache. For each server with stored sessions, its service URL maps to
     * the joined session states and, as strings, the cookie jar's cookies for that URL. A failure
     * on one server is logged and that server is left out. Nothing is written when there is no
     * server connection store.
     */
    public synchronized void saveSessionCache() {
        ServerConfig[] servers = application.getConfigObject().getServers();
        DeviceCookieJar cookieJar = CookieJars.getCookieJar();

        JSONObject serversCache = new JSONObject();
        for (int i = 0; i < servers.length; ++i) {
            ServerConfig server = servers[i];

            ArrayList<SessionEntry> ses = collectSessions(server);
            if (ses == null || ses.size() <= 0)
                continue;

            String url = server.buildServiceUrl(false);
            try {
                JSONArray jArr;
                List<Cookie> cks = cookieJar.getCookies(HttpUrl.parse(url));
                jArr = new JSONArray();
                if (cks != null)
                {
                    for (int j = 0; j < cks.size(); j++)
                    {
                        jArr.put(j, cks.get(j).toString());
                    }
                }
                JSONObject val = new JSONObject();
                val.put("session_id", joinSessionStates(ses));
                val.put("cookie", jArr);
                serversCache.put(url, val);
            } catch (Exception e) {
                Log.d("SessionManager", e.toString());
            }
        }

        KeyValueManager kvm = MstrApplication.getInstance().getServerConnection();
        if(kvm != null)
            kvm.put("session_cleanup_cache", serversCache.toString());
    }

    /**
     * Sends a background login and answers through callback. Failures pass on the parsed map;
     * responses go through handleLoginResponse, which stores the session only when update is
     * false. A null callback sends nothing.
     */
    public void requestSession(final Project project, final boolean update, final LoginCallback callback) {
        if (callback == null)
            return;
        BaseTask request = new LoginRequest();
        request.projectInfo = project;
        request.runInBackground = true;
        request.errorCallback = new ResultCallback() {
            @Override
            public void onResult(Map result) {
                callback.onResult(result);
            }

            @Override
            public void onError(String content) {
                callback.onResult(handleLoginResponse(content, project, update));
            }
        };

        request.execute();
    }

    /**
     * Forgets all local sessions and sends close requests for those listed in the cleanup cache.
     * It then empties the cache in both stores so they are not closed again.
     */
    public synchronized void clearSessions(boolean ssoOverrideControl) {
        synchronized (sessions) {
            sessions.clear();
        }

        cleanupCachedSessions("session_id", ssoOverrideControl);
        KeyValueManager kvm = MstrApplication.getInstance().getServerConnection();
        if(kvm != null)
            kvm.put("session_cleanup_cache", "");
            
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        sharedPreferences.edit().remove("session_cleanup_cache").apply();

        this.versionWarningShown = false;
    }

    /**
     * Refreshes each server's sessions on its own pooled thread and blocks the caller until all
     * finish or an hour passes; an interrupt is restored.
     */
    public void refreshAllServers() {
        ServerConfig[] servers = application.getConfigObject().getServerConfig().getServers();
        ExecutorService executor = Executors.newCachedThreadPool();

        for (final ServerConfig server : servers) {
            executor.execute(new Runnable() {
                public void run() {
                    refreshServerSessions(server);
                }
            });
        }
        executor.shutdown();

        try {
            executor.awaitTermination(3600, TimeUnit.SECONDS);
        } catch (Exception e) {
            AppLog.ignore(e);
            Log.e("SessionManager", e.getMessage(), e);
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
        }
    }

    public void refreshProjectSession(Project project) {
        Project[] projects = new Project[1];
        projects[0] = project;

        refreshSessions(projects);
    }

    /**
     * Removes the server's stored sessions and closes them on the server asynchronously, so the
     * next login for those projects sends a new request.
     */
    public void refreshServerSessions(ServerConfig server) {
        Project[] projects = server.loadProjects();
        ArrayList<SessionEntry> ses = collectValidSessions(projects);
        if (ses.size() == 0)
            return;

        closeSessionsForServer(ses, server);
    }

    /**
     * Removes sessions the same way as refreshServerSessions, but closes them synchronously and
     * returns the server's response, or null when there were no sessions.
     */
    public String closeServerSessions(ServerConfig server) {
        Project[] projects = server.loadProjects();
        ArrayList<SessionEntry> ses = collectValidSessions(projects);
        if (ses.size() == 0)
            return null;

        String url = server.buildServiceUrl(false);
        String sids = joinSessionStates(ses);
        String result = closeSessions(url, sids, true);
        return result;
    }

    /**
     * Closes all projects' sessions through the first project's server, so the projects should
     * share one server.
     */
    public void refreshSessions(Project[] projects) {
        if (projects == null || projects.length == 0)
            return;

        ArrayList<SessionEntry> ses = collectValidSessions(projects);
        ServerConfig server = projects[0].getServerConfig();
        closeSessionsForServer(ses, server);
    }

}
