/*
 * Stores string pairs in a StringStore named "KeyValueStorage" opened with the default password.
 * init must run before put or get, which use the store field directly, and put silently ignores a
 * null key or value.
 */
package app.config;

import android.content.Context;

/**
 * Manage string key/value store
 */
public class KeyValueManager {

  private StringStore store;
  private Context context;

  public KeyValueManager(Context context) {
    this.context = context;
  }

  public void put(String key, String value) {
    if(key == null || value == null) return;
    this.store.putString(key, value);
  }

  public String get(String key) {
    return this.store.getString(key);
  }

  public void init() {
    this.store = new StringStore(this.context, "KeyValueStorage");
    this.store.open(null, DatabaseManager.getDefaultPassword());
  }

}
