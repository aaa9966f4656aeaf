/*
 * Acts as the process-wide Application: onCreate publishes a static instance, wires optional
 * lifecycle callbacks to a delegate class named in manifest metadata, and starts loading project
 * data on a background task. Activity start, resume, stop and destroy events are turned into
 * launch, foreground, background and termination calls, using a started-activity count and the
 * last resumed activity. Configuration is read from the DatabaseManager's store through
 * getConfigObject, and applyServerConfig pushes changes into the HTTP transport, the log level and
 * the notification manager. attachActivity and detachActivity work as a pair: detaching the
 * attached activity pauses sync and may arm a storage-reset timer. A later attach whose activity
 * is not returning from another app undoes this through shutdownServices.
 */
package com.ralrerix.android;

import broadcast.LocalBroadcaster;
import app.config2.DataPolicy;
import app.config2.JsonWrapper;
import app.config2.Preferences;
import app.config2.Project;
import app.config2.ProjectConfig;
import app.config2.ServerConfig;
import app.config2.ValueHolder;
import core.DeviceUtils;
import app.data.ImageShare;
import app.data.JsonUtils;
import app.data.KeyManager;
import app.data.LocationCallbacks;
import app.data.ResourcesWrapper;
import core.SeparatorNode;
import app.logging.AppLog;
import app.logging.LogDispatcher;
import app.config.ConfigAdapter;
import app.config.DatabaseManager;
import app.config.KeyValueManager;
import com.ralrerix.android.R;
import startup.AppInitializer;
import tracking.ActivityTracker;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.CrashReporter;
import com.ralrerix.android.infrastructure.PrivilegeManager;
import com.ralrerix.android.infrastructure.ReconcilerScheduler;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.network.NetworkManager;
import com.ralrerix.android.network.WebComponentFactory;
import com.ralrerix.android.ui.activity.MstrBaseActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.activity.NativeMainActivity;
import com.ralrerix.android.ui.activity.Snacktivity;
import com.ralrerix.android.utils.AppUpgradeReceiver;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MstrApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Cached maximum heap in megabytes; -1 means getMaxHeapMb has not computed it yet.
     */
    private static int maxHeapMb = -1;
    /**
     * Resolved from the package's launcher intent; creating an activity of this class triggers
     * onAppLaunched.
     */
    private static Class launcherActivityClass;
    /**
     * Class named by manifest metadata; destroying an instance of it reports termination to the
     * delegate.
     */
    private static Class stackBottomActivityClass;
    private final String appName;
    public int retryCount;
    public int errorCount;
    /**
     * Activity whose local broadcaster holds extendReceiver and which launches the timeout
     * warning; set by scheduleTimeouts.
     */
    private MstrBaseActivity timeoutActivity;
    private Runnable timeoutRunnable;
    private Runnable extendRunnable;
    private BroadcastReceiver extendReceiver;
    /**
     * Activity last passed to attachActivity, held weakly so the application does not keep it
     * alive.
     */
    private WeakReference<MstrBaseActivity> activityRef;
    private WeakReference<MstrStartupActivity> startupActivityRef;
    private Context appContext = null;
    private Configuration configuration;
    /**
     * Application specific state
     */
    protected DeviceUtils appState;
    private ApplicationDelegate appDelegate;
    /**
     * Most recently resumed activity, compared in onActivityStopped to decide whether the app went
     * to background.
     */
    private WeakReference<Activity> resumedActivityRef;
    /**
     * Both this and pendingResume start true in initLifecycle so the first resume reports
     * onAppForeground.
     */
    private boolean wasInBackground;
    private boolean resumedFromOtherApp;
    private boolean pendingResume;
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; zero means no
     * activity is started.
     */
    private int startedActivityCount;
    /**
     * When true, launch and termination callbacks are suppressed; foreground and background
     * tracking still runs.
     */
    private boolean lifecycleSuspended;
    /**
     * When true, every resume reports onAppForeground and destroying the stack-bottom activity
     * does not report termination.
     */
    private boolean keepAlive;
    private BroadcastReceiver keyguardReceiver;
    private DatabaseManager projectManager = null;
    private HttpClientManager httpClientManager;
    private WebComponentFactory webViewManager;
    private HttpBinaryRequestTransport httpTransport;
    private KeyManager offlineController;
    private boolean diskObjectsReady;
    private ReconcilerScheduler sessionUpdater;
    private boolean restrictedMode;
    private ServerConfig serverInfo;
    private NetworkManager subscriptionSync;
    private LocationCallbacks connectivityReceiver;
    /**
     * The list is synchronized, but iteration still needs an explicit lock on it, as
     * notifyNetworkConnectivityListeners takes.
     */
    private List<LocationCallbacks.LocationUpdateListener> networkListeners = Collections.synchronizedList(new ArrayList<LocationCallbacks.LocationUpdateListener>());
    private Handler handler;
    private String filesPath;
    private String externalFilesPath;
    private String dataPath;
    /**
     * Service URLs built from the current ServerConfig with the flag false and true; both are null
     * when there is no session.
     */
    private String sessionKey, sessionKeyHash;
    private Project serverState;
    private AppUpgradeReceiver.AppUpgradeListener upgradeListener;
    /**
     * Lazily parsed subscription list; reset to null wherever it may be stale, so
     * getSubscriptionJson parses it again.
     */
    private JSONObject subscriptionJson;
    /**
     * Last reported online state; null until the first notifyNetworkConnectivityListeners call,
     * which therefore always logs.
     */
    private Boolean networkConnected;
    private BroadcastReceiver backgroundSyncReceiver;
    private boolean backgroundSyncDisabled;
    private app.data.DeviceUtils restrictions;
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static MstrApplication instance;

    /**
     * Only sets defaults; context-dependent setup waits for onCreate, because no base context is
     * attached at construction.
     */
    public MstrApplication() {
        appName = "MSTR Android";
        lifecycleSuspended = false;
        this.keepAlive = false;
        this.backgroundSyncDisabled = false;
    }

    public static MstrApplication getInstance() {
        return instance;
    }

    /**
     * Queries MAIN/LAUNCHER activities of this package and loads the class of the first match by
     * name; returns null if that class cannot be loaded.
     */
    private Class findLauncherActivityClass() {
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setPackage(getPackageName());
        ResolveInfo resolved = getPackageManager().queryIntentActivities(main, 0).iterator().next();
        if (resolved != null) {
            String launcherActivity = resolved.activityInfo.name;
            try {
                return Class.forName(launcherActivity);
            } catch (ClassNotFoundException e) {
                Log.d("launchActivityERROR", e.toString());
                return null;
            }
        }

        return null;
    }

    /**
     * Computed once from Runtime.maxMemory, e.g. 268435456 bytes / 1024 / 1024 = 256, and reused
     * on later calls.
     */
    public static int getMaxHeapMb() {
        if (MstrApplication.maxHeapMb < 0) {
            MstrApplication.maxHeapMb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
        }
        return MstrApplication.maxHeapMb;
    }

    /**
     * Tracking only happens when a delegate class is configured; without one no callbacks are
     * registered and the class lookups are skipped.
     */
    private void initLifecycle() {
        loadAppDelegate();

        if (appDelegate == null)
            return;

        wasInBackground = true;
        pendingResume = true;
        startedActivityCount = 0;
        registerActivityLifecycleCallbacks(this);
        launcherActivityClass = findLauncherActivityClass();
        stackBottomActivityClass = loadClassFromMeta("com.ralrerix.android.stackBottomActivity");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (appDelegate == null)
            return;

        // Paired with the decrement in onActivityStopped.
        ++startedActivityCount;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (appDelegate == null)
            return;

        // Recorded before the flags change so onActivityStopped can compare the stopped activity
        // against it.
        resumedActivityRef = new WeakReference<>(activity);
        // Example: after a background transition sets wasInBackground, the next resume reports
        // foreground once; moving between activities inside the app leaves both flags false and
        // reports nothing, unless keepAlive is set.
        if (pendingResume || wasInBackground || keepAlive) {
            appDelegate.onAppForeground();
        }
        wasInBackground = false;
        pendingResume = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (appDelegate == null)
            return;

        --startedActivityCount;

        Reference<Activity> activityRef = resumedActivityRef;
        Activity resumedActivity = activityRef != null ? activityRef.get() : null;

        // Example: A opens B, so B starts (count 2) and resumes, then A stops (count 1, and A is
        // not the resumed one), so nothing fires; pressing home then stops B (count 0, B resumed)
        // and onAppBackground fires once, with wasInBackground blocking repeats.
        if (!pendingResume && !wasInBackground && activity == resumedActivity && startedActivityCount == 0) {
            wasInBackground = true;
            appDelegate.onAppBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (appDelegate == null)
            return;

        if (lifecycleSuspended)
            return;

        // Only instances of the launcher class report a launch, passing the intent that started
        // them.
        if (launcherActivityClass != null && launcherActivityClass.isInstance(activity)) {
            appDelegate.onAppLaunched(activity.getIntent());
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (appDelegate == null)
            return;

        if (stackBottomActivityClass != null && stackBottomActivityClass.isInstance(activity)) {
            if (lifecycleSuspended)
                return;
            if (keepAlive)
                return;
            // Setting pendingResume makes the next resume report foreground again after a
            // termination.
            pendingResume = true;
            appDelegate.onAppTerminated();
        }
    }

    /**
     * Instantiates the class named by metadata through its no-argument constructor; any failure,
     * including a missing key or a type that is not an ApplicationDelegate, leaves appDelegate
     * null and so disables lifecycle tracking.
     */
    private void loadAppDelegate() {
        try {
            Class appDelegateClass = loadClassFromMeta("com.ralrerix.android.applicationDelegate");

            if (appDelegateClass != null) {
                appDelegate = (ApplicationDelegate) appDelegateClass.newInstance();
            }
        } catch (Exception e) {
            Log.d("appDelegateERROR", e.toString());
        }
    }

    /**
     * Reads a class name from the application's manifest metadata and loads it; any exception,
     * such as absent metadata or an unknown class, is logged and yields null.
     */
    private Class loadClassFromMeta(String metaKey) {
        try {
            Log.d("ApplicationMetaKey", metaKey);
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String classFullPath = appInfo.metaData.getString(metaKey);
            Log.d("classFullPath: ", classFullPath);
            return Class.forName(classFullPath);
        } catch (Exception e) {
            Log.d("CLASS_ERROR", e.toString());
            return null;
        }
    }

    public Class<?> getStartupActivityClass() {
        return MstrStartupActivity.class;
    }

    /**
     * Passes the flag through to SessionManager, stores the servlet name on the current project
     * adapter, then restarts the session updater.
     */
    public void updateServerSettings(String taskServletName, boolean clearSessions) {
        SessionManager.getInstance().clearSessions(clearSessions);
        this.getProjectContext().setTaskServletName(taskServletName);
        this.restartSubscriptionUpdater();
    }

    public String getHtmlDir() {
        return getExternalFilesPath() + File.separator + "html";
    }

    public void setKeepAlive(boolean enabled) {
        this.keepAlive = enabled;
    }

    public HttpClientManager getHttpClientManager() {
        return httpClientManager;
    }

    /**
     * Can this application work offline
     */
    public boolean canWorkOffline() {
        // Needs a loaded configuration and the offline controller that initDataAsync creates; true
        // only when data tracking is off and storage has loaded.
        ProjectConfig config = getConfigObject();
        return !config.getGeneral().isDataTrackingEnabled() && offlineController.isStorageLoaded();
    }

    public String getImagesDir() {
        return getExternalFilesPath() + File.separator + "images";
    }

    public void updateNotificationService() {
        // The mns flag defaults to true, so the manager is created unless the configuration turns
        // it off; repeated calls with the same setting do nothing.
        if (getConfigObject().getGeneral().getBooleanOrDefault("mns", true)) {
            if (subscriptionSync == null) {
                subscriptionSync = new NetworkManager(this);
                subscriptionSync.checkStartupLatency();
            }
        } else {
            if (subscriptionSync != null) {
                subscriptionSync.shutdown();
                subscriptionSync = null;
            }
        }
    }

    public void restartSubscriptionUpdater() {
        // An existing updater is stopped and reused, otherwise one is created on first use; either
        // way it ends up started.
        if (sessionUpdater != null) {
            sessionUpdater.stop();
        } else {
            sessionUpdater = new ReconcilerScheduler(this);
        }
        sessionUpdater.start();
    }

    public String getFilesDirPath() {
        // Cached after the first call; if no application context exists then, the empty string is
        // cached and returned from then on.
        if (filesPath == null) {
            Context appContext = getApplicationContext();
            if (appContext != null) {
                filesPath = getApplicationContext().getFilesDir().getAbsolutePath();
            } else {
                filesPath = "";
            }
        }
        return filesPath;
    }

    public void toggleOfflineMode() {
        setOfflineMode(!isOfflineModeOn());
    }

    public String getDataDirPath() {
        if (dataPath != null)
            return dataPath;

        // getDataDir is available from API level 24; the path is cached after the first call.
        File dir = getDataDir();
        dataPath = dir.getAbsolutePath();
        return dataPath;
    }

    public KeyValueManager getServerConnection() {
        return projectManager == null ? null : projectManager.getConfigService();
    }

    public void removeNetworkListener(LocationCallbacks.LocationUpdateListener listener) {
        synchronized (networkListeners) {
            networkListeners.remove(listener);
        }
    }

    public void applyServerConfig(JSONObject serverConfigurations) {
        // The cached subscription list is dropped and the reconciler stopped before the update is
        // applied.
        subscriptionJson = null;
        ReconcilerService.stopService();
        // When update reports true, the transport caches are cleared, which also restarts the
        // updater if a transport exists; otherwise only the updater restarts.
        if (getConfigObject().update(serverConfigurations)) {
            clearSubscriptionCaches();
        } else {
            restartSubscriptionUpdater();
        }
        JSONObject newConfig = getConfigObject().getJson();

        // Reads nt under gnl from the incoming JSON and from the merged config; if either is
        // missing, the JSONException is swallowed and the connect timeout is left as it was.
        try {
            int newTimeout = serverConfigurations.getJSONObject("gnl").getInt("nt");
            int oldTimeout = newConfig.getJSONObject("gnl").getInt("nt");
            if (oldTimeout != newTimeout) {
                // Applies the value read from the merged configuration to the HTTP client's
                // connect timeout.
                getHttpClientManager().setConnectTimeout(oldTimeout);
            }
        } catch (JSONException ignored) {
        }
        updateNotificationService();
        AppLog.setLevelCode(getConfigObject().getLoadLimitHolder().getValue());
        // The transport receives both the incoming JSON and the merged configuration.
        httpTransport.onConfigChanged(serverConfigurations, newConfig);
        // FolderCachingChanged is broadcast locally only when isFcChanged reports a change for the
        // incoming JSON.
        if (getConfigObject().isFcChanged(serverConfigurations)) {
            final LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(this);
            localBroadcaster.sendBroadcast(new Intent("FolderCachingChanged"));
        }
    }

    public KeyManager getOfflineController() {
        return offlineController;
    }

    public void setServerSession(ServerConfig si, Project state) {
        // A null si clears both session keys; serverState and serverInfo are replaced with the
        // arguments in every case.
        if (si != null) {
            sessionKey = si.buildServiceUrl(false);
            sessionKeyHash = si.buildServiceUrl(true);
        } else {
            sessionKeyHash = sessionKey = null;
        }
        this.serverState = state;
        this.serverInfo = si;
    }

    public Intent createMainIntent(Context context) {
        final Intent intent = new Intent(context, NativeMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing NativeMainActivity and removes activities
        // above it instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public WeakReference<MstrStartupActivity> getStartupActivityRef() {
        return startupActivityRef;
    }

    public NetworkManager getSubscriptionSync() {
        return subscriptionSync;
    }

    public DataPolicy getUserSettings() {
        // Returns null when no project adapter or configuration is loaded yet.
        ConfigAdapter ap = getProjectContext();
        if (ap != null) {
            ProjectConfig config = ap.getConfig();
            if (config != null) {
                return config.getSecurity();
            }
        }
        return null;
    }

    public ConfigAdapter getProjectContext() {
        // the database manager abstracts access to the current server/project adapter
        return projectManager == null ? null : projectManager.getStore();
    }

    public String getStoragePath() {
        // Goes through the static instance rather than this; prefers the external files directory
        // and falls back to internal storage when external storage is unavailable.
        MstrApplication inst = MstrApplication.getInstance();
        String appFilePath = inst.getFilesDir().getAbsolutePath();

        File externalFilesPath = inst.getExternalFilesDir(null);
        if (externalFilesPath != null) {
            return externalFilesPath.getAbsolutePath();
        } else {
            return appFilePath;
        }
    }

    public DeviceUtils getAppState() {
        return appState;
    }

    /**
     * The managed restrictions (EMM) that decide which restricted actions are allowed.
     */
    public app.data.DeviceUtils getRestrictions() {
        return restrictions;
    }

    public String getSessionKeyHash() {
        return sessionKeyHash;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public JSONObject getSubscriptionJson() {
        // Parsed from the transport once and cached; if parsing fails the field stays null and the
        // next call tries again. Returns null while no transport exists.
        if (subscriptionJson == null && httpTransport != null) {
            try {
                subscriptionJson = new JSONObject(httpTransport.getSubscriptionListJSON());
            } catch (Exception ex) {
                // ignored
            }
        }
        return subscriptionJson;
    }

    public WebComponentFactory getWebViewManager() {
        return webViewManager;
    }

    public void initHttpTransport() {
        // The first call creates the transport; later calls keep the same one and only call
        // initControllerIfNecessary.
        if (httpTransport == null) {
            httpTransport = new HttpBinaryRequestTransport(this);
        } else {
            httpTransport.initControllerIfNecessary();
        }
    }

    /**
     * doInBackground runs off the main thread, creating the offline controller and, in Default
     * mode, the project; onPostExecute runs on the main thread and announces mstrDiskObjectsReady.
     * Until the background step has run, getOfflineController returns null.
     */
    protected void initDataAsync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                offlineController = new KeyManager(MstrApplication.this);
                if (getAppState().getMode() == SeparatorNode.Default) {
                    initProject();
                }
                // Privileges are restored when offline mode is on or there is no network
                // connection.
                if (!isOnlineAccessible()) {
                    PrivilegeManager.getInstance().restorePrivileges();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (getAppState().getMode() == SeparatorNode.Default) {
                    LocalBroadcaster.getInstance(MstrApplication.this).sendBroadcast(new Intent("mstrDiskObjectsReady"));
                    // The flag is set only in Default mode, so isDiskObjectsReady stays false in
                    // other modes.
                    diskObjectsReady = true;
                }
            }
        }.execute();
    }

    public void createHttpClientManager(boolean pooled) {
        // Goes through createHttpManager, so a subclass override decides which manager is used.
        this.httpClientManager = this.createHttpManager(pooled);
        Log.i("MSTR Android", "Created HTTP client manager");
    }

    public void initProject() {
        // The HTTP manager and web view are set up before the DatabaseManager; the log level is
        // read only after init, and stays unchanged if no configuration is available.
        createHttpClientManager(true);
        initWebView();
        projectManager = new DatabaseManager(appContext);
        projectManager.init();
        ProjectConfig config = getConfigObject();
        if (config != null) {
            AppLog.setLevelCode(config.getLoadLimitHolder().getValue());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // After the base context is attached, calls a static init(Context) on a class loaded by
        // name; if the class or method is absent, the exception is swallowed and startup
        // continues.
        super.attachBaseContext(base);
        try {
            Class<?> reporterClz = Class.forName("xcrash.XCrash");
            java.lang.reflect.Method initMethod = reporterClz.getDeclaredMethod("init", new Class[]{Context.class});
            initMethod.invoke(null, this);
        } catch (Exception e) {
            // ignored
        }
    }

    public void createAppState() {
        appState = new DeviceUtils();
    }

    public void initWebView() {
        // Uses the createWebViewManager factory, then calls setInstance on the new manager.
        webViewManager = createWebViewManager();
        webViewManager.setInstance();
        Log.i("MSTR Android", "Created WebView manager");
    }

    /**
     * Is online access available to the application. Returns true if the user is not working in
     * offline mode and has network connectivity.
     */
    public boolean isOnlineAccessible() {
        return !isOfflineModeOn() && isNetworkConnected();
    }

    public boolean isPendingResume() {
        // Reports resumedFromOtherApp, which detachActivity sets and attachActivity clears.
        return resumedFromOtherApp;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // disconnected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Get current state of the offline flag
     */
    public boolean isOfflineModeOn() {
        ProjectConfig config = getConfigObject();
        // Treated as off while no configuration is loaded.
        return config != null ? config.getGeneral().isOfflineMode() : false;
    }

    @Override
    public Resources getResources() {
        // Every call passes the framework Resources through ResourcesWrapper.wrap, so all resource
        // lookups in this class go through it.
        return ResourcesWrapper.wrap(super.getResources());
    }

    public boolean isDiskObjectsReady() {
        return diskObjectsReady;
    }

    public boolean isLargeScreen() {
        return getResources().getBoolean(R.bool.largeScreen);
    }

    protected void shutdownServices() {
        // Undoes scheduleTimeouts: cancels the scheduled background sync, resumes the paused
        // notification manager, restarts the session updater and removes pending timeout
        // callbacks.
        ReconcilerService.cancelBackgroundSync(this);
        if (subscriptionSync != null)
            subscriptionSync.resume();
        restartSubscriptionUpdater();
        cancelTimeouts();
    }

    public boolean isRestrictedMode() {
        return restrictedMode;
    }

    public void stopSessionUpdater() {
        if (sessionUpdater != null) {
            sessionUpdater.stop();
        }
    }

    /**
     * Send a notification that the App has been updated.
     */
    public void notifyAppUpgraded() {
        // When the appUpgradeNotification resource is false, the listener is dropped and nothing
        // is sent.
        if (!getResources().getBoolean(R.bool.appUpgradeNotification)) {
            upgradeListener = null;
            return;
        }
        if (upgradeListener != null) {
            upgradeListener.onAppUpgraded();
        }
    }

    public void clearSubscriptionCaches() {
        // Does nothing, not even restarting the updater, until a transport exists.
        if (httpTransport != null) {
            httpTransport.clearCaches();
            restartSubscriptionUpdater();
        }
    }

    public void releaseResources() {
        if (connectivityReceiver != null) {
            // Nulled after unregistering so registerConnectivityReceiver can register a new
            // receiver later.
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // Resets offline storage if it is not ready, before the session and transport are torn
        // down.
        syncConfigIfStale();
        stopSessionUpdater();
        sessionKeyHash = sessionKey = null;
        subscriptionJson = null;
        ServerRequests.resetRequestCounter();
        if (subscriptionSync != null) {
            subscriptionSync.shutdown();
            subscriptionSync = null;
        }
        if (httpTransport != null)
            httpTransport.destroyController();
        // Also clears serverState and serverInfo, which the session-key reset above leaves in
        // place.
        setServerSession(null, null);
        ConfigAdapter ca = getProjectContext();
        if (ca != null) {
            ca.resetCache();
        }
        cancelTimeouts();
        ImageShare.clearSharedImage();
    }

    public void sendReconcilerEvent(int scope, String id) {
        // Any running reconciler is stopped before one is started with the given scope and id.
        ReconcilerService.stopService();
        ReconcilerService.startService(this, new ReconcilerService.ReconcileRequest(scope, id));
    }

    public OkHttpClient configureHttpClient(OkHttpClient client) {
        return client;
    }

    public void reconcileWith(ReconcilerService.ReconcileListener listener) {
        // Drops the cached subscription list, then keeps the listener registered only around a
        // scope 2 request with an empty id; it is removed as soon as sendReconcilerEvent returns.
        subscriptionJson = null;
        ReconcilerService.addListener(listener);
        sendReconcilerEvent(2, "");
        ReconcilerService.removeListener(listener);
    }

    public void registerBackgroundSync() {
        // Skipped when backgroundSyncDisabled is set; otherwise each broadcast of the action
        // requests a background sync.
        if (backgroundSyncDisabled)
            return;
        backgroundSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ReconcilerService.requestBackgroundSync(context);
            }
        };
        // Registered as not exported, so other apps cannot deliver this action to it.
        ContextCompat.registerReceiver(this, backgroundSyncReceiver, new IntentFilter(
                        "com.ralrerix.android.webapp.BACKGROUND_SYNC"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void syncConfigIfStale() {
        // Requires initDataAsync to have created the controller; storage is reset when the
        // controller reports it is not ready.
        if (!getOfflineController().isReady()) {
            getOfflineController().resetStorage();
        }
    }

    @MSTRLogInclude(tag = MSTRLogFeature.NetworkMonitor)
    public void notifyNetworkConnectivityListeners() {
        // Logs only when the online state changes, including the first call while networkConnected
        // is null; listeners are called on every invocation.
        boolean newNetworkState = MstrApplication.getInstance().isOnlineAccessible();
        if (networkConnected == null || networkConnected != newNetworkState) {
            networkConnected = newNetworkState;
            String statusMsg = networkConnected ? "Network connection is connected" : "Network connection is disconnected";
            AppLog.debug(statusMsg);
        }
        // Each listener gets a freshly computed isOnlineAccessible value, and the lock is held
        // during iteration as Collections.synchronizedList requires.
        synchronized (networkListeners) {
            if (networkListeners != null && networkListeners.size() > 0) {
                for (LocationCallbacks.LocationUpdateListener listener : networkListeners) {
                    listener.onNetworkConnectivityChanged(isOnlineAccessible());
                }
            }
        }
    }

    public HttpClientManager createHttpManager(boolean pooled) {
        return new HttpClientManager(this, pooled);
    }

    public void addNetworkListener(LocationCallbacks.LocationUpdateListener listener) {
        synchronized (networkListeners) {
            // A listener already in the list is not added again, so it is called once per
            // notification.
            if (!networkListeners.contains(listener)) {
                networkListeners.add(listener);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance works for the rest of startup, including code reached from the
        // lifecycle and data setup below.
        instance = this;
        appContext = this.getApplicationContext();
        initLifecycle();
        configuration = new Configuration();
        configuration.setToDefaults();
        // Create app state
        createAppState();
        restrictions = new app.data.DeviceUtils();

        // createAppState must run before this, because the background step reads
        // getAppState().getMode().
        initDataAsync();

        // On each SCREEN_ON, if the device is still locked and offline storage is loaded, storage
        // is reset when the configuration requires a data refresh.
        keyguardReceiver = new BroadcastReceiver() {

            private KeyguardManager keyguardManager = (KeyguardManager) MstrApplication.this.getSystemService(Context.KEYGUARD_SERVICE);

            @Override
            public void onReceive(Context context, Intent intent) {
                if (keyguardManager != null && keyguardManager.isKeyguardLocked() && offlineController != null
                        && offlineController.isStorageLoaded()) {
                    ProjectConfig projectConfig = getConfigObject();
                    Preferences generalSettings = projectConfig != null ? projectConfig.getGeneral() : null;
                    if (generalSettings != null && generalSettings.isDataRefreshRequired()) {
                        getOfflineController().resetStorage();
                    }
                }
            }

        };
        IntentFilter screenIntentFilter = new IntentFilter("android.intent.action.SCREEN_ON");

        registerReceiver(keyguardReceiver, screenIntentFilter);

        ContentCache.getInstance().reset();

        // Created on the thread running onCreate, so the timeout callbacks posted in
        // scheduleTimeouts run on the main thread.
        handler = new Handler();
        CrashReporter.getInstance();
        registerConnectivityReceiver();
        AppInitializer.initialize();
        registerBackgroundSync();
    }

    @Override
    public void onLowMemory() {
        // Logs the event and flushes the log dispatcher before passing control to the framework.
        AppLog.warn("Application on low memory!");
        LogDispatcher.flush();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        AppLog.warn("Application on terminate!");
        LogDispatcher.flush();
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // Flushes at every trim level, not only the severe ones.
        AppLog.warn("Application on trim memory!");
        LogDispatcher.flush();
        super.onTrimMemory(level);
    }

    private void cancelTimeouts() {
        // Removes both pending callbacks and unregisters the extend receiver from the activity it
        // was registered on; the runnables and the receiver are kept for reuse.
        if (timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);
        if (extendRunnable != null)
            handler.removeCallbacks(extendRunnable);
        if (timeoutActivity != null && extendReceiver != null) {
            LocalBroadcaster.getInstance(timeoutActivity).unregisterReceiver(extendReceiver);
        }
    }

    /**
     * Factory used by initWebView; a subclass can return a different manager.
     */
    protected WebComponentFactory createWebViewManager() {
        return new WebComponentFactory();
    }

    public void registerConnectivityReceiver() {
        // The field guard means repeated calls register at most one receiver; releaseResources
        // nulls it to allow registering again.
        if (connectivityReceiver != null) {
            // already registered
            return;
        }

        IntentFilter connectivitySpec = new IntentFilter();
        connectivitySpec.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new LocationCallbacks();
        this.registerReceiver(connectivityReceiver, connectivitySpec);
    }

    public String getExternalFilesPath() {
        // Cached on the first call; falls back to the internal files path when external storage is
        // not available.
        if (externalFilesPath == null) {
            File extDir = getApplicationContext().getExternalFilesDir(null);
            if (extDir != null)
                externalFilesPath = extDir.getAbsolutePath();
            else
                externalFilesPath = getFilesDirPath();
        }
        return externalFilesPath;
    }

    public void clearUpgradeListener() {
        upgradeListener = null;
    }

    public HttpBinaryRequestTransport getHttpTransport() {
        return httpTransport;
    }

    public boolean restoreSession() {
        JSONObject previousConfig = null;
        try {
            // A parse failure leaves previousConfig null.
            previousConfig = JsonUtils.parseJsonObject(getProjectContext().getStoredConfigJson());
        } catch (JSONException ex) {
            // ignored
        }
        // Returns false without persisting when the current configuration matches the stored one.
        boolean changed = getConfigObject().isDifferentFrom(previousConfig);
        if (!changed)
            return false;
        // After persisting the current configuration, the stored one is applied through
        // applyServerConfig, but only if persisting succeeded and a stored configuration existed;
        // the persist result is returned.
        boolean result = getProjectContext().persistCurrentConfig();
        if (result && previousConfig != null) {
            applyServerConfig(previousConfig);
        }
        return result;
    }

    protected void scheduleTimeouts(final MstrBaseActivity topActivity) {
        // Runs when the attached activity detaches: schedules background sync, pauses the
        // notification manager, stops the session updater and flushes logs before deciding on a
        // storage-reset timer.
        ReconcilerService.scheduleBackgroundSync(this);
        if (subscriptionSync != null) {
            subscriptionSync.pause();
        }
        stopSessionUpdater();

        LogDispatcher.flush();
        JsonWrapper general = getConfigObject().getGeneral();
        ValueHolder<Integer> timeoutPeriod = general.getIntSetting("dbwt");

        ValueHolder<Boolean> memoryOnly = general.getBooleanSetting("dtm");
        // dbwt is in seconds, e.g. 30 gives 30000 ms; a missing value yields -1, which returns
        // below.
        final long timeout = timeoutPeriod.hasValue() ? timeoutPeriod.getValue() * 1000 : -1;
        // The reset timer is armed only when dtm is present and false; a missing dtm also returns
        // here.
        if (timeout < 0 || !memoryOnly.hasValue() || memoryOnly.getValue()) {
            // either timeout is negative number or data tracking is set to memory-only
            return;
        }

        if (timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    getOfflineController().resetStorage();
                }
            };
        }

        // Removing before posting keeps a single pending reset when detach happens repeatedly.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeout);
        // Without a started activity only the reset is scheduled and no warning is set up.
        if (!topActivity.hasStartedActivity()) {
            return;
        }

        // show snack bar notification.
        if (timeout > 5000) {
            // notify user 5 seconds before timeout, timeout is in milliseconds and kept as long
            // for neg number checks
            timeoutActivity = topActivity;
            if (extendRunnable == null) {
                extendRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (timeoutActivity != null) {
                            Intent snack = new Intent(timeoutActivity, Snacktivity.class);
                            snack.putExtra("action", "extend");
                            snack.putExtra(
                                    "message", String.format(
                                            getString(R.string.timeoutWarningFormat),
                                            getString(R.string.timeoutWarningSubject)));
                            snack.putExtra("button", getString(R.string.extendButtonLabel));
                            snack.putExtra("exit_animation", R.anim.snackExit);

                            final ActivityOptions options =
                                    ActivityOptions.makeCustomAnimation(timeoutActivity, R.anim.enter, R.anim.exit);
                            timeoutActivity.startActivity(snack, options.toBundle());
                        }

                    }
                };
            }
            if (extendReceiver == null) {
                // The receiver is created only once, so finalTimeout keeps the value from the call
                // that built it; each extend broadcast reposts both the reset and the warning from
                // that moment.
                final long finalTimeout = timeout;
                extendReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent timeoutIntent) {
                        if (finalTimeout != 0) {
                            handler.removeCallbacks(timeoutRunnable);
                            handler.postDelayed(timeoutRunnable, finalTimeout);
                            handler.removeCallbacks(extendRunnable);
                            handler.postDelayed(extendRunnable, finalTimeout - 5000);
                        }
                    }
                };
            }
            // Listens for extend broadcasts on the timeout activity's local broadcaster.
            LocalBroadcaster.getInstance(timeoutActivity).registerReceiver(extendReceiver, new IntentFilter("extend"));
            handler.removeCallbacks(extendRunnable);
            handler.postDelayed(extendRunnable, timeout - 5000);
        }
    }

    public ProjectConfig getConfigObject() {
        // Returns null, after a debug log, until initProject has created the project manager and
        // its store.
        ConfigAdapter adapter = getProjectContext();
        if (adapter == null) {
            Log.d("MSTR Android", "MstrApplication:getConfigObject - no configuration is available, returned NULL");
        }
        return adapter != null ? adapter.getConfig() : null;
    }

    public void setUpgradeListener(AppUpgradeReceiver.AppUpgradeListener listener) {
        // The listener is stored only when the appUpgradeNotification resource is true; otherwise
        // any existing listener is cleared.
        if (!getResources().getBoolean(R.bool.appUpgradeNotification)) {
            upgradeListener = null;
            return;
        }
        this.upgradeListener = listener;
    }

    /**
     * Return application context which is usually a valid context anywhere in the application.
     */
    public Context getAppContext() {
        return appContext;
    }

    public void attachActivity(MstrBaseActivity mstrBaseActivity) {
        activityRef = new WeakReference<>(mstrBaseActivity);
        // If the previous activity was detached and this one is not coming back from an app it
        // called, the effects of scheduleTimeouts are undone.
        if (resumedFromOtherApp && !mstrBaseActivity.isResumeFromCallingOtherApp()) {
            shutdownServices();
        }
        resumedFromOtherApp = false;
        ActivityTracker.INSTANCE.onActivityAttached(mstrBaseActivity);
    }

    public Project getServerState() {
        return serverState;
    }

    public void setSuspendLifecycle(boolean val) {
        this.lifecycleSuspended = val;
    }

    public ServerConfig getServerInfo() {
        return serverInfo;
    }

    public void detachActivity(MstrBaseActivity mstrBaseActivity) {
        // Only the activity last attached counts, so detaching a stale activity does not arm
        // timeouts.
        if (mstrBaseActivity == (activityRef != null ? activityRef.get() : null)) {
            resumedFromOtherApp = true;
            ActivityTracker.INSTANCE.onActivityDetached(mstrBaseActivity);
            scheduleTimeouts(mstrBaseActivity);
        }
    }

    public DatabaseManager getProjectManager() {
        return projectManager;
    }

    public void setStartupActivityRef(WeakReference<MstrStartupActivity> startupActivityRef) {
        this.startupActivityRef = startupActivityRef;
    }

    public MstrBaseActivity getCurrentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public void setRestrictedMode(boolean restrictedMode) {
        this.restrictedMode = restrictedMode;
    }

    /**
     * Returns the same attached activity as getCurrentActivity, typed as Activity; both return
     * null once it has been collected.
     */
    public Activity getTopActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public void setOfflineMode(boolean offlineMode) {
        // Only an actual change writes the flag, persists the configuration and notifies network
        // listeners, since online accessibility depends on offline mode.
        if (isOfflineModeOn() != offlineMode) {
            getConfigObject().getGeneral().setOfflineMode(offlineMode);
            getProjectContext().persistCurrentConfig();
            notifyNetworkConnectivityListeners();
        }
    }

}
