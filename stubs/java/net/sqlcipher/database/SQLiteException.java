/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher): its native library
 * is built for Android and can't load on the JVM under Robolectric. Same package and called
 * members only; the store runs over Android's own SQLite, see SQLiteDatabase.
 */
package net.sqlcipher.database;

/** An SQLite error, or a wrong key ("file is not a database"). */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String error) {
        super(error);
    }

    static SQLiteException wrap(android.database.SQLException e) {
        if (e instanceof SQLiteException) return (SQLiteException) e;
        SQLiteException ex = new SQLiteException(e.getMessage());
        ex.initCause(e);
        return ex;
    }
}
