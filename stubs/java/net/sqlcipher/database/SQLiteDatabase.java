/*
 * Stand-in for SQLCipher for Android's database (net.zetetic:android-database-sqlcipher): its
 * native library is built for Android and can't load on the JVM under Robolectric. This one runs
 * over Android's own SQLite and does not encrypt, but it keeps SQLCipher's key rules: a keyed file
 * holds a salted hash of its key (table sqlcipher_standin_key), opening it with another key, or a
 * keyed file without one, or a plain file with a key, fails with "file is not a database".
 * PRAGMA key/rekey, ATTACH ... KEY, sqlcipher_export and DETACH work as in SQLCipher; the
 * cipher_* pragmas have nothing to tune here and are accepted as they are.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    /** Stands for SQLCipher's cursor factory; only null is passed. */
    public interface CursorFactory {
    }

    /**
     * This table sits in the file's schema beside the user's tables, so a query over sqlite_master
     * lists it, whereas SQLCipher keeps no key material in any table.
     */
    static final String KEY_TABLE = "sqlcipher_standin_key";
    /** Android's SQLite adds this table to every file it opens; it is no user data. */
    private static final String ANDROID_METADATA = "android_metadata";

    private static final Pattern PRAGMA_KEY =
            Pattern.compile("(?is)\\s*PRAGMA\\s+(re)?key\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*");
    private static final Pattern ATTACH =
            Pattern.compile("(?is)\\s*ATTACH\\s+DATABASE\\s+'((?:[^']|'')*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'((?:[^']|'')*)'\\s*;?\\s*");
    private static final Pattern EXPORT =
            Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CIPHER_PRAGMA = Pattern.compile("(?is)\\s*PRAGMA\\s+cipher_\\w+.*");

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The native libraries are what SQLCipher loads here; the stand-in has none. */
    public static synchronized void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        if (handleCipherSql(sql)) return;
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (android.database.SQLException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (android.database.SQLException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }

    /** PRAGMA key, PRAGMA rekey, ATTACH ... KEY, sqlcipher_export and the cipher_* pragmas. */
    private boolean handleCipherSql(String sql) {
        Matcher m = PRAGMA_KEY.matcher(sql);
        if (m.matches()) {
            String key = unquote(m.group(2));
            if (m.group(1) != null) {
                rekey("main", key);
            } else {
                checkKey("main", key);
            }
            return true;
        }
        m = ATTACH.matcher(sql);
        if (m.matches()) {
            String alias = m.group(2);
            try {
                db.execSQL("ATTACH DATABASE ? AS " + alias, new Object[] {unquote(m.group(1))});
            } catch (android.database.SQLException e) {
                throw SQLiteException.wrap(e);
            }
            try {
                checkKey(alias, unquote(m.group(3)));
            } catch (SQLiteException e) {
                db.execSQL("DETACH DATABASE " + alias);
                throw e;
            }
            return true;
        }
        m = EXPORT.matcher(sql);
        if (m.matches()) {
            export(m.group(1));
            return true;
        }
        return CIPHER_PRAGMA.matcher(sql).matches();
    }

    /**
     * Checks key against the schema's stored hash. A new, empty schema takes the key (none is
     * stored for an empty key, which leaves the file plain).
     */
    void checkKey(String schema, String key) {
        String stored = storedHash(schema);
        boolean empty = key == null || key.isEmpty();
        if (stored == null) {
            if (hasUserTables(schema)) {
                if (!empty) throw notADatabase();
                return;
            }
            if (!empty) storeHash(schema, key);
            return;
        }
        if (empty || !stored.equals(hash(key, stored.substring(0, stored.indexOf(':'))))) {
            throw notADatabase();
        }
    }

    private void rekey(String schema, String key) {
        if (storedHash(schema) == null) {
            // SQLCipher can't rekey a plain database; it needs ATTACH and sqlcipher_export.
            throw new SQLiteException("database is not encrypted");
        }
        db.execSQL("DELETE FROM " + schema + "." + KEY_TABLE);
        if (key != null && !key.isEmpty()) storeHash(schema, key);
        else db.execSQL("DROP TABLE " + schema + "." + KEY_TABLE);
    }

    /** Copies every table, its rows and the schema version of main into the attached schema. */
    private void export(String alias) {
        List<String[]> tables = new ArrayList<>();
        // Only tables are copied, so views, indexes and triggers are left behind, where
        // sqlcipher_export recreates them in the target.
        try (Cursor c = db.rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type='table' AND sql IS NOT NULL", null)) {
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (name.startsWith("sqlite_") || KEY_TABLE.equals(name) || ANDROID_METADATA.equals(name)) continue;
                tables.add(new String[] {name, c.getString(1)});
            }
        }
        try {
            for (String[] t : tables) {
                String create = t[1].replaceFirst("(?i)^\\s*CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?",
                        "CREATE TABLE $1" + alias + ".");
                db.execSQL(create);
                db.execSQL("INSERT INTO " + alias + "." + t[0] + " SELECT * FROM main." + t[0]);
            }
            db.execSQL("PRAGMA " + alias + ".user_version = " + db.getVersion());
        } catch (android.database.SQLException e) {
            throw SQLiteException.wrap(e);
        }
    }

    private String storedHash(String schema) {
        if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + schema
                + ".sqlite_master WHERE type='table' AND name=?", new String[] {KEY_TABLE}) == 0) {
            return null;
        }
        try (Cursor c = db.rawQuery("SELECT verifier FROM " + schema + "." + KEY_TABLE, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private boolean hasUserTables(String schema) {
        return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + schema
                + ".sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null) > 0;
    }

    private void storeHash(String schema, String key) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + schema + "." + KEY_TABLE + " (verifier TEXT)");
        db.execSQL("INSERT INTO " + schema + "." + KEY_TABLE + " (verifier) VALUES (?)",
                new Object[] {hash(key, toHex(salt))});
    }

    /**
     * A single salted SHA-256 pass only verifies the key, whereas SQLCipher derives its page key
     * with PBKDF2 and checks it against the file's encrypted pages.
     */
    private static String hash(String key, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            return salt + ":" + toHex(md.digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String unquote(String s) {
        return s.replace("''", "'");
    }

    private static SQLiteException notADatabase() {
        return new SQLiteException("file is not a database");
    }
}
