/*
 * Persists byte arrays under string keys in one two-column table of an encrypted SQLCipher
 * database. The adapter supplies the table schema and installs a BlobHelper as its helper. putBlob
 * and getBlob cast that helper and delegate to it. Each helper call opens the database, which
 * raises the helper's shared open count, and closes it again afterward, so the file stays open
 * only while some caller still holds it. open must have run first, because that is where the
 * helper field is set.
 */
package app.config;

import app.data.TaggedLog;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * BlobStore is a container for byte arrays, serialized objects, etc.
 */
public class BlobStore extends DatabaseAdapter {

	public BlobStore(Context context, String dbName) {
	  super(context, dbName, "keyvaluedata", 1,
              "create table if not exists keyvaluedata (key text primary key not null, value blob not null );");
	}

  @Override
  protected EncryptedHelper createHelper(Context context, String databaseName, String tableName, int versionNumber, String sql, String password) {
    return new BlobHelper(context, databaseName, tableName, versionNumber, sql, password);
  }

  public void putBlob(String key, byte[] data) {
		((BlobHelper)this.helper).put(key, data);
	}
	
	public byte[] getBlob(String key) {
		return ((BlobHelper)this.helper).get(key);
	}

  protected static class BlobHelper extends EncryptedHelper {
    BlobHelper(Context context, String databaseName, String tableName, int versionNumber, String sql, String password) {
      super(context, databaseName, tableName, versionNumber, sql, password, new DatabaseKeyHandler(context, databaseName, password));
    }

    private long insertRow(SQLiteDatabase db, String key, byte[] value) {
      SQLiteStatement ss = db.compileStatement("INSERT INTO "+this.tableName+"(key,value) VALUES (?,?)");
      ss.bindString(1, key);
      ss.bindBlob(2, value);
      TaggedLog.logWarning("MSTR KeyValueDB", ss.toString());
      return ss.executeInsert();
    }

    private boolean rowExists(SQLiteDatabase db, String key) {
      SQLiteStatement rowExists = db.compileStatement("SELECT COUNT(*) FROM " + this.tableName+" WHERE key=?");
      rowExists.bindString(1, key);
      return rowExists.simpleQueryForLong() > 0L;
    }

    private boolean updateRow(SQLiteDatabase db, String key, byte[] value) {
      SQLiteStatement ss = db.compileStatement("UPDATE "+this.tableName+" SET value=? WHERE key=?");
      ss.bindBlob(1, value);
      ss.bindString(2, key);
      TaggedLog.logWarning("MSTR KeyValueDB", ss.toString());
      ss.execute();
      return true;
    }

    /**
     * Upserts by first counting rows with the key, then running UPDATE or INSERT. An insert counts
     * as a success when the new row id is positive. The openDatabase call is balanced by close, so
     * the open count returns to its earlier value.
     */
    protected boolean put(String key, byte[] value) {
      SQLiteDatabase db = this.openDatabase();
      boolean success = false;
      if(this.rowExists(db, key)) {
        success = this.updateRow(db, key, value);
      }
      else {
        success = this.insertRow(db, key, value) > 0L;
      }
      this.close();
      return success;
    }

    /**
     * Returns the first stored blob for the key. It returns null when no row matches or when a
     * SQLiteException is raised and logged. The finally block closes in every case, matching the
     * getDatabase call.
     */
    protected byte[] get(String key) {
      byte[] value = null;
      try {
        SQLiteDatabase db = this.getDatabase();

        // LIMIT 1 is carried inside the selection string, after the key condition.
        Cursor c = db.query(this.tableName, new String[] { "value" }, "key=? LIMIT 1",
                new String[] { key }, null, null, null);
        if (c.moveToFirst())
        {
          value = c.getBlob(0);
        }
        if (!c.isClosed()) {
          c.close();
        }
      }
      catch(SQLiteException ex) {
        Log.d("MSTR KeyValueDB", "SQLite exception: " + ex.toString());
      }
      finally {
        close();
      }

      return value;
    }
  }
}
