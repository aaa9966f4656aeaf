/*
 * Persists strings under string keys in an encrypted SQLCipher table and offers typed getters that
 * parse the stored text. StringHelper does the SQL: put checks for the key and then updates or
 * inserts, and get selects one value. Each of these pairs its database open with a close, so the
 * helper's shared open count stays balanced. open must be called before any accessor, since all of
 * them cast and use the helper field.
 */
package app.config;

import app.data.TaggedLog;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * StringStore is a container for Strings
 */
public class StringStore extends DatabaseAdapter {

	public StringStore(Context context, String dbName) {
	  super(context, dbName, "keyvaluedata", 1,
              "create table if not exists keyvaluedata (key text primary key not null, value text not null );");
	}

  @Override
  protected EncryptedHelper createHelper(Context context, String databaseName, String tableName, int versionNumber, String sql, String password) {
    return new StringHelper(context, databaseName, tableName, versionNumber, sql, password);
  }

  public void putString(String key, String value) {
		((StringHelper)this.helper).put(key, value);
	}
	
	public String getString(String key) {
		return ((StringHelper)this.helper).get(key);
	}

	/**
	 * Boolean.valueOf gives true only for text equal to "true", ignoring case, so any other stored
	 * value, such as "1", reads false. A missing key also reads false.
	 */
	public boolean getBoolean(String key) {
		String value = ((StringHelper)this.helper).get(key);
		return value!=null ? Boolean.valueOf(value) : false;
	}

	/**
	 * A missing key reads 0, and text that is not a valid number makes Integer.valueOf, or
	 * Long.valueOf below, throw NumberFormatException to the caller.
	 */
	public int getInt(String key) {
		String value = ((StringHelper)this.helper).get(key);
		return value!=null ? Integer.valueOf(value) : 0;
	}

	public long getLong(String key) {
		String value = ((StringHelper)this.helper).get(key);
		return value!=null ? Long.valueOf(value) : 0L;
	}

  protected static class StringHelper extends EncryptedHelper {
    StringHelper(Context context, String databaseName, String tableName, int versionNumber, String sql, String password) {
      super(context, databaseName, tableName, versionNumber, sql, password, new DatabaseKeyHandler(context, databaseName, password));
    }

    private long insertRow(SQLiteDatabase db, String key, String value) {
      SQLiteStatement ss = db.compileStatement("INSERT INTO "+this.tableName+"(key,value) VALUES (?,?)");
      ss.bindString(1, key);
      ss.bindString(2, value);
      TaggedLog.logWarning("MSTR KeyValueDB", ss.toString());
      return ss.executeInsert();
    }

    private boolean rowExists(SQLiteDatabase db, String key) {
      SQLiteStatement rowExists = db.compileStatement("SELECT COUNT(*) FROM " + this.tableName+" WHERE key=?");
      rowExists.bindString(1, key);
      return rowExists.simpleQueryForLong() > 0L;
    }

    private boolean updateRow(SQLiteDatabase db, String key, String value) {
      SQLiteStatement ss = db.compileStatement("UPDATE "+this.tableName+" SET value=? WHERE key=?");
      ss.bindString(1, value);
      ss.bindString(2, key);
      TaggedLog.logWarning("MSTR KeyValueDB", ss.toString());
      ss.execute();
      return true;
    }

    /**
     * Counts existing rows for the key to choose UPDATE or INSERT, and reports insert success as a
     * positive row id. An update always reports true.
     */
    protected boolean put(String key, String value) {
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
     * Returns the first matching value, or null when the query raises a SQLiteException, which is
     * logged. The finally close runs even after the return inside the try.
     */
    protected String get(String key) {
      try {
        SQLiteDatabase db = this.getDatabase();

        SQLiteStatement ss = db.compileStatement("SELECT value from "+this.tableName+" WHERE key=? LIMIT 1");
        ss.bindString(1, key);
        TaggedLog.logWarning("MSTR KeyValueDB", ss.toString());
        return ss.simpleQueryForString();
      }
      catch(SQLiteException ex) {
        Log.d("MSTR KeyValueDB", "SQLite exception: " + ex.toString());
      }
      finally {
        close();
      }
      return null;
    }
  }
}
