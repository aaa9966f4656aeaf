package app.config;

import app.config2.Preferences;
import app.config2.ProjectConfig;

import app.data.ConfigFetcher;
import app.data.FileUtils;
import app.data.TaggedLog;
import app.data.StreamUtil;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;

import app.logging.LogDispatcher;

import com.ralrerix.android.network.CredentialStore;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Manages the storage of application configuration.
 */
public class DatabaseManager {

    private static String secondaryPassword;    /* Fallback password tried when the current one cannot open the store. */

    private final String logTag = "AppDBManager";
    private ConfigAdapter activeStore;         /* Access layer to database holding ProjectConfig for application. */
    private StringStore tempStorage;            /* Temporary storage for Strings, and other long-lived data.  Stored in file named TempStorage. */
    private KeyValueManager configService;          /* Configuration Retrieval service. */

    /**
     * Default database password loaded from the credential store.
     */
    private static String defaultPassword;

    /**
     * Loads contents of a raw resource as a string.
     */
    public String loadDefaultConfig() {
        InputStream inputStream = context.getResources().openRawResource(R.raw.DEFAULT_CONFIG);
        String defaultConfig = StreamUtil.readLines(inputStream);
        TaggedLog.logVerbose(logTag,"Loaded default configuration: " + defaultConfig);
        return defaultConfig;
    }
    public String loadDefaultConfigUrl() {
        InputStream inputStream = context.getResources().openRawResource(R.raw.DEFAULT_CONFIG_URL);
        String defaultUrl = StreamUtil.readLines(inputStream);
        TaggedLog.logVerbose(logTag,"Loaded default configuration Url: " + defaultUrl);
        return defaultUrl;
    }

    private boolean firstRun = false;           /* True when application launched for the first time, false otherwise (set in init). */

    private final String appName = "ExampleCorp";

    /**
     * Password currently used to open storage.
     */
    public String currentPassword;
    private Context context;                    /* Application context used to get access to resources, files, etc. */
    private boolean ready = false;              /* True when able to retrieve configuration. */
    private boolean dirty = false;              /* When <code>true</code>, in-memory configuration needs to be saved to {activeStore}. */
    public DatabaseManager(final Context context) {
        this.context = context;
        if(context != null) {
            // This assumes the credential list has at least one entry; an empty list throws here.
            // A second entry, when present, becomes the fallback password.
            List<String> mstrDpd = CredentialStore.getCredentials(context, "DEFAULT_DB_PASSWORD");
            defaultPassword = mstrDpd.get(0);
            currentPassword = defaultPassword;
            secondaryPassword = (mstrDpd.size() > 1) ? mstrDpd.get(1) : null;
        }
    }


    private boolean tryPassword(String password) {
        ConfigAdapter storage = new ConfigStorage(context);
        storage.open(this, password);
        if (storage.isAccessible()) {
            // The store is rekeyed to the default password right after a fallback password opens
            // it. The next open with the default password then succeeds.
            storage.setKey(defaultPassword);
            activeStore = storage;
            return true;
        }

        /* Couldn't open the database. */
        return false;
    }

    private void markFirstRun() {
        try {
            final String fileName = "first_run";
            /* Creates the marker file checked by isFirstRun. */
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] bytes = appName.getBytes();
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {}
    }
    /**
     * Only the existence of the "first_run" file counts, not its contents. Any failure to open it,
     * for any reason, reports a first run.
     */
    public static boolean isFirstRun(Context context) {
        boolean firstRun = true;
        try {
            final String fileName = "first_run";
            /* openFileInput only succeeds if the file is found on internal storage.
               Internal file storage is private to this application.
             */
            context.openFileInput(fileName);
            /* File already existed, not first run. */
            firstRun = false;
        } catch (Exception e) {}
        return firstRun;
    }

    /**
     * Returns the default database password.
     *
     * @return
     */
    public static String getDefaultPassword()
    {
        return defaultPassword;
    }



    private void startConfigService() {
        configService = new KeyValueManager(context);
        configService.init();
    }

    /**
     * Load user's configuration.
     */
    private void loadConfiguration() {

        // On first run no database is read. The configuration comes from memory and is marked
        // dirty so that commitPending writes it to encrypted storage.
        if(firstRun) {
            MemConfigAdapter memStore = new MemConfigAdapter(context);
            memStore.initFrom(this);
            activeStore = memStore;

            ProjectConfig config = memStore.getConfig();

            boolean isDemoMode = config.isDemo();

            // Demo configuration: try to get a newer one from the default configuration URL.
            if(isDemoMode) {
                long curVersion = config.getCounter();
                String cfgUrl = loadDefaultConfigUrl();
                JSONObject newConfig = ConfigFetcher.fetchConfig(cfgUrl, null);

                if(newConfig != null) {
                    long newVersion = newConfig.optLong("cntr");
                    Log.i(logTag, "curVersion: " + curVersion + ", newVersion: " + newVersion);
                    // A fetched demo configuration replaces the current one only when its "cntr"
                    // is strictly greater. A missing "cntr" reads as 0, so it never wins.
                    if (newVersion > curVersion) {
                        memStore.setConfigJsonAndUrl(newConfig.toString(), cfgUrl);
                    }
                }
            }
            dirty = true;
        } else {

            // An existing unencrypted "prefs" store takes precedence over the encrypted one and is
            // marked dirty, so the next commitPending moves it into encrypted storage.
            PlainDatabaseStore storage = new PlainDatabaseStore(context);
            storage.open(this, "");
            if (storage.databaseExists()) {

                activeStore = storage;
                dirty = true;
            }
            else {
                // Passwords are tried in a fixed order: current, secondary, a fixed legacy value,
                // then empty. If none opens the store, activeStore keeps whatever value it had
                // before.
                ConfigStorage configStorage = new ConfigStorage(context);
                configStorage.open(this, currentPassword);
                if (configStorage.isAccessible()) {
                    activeStore = configStorage;
                }
                else if (tryPassword(secondaryPassword)) {
                    /* Was able to open configuration storage. */
                }
                else if (tryPassword("<legacy-config-password>")) {
                    /* Was able to open configuration storage. */
                } else if (tryPassword("")) {
                    /* Was able to open configuration storage. */
                }
            }
        }
    }

    private void initTempStorage() {
        tempStorage = new StringStore(context, "TempStorage");
        tempStorage.open(this, "<temp-storage-key>");

        // Settings are copied only when the temporary database did not exist yet, so existing
        // values are not overwritten here.
        if ((!tempStorage.databaseExists()) && activeStore != null) {
            /* Seed the new temporary storage from the active configuration. */
            saveDpcSettings();
        }
    }

    /**
     * Prepare configuration for use.
     */
    public void init()
    {
        // The first-run state must be read before markFirstRun creates the marker file further
        // down. Otherwise every launch would look like a repeat run.
        firstRun = isFirstRun(context);

        /* This must be called prior to any SQL cipher database operations. */
        SQLiteDatabase.loadLibs(context);
        loadConfiguration();

        // This runs after loadConfiguration because it seeds from activeStore. If activeStore is
        // still null, a new temporary storage starts empty.
        initTempStorage();

        startConfigService();

        LogDispatcher.init(context);

        // The marker is written only after setup has finished, so a launch that fails part-way is
        // treated as a first run again.
        if (firstRun ) {
            markFirstRun();
            firstRun = false;
        }

        ready = true;
    }


    /**
     * Sets the current password and reloads the configuration.
     *
     * @param newPassword
     */
    public void setPassword(String newPassword) {
        // Reloading with a new current password may change activeStore, or leave it as it was if
        // no password opens the store.
        currentPassword = newPassword;
        loadConfiguration();
    }

    public boolean isLive() {
        // When the active store is missing or locked, this and the getters below read the copies
        // made by saveDpcSettings from tempStorage. If tempStorage is null, they throw.
        if (activeStore == null || (!activeStore.isAccessible())) {
            // The sense is inverted: live means test mode is off.
            return !tempStorage.getBoolean("dpcTestMode");
        }
        return !activeStore.getConfig().getGeneral().getDataPolicy().isDataTracking();
    }
    public  boolean isDpcExpEnabled() {
        if (activeStore == null || (!activeStore.isAccessible())) {
            return tempStorage.getBoolean("dpcExpEnabled");
        }
        return activeStore.getConfig().getGeneral().isDxEnabled();
    }

    /**
     * Called when no stored configuration could be read and the bundled default takes its place:
     * the keys stored under the earlier configuration ("mstrKeys") no longer belong to it.
     */
    public void resetDefaults() {
        MstrApplication.getInstance().getOfflineController().clearStorage("mstrKeys");
    }

    /*
        Reset Config storage, create new store if it doesn't exist, and set it to
        active store.
     */
    public void resetStore() {
        /* Remove old database file if it exists. */
        ConfigAdapter store = getStore();
        // getStore returns null until init has finished. In that case the file path comes from a
        // fresh store opened with the default password.
        if (store == null) {
            store = new ConfigStorage(context);
            store.open(this, defaultPassword);
        }
        // The old file is deleted before the new store is created, so the new store starts from an
        // empty database.
        if (store.databaseExists()) {
            File dbFile = new File(store.getPath());
            FileUtils.deleteFile(dbFile);
        }

        /* Create a new store, and make it active. */
        ConfigStorage newStore = new ConfigStorage(context);
        newStore.open(this, defaultPassword);
        newStore.saveConfig();
        activeStore = newStore;
    }

    /**
     * Copies the DPC settings of the active configuration into temporary storage.
     */
    public void saveDpcSettings() {
        if (activeStore == null) return;
        final ProjectConfig config = activeStore.getConfig();
        if(config==null) return;
        Preferences preferences = config.getGeneral();
        int maxAttempts = preferences.getMaxTilePages();
        long failureDelay = preferences.getDownloadDelay();
        int timeout = config.getPollInterval();
        boolean dpcTestMode = preferences.getDataPolicy().isDataTracking();
        boolean dpcExpEnabled = preferences.isDxEnabled();
        int dpcExpiryDays = preferences.getDisplayTimeout();
        int dpcNonReuseLimit = preferences.getDataRefreshPeriod();

        // Every value is stored as a string. Booleans become "true" or "false", and the getters
        // parse them back by key.
        tempStorage.putString("dpcMaxAttempts", String.valueOf(maxAttempts));
        tempStorage.putString("dpcFailureDelay", String.valueOf(failureDelay));
        tempStorage.putString("networkTimeout", String.valueOf(timeout));
        tempStorage.putString("configID", config.getCid());
        tempStorage.putString("dpcTestMode", String.valueOf(dpcTestMode));
        tempStorage.putString("dpcExpEnabled", String.valueOf(dpcExpEnabled));
        tempStorage.putString("dpcExpiryDays", String.valueOf(dpcExpiryDays));
        tempStorage.putString("dpcNonReuseLimit", String.valueOf(dpcNonReuseLimit));
    }


    /**
     * The salt is stored as a temporary option in the TempStorage database.
     *
     * @param salt
     */
    public void setSalt(byte[] salt) {
        final String value = Base64.encodeToString(salt, Base64.DEFAULT);
        tempStorage.putString("salt", value);
    }



    /**
     * Sets the failure count temporary property.
     *
     * @param count
     * @return
     */
    public boolean setFailureCount(long count) {
        // This always returns true, even when nothing was stored.
        if (tempStorage != null) {
            tempStorage.putString("dpcFailureCount", String.valueOf(count));
        }
        else {
            Log.e(logTag,"Failure to set DPCFailureCount");
        }
        return true;
    }

    /**
     * Set DPC failure timestamp
     *
     * @param ts
     * @return
     */
    public boolean setFailureTimestamp(long ts) {
        if (tempStorage != null) {
            tempStorage.putString("dpcFailureTS", String.valueOf(ts));
        }
        else {
            Log.e(logTag,"Failure to set DPCFailureTimestamp");
        }
        return true;
    }

    /**
     * Set DPC Last Set Timestamp value
     *
     * @param ts
     * @return
     */
    public boolean setLastSetTimestamp(long ts) {

        boolean success = false;

        if (activeStore != null && activeStore.isAccessible()) {
            success = activeStore.setDpcLastSetTs(ts);
        }
        else {
            Log.e(logTag,"Failure to set DPCLastSetTimestamp");
        }
        return success;
    }


    /**
     * Sets the active configuration store.
     *
     * @param handle
     */
    public void setStore(ConfigAdapter handle) {
        activeStore = handle;
    }

    /**
     * Set the previously selected DPCs.
     *
     * @param previousDpcs
     * @return
     */
    public boolean setPreviousDpcs(String previousDpcs) {
        if (activeStore != null && activeStore.isAccessible()) {
            return activeStore.setPreviousDpcs(previousDpcs);
        }
        else {
            Log.e(logTag,"Failure to set PreviousDPCs");
            return false;
        }
    }

    /**
     * Set the current password, save pending changes and rekey the active store.
     *
     * @param password
     */
    public void changePassword(String password) {
        // The new password is set before commitPending. Any migration it triggers then opens the
        // new store with this password, and the active store is rekeyed afterwards.
        currentPassword = password;
        commitPending();
        // If activeStore is null, this throws.
        activeStore.setKey(password);
    }

    /**
     * Moves the active configuration into a new encrypted store opened with the
     * current password, and makes that store active.
     */
    public void migrateStore() {
        final ConfigStorage store = new ConfigStorage(context);
        store.open(this, currentPassword);

        // A store with an existing database file is exported and the result is closed. Otherwise
        // the in-memory configuration is saved directly. In both cases the change is no longer
        // pending.
        if(activeStore.databaseExists()) {
            store.exportTo(activeStore, currentPassword);
            store.openDatabase().closeDatabase();
        } else {
            store.saveConfig(activeStore);
        }
        setStore(store);
        dirty = false;
    }

    /**
     * Saves pending configuration changes.
     *
     * @return true if changes were saved
     */
    public boolean commitPending() {
        boolean committed = false;
        // Nothing happens unless loadConfiguration marked the configuration dirty, which occurs on
        // first run or when a plain store was found.
        if (dirty) {
            migrateStore();
            committed = true;
        }
        return committed;
    }


    /**
     * Get the network timeout.
     *
     * @return
     */
    public int getNetworkTimeout() {
        if (activeStore == null || (!activeStore.isAccessible())) {
            return tempStorage.getInt("networkTimeout");
        }
        else {
            return activeStore.getTimeoutSeconds();
        }
    }

    /**
     * The salt for the application is kept in temporary storage.
     *
     * @return
     */
    public byte[] getSalt() {
        byte[] bytes = null;

        String value = tempStorage.getString("salt");
        if (value != null) {
            bytes = Base64.decode(value, Base64.DEFAULT);
        }
        return bytes;
    }

    /**
     * Get the maximum number of DPC attempts.
     *
     * @return
     */
    public int getMaxAttempts() {
        if (activeStore == null || !activeStore.isAccessible()) {
            return tempStorage.getInt("dpcMaxAttempts");
        }
        else {
            return activeStore.getMaxAttempts();
        }
    }

    /**
     * Get DPC delay in milliseconds.
     *
     * @return
     */
    public long getFailureDelayMillis() {      /* Stored in seconds; converted here to milliseconds. */
        if (activeStore == null || !activeStore.isAccessible()) {
            // For example, a stored 30 returns 30000. The multiplication is done in long, since
            // getLong returns long.
            return 1000 * tempStorage.getLong("dpcFailureDelay");
        }
        else {
            return activeStore.getConfig().getGeneral().getDownloadDelay() * 1000L;
        }
    }

    /**
     * Get the number of times the DPC as been attempted.
     *
     * @return
     */
    public long getFailureCount() {
        return tempStorage.getLong("dpcFailureCount");
    }

    /**
     * Get the DPC failure timestamp.
     *
     * @return
     */
    public long getFailureTimestamp() {
        return tempStorage.getLong("dpcFailureTS");
    }

    /**
     * Get DPC Last Set Timestamp.
     *
     * @return
     */
    public long getLastSetTimestamp() {
        // Returns 0 when no store is open, the same as a store that was never set.
        if (activeStore != null && activeStore.isAccessible())
            return activeStore.getDpcLastSetTs();
        else return 0L;
    }

    public String getConfigId() {
        if (activeStore == null || (!activeStore.isAccessible()) ) {
            return tempStorage.getString("configID");
        }
        else {
            return activeStore.getConfig().getCid();
        }
    }

    public int getExpiryDays() {
        if (activeStore == null || (!activeStore.isAccessible())) {
            return tempStorage.getInt("dpcExpiryDays");
        }
        else {
            return activeStore.getMaxPreviousDpcs();
        }
    }
    public  int getNonReuseLimit() {
        if (activeStore == null || (!activeStore.isAccessible())) {
            return tempStorage.getInt("dpcNonReuseLimit");
        }
        else {
            return activeStore.getMaxVersions();
        }
    }


    /**
     * Get the currently set store.
     *
     * @return
     */
    public ConfigAdapter getStore() {
        // Returns null until init has set ready, even if a store was already assigned.
        return ready ? activeStore : null;
    }

    /**
     * Returns the set of DPCs possibly used.
     *
     * @return
     */
    public  String getStorePath() {
        return activeStore != null && activeStore.isAccessible() ? activeStore.getPreviousDpcs() : null;
    }

    public KeyValueManager getConfigService() {
        return ready ? configService : null;
    }
}
