/*
 * Stand-in for SQLCipher for Android's hook interface (see SQLiteException for why).
 */
package net.sqlcipher.database;

/** Called around the keying of a database that SQLiteOpenHelper opens. */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
