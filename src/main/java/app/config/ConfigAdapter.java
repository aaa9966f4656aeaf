/*
 * Keeps the app's project configuration as typed rows (config, configURL, newConfig, newConfigUrl,
 * previousDPCs, dpcLastSetTS, configVersion) in one table of an encrypted SQLite database, and
 * caches the parsed ProjectConfig in currentConfig. getConfig calls loadConfig when the cache is
 * empty; loadConfig reads the stored config row, falls back to the bundled default, merges any
 * pending configTree snapshot into the "cty" node and reapplies the task servlet name. Writers
 * such as installConfig, saveConfig and installNewConfig clear the cache, so the next getConfig
 * rereads the database. checkDefaultConfigUpdate stages a newer default in the newConfig rows, and
 * installNewConfig later promotes those rows to config and deletes them. DbConfigStore supplies
 * the row-level reads, inserts and updates, each keyed by the type column.
 */
package app.config;

import app.config2.Preferences;
import app.config2.Project;
import app.config2.ProjectConfig;
import app.config2.ServerConfig;
import app.config2.ServerList;
import app.data.ConfigFetcher;
import app.data.ConfigIdComparer;
import app.data.JsonListUtil;
import app.data.TaggedLog;
import app.logging.AppLog;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigAdapter extends DatabaseAdapter {
	/**
	 * Config IDs that isDefaultConfig treats as default configurations even when the config is not
	 * flagged as demo; the static block fills all eight slots.
	 */
	private static String[] KNOWN_CONFIG_IDS = new String[8];
	
	static {
		KNOWN_CONFIG_IDS[0] = "61cdac81-380b-4f78-8dae-9e45e8d469f3";
		KNOWN_CONFIG_IDS[1] = "830b5df9-7d95-4ee1-a80d-02e910c12099";
		KNOWN_CONFIG_IDS[2] = "04d8a6ce-bcd6-40fe-9f8c-ab5c8cc19cd5";
		KNOWN_CONFIG_IDS[3] = "cdff9bc8-ece2-44b5-9e19-a798d31aea95";
		KNOWN_CONFIG_IDS[4] = "f0e0bd61-1412-4e8d-b7ae-bea38d799ea6";
		KNOWN_CONFIG_IDS[5] = "b2bf3638-b223-44e4-b158-edad3ab69845";
		KNOWN_CONFIG_IDS[6] = "1b923139-2e9e-4092-ad4c-f3928df93a5b";
		KNOWN_CONFIG_IDS[7] = "d034877e-ab8d-46c9-8a72-4ca3e0f81e69";
	}
	
	/**
	 * Parsed configuration cache. A null value marks it stale, and getConfig reloads it through
	 * loadConfig; the synchronized methods guard it with this object's monitor.
	 */
	protected ProjectConfig currentConfig;
	/**
	 * Snapshot of config sections captured before a store; loadConfig merges it back into the
	 * loaded config's "cty" node once and then sets it to null.
	 */
	protected JSONObject configTree;
	/**
	 * Written into the config JSON under "taskServletName" on every load, and at once when it is
	 * set while a config is cached.
	 */
	protected String taskServletName = "taskProc";
	protected boolean liveUpdateEnabled = true;
	
	public ConfigAdapter(Context context, String name) {
    	// Creates the "configuration" table at schema version 5. Each row holds one data value and
    	// a type tag, and this class uses the type as a key, reading the lowest id when several
    	// rows share a type.
    	super(context, name, "configuration", 5, "create table if not exists configuration (id integer primary key autoincrement, data text not null, type text not null );");
	}
	
	/**
	 * Returns true when the config is flagged as demo, or when its cid equals one of
	 * KNOWN_CONFIG_IDS; the scan stops at the first match.
	 */
	private boolean isDefaultConfig(ProjectConfig config) {
		// If marked as default - believe that ;)
		boolean isDefault = config.isDemo();
		if (!isDefault) {
			// otherwise check by known config IDs
			String cid = config.getCid();
			for (String kcid: KNOWN_CONFIG_IDS) {
				if (cid.equals(kcid)) {
					Log.i("MSTR DBAdapter", "Configuration matched old config");
					isDefault = true;
					break;
				}
			}
		}
		Log.i("MSTR DBAdapter", "Configuration is " + (isDefault ? "" : "NOT") + " a default configuration");
		return isDefault;
	}	
	
	/**
	 * Recursively copies src into dst. Nested objects are merged key by key, arrays are merged as
	 * objects at matching indexes, and scalar values overwrite dst. A null src or dst, or a src
	 * with no keys, leaves dst unchanged. dst must mirror src's structure: dst.get throws
	 * JSONException for a missing key, and loadConfig catches that.
	 */
	private static void mergeJson(JSONObject src, JSONObject dst) throws JSONException {
		if (src == null || dst == null) return;
		JSONArray names = src.names();
		if (names == null) return;
		for (int i = 0; i < names.length(); ++i) {
			String name = names.getString(i);
			Object o = src.get(name);
			if (o instanceof JSONObject) {
				mergeJson((JSONObject)o, (JSONObject)dst.get(name));
			} else if (o instanceof JSONArray) {
				JSONArray a1 = (JSONArray)o;
				JSONArray a2 = ((JSONArray)dst.get(name));
				for (int j = 0; j < a1.length(); ++j) {
					mergeJson(a1.getJSONObject(j), a2.getJSONObject(j));
				}
			} else if (o != null) {
				dst.put(name, o);
			}
		}
	}
	
	/**
	 * Builds the snapshot tree: credentials go under "wsdc", then a "wsl" array holds one object
	 * per server with "wsc", "pdc" and a "pl" array of per-project "pc" entries. Array positions
	 * follow server and project order, so mergeJson can later pair them by index. Returns null if
	 * adding "wsl" or "pl" failed.
	 */
	private static JSONObject buildConfigTree(ProjectConfig cfg) {
		final JSONObject dst = new JSONObject();
		boolean fail = false;
		final ServerList sl = cfg.getServerConfig();
		putSection(dst, "wsdc", sl.getCredentialsJson());
		final ServerConfig[] servers = sl.getServers();
		if (servers != null) {
			JSONArray aws = new JSONArray();
			try {
				dst.put("wsl", aws);
			} catch (JSONException e0) {
				fail = true;
			}
			for (final ServerConfig ws: servers) {
				final JSONObject s = new JSONObject();
				aws.put(s);
				putSection(s, "wsc", ws.getWebServiceConfigJson());
				putSection(s, "pdc", ws.getDefaultProfileConfigJson());
				final Project[] pl = ws.loadProjects();
				if (pl != null) {
					final JSONArray aps = new JSONArray();
					try {
						s.put("pl", aps);
					} catch (JSONException e1) {
						fail = true;
					}
					for (final Project p: pl) {
						final JSONObject jp = new JSONObject();
						aps.put(jp);
						try {
							putSection(jp, "pc", p.getProfileConfigJson());
						} catch (JSONException e) {
						}
					}
				}
			}
			if (fail) {
				return null;
			}
		}
		return dst;
	}
	
	/**
	 * Parses the incoming JSON. When the general preferences enable npc, it captures the snapshot
	 * into configTree and returns c.toString(), which is taken after putSection has removed keys
	 * from the sections it received. Otherwise it returns the input string unchanged.
	 */
	private String prepareConfigForStore(String cfg) {
		final ProjectConfig c = new ProjectConfig(cfg);
		final Preferences p = c.getGeneral();
		if (p.isNpcEnabled()) {
			this.configTree = buildConfigTree(c);
			return c.toString();
		}
		return cfg;
	}
	
	// put a copy of section json into dst under subkey subsection
	private static void putSection(JSONObject dst, String subsection, JSONObject section) {
		if (section != null) {
			try {
				dst.put(subsection, new JSONObject(section.toString()));
			} catch (JSONException ignore) {}
			
			// The copy is placed in dst before these keys are removed from the section passed in,
			// so the snapshot keeps "ps", "lo" and "oidcas" while the source section loses them.
			section.remove("ps");
			section.remove("lo");
			section.remove("oidcas");
		}		
	}
	
	/**
	 * Deletes both staged rows once installNewConfig has applied them, so a later call finds
	 * nothing staged.
	 */
	private void clearNewConfigs() {
		SQLiteDatabase db = helper.openDatabase();
		deleteConfigOfType(db, "newConfig");
		deleteConfigOfType(db, "newConfigUrl");
		helper.close();
	}
	
    /// Delete all config rows of the given type
    private void deleteConfigOfType(SQLiteDatabase db, String type) {
    	// Works on the caller's open database and leaves closing to the caller.
    	final StringBuilder sql = new StringBuilder("DELETE FROM ");
    	sql.append(tableName);
    	sql.append(" WHERE type='");
    	sql.append(type);
    	sql.append("'");
    	SQLiteStatement stm = db.compileStatement(sql.toString());
    	TaggedLog.logWarning("MSTR DBAdapter", sql.toString());
    	stm.execute();
    }
    
	/**
	 * Uses max tile pages from the general preferences, or 10 when getConfig returns null.
	 */
	public int getMaxAttempts() {
		final ProjectConfig c = getConfig();
		return c != null ? c.getGeneral().getMaxTilePages() : 10;
	}
	
	/**
	 * Uses the network timeout from the general preferences, or 90 when getConfig returns null.
	 */
	public int getTimeoutSeconds() {
		final ProjectConfig c = getConfig();
		return c != null ? c.getGeneral().getNetworkTimeout() : 90;
	}
	
	/**
     * Description: gets the new JSON config string from database.
     */
    public String getNewConfig() {
    	// The row check comes first because simpleQueryForString throws when no row matches. The
    	// method returns null when nothing is staged or on an SQLite error.
    	String json = null;
    	SQLiteDatabase db;
    	try {
    		db = helper.openDatabase();
    		if (DbConfigStore.hasRowOf((DbConfigStore)helper, db, "newConfig")) {
	            json = queryString("SELECT data from " + tableName + " WHERE type='newConfig' ORDER BY id LIMIT 1");
    		}
        } catch (SQLiteException sqle) {
            final String t = "SQLite exception retreiving mConfig: ";
            Log.d("MSTR DBAdapter", t + sqle.toString());
        } finally {
        	helper.close();
        }
        return json;
    }
    
    /**
     * Has no existence check, so a missing row raises SQLiteException, which is logged and leaves
     * url null.
     */
    public String getNewConfigUrl() {
		String url = null;
        try  {
        	url = queryString("SELECT data from " + tableName + " WHERE type='newConfigUrl' ORDER BY id LIMIT 1");
        } catch (SQLiteException sqle) {
            final String t = "SQLite exception retreiving mConfig URL: ";
            Log.d("MSTR DBAdapter", t + sqle.toString());
        }
        return url;
    }

    public String getPreviousDpcs() {
    	// A missing row or a failed query yields "", which trimPreviousDpcs treats as an empty
    	// list with nothing to trim.
    	String res = "";
        try {
        	res = queryString("SELECT data from " + tableName + " WHERE type='previousDPCs' ORDER BY id LIMIT 1");
        } catch (SQLiteException sqle) {
            final String t = "SQLite exception retrieving previous DPCs: ";
            Log.d("MSTR DBAdapter", t + sqle.toString());
        }
        return res;
    }
    
	/**
	 * Resets the stored config and configURL to the bundled defaults from databaseManager,
	 * updating rows that exist and inserting missing ones. The return value reflects only the
	 * configURL write. The cache is cleared after the database is closed, so the next getConfig
	 * reloads.
	 */
	public boolean saveConfig() {
		final DbConfigStore helper = (DbConfigStore) this.helper;
		final SQLiteDatabase db = helper.openDatabase();
		boolean result = false;
		if (DbConfigStore.hasRowOf(helper, db, "config")) {
			helper.updateString(db, "config", databaseManager.loadDefaultConfig());
		} else {
			helper.insertString(db, "config", databaseManager.loadDefaultConfig());
		}
		if (DbConfigStore.hasRowOf(helper, db, "configURL")) {
			result = helper.updateString(db, "configURL", databaseManager.loadDefaultConfigUrl());
		} else {
			result = helper.insertString(db, "configURL", databaseManager.loadDefaultConfigUrl()) > 0;
		}
		helper.close();
		synchronized (this) {
			this.currentConfig = null;
		}
		return result;
	}
    
	/**
	 * Writes the cached config back to the config row after prepareConfigForStore, and returns
	 * false when nothing is cached. Holding the lock keeps currentConfig from being cleared
	 * partway through. updateString reports true whether or not a config row matched.
	 */
	public synchronized boolean persistCurrentConfig() {
		if (this.currentConfig == null) {
			return false;
		}
		JSONObject json = this.currentConfig.getJson();
		final String cfg = prepareConfigForStore(json.toString());
        boolean res = false;
        final SQLiteDatabase db = helper.openDatabase();
    	res = ((DbConfigStore)helper).updateString(db, "config", cfg);
    	helper.close();
    	return res;
	}
	
	/**
	 * Update only, so it changes nothing unless a configVersion row already exists.
	 */
	public boolean setConfigVersion(long version) {
        SQLiteDatabase db = helper.openDatabase();
    	final boolean res = ((DbConfigStore)helper).updateLong(db, "configVersion", version);
    	helper.close();
    	return res;
	}
	
    public boolean setConfigUrl(String url) {
        SQLiteDatabase db = helper.openDatabase();
        boolean result = ((DbConfigStore)helper).updateString(db, "configURL", url);
        helper.close();
        return result;
    }
    
    /**
     * saveLong inserts the row when none exists, so this works on a fresh database.
     */
    public boolean setDpcLastSetTs(long timestamp) {
        return ((DbConfigStore)helper).saveLong("dpcLastSetTS", timestamp);
    }
    
   public boolean setPreviousDpcs(String dpcs) {
       return ((DbConfigStore)helper).saveString("previousDPCs", dpcs);
    }

   public void setTaskServletName(String tsn) {
	   this.taskServletName = tsn;
	   if (this.currentConfig != null) {
		   this.applyTaskServletName(tsn);
	   }
   }

   /**
    * Changes the cached config JSON in place; the caller must ensure currentConfig is not null.
    */
   protected void applyTaskServletName(String tsn) {
	   try {
		   this.currentConfig.getJson().put("taskServletName", tsn);
	   } catch (JSONException e) {
		   // ignore errors
	   }
   }
   
	/**
	 * Does nothing if no newConfig row is staged. A missing newConfigUrl row gives a null url, and
	 * installConfig then keeps the existing configURL.
	 */
	public void installNewConfig() {
		String cfg = this.getNewConfig();
		if (cfg != null) {
			Log.i("MSTR DBAdapter", "Found new configuration, installing as current");
	    	String url = getNewConfigUrl();
	    	this.installConfig(cfg, url);
	    	this.clearNewConfigs();
	    	synchronized (this) {
				this.currentConfig = null;
			}
		}
	}

	/**
	 * The result comes from the last write performed: the configURL update when url is given,
	 * otherwise the config update. Clearing the cache makes the next getConfig read the new row
	 * and merge any configTree that prepareConfigForStore produced.
	 */
	public boolean installConfig(final String cfg, final String url) {
        boolean res;
        final String p = this.prepareConfigForStore(cfg);
        final SQLiteDatabase db = helper.openDatabase();
    	res = ((DbConfigStore)helper).updateString(db, "config", p);
    	if (url != null) {
    		res = ((DbConfigStore)helper).updateString(db, "configURL", url);
    	}
    	helper.close();
    	synchronized (this) {
			this.currentConfig = null;
		}
    	return res;
	}
	
	/**
	 * Resets the DPC timestamp to 0 when dx is disabled. It then keeps at most max entries of the
	 * previous-DPC list by removing from the front. For example, 7 stored entries and a refresh
	 * period of 5 remove indexes 0 and 1 and save the remaining 5. res holds the result of the
	 * last write, or false if nothing was written.
	 */
	public boolean trimPreviousDpcs() {
		boolean res = false;
		final ProjectConfig config = getConfig();
	
		if (config != null) {
			final Preferences pref = config.getGeneral();
			if (pref != null) {
				if (!pref.isDxEnabled()) {
					res = setDpcLastSetTs(0);
				}
	
				int max = pref.getDataRefreshPeriod();
				String dpcOld = getPreviousDpcs();
	
				if (dpcOld != null && !dpcOld.isEmpty()) {
					ArrayList<String> dpcs;
					dpcs = (ArrayList<String>) JsonListUtil.parseList(dpcOld);
	
					int size = dpcs.size();
					if (size > max) {
						int count = size - max;
						for (int i = 0; i < count; i++) {
							dpcs.remove(0);
						}
						res = this.setPreviousDpcs(JsonListUtil.toJsonString(dpcs));
					}
				}
			}
		}
	
		return res;
	}	
	
	/**
	 * Supplies a DbConfigStore, which the casts of helper throughout this class depend on.
	 */
	@Override
	protected EncryptedHelper createHelper(Context ctx, String password, String db, int v, String createSql, String openSql) {
		return new DbConfigStore(ctx, password, db, v, createSql, openSql);
	}
	
	/**
	 * Acts only on default configs. The target version is the bundled default's counter, or the
	 * server copy's "cntr" when the fetch from the default URL succeeds and is higher. It returns
	 * false when the cids match and the current counter is at least that version. Otherwise it
	 * stages the chosen JSON and URL as newConfig rows for installNewConfig and returns true.
	 * Example: current 3, bundled 4, server 6 stages the server JSON.
	 */
	public boolean checkDefaultConfigUpdate() {
		final ProjectConfig current = getConfig();
		
		// is it default config?
		if (isDefaultConfig(current)) {
			// is new version available?
			String cfg = databaseManager.loadDefaultConfig();
			final ProjectConfig defaultConfig = new ProjectConfig(cfg);
			final String url = databaseManager.loadDefaultConfigUrl();			
			final JSONObject json = ConfigFetcher.fetchConfig(url, null);
			long defaultVersion = defaultConfig.getCounter();
			
			if (json != null) {
				long serverVersion = json.optLong("cntr");
				if (serverVersion > defaultVersion) {
					defaultVersion = serverVersion;
					cfg = json.toString();
				}
				Log.i("MSTR DBAdapter", "local default config version=" + defaultConfig.getCounter() + ", server default config version=" + defaultVersion);
			}
			// Compares against the bundled default's cid, not the server copy's cid.
			boolean matched = ConfigIdComparer.equalsNullSafe(current.getCid(), defaultConfig.getCid());
			boolean newEnough = current.getCounter() >= defaultVersion;
			if (matched && newEnough) {
				Log.i("MSTR DBAdapter", "Current config version=" + current.getCounter() + ", default config version=" + defaultVersion + ", no need to update");
				return false;
			}
			
			((DbConfigStore)helper).saveNewConfigs(cfg, url);
			if (!matched) {
				Log.i("MSTR DBAdapter", "Current and default config IDs do not match - need live update!");				
			} else {
				Log.i("MSTR DBAdapter", "Current config version=" + current.getCounter() + ", default config version=" + defaultVersion + " - need live update!");
			}
			return true;
		}		
		return false;
	}
	
	/**
	 * Drops both the cache and the pending snapshot, so the next getConfig reads the database
	 * without a merge.
	 */
	public synchronized void resetCache() {
    	this.currentConfig = null;
    	this.configTree = null;
	}
	
	/**
	 * Runs a single-value query on the helper's database and closes it in finally. Errors are
	 * logged and rethrown, so callers decide the fallback value.
	 */
	protected long queryLong(String sql) throws SQLiteException {
		TaggedLog.logWarning("MSTR DBAdapter", sql);
		long result = 0L;
		try {
			SQLiteStatement stm = this.helper.getDatabase().compileStatement(sql);
			result = stm.simpleQueryForLong();
			TaggedLog.logError("MSTR DBAdapter", "Results: " + result);
		} catch (SQLiteException sqle) {
			final String t = "SQLite exception: ";
        	Log.d("MSTR DBAdapter", t + sqle.toString() + ", sql=" + sql);
        	throw sqle;
        } finally {
        	helper.close();
        }
        return result;		
	}
	
	/**
	 * Matches queryLong for strings. A query matching no row throws here, and callers that catch
	 * SQLiteException return their own default.
	 */
	protected String queryString(String sql) throws SQLiteException {
		TaggedLog.logWarning("MSTR DBAdapter", sql);
		String result = "";
	    try {
	        SQLiteStatement stm = this.helper.getDatabase().compileStatement(sql);
	        result = stm.simpleQueryForString();
	        TaggedLog.logError("MSTR DBAdapter", result);
        } catch (SQLiteException sqle) {
            final String t = "SQLite exception: ";
            Log.d("MSTR DBAdapter", t + sqle.toString() + ", sql=" + sql);
            throw sqle;
        } finally {
        	helper.close();
        }
        return result;
	}

	
	/**
	 * Returns the shared cached instance, so changes made by one caller are seen by all until the
	 * cache is cleared.
	 */
	public synchronized ProjectConfig getConfig() {
		if (this.currentConfig == null) {
			this.loadConfig();
		}
		return this.currentConfig;
	}

    /**
     * Returns "" when there is no configURL row or the query fails.
     */
    public String getConfigUrl() {
		String url = "";
        try  {
        	url = queryString("SELECT data from " + tableName + " WHERE type='configURL' ORDER BY id LIMIT 1");
        } catch (SQLiteException sqle) {
            final String t = "SQLite exception retreiving mConfig URL: ";
            Log.d("MSTR DBAdapter", t + sqle.toString());
        }
        return url;
    }
    
   
	/**
	 * Reads the stored config row first. If that is empty, it uses the bundled default and resets
	 * defaults when the preferences ask for it or the offline controller holds "mstrKeys". If the
	 * configTree merge fails with JSONException, it rereads the stored config (or the default) to
	 * discard the partial merge. configTree is nulled either way, so each snapshot is merged at
	 * most once.
	 */
	public synchronized String loadConfig() {
		if (this.currentConfig == null) {
			final DbConfigStore helper = (DbConfigStore) this.helper;
			this.currentConfig = helper.readConfigDocument();
			if (this.currentConfig == null) {
				AppLog.errorTagged("MSTR DBAdapter", "getConfiguration: current config is empty, will restore to default config if applied");
				final String cfg = databaseManager.loadDefaultConfig();
				this.currentConfig = new ProjectConfig(cfg);
				if (this.currentConfig.getGeneral().shouldRestoreDefaults() ||
						MstrApplication.getInstance().getOfflineController().hasStoredKey("mstrKeys")) {
					databaseManager.resetDefaults();
				}
			}
		
			if (this.configTree != null) {
				try {
					JSONObject currentTree = this.currentConfig.getJson().getJSONObject("cty");
					mergeJson(this.configTree, currentTree);
				} catch (JSONException e) {
					this.currentConfig = helper.readConfigDocument();
					if (this.currentConfig == null) {
						this.currentConfig = new ProjectConfig(databaseManager.loadDefaultConfig());
					}
				}
				this.configTree = null;
			}
			
			if (this.taskServletName != null) {
				this.applyTaskServletName(this.taskServletName);
			}
		}
		
		return this.currentConfig.toString();
	}
	
	/**
	 * Returns the raw stored string without touching the cache; null if the database is
	 * unavailable, the row is missing or the query fails.
	 */
	public String getStoredConfigJson() {
		final DbConfigStore helper = (DbConfigStore) this.helper;
		return helper.readStoredConfig();
	}
	
	
	/**
	 * Uses the display timeout as the maximum, and -1 when no config is available.
	 */
	public int getMaxPreviousDpcs() {
		final ProjectConfig config = getConfig();
		return (config != null) ? config.getGeneral().getDisplayTimeout() : -1;
	}
	
	/**
	 * Returns 0 when the row is missing or the query fails.
	 */
	public long getDpcLastSetTs() {
		long timestamp = 0;
        try {
        	timestamp = queryLong("SELECT data from " + tableName + " WHERE type='dpcLastSetTS' ORDER BY id LIMIT 1");
        } catch (SQLiteException sqle) {
            final String t = "SQLite exception retrieving DPC last set timestamp: ";
            Log.d("MSTR DBAdapter", t + sqle.toString());
        }
        return timestamp;
    }
	
	/**
	 * Uses the data refresh period, the same limit that trimPreviousDpcs applies, and 1 when no
	 * config is available.
	 */
	public int getMaxVersions() {
		final ProjectConfig config = getConfig();
		return (config != null) ? config.getGeneral().getDataRefreshPeriod() : 1;
	}
	
	/**
	 * saveLong, saveString and saveNewConfigs open and close the database themselves, while the
	 * other helpers work on a database passed in and leave closing to the caller.
	 */
	protected static class DbConfigStore extends EncryptedHelper {
		
		DbConfigStore(Context context, String password, String name, int version, String createSql, String openSql) {
			super(context, password, name, version, createSql, openSql, new DatabaseKeyHandler(context, password, openSql));
		}
	
		/**
		 * Static bridge that lets the outer class reach the private hasRow.
		 */
		static boolean hasRowOf(DbConfigStore helper, SQLiteDatabase db, String type) {
			return helper.hasRow(db, type);
		}
		
		/**
		 * COUNT(*) always returns a row, so this never throws for a missing type; it is true for
		 * one or more rows.
		 */
		private boolean hasRow(SQLiteDatabase db, String type) {
			final StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ");
			sql.append(this.tableName);
			sql.append(" WHERE type='").append(type).append("'");
	    	SQLiteStatement stm = db.compileStatement(sql.toString());
	    	return stm.simpleQueryForLong() > 0;
		}
		
		/**
		 * Returns null when there is no database, no config row, or an SQLite error; the helper is
		 * closed in every case.
		 */
		public String readStoredConfig() {
			String result = null;
			try {
	        	SQLiteDatabase db = this.getDatabase();
	        	if (db == null) {
	        		return null;
	        	}
	            SQLiteStatement stm = db.compileStatement("SELECT data from " + this.tableName + " WHERE type='config' ORDER BY id LIMIT 1");
	            result = stm.simpleQueryForString();
	        } catch (SQLiteException sqle) {
	            final String t = "SQLite exception retreiving configuration: ";
	            Log.d("MSTR DBAdapter", t + sqle.toString());
	        } finally {
	        	this.close();
	        }
	        
	        return result;
		}
		
		/**
		 * Returns null when nothing is stored, which lets loadConfig fall back to the bundled
		 * default.
		 */
		public ProjectConfig readConfigDocument() {
			String currentJson = this.readStoredConfig();
			return currentJson != null ? new ProjectConfig(currentJson) : null;
		}
	
	    /**
	     * The value is bound as a parameter and the type is written into the SQL text. The result
	     * is the new row id, and callers treat a value above 0 as success.
	     */
	    protected long insertLong(SQLiteDatabase db, String type, long value) {
			SQLiteStatement s = db.compileStatement("INSERT INTO " + tableName + "(data,type) VALUES (?,'" + type + "')");
	        s.bindLong(1, value);
	        TaggedLog.logWarning("MSTR DBAdapter", s.toString()); 
	        return s.executeInsert();
	    }
	
	    protected long insertString(SQLiteDatabase db, String type, String data) {
			SQLiteStatement s = db.compileStatement("INSERT INTO " + tableName + "(data,type) VALUES (?,'" + type + "')");
	        s.bindString(1, data);
	        TaggedLog.logWarning("MSTR DBAdapter", s.toString()); 
	        return s.executeInsert();
	    }
	
	    /**
	     * Updates when any row of this type exists, otherwise inserts; a positive row id counts as
	     * a successful insert.
	     */
	    protected boolean saveLong(String type, long d) {
	    	SQLiteDatabase db = openDatabase();
	    	boolean res = false;
	        if (hasRow(db, type)) {
	        	res = updateLong(db, type, d);
	        } else {
	        	res = insertLong(db, type, d) > 0;
	        }
	        close();
	        return res;
	    }
	
	    /// Put new configurations into temp location
		public boolean saveNewConfigs(String cfg, String url) {
        	SQLiteDatabase db = openDatabase();
        	boolean res = false;
        	// Staged rows are upserted, so repeated checks leave one row per type. With a null url
        	// the URL row is left alone, and res then reflects only the config write.
        	if (hasRow(db, "newConfig")) {
        		res = updateString(db, "newConfig", cfg);
        	} else {
        		res = insertString(db, "newConfig", cfg) > 0;
        	}
        	if (url != null) {
        		if (hasRow(db, "newConfigUrl")) {
        			res = updateString(db, "newConfigUrl", url);
        		} else {
        			res = insertString(db, "newConfigUrl", url) > 0;
        		}
        	}
        	close();
	        return res;
		}
	    
	    /**
	     * Same upsert as saveLong, for string data.
	     */
	    protected boolean saveString(String type, String d) {
	    	SQLiteDatabase db = openDatabase();
	    	boolean res = false;
	        if (hasRow(db, type)) {
	        	res = updateString(db, type, d);
	        } else {
	        	res = insertString(db, type, d) > 0;
	        }
	        close();
	        return res;
	    }
	
	    /**
	     * Updates every row of this type and returns true whether or not any row changed.
	     */
	    protected boolean updateLong(SQLiteDatabase db, String type, long d) {
			final StringBuilder sql = new StringBuilder("UPDATE ");
			sql.append(this.tableName);
			sql.append(" SET data=? WHERE type='" + type + "'");
			SQLiteStatement s = db.compileStatement(sql.toString());
	        s.bindLong(1, d);
	        TaggedLog.logWarning("MSTR DBAdapter", sql.toString()  + "; newValue=" + d);
	        s.execute();
	        return true;
	    }
	
	    protected boolean updateString(SQLiteDatabase db, String type, String d) {
			final StringBuilder sql = new StringBuilder("UPDATE ");
			sql.append(this.tableName);
			sql.append(" SET data=? WHERE type='" + type + "'");
			SQLiteStatement s = db.compileStatement(sql.toString());
	        s.bindString(1, d);
	        TaggedLog.logWarning("MSTR DBAdapter", sql.toString()); 
	        s.execute();
	        return true;
	    }		
	}  
	


}
