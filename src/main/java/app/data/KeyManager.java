/*
 * Holds application AES keys as named blobs inside a password-protected store. The store's
 * password is either the default DPC read from CredentialStore or one the caller supplies, and
 * PBKDF2 turns it into a raw key using a salt shared by the whole process. A caller first picks a
 * store with selectStorage or openStorage. initialize then sets the store's password and saves the
 * user's DataPolicy bytes under pCodeReqs, while openStorage checks the password and restores that
 * policy. getOrCreateKey loads a key by name, generates and saves one on request, and sets up a
 * fresh store on demand.
 */
package app.data;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.CredentialStore;

import app.config.BlobStore;
import app.config2.DataPolicy;
import app.logging.AppLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.Random;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class KeyManager {
    /**
     * Set by loadDpcs from the first DEFAULT_DPC credential, and static so every instance shares
     * it; orDefault uses it whenever a password is null.
     */
    public static String defaultDpc;
    private static String fallbackDpc; // backwards-compatible replacment for obsolete default DPC

    /**
     * Null until selectStorage or openStorage runs. While it is null, initialize returns false and
     * getOrCreateKey throws KeyStorageException.
     */
    private KeyStorage keyStorage;

    private MstrApplication app;
    /**
     * The user's DataPolicy. initialize saves it as the pCodeReqs blob, openStorage rebuilds it
     * from that blob, and resetStorage clears it.
     */
    private DataPolicy session;

    public KeyManager(MstrApplication app) {
        CredentialStore.getKeyGenerator(128);
        this.app = app;
        // Loads the DPC strings right away so orDefault has a default before any store is opened.
        loadDpcs();
    }

    public boolean hasStoredKey(String pw) {
        // return true if any of the avaiable storages has key
        for (StorageType st : StorageType.values()) {
            // createStorage takes pw as the store name. When the new store has no key set,
            // isLocked reports whether its database already exists.
            KeyStorage s = createStorage(st, pw);
            if (s.isLocked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initialize storage.
     *
     * @param defaultPassword the default password to use when opening the key storage...or {@code null} for the built in default
     * @return true if the key storage is ready for use, false otherwise
     */
    public boolean initialize(String defaultPassword) {

        // A store must already be chosen by selectStorage or openStorage.
        if (keyStorage == null)
            return false;

        // A null password becomes the default DPC. If the store has no key yet, storeValue deletes
        // its database file and reopens it under the derived key, which starts a fresh store. If
        // it already has a key, the store is re-keyed instead.
        keyStorage.storeValue(orDefault(defaultPassword));

        session = app.getUserSettings();
        // With no DataPolicy nothing is saved, and readiness depends only on the key just set.
        if (session == null) {
            return keyStorage.hasKey();
        }
        byte[] data = session.toBytes();
        // The policy bytes are stored like any other key, under the name pCodeReqs, so openStorage
        // can read them back.
        SecretKeySpec spec = new SecretKeySpec(data, "AES");
        // With SqlCipherKeyStorage, storeKey and isSupported both return true, so this succeeds
        // whenever putBlob returns normally.
        if (!saveKey("pCodeReqs", spec)) {
            resetStorage();
        }

        return keyStorage.hasKey();
    }

    /**
     * The type is not consulted: every store is a SqlCipherKeyStorage, and pw becomes its name.
     */
    private KeyStorage createStorage(StorageType type, String pw) {
        KeyStorage storage = new SqlCipherKeyStorage(app, pw);
        return storage;
    }

    public void clearStorage(String name) {
        for (StorageType type : StorageType.values()) {
            // Deletes the database file for that name and leaves the selected keyStorage
            // untouched.
            createStorage(type, name).deleteStorage();
        }
    }

    public String getDbAliasHex() {
        // hex-encoded dbAlias key, created when missing
        Key k = getOrCreateKey("dbAlias", true, 256);
        byte[] b = k.getEncoded();

        StringBuilder sb = new StringBuilder();
        sb.append('x').append('"');
        sb.append(Hex.encodeHex(b)); // This will hex encode the byte array as bytes and append the hex characters
        sb.append('"');

        return sb.toString();
    }

    public String encodeKeyName(String keyName) {
        // Runs the full PBKDF2 derivation on keyName on every call and returns its quoted hex
        // form.
        return keyStorage.toStorageName(keyName);
    }

    private boolean saveKey(String keyName, SecretKey key) {
        boolean keyStored = keyStorage.storeKey(keyName, key);

        return keyStored && keyStorage.isSupported();
    }

    public Key getKey(String keyName, boolean create) {
        // Keys created through this method are 128 bits.
        return getOrCreateKey(keyName, create, 128);
    }

    public Key getOrCreateKey(String keyName, boolean create, int length) {
        // An unkeyed store is set up here only when canUseStorage holds. On an unkeyed
        // SqlCipherKeyStorage, isLocked is databaseExists, so this happens only when no database
        // file exists yet and the policy allows it. An existing file that has not been opened
        // makes this throw.
        if (!isStorageLoaded()) {
            if (!canUseStorage()) {
                throw new KeyStorageException("Keystore is not loaded so keys cannot be retrieved");
            }
            // Uses the default DPC as the password.
            initialize(null);
        }

        long start = System.currentTimeMillis();
        Key key = keyStorage.loadKey(keyName);
        boolean newKey = false;
        // A missing key with create false falls through and returns null, so callers must check.
        if (key == null && create) {
            KeyGenerator keyGen = CredentialStore.getKeyGenerator(length);
            if (keyGen == null) {
                // No generator for this length means no key, and this is reported as null rather
                // than as an exception.
                return null;
            }

            key = keyGen.generateKey();
            newKey = true;

            // A generated key must be saved before it is returned; otherwise the next call would
            // generate a different key under the same name.
            if (!saveKey(keyName, (SecretKey) key)) {
                throw new RuntimeException("Unable to save new key to keystore");
            }
        }
        long end = System.currentTimeMillis();
        // Logs the elapsed milliseconds, including generation time when a key was made.
        Log.d("MSTR Android", "PERFORMANCE getKey " + keyName + (newKey ? " (new)" : "") + ": " + (end - start));

        return key;
    }

    public byte[] getKeyBytes(String keyName, boolean create) {
        Key k = getKey(keyName, create);
        // Null when no key exists and create is false, or when no generator was available.
        return k == null ? null : k.getEncoded();
    }

    public DataPolicy getSession() {
        return session;
    }

    static String getFallbackDpc() {
        return fallbackDpc;
    }

    public void loadDpcs() {
        // load the default DPC and, if present, the legacy one
        if (app != null && app.getAppContext() != null) {
            // Expects at least one DEFAULT_DPC credential. A second one, if present, becomes the
            // fallback that tryPasswords uses. Without an app or context this step is skipped and
            // the previous static values stay.
            List<String> creds = CredentialStore.getCredentials(app.getAppContext(), "DEFAULT_DPC");
            defaultDpc = creds.get(0);
            fallbackDpc = (creds.size() > 1) ? creds.get(1) : null;
        }
    }

    public boolean isReady() {
        // True when a keyed store is loaded, or when getOrCreateKey could set one up by itself.
        return isStorageLoaded() || canUseStorage();
    }

    /**
     * @return true if a storage is set, the policy permits it and {@link #isStorageValid()} is false
     */
    boolean canUseStorage() {
        DataPolicy policy = app.getUserSettings();
        // The order of these checks matters: keyStorage is tested for null before isStorageValid,
        // which would throw on null.
        return ((policy == null || policy.isDataTracking()) && keyStorage != null && !isStorageValid());
    }

    public boolean isStorageLoaded() {
        return keyStorage != null && keyStorage.hasKey();
    }

    public boolean isStorageValid() {
        if (keyStorage == null) {
            throw new KeyStorageException("KeyStorage is not established. Use #setParameters before calling this");
        }
        // Returns isLocked: true when the store's database exists but was not opened, or when its
        // key does not open it.
        return keyStorage.isLocked();
    }

    public boolean openStorage(StorageType storageType, String uid, String storagePw) throws IOException {
        // The current store is reused only when both its type and its name match, so a change of
        // user creates a new store object.
        selectStorage(storageType, uid);

        boolean success;
        try {
            // The password is hashed into a storage name before the open. Null means the default
            // DPC, which also lets tryPasswords try the fallback passwords.
            success = keyStorage.verifyPassword(orDefault(storagePw));
        } catch (FileNotFoundException fileExp) {
            // A missing file is logged and treated as a failed open, while any other I/O error
            // resets the store and is rethrown.
            logException(fileExp);
            success = false;
        } catch (IOException exp) {
            resetStorage();
            throw exp;
        }
        if (success) {
            // A correct password still fails unless the pCodeReqs policy blob is present, because
            // the session is rebuilt from it.
            Key prefKey = keyStorage.loadKey("pCodeReqs");
            if (prefKey != null) {
                session = new DataPolicy(prefKey.getEncoded());
                return keyStorage.hasKey();
            } else {
                resetStorage();
                return false;
            }
        } else {
            resetStorage();
            return false;
        }
    }

    static void logError(Exception exp) { logException(exp); }
    private static String orDefault(String pw) { return pw == null ? defaultDpc : pw; }
    private static void logException(Exception exp) { Log.e("MSTR Android", exp.toString(), exp); }

    public void selectStorage(StorageType storageType, String uid) {
        if (keyStorage == null || keyStorage.getType() != storageType || !keyStorage.name.equals(uid)) { // storage type or user changed
            keyStorage = createStorage(storageType, uid);
        }
    }

    public void resetStorage() {
        if (keyStorage != null) {
            // Closes the database and drops its helper, but the file and the keyStorage object
            // stay, so selectStorage with the same name reuses the object.
            keyStorage.clearKeyStorage();
        }
        session = null;
    }

    public enum StorageType {
        /**
         * The only storage type.
         */
        SQLCIPHER,
    }

    /**
     * The operations a key store backend supplies, plus the name and context set when it is built.
     */
    abstract static class KeyStorage {
        protected String name;
        protected Context context;

        protected KeyStorage(Context context, String payload) {
            // A null or empty payload leaves name null.
            if (payload != null && !payload.equals("")) {
                name = payload;
            }
            this.context = context;
        }

        protected abstract StorageType getType();
        protected abstract boolean verifyPassword(String password) throws IOException;
        protected abstract boolean storeKey(String keyNameToStore, Key value);
        protected abstract Key loadKey(String keyName);
        protected abstract void clearKeyStorage();
        protected abstract boolean storeValue(String value);
        protected abstract boolean deleteStorage();
        protected abstract boolean isLocked();
        protected abstract String toStorageName(String value);
        protected abstract boolean hasKey();
        protected abstract boolean isSupported();

        /**
         * Close failures are logged, not thrown, so a finally block can call this without hiding
         * an earlier exception.
         */
        protected static void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    logError(ignored);
                }
            }
        }
    }

    public static final class KeyStorageException extends RuntimeException {

        /**
         * The private constructor means only KeyManager code creates this unchecked exception.
         */
        private KeyStorageException(String message) {
            super(message);
        }
    }


    private static class SqlCipherKeyStorage extends KeyStorage {

        /**
         * The backing blob database, opened under the store's name.
         */
        private BlobStore storage;
        private MstrApplication application;

        /**
         * Index 1 is the PBKDF2 iteration count, index 2 the derived key length in bits and index
         * 3 the salt length in bytes. Index 0 is read past in the salt file header.
         */
        private static final int[] KDF_PARAMS = { 1, 4000, 256, 20 }; // PBKDF2: 4000 * SHA1

        /**
         * Four 32-bit ints make a 16-byte header.
         */
        private static final int HEADER_SIZE = KDF_PARAMS.length * Integer.SIZE / 8;

        /**
         * The salt, iteration count and key length are static, so every store in the process
         * shares them and they are loaded once. saltLock guards that one-time load.
         */
        private static byte[] salt;
        private static int iterations = KDF_PARAMS[1];
        private static int keyLength = KDF_PARAMS[2];
        private static int[] saltLock = new int[0];

        /**
         * PBKDF2 with HMAC-SHA1 over the password and the shared salt; the default 4000 iterations
         * and 256 bits give 32 bytes. A null or empty password, a bad spec or a missing algorithm
         * all return an empty array, which toStorageName turns into x"".
         */
        protected byte[] deriveKey(String password){
            byte[] key = new byte[0];

            if (password == null || password.length() <= 0)
                return key;

            try {
                // The salt must exist before the spec is built, because the spec takes the salt
                // array.
                loadOrCreateSalt();
                SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLength);

                long start = System.currentTimeMillis();
                SecretKey secretKey = skf.generateSecret(spec);
                key = secretKey.getEncoded();
                long end = System.currentTimeMillis();

                Log.d("MSTR Android", "PERFORMANCE getHash took " + (end - start) + "ms to generate the PBE key");
            } catch (InvalidKeySpecException e) {
                Log.e("MSTR Android", "", e);
            } catch (NoSuchAlgorithmException e) {
                Log.e("MSTR Android", "PBKDF2WithHmacSHA1 does not exist", e);
            }

            return key;
        }

        private void loadOrCreateSalt() {
            synchronized (saltLock) {
                // Once the salt is loaded, later calls return at once.
                if (salt != null) {
                    return;
                }

                // A salt file takes priority and is moved into project storage. Otherwise the
                // project salt is used, and only when that is absent is a new random 20-byte salt
                // made and saved.
                File saltFile = application.getFileStreamPath("12345");
                if (saltFile != null &&
                        saltFile.exists()) {
                    readSaltFile();
                } else if ((salt = application.getProjectManager().getSalt()) == null) {
                    int saltLength = KDF_PARAMS[3];
                    salt = new byte[saltLength];
                    Random random = new SecureRandom();
                    random.nextBytes(salt);
                    application.getProjectManager().setSalt(salt);
                }
            }
        }

        private void readSaltFile() {
            InputStream input = null;
            // Header layout: four big-endian ints (an unused field, iterations, key length, salt
            // length), followed by the salt bytes.
            ByteBuffer settings = ByteBuffer.allocate(HEADER_SIZE);
            try {
                input = application.openFileInput("12345");
                input.read(settings.array());
                // The first header int is skipped.
                settings.getInt();
                iterations = settings.getInt();
                keyLength = settings.getInt();
                int length = settings.getInt();

                salt = new byte[length];
                input.read(salt);
                // Project storage gets the salt so later runs still find it after the file is
                // deleted.
                application.getProjectManager().setSalt(salt);
                // After migration into project storage the file is deleted when its parameters
                // match the defaults; otherwise it is kept so they are read again on later runs.
                if (iterations == KDF_PARAMS[1] && keyLength == KDF_PARAMS[2]) {
                    application.deleteFile("12345");
                }
            } catch (IOException e) {
                logError(e);
            } finally {
                closeQuietly(input);
            }
        }

        private SqlCipherKeyStorage(MstrApplication app, String name) {

            super(app, name);
            application = app;
            storage = new BlobStore(app, name);
        }

        @Override
        protected StorageType getType() { return StorageType.SQLCIPHER; }

        @Override
        protected boolean verifyPassword(String password) throws IOException {
            // Compares derived storage names, not raw passwords.
            return tryPasswords(toStorageName(password));
        }

        /**
         * Takes an already derived storage name. Only when that open fails and the name equals the
         * default DPC's derived name are the fallback DPC and then a fixed legacy string tried. A
         * store opened with either of them is re-keyed to the default DPC. Each toStorageName call
         * here runs the full PBKDF2 derivation.
         */
        private boolean tryPasswords(String password){

            storage.open(application.getProjectManager(), password);
            boolean p1Succeeds = storage.isAccessible();
            final String storeP = toStorageName(defaultDpc);

            AppLog.info("p1 succeed: " + p1Succeeds + ", " + "it's defaultDpcP: " + storeP.equals(password));
            // check also with legacy passwords
            if (!p1Succeeds && storeP.equals(password)) {
                boolean p2Succeeds, p3Succeeds;

                if (KeyManager.getFallbackDpc() != null) { // if deployment has a legacy default DPC
                    storage.open(application.getProjectManager(), toStorageName(KeyManager.getFallbackDpc()));
                    p2Succeeds = storage.isAccessible();
                    AppLog.info("p2 succeed: " + p2Succeeds);

                    if (p2Succeeds) {
                        storeValue(defaultDpc); // re-key with the default DPC
                        return true;
                    }
                }
                storage.open(application.getProjectManager(), toStorageName("LEGACY_PASSWORD_PLACEHOLDER"));
                p3Succeeds = storage.isAccessible();
                AppLog.info("p3 succeed: " + p3Succeeds);

                if (p3Succeeds) {
                    storeValue(defaultDpc); // re-key with the default DPC
                    return true;
                }
            }
            // A caller-supplied password gets no fallbacks, so its first result stands.
            return p1Succeeds;
        }

        @Override
        protected boolean storeValue(String s) {
            // When a key is set, the store is re-keyed in place. Otherwise the existing file is
            // deleted and a new store is opened under this key, which loses any stored blobs.
            // Always returns true.
            String keyName = toStorageName(s);
            if (hasKey()) {
                storage.setKey(keyName);
            } else {
                deleteStorage();
                storage.open(application.getProjectManager(), keyName);
            }
            return true;
        }

        @Override
        protected boolean deleteStorage() {
            String file = storage.getPath();
            File f = new File(file);
            // False when the file could not be deleted, which includes the case where it does not
            // exist.
            return f.delete();
        }

        @Override
        protected String toStorageName(String value) {
            // A 32-byte derived key becomes x"…" with 64 hex digits between the quotes.
            StringBuilder str = new StringBuilder();
            byte[] b = deriveKey(value);
            str.append('x').append('"');
            str.append(Hex.encodeHex(b)); // This will hex encode the byte array as bytes and append the hex characters
            str.append('"');
            return str.toString();
        }

        @Override
        protected boolean isLocked() {
            // Not yet opened: the keyed file exists. Opened: its key does not open the file.
            return storage.getKey() == null ? storage.databaseExists() : !storage.isAccessible();
        }

        @Override
        protected boolean hasKey() { return storage.getKey() != null; }

        @Override
        protected boolean isSupported() { return true; }

        @Override
        protected boolean storeKey(String keyNameToStore, Key value) {
            // Only the encoded bytes are kept, and loadKey labels them AES when it reads them
            // back.
            storage.putBlob(keyNameToStore, value.getEncoded());
            return true;
        }

        @Override
        protected Key loadKey(String keyName) {
            byte[] data = storage.getBlob(keyName);
            // Null when no blob has that name.
            return data == null ? null : new SecretKeySpec(data, "AES");
        }

        @Override
        protected void clearKeyStorage() {
            // The open database is closed first, and only then is its helper dropped.
            storage.closeDatabase();
            storage.clearHelper();
        }
    }

}
