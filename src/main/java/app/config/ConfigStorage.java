/*
 * Stores configuration in the encrypted "prefs-encrypted" database through the ConfigAdapter base.
 * saveConfig copies values from another ConfigAdapter into this store through
 * ConfigHelper.insertDefaults. That method opens the database once, writes five entries and closes
 * it in a finally block. Any SQLiteException during the writes is logged and dropped, so the
 * caller gets no sign of failure.
 */
package app.config;

import app.data.JsonListUtil;
import app.data.TaggedLog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Configuration storage
 */
public class ConfigStorage extends ConfigAdapter {

  public ConfigStorage(Context context) {
    super(context, "prefs-encrypted");
  }

  public void saveConfig(ConfigAdapter configAdapter) {
    ((ConfigHelper)this.helper).insertDefaults(configAdapter);
  }

  @Override
  protected EncryptedHelper createHelper(Context context, String databaseName, String tableName, int versionNumber, String sql, String password) {
    return new ConfigHelper(context, databaseName, tableName, versionNumber, sql, password);
  }

  /**
   * SQL helper
   */
  protected static class ConfigHelper extends ConfigAdapter.DbConfigStore {

    ConfigHelper(Context context, String databaseName, String tableName, int versionNumber, String sql, String password) {
      super(context, databaseName, tableName, versionNumber, sql, password);
    }

    /**
     * Insert default data
     */
    public void insertDefaults(ConfigAdapter configAdapter) {
      SQLiteDatabase sqlDb;
      try {
        sqlDb = this.openDatabase();

        TaggedLog.logVerbose("MSTR DBAdapter", "No configuration stored in database, inserting default.");
        this.insertString(sqlDb, "config", configAdapter.loadConfig());

        TaggedLog.logVerbose("MSTR DBAdapter", "No binary mode stored in database, inserting default.");
        this.insertLong(sqlDb, "binMode", 1L);

        TaggedLog.logVerbose("MSTR DBAdapter", "No mConfig URL stored in database, inserting default.");
        this.insertString(sqlDb, "configURL", configAdapter.getConfigUrl());

        TaggedLog.logVerbose("MSTR DBAdapter", "No mConfig timestamp stored in database, inserting default.");
        this.insertLong(sqlDb, "configVersion", System.currentTimeMillis());

        TaggedLog.logVerbose("MSTR DBAdapter", "No mPassword stored in database, inserting existing password");
        // The list is seeded with only the password the helper was opened with, and is serialized
        // through JsonListUtil.
        ArrayList<String> dpcArray = new ArrayList<>();
        dpcArray.add(this.password);
        String previousDpcsAsString = JsonListUtil.listToString(dpcArray);
        this.insertString(sqlDb, "previousDPCs", previousDpcsAsString);

      } catch (SQLiteException sqe) {
        Log.d("MSTR DBAdapter", "SQLite Exception: " + sqe.getMessage());
      }
      finally {
        this.close();
      }
    }
  }
}
