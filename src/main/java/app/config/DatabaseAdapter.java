/*
 * Base for SQLCipher-backed stores: a subclass supplies the table name, schema and a helper
 * through createHelper, and open builds that helper with a password. The nested EncryptedHelper
 * keeps one shared SQLiteDatabase and a count of open users. Every openDatabase or getDatabase
 * must be paired with close, and only the last close actually shuts the file. setKey changes
 * encryption either by rekeying in place or by exporting into a temp file and swapping it in.
 * exportTo copies another adapter's contents into this adapter's file.
 */
package app.config;

import app.data.FileUtils;
import app.data.TaggedLog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 *
 A simple database adapter
 */
public abstract class DatabaseAdapter {

  protected Context context = null;
  /**
   * Set by open. closeDatabase, openDatabase and getKey tolerate null, while setKey and
   * isAccessible assume it is set.
   */
  protected EncryptedHelper helper = null;

  protected String databaseName;
  protected String tableName=null;
  protected String createSql;
  protected int version;
  protected DatabaseManager databaseManager;

  protected String cachedPath = null;


  public static class EncryptedHelper extends SQLiteOpenHelper {

    protected String tableName = "";
    protected String createSql = "";
    protected Context context = null;

    protected String password = null;
    protected SQLiteDatabase database = null;
    protected AtomicInteger openCount = new AtomicInteger(0);
    private final DatabaseKeyHandler dkh;

    protected EncryptedHelper(Context context, String databaseName, String tableName,
                              int versionNumber, String sql, String password, DatabaseKeyHandler dkh) {
      super(context, databaseName, null, versionNumber, dkh);
      this.dkh = dkh;
      this.dkh.migrateLegacyDatabase();
      this.context = context;
      this.tableName = tableName;
      this.createSql = sql;
      this.password = password;
    }

    static void applyKey(EncryptedHelper helper, String toPassword) {
      helper.rekey(toPassword);
    }

    private void rekey(String toPassword) {
      try {
        SQLiteDatabase db = this.openDatabase();
        TaggedLog.logWarning("MSTR DBAdapter", "PRAGMA rekey = '****'");
        // Quotes in the key are doubled, as the key is part of the SQL text.
        db.execSQL("PRAGMA rekey = '" + toPassword.replace("'", "''")+"'");
      } catch (SQLiteException sqe) {
        Log.d("MSTR DBAdapter", "SQLite Exception: " + sqe.getMessage());
        throw sqe;
      }
      finally {
        this.close();
      }
    }

    public void setPassword(String password) {
      this.password = password;
      dkh.setKey(password);
    }

    public String getPassword() {
      return this.password;
    }

    /**
     * Closes the underlying database only when the count reaches zero, so nested users do not
     * close it out from under each other; for example, two opens followed by one close leave it
     * open.
     */
    @Override
    public synchronized void close() {
      openCount.decrementAndGet();
      if (openCount.intValue() == 0) {
        super.close();
      }
    }

    public synchronized SQLiteDatabase getDatabase() {
      return openDatabase();
    }

    /**
     * The first opener fetches the writable database with the current password, which runs
     * onCreate or onUpgrade when needed, and caches it. Later openers get the cached instance
     * until the count drops back to zero.
     */
    public synchronized SQLiteDatabase openDatabase() {
      openCount.incrementAndGet();
      // Only the first user actually opens the database.
      if (openCount.intValue() == 1) {
        SQLiteDatabase db = this.getWritableDatabase(this.password);
        if (db != null) dkh.forceMigrate();
        this.database = db;
      }
      return this.database;
    }

    /**
     * Reports whether the database can be opened and read with the current password by counting
     * sqlite_master rows. Any SQLiteException yields false, and the open is still balanced by
     * close.
     */
    public boolean checkDatabase() {
      boolean db = true;
      try {
        SQLiteDatabase sqdb = this.getDatabase();
        TaggedLog.logWarning("MSTR DBAdapter", "SELECT count(*) FROM sqlite_master");
        SQLiteStatement statement = sqdb.compileStatement("SELECT count(*) FROM sqlite_master");
        statement.simpleQueryForLong();
      } catch (SQLiteException sqe) {
        Log.d("MSTR DBAdapter", "SQLite Exception: " + sqe.getMessage());
        db = false;
      }
      finally {
        this.close();
      }
      return db;
    }

    @Override
    public void onCreate(SQLiteDatabase sqdb) {
      if(!this.createSql.equals("")) {
        sqdb.execSQL(this.createSql);
      }
    }

    /**
     * Any version change drops the table and recreates it from the schema, so stored rows do not
     * survive.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqdb, int oldVersion, int newVersion) {
      TaggedLog.logVerbose("MSTR DBAdapter", "Upgrading database from version " + oldVersion + " to "
              + newVersion + ", which will destroy all old data");
      sqdb.execSQL("DROP TABLE IF EXISTS " + this.tableName);
      this.onCreate(sqdb);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {

    }
  }

  protected DatabaseAdapter(Context context, String databaseName, String tableName, int versionNumber, String sql) {
    this.context = context;
    this.databaseName = databaseName;
    this.tableName = tableName;
    this.version = versionNumber;
    this.createSql = sql;
  }

  /**
   * Copies all data into a sibling file "<name>-temp", encrypted with the password or plain when
   * it is empty, then swaps that file in over the original. The helper's open count is raised here
   * and lowered again once the export is detached.
   */
  protected void migrate(boolean encryptToDb, String password) {
    SQLiteDatabase db = this.helper.openDatabase();

    String name = databaseName + "-temp";
    String path = getDirectory() + name;

    String alias = encryptToDb ? "encrypted":"plaintext";
    // Attach db file to sqlcipher database
    db.rawExecSQL("ATTACH DATABASE '" + path + "' AS "+alias+" KEY '" + password.replace("'", "''") + "';");
    // Cipher export existing db contents to the attached database.
    db.rawExecSQL("SELECT sqlcipher_export('"+ alias +"');");
    // Detach database
    db.rawExecSQL("DETACH DATABASE "+alias+";");
    // Closing before the file swap lets the count reach zero, which releases the original file
    // before it is deleted. This holds only if no other user still has it open.
    this.helper.close();
    // Now delete the original file and move the exported replacement to it.
    File origDb = new File(getPath());
    FileUtils.deleteFile(origDb);
    FileUtils.renameFile(new File(path), origDb);
  }


  /**
   * Picks the path from the current and new passwords. Going from empty to nonempty exports into a
   * new encrypted file, going from nonempty to empty exports to plaintext, and going between two
   * nonempty keys rekeys in place. For example, "" to "k1" takes migrate(true, "k1"). The helper's
   * password and key handler are updated only after the change succeeds, since a thrown exception
   * skips that step.
   */
  public void setKey(String toPassword) {
    if ("".equals(this.helper.getPassword())) {
      try {
        this.migrate(true, toPassword);
      } catch (SQLiteException ex) {
        Log.d("MSTR DBAdapter", "SQLite exception: " + ex.toString());
        throw ex;
      }
    } else {
      if (toPassword.equals("")) {
        this.migrate(false, toPassword);
      } else {
        EncryptedHelper.applyKey(this.helper, toPassword);
      }
    }
    this.helper.setPassword(toPassword);
  }

  public void clearHelper() {
    this.helper = null;
  }

  /**
   * Returns this for chaining. Each call lowers the open count once, so it should match one
   * earlier openDatabase.
   */
  public DatabaseAdapter closeDatabase() {
    if(this.helper != null) this.helper.close();
    return this;
  }

  /**
   * Check if this database exists on local storage
   * @return true if database exists, false otherwise
   */
  public boolean databaseExists() {
    File db = this.context.getDatabasePath(this.databaseName);
    return db.exists();
  }

  /**
   * Deletes this adapter's file, then exports the other adapter's contents into a fresh file at
   * that path, encrypted with password. It then deletes the other adapter's file. The other
   * adapter is closed in every case, balancing its openDatabase.
   */
  public void exportTo(DatabaseAdapter toAdapter, String password) throws SQLiteException {
    try {
      String path = getPath();
      FileUtils.deleteFile(new File(path));
      SQLiteDatabase db = toAdapter.helper.openDatabase();

      db.rawExecSQL("ATTACH DATABASE '" + path + "' AS encrypted KEY '" + password.replace("'", "''") + "';");
      db.rawExecSQL("SELECT sqlcipher_export('encrypted');");
      db.rawExecSQL("DETACH DATABASE encrypted;");

      File f = new File(toAdapter.getPath());
      FileUtils.deleteFile(f);
    }
    catch(SQLiteException ex) {
      Log.d("MSTR DBAdapter", "SQLite exception: " + ex.toString());
      throw ex;
    }
    finally {
      toAdapter.closeDatabase();
    }
  }

  /**
   * Strips the database name from its absolute path; for example, /x/databases/prefs-encrypted
   * gives /x/databases/. It uses the last occurrence of the name, in case the name also appears
   * earlier in the path.
   */
  public String getDirectory() {
    if(cachedPath == null) {
      File internalStorage = this.context.getDatabasePath(this.databaseName);
      String path = internalStorage.getAbsolutePath();
      cachedPath = path.substring(0, path.lastIndexOf(this.databaseName));
    }
    return cachedPath;
  }

  public String getPath() {
    return this.context.getDatabasePath(this.databaseName).getAbsolutePath();
  }

  public String getKey() {
    return this.helper != null ? this.helper.getPassword() : null;
  }

  public void open(DatabaseManager databaseManager, String password) {
    this.databaseManager = databaseManager;
    this.helper = this.createHelper(this.context,
            this.databaseName, this.tableName, this.version, this.createSql, password);
  }

  /**
   * Open connection. Opens connection and creates database if it doesn't exist.
   * @return Database adapter instance
   * @throws SQLiteException If the database cannot be opened.
    */
  public DatabaseAdapter openDatabase() throws SQLiteException {
    if(this.helper != null) this.helper.openDatabase();
    return this;
  }

  public boolean isAccessible() {
    return this.helper.checkDatabase();
  }

  /*
   * Implement this method to create a custom helper
   */
  protected abstract EncryptedHelper createHelper(Context context,
                                                  String databaseName, String tableName, int versionNumber,
                                                  String sql, String password);
}
