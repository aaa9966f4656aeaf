package app.config2;

import app.data.JsonUtils;
import app.data.UriHelper;

import android.net.Uri;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ProjectConfig.
 */
public class ProjectConfig extends JsonWrapper {

	/** The settings. */
	private Preferences settings;

	/** The workspaces. */
	private ServerList workspaces;

	/** The handshake configuration. */
	private SourceConfig handshake;
	
	private HashSet<String> pairKeys;

	/**
	 * Instantiates a new project config. An unparsable response gives an
	 * empty config.
	 *
	 * @param response
	 *            the response
	 */
	public ProjectConfig(String response){
			
			try {
				// Any parse failure leaves an empty object, so every getter falls back to its
				// default.
				json = JsonUtils.parseJsonObject(response);
			} catch (JSONException e) {
				
				json = new JSONObject();
			}
	}
	
	private void buildPairKeys(){
		// Built lazily by hasPairKey, and rebuilt on next use after replaceJson.
		pairKeys = new HashSet<String>(1);
		SourceConfig handshakeConfig = getHandshake();
		// Source type 2 reads fields from the custom-source buttons, 4 from the file data source,
		// and 3 from the result sub-objects. Other types add no keys.
		switch (handshakeConfig.getSourceType()) {
		case 2:
			List<ButtonConfig> actions = this.getButtons();
			if (actions == null || actions.size() <= 0) {
				break;
			}
			for (ButtonConfig actionConfig : actions) {
				ActionConfig action = actionConfig.getAction();
				// Only actions of type 1 carry field info that can add a key.
				switch (action.getType().getValue()) {
				case 1:
					addPairKey(action.getFieldInfo());
					break;
				}
			}
			break;
		case 4:
			addPairKey(handshakeConfig.getFileDataSource());
			break;
		case 3:
			DetailsHolder resultSource = handshakeConfig.getResultSource();
			List<ActionConfig> objects = resultSource.getSubObjects();
			if (objects == null || objects.size() <= 0) {
				break;
			}
			for (ActionConfig object : objects) {
				switch (object.getType().getValue()) {
				case 1:
					addPairKey(object.getFieldInfo());
					break;
				}
			}
			break;

		}

	}

	/**
	 * Merge credentials.
	 *
	 * @param current
	 *            the current
	 * @param updated
	 *            the updated
	 * @throws JSONException
	 *             org.json.JSONException
	 */
	private void mergeCredentials(ServerList current, ServerList updated)
			throws JSONException {
		JSONObject currentCredentials = current.getCredentialsJson();
		JSONObject updatedCredentials = updated.getCredentialsJson();
		// Top-level default credentials are copied first, then per-server credentials, then
		// per-project credentials.
		if (needsCopy(currentCredentials, updatedCredentials)) {
			// copy
			copyCredentials(current.getCredentialsJson(), updatedCredentials);
		}

		ServerConfig[] updatedServers = updated.getServers();
		if (updatedServers != null) {
			for (ServerConfig updatedServer : updatedServers) {
				// find if updated server already configured
				ServerConfig currentServer = current
						.findMatchingServer(updatedServer);
				if (currentServer != null) {
					updatedCredentials = updatedServer
							.getDefaultProfileConfigJson();
					currentCredentials = currentServer
							.getDefaultProfileConfigJson();
					if (needsCopy(currentCredentials, updatedCredentials)) {
						// copy
						copyCredentials(currentCredentials, updatedCredentials);
					}
					updatedCredentials = updatedServer.getWebServiceConfigJson();
					currentCredentials = currentServer.getWebServiceConfigJson();
					if (needsCopy(currentCredentials, updatedCredentials)) {
						// copy
						copyCredentials(currentCredentials, updatedCredentials);
					}

					// now servers are described, let's iterate projects
					Project[] updatedProjects = updatedServer.loadProjects();
					if (updatedProjects != null) {
						for (Project updatedProject : updatedProjects) {
							Project currentProject = currentServer
									.findMatchingProject(updatedProject);
							if (currentProject != null) {
								updatedCredentials = updatedProject
										.getProfileConfigJson();
								currentCredentials = currentProject
										.getProfileConfigJson();
								if (needsCopy(currentCredentials,
										updatedCredentials)) {
									// copy
									copyCredentials(currentCredentials,
											updatedCredentials);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copy credentials.
	 *
	 * @param from
	 *            the source of login and password
	 * @param to
	 *            the target of login and password
	 * @throws JSONException
	 *             the JSON exception
	 */
	private void copyCredentials(JSONObject from, JSONObject to)
			throws JSONException {
		// get throws JSONException when "lo" or "ps" is missing in the source, which aborts the
		// whole merge.
		to.put("lo", from.get("lo"));
		to.put("ps", from.get("ps"));
	}

	/**
	 * Replace json.
	 *
	 * @param newJson
	 *            the new json
	 */
	private void replaceJson(JSONObject newJson) {
		json = newJson;
		// Derived wrappers hold the old tree, so they must be dropped after a swap.
		clearCaches();
	}

	/**
	 * Matches uri.
	 *
	 * @param currentMatch
	 *            the current match
	 * @param uri
	 *            the uri
	 * @return true, if successful
	 */
	private boolean matchesUri(ServerConfig currentMatch, URI uri) {
		// Gives 1 for https and 0 otherwise, to compare against the server's retry type.
		int https = uri.getScheme().equalsIgnoreCase("https") ? 1 : 0;
		boolean host = uri.getHost().equals(
				currentMatch.getHost());
		boolean port = uri.getPort() == Integer
				.valueOf(currentMatch.getPort());
		// The & here binds looser than ==, so this reads port & host & (https == retryType).
		return (port & host & https == currentMatch.getRetryType());
	}

	/**
	 * Needs copy.
	 *
	 * @param currentCredentials
	 *            the current credentials
	 * @param updatedCredentials
	 *            the updated credentials
	 * @return true, if successful
	 */
	private boolean needsCopy(JSONObject currentCredentials,
			JSONObject updatedCredentials) {
		// Copies only when the update does not set "ow" and the current entry has "um" set.
		return !updatedCredentials.optBoolean("ow", false)
				&& currentCredentials.optBoolean("um", false);
	}

	/**
	 * Fill credentials.
	 *
	 * @param credentials
	 *            the credentials to fill
	 * @param wsam
	 *            the auth mode the credentials must have
	 * @param wsuid
	 *            the wsuid
	 * @param wspwd
	 *            the wspwd
	 */
	private void fillCredentials(JSONObject credentials, String wsam,
			String wsuid, String wspwd) {
		// Fills only entries whose "am" equals the given mode. A null mode matches nothing.
		if (credentials.optString("am").equals(wsam)) {
			try {
				// given password supercedes only if old one is empty
				if ("".equals(credentials.optString("lo"))) {
					credentials.put("lo", wsuid);
				}
				if ("".equals(credentials.optString("ps"))) {
					credentials.put("ps", wspwd);
				}
			} catch (JSONException e) {
				// ignore exception, confirm that the intent is to do nothing
				// here
			}
		}
	}

	private void addPairKey(ObjectData objData) {
		if (objData == null) {
			return;
		}

		if (objData.isCspEnabled()) {
			String pid = objData.getInfo().getStringSetting("pid").getValue();
			String did = objData.getInfo().getStringSetting("did").getValue();
			String key = pid+"#"+did;
			// Keys take the form "pid#did", for example "12#7", and hasPairKey must build them the
			// same way.
			pairKeys.add(key);
		}
		
	}

	/**
	 * Clear caches.
	 */
	private void clearCaches() {
		// The pair keys are dropped too, so they are rebuilt from the new handshake.
		this.pairKeys = null;
		this.settings = null;
		this.workspaces = null;
		this.handshake = null;
	}

	/**
	 * Gets the servers.
	 *
	 * @return the servers
	 */
	public ServerConfig[] getServers() {
		return getServerConfig().getServers();
	}

	/**
	 * Gets the task servlet name.
	 *
	 * @return the task servlet name
	 */
	public String getTaskServletName() {
		// Defaults to "taskProc".
		return json.optString("taskServletName", "taskProc");
	}

	public String getCid() {
		return json.optString("cid");
	}

	/**
	 * Checks if is handshake needed.
	 *
	 * @return true, if is handshake needed
	 */
	public boolean isHandshakeNeeded() {
		return getGeneral().getBssConfig().isEbsEnabled();
	}

	/**
	 * Checks if is different than.
	 *
	 * @param otherJson
	 *            the other json
	 * @return true, if is different than
	 */
	public boolean isDifferentFrom(JSONObject otherJson) {
		return !JsonUtils.jsonObjectsEqual(otherJson, json);
	}

	/**
	 * Checks if is cty changed.
	 *
	 * @param otherJson
	 *            the other json
	 * @return true, if is cty changed
	 */
	public boolean isCtyChanged(JSONObject otherJson) {
		try {
			// A missing "cty" on either side throws, which falls through and counts as changed.
			if (JsonUtils.jsonObjectsEqual(
					otherJson.getJSONObject("cty"), json.getJSONObject("cty"))) {
				return false;
			}
		} catch (JSONException e) {

		}
		return true;
	}

	/**
	 * Checks if is demo.
	 *
	 * @return true, if is demo
	 */
	public boolean isDemo() {
		return json.optBoolean("dmo");
	}

	/**
	 * Checks if is fc changed.
	 *
	 * @param value
	 *            the value
	 * @return true, if is fc changed
	 */
	public boolean isFcChanged(JSONObject value) {
		JSONObject gnl = value.optJSONObject("gnl");
		if (gnl == null) {
			// An update without "gnl" always counts as changed.
			return true;
		}
		return gnl.optBoolean("fc", false) != getGeneral().isFavoriteCapable();
	}

	/**
	 * Checks if is type four.
	 *
	 * @return true, if is type four
	 */
	public boolean isTypeFour() {
		return json.optInt("dt", 0) == 4;
	}

	/**
	 * Checks for a pair key.
	 *
	 * @param pid
	 *            the pid
	 * @param did
	 *            the did
	 * @return true, if successful
	 */
	public boolean hasPairKey(String pid, String did) {
		if (pairKeys == null) {
			buildPairKeys();
		}
		// Null arguments become the text "null" in the key.
		return pairKeys.contains(pid+"#"+did);
	}

	public boolean shouldUpdate(JSONObject value) {
		try {
			String cid = value.getString("cid");
			long counter = value.getLong("cntr");
			boolean isEqual = cid.equals(getCid())
					&& counter == getCounter();
			// When "dtm" is false, or cid and counter both match, only a "cty" change forces an
			// update. Every other case, including a parse error, updates.
			if ((!value.getJSONObject("gnl").getBoolean("dtm")) || isEqual) {
				return isCtyChanged(value);
			}
		} catch (JSONException e) {
			
		}
		return true;
	}

	/**
	 * Fills empty credentials of the servers matching the uri with the
	 * credentials given in the query of the android uri.
	 */
	public void applyUriCredentials(URI uri, Uri androidUri) {
		String wsam = UriHelper.getQueryParamIgnoreCase(androidUri, "wsam");
		String wsuid = UriHelper
				.getQueryParamIgnoreCase(androidUri, "wsuid");
		String wspwd = UriHelper
				.getQueryParamIgnoreCase(androidUri, "wspwd");
		// Both the user and the password must be present in the query. The mode may be absent.
		if (wsuid != null && wspwd != null) {
			ServerList workspaces = getServerConfig();
			JSONObject credentials = workspaces.getCredentialsJson();
			ServerConfig[] servers = getServers();
			if (servers != null) {
				for (ServerConfig workspaceConfig : servers) {
					if (this.matchesUri(workspaceConfig, uri)) {
						// Servers that use the default credentials get the shared "wsdc" object
						// filled, the others their own web service config.
						if (workspaceConfig.isUseDefaultCredentials()) {
							fillCredentials(credentials, wsam, wsuid,
									wspwd);
						} else {
							fillCredentials(workspaceConfig
									.getWebServiceConfigJson(), wsam, wsuid,
									wspwd);
						}
					}
				}
			}
		}
	}

	public boolean isUcsEnabled(){
		boolean ucsEnabled = false;
		try {
			ucsEnabled = getGeneral().getRawBoolean("ucs");
		} catch (Exception e) {
		}
		return ucsEnabled;
	}
	
	public long getCounter() {
		return json.optLong("cntr");
	}
	
	/**
	 * Compares this configuration with the earlier one it was changed from (as shouldUpdate
	 * does) and keeps this one as it is.
	 *
	 * @return true if the change needs the caches cleared
	 */
	public boolean update(JSONObject value) {
		return shouldUpdate(value);
	}

	public void updateFrom(String response){
		try {
			ProjectConfig tempConfig = new ProjectConfig(response);
			// Credentials are carried over only when the new config does not enable npc.
			if (!tempConfig.getGeneral().isNpcEnabled()) {
				// merge credentials
				mergeCredentials(getServerConfig(),
						tempConfig.getServerConfig());
			}
			
			// A JSONException thrown during the merge skips this line, so the old config stays in
			// place.
			replaceJson(tempConfig.json);
		} catch (JSONException e) {
		} 
	}
	
	public int getFormType(){
		return getGeneral().getUpdatePromptCount();
	}
	
	public String getClientSecret() {
		String clientSecret = "";
		try {
			clientSecret = getGeneral().getStringValue("cs");
		} catch (Exception e) {
		}
		return clientSecret;
	}

	/**
	 * Gets the workspace config.
	 *
	 * @return the workspace config
	 */
	public ServerList getServerConfig() {
		if (workspaces == null) {
			try {
				// Note that the ServerList constructor may restructure "cty" in place.
				workspaces = new ServerList(this, json.getJSONObject("cty"));
			} catch (Exception e) {
				// A missing "cty" gives a detached empty list, so servers added to it are not
				// saved in json.
				workspaces = new ServerList();
			}
		}
		return workspaces;
	}

	/**
	 * Gets the buttons.
	 *
	 * @return the buttons
	 */
	public List<ButtonConfig> getButtons() {
		return getHandshake().getCustomSource().getButtons();
	}

	/**
	 * Gets the general.
	 *
	 * @return the general
	 */
	public Preferences getGeneral() {
		if (settings == null) {
			try {
				settings = new Preferences(json.getJSONObject("gnl"));
			} catch (Exception e) {
				settings = new Preferences();
			}
		}
		return settings;
	}

	public int getHandshakeSourceType() {
		return getHandshake().getSourceType();
	}

	public SourceConfig getHandshake() {
		if (handshake == null) {
			try {
				handshake = new SourceConfig(json.getJSONObject("hsc"));
			} catch (Exception e) {
				handshake = new SourceConfig();
			}
		}
		return handshake;
	}

	/**
	 * Gets the load limit setting.
	 *
	 * @return the load limit setting
	 */
	public ValueHolder<Integer> getLoadLimitHolder() {
		return getGeneral().getLoadLimitHolder();
	}

	/**
	 * Gets the server.
	 *
	 * @param position
	 *            the position
	 * @return the server
	 */
	public ServerConfig getServer(int position) {
		ServerConfig[] servers = getServers();
		// A negative position is not checked here.
		if (position >= servers.length) {
			return null;
		}
		return servers[position];
	}

	/**
	 * Gets the server of item.
	 *
	 * @param pos
	 *            the pos
	 * @return the server of item
	 */
	public ServerConfig getServerOfItem(int pos) {
		ServerConfig[] servers = getServers();
		int groupsPassed = 0;
		for (int i = 0; i < servers.length; i++) {
			Project[] projects = servers[i].loadProjects();
			int numOfProjects = projects == null ? 0 : projects.length;
			// Items are numbered across all servers in turn. With servers holding 2 and 3
			// projects, item 3 falls in the second server.
			if (pos < (groupsPassed + numOfProjects)) {
				return servers[i];
			}
			groupsPassed += numOfProjects;
		}
		return null;
	}

	/**
	 * Gets the poll interval.
	 *
	 * @return the poll interval
	 */
	public int getPollInterval() {
		return getGeneral().getNetworkTimeout();
	}

	/**
	 * Gets the security.
	 *
	 * @return the security
	 */
	public DataPolicy getSecurity() {
		return getGeneral().getDataPolicy();
	}

	/**
	 * Gets the item.
	 *
	 * @param position
	 *            the position
	 * @param itemPosition
	 *            the item position
	 * @return the item
	 */
	public Project getItem(int position, int itemPosition) {
		return getServerConfig().getItem(position, itemPosition);
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return json.toString();
	}

	/**
	 * Find item.
	 *
	 * @param id
	 *            the id
	 * @return the item
	 */
	public Project findItem(String id) {
		ServerConfig[] servers = getServers();
		Project result = null;
		for (int i = 0; i < servers.length; i++) {
			result = servers[i].findProjectById(id);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Find item by name.
	 *
	 * @param name
	 *            the name
	 * @param server
	 *            the server
	 * @return the item
	 */
	public Project findItemByName(String name, String server) {
		return findItemByKeys(null, name, server, null);
	}

	/**
	 * Find item by keys.
	 *
	 * @param id
	 *            the id
	 * @param name
	 *            the name
	 * @param server
	 *            the server
	 * @param hostName
	 *            the host name
	 * @return the item
	 */
	public Project findItemByKeys(String id, String name, String server,
			String hostName) {

		if (id != null || name != null) {
			ArrayList<Project> candidatesByProjectName = new ArrayList<Project>();
			ServerConfig[] servers = getServers();
			for (ServerConfig srv : servers) {
				Project[] projects = srv.loadProjects();
				if (projects != null) {
					for (Project prj : projects) {
						// When an id is given it decides the match, and the name is ignored.
						boolean found = name != null ? name.equals(prj.getProjectName()) : false;
						if (id != null)
							found = id.equals(prj.getProjectId());
						if (found) {
							candidatesByProjectName.add(prj);
						}
					}
				}
			}
			if (candidatesByProjectName.size() > 0) {
				// Ties are broken first by server name, then by host, and otherwise the first
				// match wins.
				if (server != null && server.length() > 0) {
					for (int i = 0; i < candidatesByProjectName.size(); i++) {
						Project idx = candidatesByProjectName.get(i);
						if (server.equalsIgnoreCase(idx.getServerName())) {
							return idx;
						}
					}
				}
				if (hostName != null && hostName.length() > 0) {
					for (int i = 0; i < candidatesByProjectName.size(); i++) {
						Project idx = candidatesByProjectName.get(i);
						if (hostName.equalsIgnoreCase(idx.getServerConfig()
								.getHost())) {
							return idx;
						}
					}
				}

				// got here, return first result
				return candidatesByProjectName.get(0);
			}
		}

		return null;
	}

	/**
	 * Find item by params.
	 *
	 * @param intentParams
	 *            the intent params
	 * @return the item
	 */
	public Project findItemByParams(Map<String, ?> intentParams) {
		if (intentParams == null) {
			return null;
		}
		String name = null;
		String server = null;
		String id = null;
		String hostName = null;
		for (String key : intentParams.keySet()) {
			if (key.equalsIgnoreCase("projectID")) {
				// Keys are matched ignoring case, so a later duplicate key overwrites an earlier
				// one. A value that is not a String throws ClassCastException.
				id = (String) intentParams.get(key);
			} else if (key.equalsIgnoreCase("project")) {
				name = (String) intentParams.get(key);
			} else if (key.equalsIgnoreCase("server")) {
				server = (String) intentParams.get(key);
			} else if (key.equalsIgnoreCase("mServer")) {
				hostName = (String) intentParams.get(key);
			}
		}
		return findItemByKeys(id, name, server, hostName);
	}

	/**
	 * Gets the all items.
	 *
	 * @return the all items
	 */
	public List<Project> getAllItems() {
		List<Project> result = new ArrayList<Project>();
		ServerConfig[] servers = getServers();
		if (servers != null) {
			for (int i = 0; i < servers.length; i++) {
				Project[] projects = servers[i].loadProjects();
				if (projects != null) {
					for (int k = 0; k < projects.length; k++) {
						result.add(projects[k]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the reconcile interval: how often the subscriptions are brought up to date (ms).
	 *
	 * @return the reconcile interval
	 */
	public long getReconcileInterval() {
		return getGeneral().getCacheValidityMs();
	}

}
