/*
 * Reads and writes application preferences stored under short keys in one JSONObject, supplying a
 * default for each setting that is absent. Most getters read the object again on every call.
 * getBssConfig builds its wrapper once from the "bss" child and keeps it, and the JSONObject
 * constructor adds an empty "bss" child first so that this lookup finds one. getDataPolicy gathers
 * five keys into a DataPolicy and raises the connection count to a lower limit.
 */
package app.config2;

import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences extends JsonWrapper
{
    private BssConfig bssConfig;

    public Preferences()
    {
        json = new JSONObject();
    }

    private void ensureBssExists() {
        // The empty child is added only when "bss" is absent, so an existing child and its
        // settings are kept.
        if (!json.has("bss")) {
            try {
                json.put("bss", new JSONObject());
            } catch (JSONException ex) {
                // cannot happen
                AppLog.ignore(ex);
            }
        }
    }

    // getters
    public boolean getBooleanOrDefault(String key, boolean deflt) {
        return json.optBoolean(key, deflt);
    }

    public String getStringOrDefault(String key, String deflt) {
        return json.optString(key, deflt);
    }

    // config2 setters and getters
    public void setOfflineMode(boolean isOfflineMode) {
        try {
            json.put("iom", isOfflineMode);
        } catch (JSONException ex) {
            // cannot happen
            AppLog.ignore(ex);
        }
    }

    public boolean setPageNumber(int count) {
        // Returns false without writing when the stored value already equals count; a missing "pn"
        // reads as 0, so setting 0 on a fresh object also returns false.
        if (json.optInt("pn") == count)
            return false;
        try {
            json.put("pn", count);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

    public boolean isClearCacheOnLogin() {
        return json.optBoolean("ccl");
    }

    public boolean isDataRefreshRequired() {
        // True only when tracking is off ("dtm" false, default true) and "drld" is set: dtm=false
        // with drld=true gives true, while a missing "dtm" gives false whatever "drld" holds.
        return ! json.optBoolean("dtm", true) && json.optBoolean("drld", false);
    }

    public boolean isLoginMessageLimited() { return json.optBoolean("slml"); }

    public boolean isAutoUpdateLogEnabled() {
        return json.optBoolean("aul");
    }

    public boolean isUseAutoSignIn() {
        return json.optBoolean("uas");
    }

    public boolean enableDualPane() {
        // Returns true only if the page number actually changed to 2; if it is already 2 the
        // result is false.
        return setPageNumber(2);
    }

    public int getUpdatePromptCount() {
        return json.optInt("uptc", -1);
    }

    public BssConfig getBssConfig() {
        // Built once and cached; when "bss" is missing or not an object, a default BssConfig is
        // cached instead, and the cached instance is returned on every later call.
        if (bssConfig == null) {
            try {
                bssConfig = new BssConfig(json.getJSONObject("bss"));
            } catch (JSONException e) {
                bssConfig = new BssConfig();
            }
        }
        return bssConfig;
    }

    public boolean getRawBoolean(String key) throws JSONException {
        return json.getBoolean(key);
    }

    public long getDownloadDelay() {
        // The int is widened to long; a missing "dd" gives 0.
        return json.optInt("dd", 0);
    }

    public int getDisplayTimeout() { return json.optInt("dxd", -1); }

    public int getDataRefreshPeriod() {
        return json.optInt("drp", 1);
    }

    public ValueHolder<Integer> getLoadLimitHolder() {
        return getIntSetting("ll");
    }

    public long getLongSetting(String key) throws JSONException {
        return json.getLong(key);
    }

    public int getMaxTilePages() {
        int mtp = json.optInt("dmatp", 10);
        // Zero or negative stored values fall back to 10, so the result is positive: -3 gives 10,
        // 25 gives 25.
        return mtp > 0 ? mtp : 10;
    }

    public int getNetworkTimeout() {
        return json.optInt("nt", 90);
    }

    public DataPolicy getDataPolicy() {
        boolean dtm = json.optBoolean("dtm", true);
        int dcn = json.optInt("dcn", 4);
        // A stored 2 becomes 4, a stored 8 stays 8, and a missing "dcn" uses the default 4.
        dcn = Math.max(dcn, 4); // at least 4 connections
        boolean drn = json.optBoolean("drn", false);
        boolean drsc = json.optBoolean("drsc", false);
        boolean drcl = json.optBoolean("drcl", false);
        return new DataPolicy(dtm, dcn, drn, drsc, drcl);
    }

    public long getCacheValidityMs() {
        // The stored value is multiplied by 1000, so the default 60 gives 60000 and a stored 5
        // gives 5000.
        return json.optLong("cvi", 60) * 1000;
    }

    public String getStringValue(String key) throws JSONException {
        return json.getString(key);
    }

    public boolean isDxEnabled() {
        return json.optBoolean("dx", false);
    }

    public boolean isEmbeddedSession() {
        return json.optBoolean("es");
    }

    public boolean isFavoriteCapable() {
        return json.optBoolean("fc");
    }

    public boolean isOfflineMode() {
        return json.optBoolean("iom");
    }

    public boolean isSinglePage() {
        // Only an explicit 1 counts; a missing "pn" reads as 0 and is not single page.
        return json.optInt("pn") == 1;
    }

    public boolean isDataTrackingEnabled() {
        return json.optBoolean("dtm", true);
    }

    /**
     * Push notification registration; off unless "pne" is set.
     */
    public boolean isPushEnabled() {
        return json.optBoolean("pne", false);
    }

    /**
     * Whether session tokens are sent to the servers after login; off unless "stk" is set.
     */
    public boolean isSendTokensEnabled() {
        return json.optBoolean("stk", false);
    }

    public boolean isNpcEnabled() { return getBooleanOrDefault("npc", false); }

    /**
     * Asks that the bundled defaults be restored when no stored configuration can be read.
     */
    public boolean shouldRestoreDefaults() {
        return json.optBoolean("rd", false);
    }

    public Preferences(JSONObject json) {
        this.json = json;
        // Adds an empty "bss" child to the caller's object itself, which is kept by reference, so
        // getBssConfig finds an object.
        ensureBssExists();
    }
}
