/*
 * Represents one server entry of a ProjectConfig, wrapping its JSONObject and building Project
 * objects for the entries of its "pl" array. loadProjects caches those objects in projects and
 * reuses them until clearProjectCache rebuilds them, so addProject and removeProject rebuild the
 * cache after changing "pl", and each Project's index matches its array position. URLs are
 * assembled from the host, port, path, type and retry-type fields. Credentials come from the
 * environment's server config when "udc" is set, otherwise from this server's "wsc" object.
 */
package app.config2;

import app.logging.AppLog;

import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig extends JsonWrapper
{
    private int index;
    private ProjectConfig environment;
	Project[] projects;

    public ServerConfig(ProjectConfig environment, JSONObject json, int index)
	{
		this.json = json;
		this.environment = environment;
        this.index = index;
	}

    /**
     * Template for a new server: empty host, port 80, path "ReportPortal", type 1, retry type 0,
     * "udc" on, two profiles with auth mode 1 and an empty project list.
     */
    static public JSONObject createDefaultServerJson() {
        JSONObject server = new JSONObject();
        try {
            server.put("nm", "");
            server.put("po", 80);
            server.put("pt", "ReportPortal");
            server.put("ty", 1);
            server.put("rt", 0);
            server.put("udc", true);
            JSONObject profile = new JSONObject();
            profile.put("am", 1);
            profile.put("lo", "");
            profile.put("ps", "");
            server.put("wsc", profile);
            profile = new JSONObject();
            profile.put("am", 1);
            profile.put("lo", "");
            profile.put("ps", "");
            server.put("pdc", profile);
            server.put("pl", new JSONArray());
            return server;
        } catch (JSONException e) {
            // can't fail
            AppLog.ignore(e);
            return null;
        }
    }

	public int getType(){
		return json.optInt("ty", 0);
	}

	/**
	 * Builds the service url.
	 * @param onlyBase if true, the task servlet name is not appended
	 */
	public String buildServiceUrl(boolean onlyBase)
	{
		StringBuilder sb = new StringBuilder(getBaseUrl());
        sb.append("/");
        // Type 1 uses the asp path and appends .aspx; any other type uses servlet with no suffix.
        if(getType() == 1)  {//.net type
        	sb.append("asp");
        	sb.append("/");
        	if(!onlyBase){
        		sb.append(environment.getTaskServletName());
        		sb.append(".aspx");
        	}
        	
        } else {//servlet type
        	sb.append("servlet");
        	sb.append("/");
        	if(!onlyBase){
        		sb.append(environment.getTaskServletName());
        	}
        }
		
		return sb.toString();
	}

	public boolean removeProject(Project proj)
	{
		int index = proj.getIndex();
		// Reads the cached projects array, so loadProjects must have run first; the index comes
		// from the project itself.
		if (index >= projects.length || index < 0)
			return false;
		try
		{
			JSONArray newPathList = new JSONArray();
			// The new array is attached before it is filled; because JSONArray is mutable the
			// later puts appear in json, and each kept entry reuses its existing JSONObject.
			json.put("pl", newPathList);
			for (int j = 0; j < projects.length; j++) {
				if (j == index)
					continue;
				newPathList.put(projects[j].json);
			}
			// Rebuilding gives entries after the removed one an index one lower; Project objects
			// held elsewhere keep their old index.
			clearProjectCache();
		}
		catch (JSONException ex)
		{
			return false;
		}
		return true;
	}

	public boolean isServiceEnabled() {
		return getActiveWebServiceConfig().clearCredentials();
	}

    public void setWebServiceName(String oidcAs) {
        // Writes only when this server has JSON content, a name is given and it differs from the
        // active one.
        if (json != null && json.length() > 0
                && oidcAs != null && !getActiveWebServiceConfig().getOidcAs().equals(oidcAs)) {
            getActiveWebServiceConfig().setOidcAs(oidcAs);
        }
    }

    public void setCrInvalidated(Boolean isInvalidated){
    	try {
			json.put("crinv", isInvalidated);
			// The revision follows the flag: 1 when invalidated, 0 otherwise.
			if(isInvalidated) {
                setCrInvRevision((long) 1);
            }
			else {
                setCrInvRevision((long) 0);
            }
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

	/**
	 * If the projects changes with the json change, call this method to refresh the list
	 */
    public void clearProjectCache(){
    	// Dropping the array first makes loadProjects rebuild from the current "pl".
    	projects = null;
    	loadProjects();
    }
    
    public boolean isUseDefaultCredentials(){
    	boolean udc = false;
    	try{
    		// A missing or unreadable "udc" gives false.
    		udc = json.optBoolean("udc", false);
    	}catch(Exception e){
    		udc = false;
    	}
    	return udc;
    }

	public void addProject()
	{
		JSONArray jsonArray = json.optJSONArray("pl");
		// Creates and attaches "pl" when absent so the new entry lands in json.
		if (jsonArray == null)
		{
			jsonArray = new JSONArray();
			try
			{
                json.put("pl", jsonArray);
			}
			catch (JSONException e)
			{
				return;
			}
		}
		// After the cache is rebuilt, the new entry is the last project and its index equals the
		// previous count.
		jsonArray.put(Project.createDefaultProjectJson());
        clearProjectCache();
	}
		
	public Object copy() 
    {
    	ServerConfig copy = null;
    	try
    	{
			// This server's JSON is serialized and parsed again, so the copy shares no JSONObject
			// with the original; the environment is rebuilt from its toString text, and a
			// JSONException leaves copy null.
			copy =  new ServerConfig(new ProjectConfig(environment.toString()), new JSONObject(json.toString()), index);
    	}
    	catch (JSONException e)
		{
    		AppLog.ignore(e);
		}
        return copy;
    }
	
	/**
	 * Check this server is the same as the server passed in. Server is consider being the same if they have the same host, port and protocol.
	 * 
	 * @param src the server to compare with
	 * @return true if host, port and protocol match
	 */
	public boolean isSameServer(ServerConfig src)
	{
		boolean hostMatched = src.getHost().equals(this.getHost());
		// Port and protocol are compared as strings from optString, so two missing values ("" and
		// "") match.
		boolean portMatched = src.getPort().equals(this.getPort());
		boolean protocolMatched = src.getProtocol().equals(this.getProtocol());
		
		return (hostMatched && portMatched && protocolMatched);
	}

	/**
	 * @param projId
	 * @return the project that matches the given projId
	 */
	public Project findProjectById(String projId) {
		if (projId == null) {
			return null;
		}

		Project tmp = null;
		try {
			// This local array shadows the field but is the same cached array; any exception
			// during the scan gives null.
			Project[] projects = loadProjects();
			if (projects != null) {
				for (Project proj : projects) {
					// projId is the receiver, so a project with no "pid" (null id) never matches.
					if (projId.equals(proj.getProjectId())) {
						tmp = proj;
						break;
					}
				}
			}
		} catch (Exception e) {}
		return tmp;
	}

    public Project findMatchingProject(Project proj)
	{
		Project[] valueList = loadProjects();
		if (valueList == null)
			return null;

		Project tmp = null;
		Project ret = null;
		for (int i = 0 ; i < valueList.length; i++)
		{
			tmp = valueList[i];
			// Uses Project.equals, so a match means equal project and server names; the first
			// match wins.
			if (tmp.equals(proj))
			{
				ret = tmp;
				break;
			}
		}

		return ret;
	}

	public String getBaseUrl()
	{
		return getUrlPrefix() + getProtocol();
	}

	/**
	 * The project's edits already live in this server's JSON, so saving writes the current
	 * configuration to the store.
	 */
	public boolean saveProject(Project project) {
		return MstrApplication.getInstance().getProjectContext().persistCurrentConfig();
	}

	public Long getCrInvRevision() {
    	return json.optLong("crinvr", 0);
    }
	
	public Credentials getActiveWebServiceConfig()
	{
		// With "udc" set, the environment's server credentials are used and this server's "wsc" is
		// not read; getWebServiceConfig gives null when "wsc" is missing.
		return isUseDefaultCredentials()? environment.getServerConfig().getCredentials(): getWebServiceConfig();
	}
	
	public ServiceConfigWithProvider getDefaultProfileConfig()
	{
		ServiceConfigWithProvider cfg = null;
		try {
			// A missing or non-object "pdc" gives null.
			cfg = new ServiceConfigWithProvider(json.getJSONObject("pdc"));
		} catch (Exception ignore) {
		}
		return cfg;
	}
	
	public JSONObject getDefaultProfileConfigJson()
	{
		JSONObject obj;
		try {
			obj = json.getJSONObject("pdc");
		} catch (Exception ex) {
			// This fallback object is not attached to json, so edits to it are not stored.
			obj = new JSONObject();
		}
		return obj;
	}

	public String getUrlPrefix() {
        StringBuilder sb = new StringBuilder("http");
        // Any nonzero retry type switches to https.
        if (getRetryType() != 0)
            sb.append("s");
        sb.append("://");
        String host = getHost();
        sb.append(host);
        String port = getPort();
        if (port != null && !port.equals("0") && !port.equals("-1")) {
            sb.append(":");
            sb.append(port);
        }
        sb.append("/");
        String urlPrefix = sb.toString();
        return urlPrefix;
    }

    public int getIndex() {
        return index;
    }

    public ProjectConfig getEnvironment() {
        return environment;
    }

    public String getHost() {
        String host = null;
        try {
            // A missing "nm" gives null.
            host = json.getString("nm");
        } catch (Exception ignore) {
        }
        return host;
    }

	/**
	 * @return the path that follows the url prefix
	 */
	public String getProtocol()
	{
		return json.optString("pt");
	}

	/**
	 * @return the port, such as "80"
	 */
	public String getPort()
	{
		return json.optString("po");
	}

	public Project getProjectAt(int index) 
	{
		loadProjects();
		// An index at or past the count, or a missing "pl", gives null.
		if(projects != null && projects.length > index) {
            return projects[index];
        }
		return null;
	}

	public Project[] loadProjects() 
	{
		// Built once from "pl"; later edits to "pl" show only after clearProjectCache, and a
		// missing "pl" returns null with nothing cached.
		if(projects == null){
			JSONArray array = json.optJSONArray("pl");
			if(array == null) {
                return null;
            }
			projects = new Project[array.length()];
			int size = array.length();
			for (int i = 0; i < size; i++) {
                // optJSONObject gives null for a non-object entry, and that null becomes the
                // Project's json.
                Project proj = new Project(array.optJSONObject(i), this, i);
                projects[i] = proj;
            }
		}

		return projects;
	}

	public List<Project> getEnabledProjects() {
		List<Project> list = new ArrayList<>();
		// Reads the cache without loading it, so the list stays empty until loadProjects has run;
		// only projects with "udc" set are added.
		if (projects != null) {
			for (int i = 0; i < projects.length; i++) {
				if (projects[i].isUseDefaultCredentials()) {
					list.add(projects[i]);
				}
			}
		}
		return list;
	}
	
	public Credentials getWebServiceConfig() {
		Credentials cfg = null;
		try {
			cfg = new Credentials(json.getJSONObject("wsc"));
		} catch (Exception ignore) {
		}
        return cfg;
    }

	public int getRetryType() {
		// A missing "rt" reads as 0, which getUrlPrefix treats as http.
		return json.optInt("rt", 0);
	}
	
	public JSONObject getWebServiceConfigJson()
	{
		JSONObject obj;
		try {
			obj = json.getJSONObject("wsc");
		} catch (Exception ex) {
			// As with "pdc", this fallback is not attached to json, so edits to it are not stored.
			obj = new JSONObject();
		}
		return obj;
	}
}
