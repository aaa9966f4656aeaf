/*
 * Serves configuration from memory: setConfigJsonAndUrl stores a JSON string and URL, and
 * loadConfig builds the cached ProjectConfig from them or from the bundled default, without a
 * database. Database-facing overrides call failOnUse and throw IllegalStateException, while the
 * DPC bookkeeping overrides return fixed values. initFrom passes the manager to the inherited open
 * with an empty key.
 */
package app.config;

import app.config2.ProjectConfig;

import android.content.Context;

import net.sqlcipher.database.SQLiteException;

/**
 * Version of config adapter that is stored in memory
 */
public class MemConfigAdapter extends ConfigAdapter {
	
	private String configJson;
	private String configUrl;
	
	public MemConfigAdapter(Context context) {
		// Passes an empty database name; createHelper returns null, so no helper object exists.
		super(context, "");
	}

	private void failOnUse() {
		// Always throws, so any statement after a failOnUse call in the overrides is never
		// reached.
		throw new IllegalStateException("Incorrect use of MemDBAdapter");
	}

	@Override
	public String getNewConfig() {
		failOnUse();
		return this.configJson;
	}

	@Override
	public String getNewConfigUrl() {
		failOnUse();
		return this.configUrl;
	}

	@Override
	public String getPreviousDpcs() {
		// There is no stored DPC history, so callers see an empty list.
		return "";
	}

	@Override
	public boolean saveConfig() {
		failOnUse();
		return true;
	}

	@Override
	public boolean setConfigVersion(long version) {
		failOnUse();
		return true;
	}

	@Override
	public boolean setConfigUrl(String url) {
		failOnUse();
		return true;
	}

	@Override
	public boolean setDpcLastSetTs(long timestamp) {
		return true;
	}

	@Override
	public boolean setPreviousDpcs(String dpcs) {
		return true;
	}
	
	@Override
	public void setTaskServletName(String tsn) {
		super.setTaskServletName(tsn);
	}
	
	@Override
	protected void applyTaskServletName(String tsn) {
		// Throws, so setTaskServletName throws while a config is cached; loadConfig calls the
		// superclass version directly to avoid this.
		failOnUse();
		super.applyTaskServletName(tsn);
	}

	@Override
	public void installNewConfig() {
		failOnUse();
	}

	@Override
	public boolean installConfig(String cfg, String url) {
		failOnUse();
		return true;
	}

	@Override
	public boolean trimPreviousDpcs() {
		return true;
	}
	
	public void initFrom(final DatabaseManager mgr) {
		super.open(mgr, "");
	}
	
	/**
	 * Special public way to set in memory db configuration
	 */
	public synchronized boolean setConfigJsonAndUrl(String cfg, String url) {
		this.configJson = cfg;
		this.configUrl = url;
		this.currentConfig = null;
		return true;
	}
	
	@Override
	public void setKey(String key) {
		failOnUse();
	}
	
	@Override
	public DatabaseAdapter closeDatabase() {
		failOnUse();
		return super.closeDatabase();
	}
	
	@Override
	protected EncryptedHelper createHelper(Context context, String password, String db, int version, String createSql, String openSql) {
		// No helper is created; the overrides here keep the inherited database paths from running.
		return null;
	}

	@Override
	public boolean databaseExists() {
		return false;
	}
	
	@Override
	public String getDirectory() {
		failOnUse();
		return super.getDirectory();
	}
	
	@Override
	public String getPath() {
		return "";
	}

	@Override
	public DatabaseAdapter openDatabase() throws SQLiteException {
		failOnUse();
		return super.openDatabase();
	}
	
	@Override
	public boolean isAccessible() {
		return true;
	}

	@Override
	public boolean checkDefaultConfigUpdate() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected long queryLong(String sql) {
		failOnUse();
		return 0;
	}
	
	@Override
	protected String queryString(String sql) {
		failOnUse();
		return "";
	}
	
	@Override
	public synchronized ProjectConfig getConfig() {
		return super.getConfig();
	}
	
	@Override
	public String getConfigUrl() {
		// Falls back to the bundled default URL when none has been set.
		String url = configUrl;
		if (url == null) {
			url = databaseManager.loadDefaultConfigUrl();
		}
		return url;
	}
	
	@Override
	public synchronized String loadConfig() {
		if (this.currentConfig == null) {
			final String cfgString = (this.configJson != null) ? this.configJson : databaseManager.loadDefaultConfig();
			this.currentConfig = new ProjectConfig(cfgString);
			
			if (taskServletName != null) {
				super.applyTaskServletName(taskServletName);
			}
		}
		
		return this.currentConfig.toString();
	}
	
	@Override
	public long getDpcLastSetTs() {
		return 0;
	}
}
