/*
 * Two jobs share this class. For authentication flags, getFlags ORs session-level bits from the
 * project with server-level bits from its ServerConfig, and the has*Flags helpers test that mask
 * by bit groups. For key storage, getCredentials returns a per-name Base64 AES key, preferring
 * EncryptedSharedPreferences and moving or creating the value from the plain preferences file;
 * readCredential and writeCredential are the only access to either store. A stored value in the
 * old format is replaced by a fresh key and returned second, so callers can still use it. The save
 * methods update the active credentials and persist the config.
 */
package com.ralrerix.android.network;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.config.ConfigAdapter;
import app.config2.Credentials;
import app.config2.JsonStringMap;
import app.config2.Project;
import app.config2.ServerConfig;
import app.config2.ServiceConfigWithProvider;
import app.logging.AppLog;

import com.ralrerix.android.MstrApplication;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Stores keys in plain and encrypted shared preferences, and maps authentication settings and error codes to flags.
 */
public class CredentialStore {
    /**
     * Holds one AES KeyGenerator per key size, created on first request; every access holds this
     * map's lock.
     */
    private static final Map<Integer, KeyGenerator> generators = new HashMap<>();

    /**
     * Gets all authentication flags.
     * 
     * @param project The project
     * @return A mask of all flags
     */
    public static int getFlags(Project project) {
        int sessionFlags = getSessionFlags(project);
        int projectFlags = getProjectFlags(project.getServerConfig());

        // Example: a session revision of 1 gives 8, and a server with revision 0, auth mode above
        // 1 and an empty login gives 32, so the result is 8 | 32 = 40.
        return sessionFlags | projectFlags;
    }

    /**
     * Gets the session-level authentication flags.
     * 
     * @param project The project
     * @return The flags
     */
    private static int getSessionFlags(Project project) {
        // Must not be null, because it is unboxed below. The revision checks come first, so
        // revisions 1, 5 and 3 return their flag whatever the credentials hold.
        Long crInvType = project.getCrInvRevision();

        if (crInvType.longValue() == 1L) {
            return 8;
        }
        if (crInvType.longValue() == 5L) {
            return 65536;
        }
        if (crInvType.longValue() == 3L) {
            return 8192;
        }
        Credentials active = project.getActiveConfig();
        String login = active.getLogin();
        String pass = active.getPassword();
        int auth = active.getAuthMode();

        // Auth modes 2 and 64 never get 128. For any other mode, a null or empty login or a null
        // password gives 128; an empty password is accepted.
        if ((auth == 2) || (auth == 64)) {
        } else if ((login == null) || "".equals(login) || (pass == null)) {
            return 128;
        }
        return 0;
    }

    /**
     * Gets the server-level authentication flags.
     * 
     * @param config The server configuration
     * @return The flags
     */
    private static int getProjectFlags(ServerConfig config) {
        // Revision 1 gives 2 before the credentials are read. Otherwise only auth modes above 1
        // are checked, and a null or empty login or a null password gives 32.
        if (config.getCrInvRevision().longValue() == 1L) {
            return 2;
        }
        Credentials active = getProjectAuthInfo(config);
        String login = active.getLogin();
        String pass = active.getPassword();

        if ((active.getAuthMode() > 1) && ((login == null) || "".equals(login) || (pass == null))) {
            return 32;
        }
        return 0;
    }

    /**
     * Clears the stored value for the key in both the encrypted and the plain store.
     * 
     * @param context The context
     * @param key The preference name
     */
    public static void clearCredentials(Context context, String key) {
        AppLog.error("clear p to restore to default config");
        // Writing "" to both stores makes readCredential return "", so the next getCredentials
        // call treats the key as missing and creates a new one. A store that cannot be opened is
        // skipped, because writeCredential just returns false.
        writeCredential(context, key, "", true);
        writeCredential(context, key, "", false);
    }

    /**
     * The shared preferences that hold the keys.
     */
    public static class CredentialPrefs {
        /**
         * Fixed to true by the static initializer, so getCredentials always takes the encrypted
         * path and removeCredential always removes the plain copy.
         */
        static final boolean encryptionEnabled;

        static {
            encryptionEnabled = true;
        }

        public static SharedPreferences getEncryptedPrefs(Context context) {
            try {
                // Opens the encrypted preferences file using a master key from the Android
                // keystore. Any security or I/O failure yields null, which readCredential and
                // writeCredential treat as the store not being available.
                return EncryptedSharedPreferences.create("MSTREncryptedCredentialPref", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException | IOException ex) {
                return null;
            }
        }

        static SharedPreferences getPlainPrefs(Context context) {
            // Mode 0 is Context.MODE_PRIVATE.
            return context.getSharedPreferences("MSTRCredentialPref", 0);
        }

        /**
         * 128 bits gives 16 bytes, which NO_WRAP encodes as 24 Base64 characters ending in "==". A
         * generated key therefore never matches isValidKeyFormat. Returns "" when no AES generator
         * could be made.
         */
        static String generateBase64Key() {
            KeyGenerator keygen = getKeyGenerator(128);

            if (keygen == null) {
                return "";
            }
            SecretKey key = keygen.generateKey();
            byte[] bytes = key.getEncoded();

            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
    }

    private static void removeCredential(Context context, String key) {
        // Removes only the plain copy; it is called after the key has reached the encrypted store.
        if (CredentialPrefs.encryptionEnabled) {
            SharedPreferences prefs = CredentialPrefs.getPlainPrefs(context);

            prefs.edit().remove(key).apply();
        }
    }

    public static KeyGenerator getKeyGenerator(int size) {
        KeyGenerator generator;

        // A failed getInstance or init is logged and not cached, so this call returns null and the
        // next call tries again.
        synchronized (generators) {
            generator = generators.get(size);
            if (generator == null) {
                try {
                    generator = KeyGenerator.getInstance("AES");
                    generator.init(size);
                    generators.put(size, generator);
                } catch (Exception ex) {
                    Log.e("Creds", ex.toString(), ex);
                }
            }
        }
        return generator;
    }

    /**
     * Gets the session authentication information.
     * 
     * @param project The project
     * @param config The server configuration
     * @return The project's active credentials
     */
    public static Credentials getSessionAuthInfo(Project project, ServerConfig config) {
        // The config argument is not read; the result depends only on the project.
        return project.getActiveConfig();
    }

    /**
     * Gets the server authentication information.
     * 
     * @param config The server configuration
     * @return The server's active credentials
     */
    private static Credentials getProjectAuthInfo(ServerConfig config) {
        return config.getActiveWebServiceConfig();
    }

    /**
     * Returns the stored key for the given name and creates one if it is missing. A value in the old format is
     * replaced by a new key and returned after it. Uses the encrypted store when it is enabled.
     * 
     * @param context The context
     * @param key The preference name
     * @return The key, followed by the old value if there was one
     */
    public static List<String> getCredentials(Context context, String key) {
        if (CredentialPrefs.encryptionEnabled) {
            return getCredentialsSecure(context, key);
        }

        // Not secure, just a pass-through to a prefs file.
        String newK_ = readCredential(context, key, false);
        String oldK_ = null;

        // Example: a plain value of "ab1000000000000" is in the old format, so it becomes oldK_, a
        // new key is generated and stored, and the list is [new key, old value]. A stored
        // 24-character Base64 key is returned alone.
        if (isValidKeyFormat(newK_)) {
            oldK_ = newK_;
        }
        // Always store a key if missing or in the old format.
        if (TextUtils.isEmpty(newK_) || (oldK_ != null)) {
            newK_ = CredentialPrefs.generateBase64Key();
            writeCredential(context, key, newK_, false);
        }
        if (!TextUtils.isEmpty(oldK_)) {
            return Arrays.asList(newK_, oldK_);
        }
        return Collections.singletonList(newK_);
    }

    /**
     * Reads the key from the encrypted store, moving or creating it there if needed.
     * 
     * @param context The context
     * @param key The preference name
     * @return The key, followed by the old value if there was one
     */
    private static List<String> getCredentialsSecure(Context context, String key) {
        // An existing encrypted value always wins, so any plain value still present is ignored
        // once it has been moved.
        String value = readCredential(context, key, true);

        // 1. Attempt to read the encrypted value
        if (!TextUtils.isEmpty(value)) {
            return Collections.singletonList(value);
        }

        // 2. Fall back to the plain value, and see if we need to generate a new one.
        String cleartext = readCredential(context, key, false);
        String oldKey = null;
        boolean generateNewKey = false;

        // Applies only when nothing plain is stored, the encrypted store fails to open, and its
        // raw file still has entries. Returning "" without writing leaves those entries for a
        // later call that can open the store.
        if (TextUtils.isEmpty(cleartext) && (CredentialPrefs.getEncryptedPrefs(context) == null)
                && !context.getSharedPreferences("MSTREncryptedCredentialPref", 0).getAll().isEmpty()) {
            // The encrypted store holds data but cannot be opened now: keep its key instead of replacing it.
            return Collections.singletonList("");
        }

        // A plain value that is already in the new format skips this block and is carried into the
        // encrypted store unchanged.
        if (isValidKeyFormat(cleartext) || TextUtils.isEmpty(cleartext)) {

            if (isValidKeyFormat(cleartext)) {
                oldKey = cleartext;
            }
            // Missing or old-format value: create a new key.
            cleartext = CredentialPrefs.generateBase64Key();
            generateNewKey = true;
        }

        // 3. Write the key to the encrypted store. If that fails, keep a newly generated key in the plain store.
        boolean succeeded = writeCredential(context, key, cleartext, true);

        // A moved plain value is already in the plain store, so only a newly generated key needs
        // to be written there when the encrypted write fails.
        if (!succeeded && generateNewKey) {
            writeCredential(context, key, cleartext, false);
        }

        // 4. If the secure store succeeded, remove the plain value.
        if (succeeded) {
            removeCredential(context, key);
        }
        if (!TextUtils.isEmpty(oldKey)) {
            return Arrays.asList(cleartext, oldKey);
        }
        return Collections.singletonList(cleartext);
    }

    /**
     * Checks whether any of the credential flags is set.
     * 
     * @param mask The flags, as returned by getFlags
     * @return True if any of them is set
     */
    public static boolean hasAnyFlag(int mask) {
        // Together the four masks cover 0xFFF, so any bit in the low twelve is enough. Example:
        // the getFlags values 8, 128, 32 and 2 all return true, while 8192 and 65536 return false.
        return hasSecureFlags(mask) || hasFlagsMask444(mask) || hasFlagsMask222(mask) || hasFlagsMask111(mask);
    }

    public static boolean hasFlagsMask444(int flags) {
        return (flags & 0x444) != 0;
    }

    public static boolean hasFlagsMask111(int flags) {
        return (flags & 0x111) != 0;
    }

    public static boolean hasFlagsMask222(int flags) {
        return (flags & 0x222) != 0;
    }

    public static boolean hasSecureFlags(int flags) {
        return (flags & 0x888) != 0;
    }

    /**
     * Checks for the error codes -2000001 and -2000004.
     * 
     * @param code The error code
     * @return True for one of these codes
     */
    public static boolean isRetryableError(long code) {
        return (-2000001 == code) || (-2000004 == code);
    }

    /**
     * Determines if an error code is one of the authentication error codes.
     * 
     * @param code The error code
     * @return True for an authentication error
     */
    public static boolean isAuthErrorCode(long code) {
        return (-2147216959 == code) || (-2147216965 == code) || (-2147213792 == code) || (-2147214578 == code) || (-2147205002 == code) ||
            -2147216960 == code || -2147216963 == code || -2147483648 == code || -2000005 == code;
    }

    /**
     * Checks whether the session credentials are missing a login or password.
     * 
     * @param project The project
     * @param config The server configuration
     * @return True if credentials are needed
     */
    public static boolean needsCredentialReset(Project project, ServerConfig config) {
        // Runs the same test as the credential part of getSessionFlags, without the revision
        // checks; auth modes 2 and 64 never need a reset.
        Credentials active = getSessionAuthInfo(project, config);
        String login = active.getLogin();
        String pass = active.getPassword();
        int auth = active.getAuthMode();

        if ((auth == 2) || (auth == 64)) {
        } else if ((login == null) || "".equals(login) || (pass == null)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a flag of 0x1B000 is set while none of 0x222 and 0x111 is.
     * 
     * @param mask The flags
     * @return True in that case
     */
    public static boolean hasOnlyOtherFlags(int mask) {
        // 0x1B000 covers 0x1000, 0x2000, 0x8000 and 0x10000. Example: 8192 (0x2000) alone returns
        // true, but 8192 | 2 returns false because 2 hits the 0x222 mask.
        return ((0x001B000 & mask) != 0) && (!hasFlagsMask222(mask) && !hasFlagsMask111(mask));
    }

    /**
     * Reads the stored value for the key from the encrypted or the plain store.
     * 
     * @param context The context
     * @param key The preference name
     * @param secure Whether to use the encrypted store
     * @return The value, or "" if none
     */
    private static String readCredential(Context context, String key, boolean secure) {
        SharedPreferences store;

        if (secure) {
            store = CredentialPrefs.getEncryptedPrefs(context);
        } else {
            store = CredentialPrefs.getPlainPrefs(context);
        }
        if (store == null) {
            // Store not available.
            return "";
        }
        return store.getString(key, "");
    }

    /**
     * Saves the session credentials (login, password and service provider values) and persists the config.
     * 
     * @param project The project
     * @param login The login
     * @param password The password
     * @param map Service provider values, stored by value and key
     */
    public static void saveSessionCredential(Project project, String login, String password, Map map) {
        ServiceConfigWithProvider config = project.getActiveConfig();

        config.setLogin(login);
        config.setPassword(password);

        // A null or empty map leaves the provider map untouched, and a provider map is created
        // only when there are values to add.
        if (map != null && map.size() > 0) {
            JsonStringMap spMap = config.getServiceProviderMap();

            if (spMap == null) {
                spMap = new JsonStringMap(new JSONObject());
                config.setServiceProviderMap(spMap);
            }
            for (Object entryObj : map.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;

                // Each entry's value is passed first and its key second; a key or value that is
                // not a String throws ClassCastException.
                spMap.putValue((String) entry.getValue(), (String) entry.getKey());
            }
        }

        // Sets the crInvalidated flag to false before persisting, so the saved config carries the
        // cleared flag.
        project.setCrInvalidated(Boolean.FALSE);

        ConfigAdapter projectManager = MstrApplication.getInstance().getProjectContext();

        // With no project context, nothing is persisted here.
        if (projectManager != null) {
            projectManager.persistCurrentConfig();
        }
    }

    /**
     * Saves the server credentials (login and password) and persists the config.
     * 
     * @param config The server configuration
     * @param login The login
     * @param password The password
     */
    public static void saveProjectCredential(ServerConfig config, String login, String password) {
        Credentials activeConfig = config.getActiveWebServiceConfig();

        activeConfig.setLogin(login);
        activeConfig.setPassword(password);

        config.setCrInvalidated(Boolean.FALSE);

        ConfigAdapter projectManager = MstrApplication.getInstance().getProjectContext();

        if (projectManager != null) {
            projectManager.persistCurrentConfig();
        }
    }

    /**
     * Writes the value for the key to the encrypted or the plain store.
     * 
     * @param context The context
     * @param key The preference name
     * @param value The value
     * @param secure Whether to use the encrypted store
     * @return False if the store is not available
     */
    static boolean writeCredential(Context context, String key, String value, boolean secure) {
        SharedPreferences store;

        if (secure) {
            store = CredentialPrefs.getEncryptedPrefs(context);
        } else {
            store = CredentialPrefs.getPlainPrefs(context);
        }
        if (store == null) {
            // Store not available.
            return false;
        }

        SharedPreferences.Editor editor = store.edit();

        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // true means the value can be read now, not that it is on disk.
        editor.apply();
        return true;
    }

    /**
     * Checks whether the value has the old key format, which gets replaced by a new key.
     * 
     * @param key The stored value
     * @return True for the old format
     */
    static boolean isValidKeyFormat(String key) {
        // The format is one to twenty letters or digits, then a nonzero digit, then twelve digits.
        // "ab1000000000000" matches; a 24-character Base64 key ending in "==" does not. Null
        // returns false.
        return (key != null) && key.matches("[A-Za-z0-9]{1,20}[1-9][0-9]{12}");
    }
}
