/*
 * Represents one project entry in a server's "pl" array, reading and writing fields of its
 * JSONObject and asking the owning ServerConfig for server-level credentials and the environment.
 * The "udc" flag chooses the credentials: when set, the server's "pdc" profile is used, otherwise
 * the project's own "pc" profile. Screenshot, annotation and send-file each require the
 * environment's embedded-session preference, this project's "esp" flag and the application
 * restrictions to allow them. Equality uses the project and server names only, and clone relies on
 * index matching the project's position in the server's list.
 */
package app.config2;

import app.data.JsonUtils;
import app.data.RestrictedAction;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.AppLog;

public class Project extends JsonWrapper 
{
	private int index;
    private ServerConfig  server;

    public Project(JSONObject jo, ServerConfig server, int index) {
        this.json = jo;
        this.server = server;
        this.index = index;
    }

    /**
     * Builds JSON for a new project with blank names, port 0, "udc" on and a "pc" profile holding
     * auth mode 1 and empty "lo" and "ps"; returns null only if a put throws.
     */
    static public JSONObject createDefaultProjectJson() {
        JSONObject project = new JSONObject();
        try {
            project.put("pn", "");
            project.put("sn", "");
            project.put("sp", 0);
            project.put("udc", true);
            JSONObject profile = new JSONObject();
            profile.put("am", 1);
            profile.put("lo", "");
            profile.put("ps", "");
            project.put("pc", profile);
            return project;
        } catch (JSONException e) {
            // can't fail
            AppLog.ignore(e);
            return null;
        }
    }

	private boolean isScreenshotEnabled()
    {
        // The embedded-session preference is read from the environment's general preferences, not
        // from this project.
        boolean bState = server.getEnvironment().getGeneral().isEmbeddedSession();
        bState = bState && this.isEspEnabled();
        boolean cached = MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.ScreenShot);
        bState = bState && cached;
        return bState;
    }

    public boolean checkAndClearLastUsed()
    {
        // clearCredentials runs on the server's default profile on every call, whichever profile
        // is active.
        boolean serviceCleared = server.getDefaultProfileConfig().clearCredentials();
        if( ! isUseDefaultCredentials() )
            serviceCleared = getProfileConfig().clearCredentials() || serviceCleared;
        if (json.has("lu")) {
        	// Removing a stored last-used name is by itself enough to report true.
        	json.remove("lu");
            serviceCleared = true;
        }
        return serviceCleared;
    }

	public void setCrInvalidated(Boolean isInvalidated){
    	try {
			json.put("crinv", isInvalidated);
			// The revision follows the flag: 1 when invalidated, 0 otherwise.
			if(isInvalidated)
				setCrInvRevision((long) 1);
			else
				setCrInvRevision((long) 0);
		} catch (JSONException e) {
			AppLog.ignore(e);
		}
    	
    }

    public void setCrInvRevision(Long crInvRevision){
    	try {
    		json.put("crinvr", crInvRevision);
		} catch (JSONException e) {
			AppLog.ignore(e);
		}
    	
    }

    public void setEmbeddedSession(boolean isEmbedded)
    {
        try
        {
            json.putOpt("esp", isEmbedded);
        }
        catch(JSONException ex)
        {
            AppLog.ignore(ex);
        }
    }

    public void setLastUsed(String name)
    {
        try
        {
            // A null name leaves any existing "lu" in place, because putOpt skips null values.
            json.putOpt("lu", name);
        }
        catch(JSONException ex)
        {
            AppLog.ignore(ex);
        }
    }

    public boolean isUseDefaultCredentials(){
        boolean udc = false;
    	try{
    		// A missing "udc" or a value getBoolean cannot read as a boolean gives false.
    		udc = json.getBoolean("udc");
    	}catch(Exception e){
    		udc = false;
    	}
    	return udc;
    }

	@Override
	public Object clone()
    {
		// The whole server is copied, then this project's entry is taken from the copy by index,
		// so the clone is bound to the copied server and its JSON rather than the original.
		ServerConfig inst = (ServerConfig)server.copy();
		Project obj = inst.getProjectAt(index);
		return new Project(obj.getJson(), inst, index);
    }
	
	public boolean isAnnotationEnabled()
    {
        if (!isScreenshotEnabled())
            return false;
        boolean cached = MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.Annotation);
        return cached;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        //Not the same class
        if(!(obj instanceof Project))
            return false;

        Project tmpObj = (Project)obj;
        // Port, credentials and index are not compared, so two entries with equal project and
        // server names are equal.
        if(!tmpObj.getProjectName().equals(this.getProjectName()))
            return false;
        if(!tmpObj.getServerName().equals(this.getServerName()))
            return false;

        return true;
    }
	
	@Override
    public int hashCode() {
        // Hashes the same two names equals compares, keeping the two consistent.
        return Objects.hash(getProjectName(), getServerName());
    }

	public boolean isSendFileEnabled()
    {
        if (!isScreenshotEnabled())
            return false;
        boolean cached = MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.SendFile);
        return cached;
    }
    
    public Long getCrInvRevision() {
    	// A missing revision reads as 0, the same value setCrInvalidated stores for a valid state.
    	return json.optLong("crinvr", 0);
    }
    
    public ServiceConfigWithProvider getActiveConfig() {
    	// "udc" decides the source: true picks the server's "pdc" profile, false this project's
    	// "pc" profile.
    	return isUseDefaultCredentials() ? this.server.getDefaultProfileConfig() : getProfileConfig();
    }
    
    public JSONObject getProfileConfigJson() throws JSONException {
        return json.getJSONObject("pc");
    }

    public String getProjectId() {
        String projId = null;
        try {
            projId = json.getString("pid");
        } catch (Exception ignore) {
        }
        return projId;
    }

    public int getIndex() {
        return index;
    }

    public String getLastUsed() { return json.optString("lu", "");}

    public String getProjectName() {
        return json.optString("pn");
    }

    public ServiceConfigWithProvider getProfileConfig() {
        ServiceConfigWithProvider cfg = null;
        try {
            // Any exception, such as a missing or non-object "pc", gives null.
            cfg = new ServiceConfigWithProvider(json.getJSONObject("pc"));
        } catch (Exception ex) {
        }
        return cfg;
    }

    public JSONObject getRtfObject() {
        JSONObject rtf = null;
        if ( getJson() != null ) {
            rtf = getJson().optJSONObject("rtf");
        }
        return rtf;
    }

    public String getServerName() {
        return json.optString("sn");
    }

    public String getServerPort() {
        return json.optString("sp");
    }

    public ServerConfig getServerConfig() {
        return server;
    }

    public String getServerVersion() {
        return json.optString("sv");
    }

    public String getActiveAddress() {
        return getActiveConfig().getLogin();
    }

    public String getDisplayName() {
        // Prefers the active profile's login; when that is null or empty, falls back to the
        // last-used name, which is "" when unset.
        String name = getActiveAddress();
        if (! TextUtils.isEmpty(name)) {
            return name;
        }
        return getLastUsed();
    }

    /**
     * Whether the configuration holding this project differs from the one in the store; a store
     * without a readable configuration counts as changed.
     */
    public boolean hasChanges() {
        try {
            String stored = MstrApplication.getInstance().getProjectContext().getStoredConfigJson();
            // The stored text is parsed and compared with the environment that owns this project's
            // server, reached through server.getEnvironment().
            return server.getEnvironment().isDifferentFrom(JsonUtils.parseJsonObject(stored));
        } catch (JSONException e) {
            return true;
        }
    }

    public boolean isEspEnabled() {
        return json.optBoolean("esp", false);
    }

    public boolean isProjectNameEmpty() {
        // A missing "pn" also counts as empty, because optString returns "" for it.
        return getProjectName().equals("");
    }

    public boolean isType64() {
        // The mode is read from whichever profile getActiveConfig selects, so the "udc" flag
        // changes the answer.
        return getActiveConfig().getAuthMode() == 64;
    }

    public boolean isType2() {
        return getActiveConfig().getAuthMode() == 2;
    }

    @Override
    public String toString(){
        return getProjectName()+" "+getServerName();
    }
}
