/*
 * Stand-in for SQLCipher for Android's open helper (see SQLiteDatabase for why and how): opens
 * the named file under the context's database directory, runs the hook around the key, checks
 * the key, then creates or upgrades by the schema version.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int version;
    private final SQLiteDatabaseHook hook;
    private SQLiteDatabase database;

    /**
     * The cursor factory argument is ignored in this stub, unlike SQLCipher for Android, which
     * uses it when opening the database.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version, SQLiteDatabaseHook hook) {
        this.context = context;
        this.name = name;
        this.version = version;
        this.hook = hook;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) return database;
        android.database.sqlite.SQLiteDatabase raw;
        try {
            File file = context.getDatabasePath(name);
            file.getParentFile().mkdirs();
            raw = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (android.database.SQLException e) {
            throw SQLiteException.wrap(e);
        }
        SQLiteDatabase db = new SQLiteDatabase(raw);
        try {
            if (hook != null) hook.preKey(db);
            db.checkKey("main", password);
            if (hook != null) hook.postKey(db);
            int current = db.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    if (current == 0) onCreate(db);
                    else onUpgrade(db, current, version);
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        database = db;
        return db;
    }

    /**
     * This stub always returns the writable database, unlike SQLCipher for Android, which falls
     * back to a read-only open when the writable open fails.
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) database.close();
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
