/*
 * Manages a workspace JSON object that holds default credentials under "wsdc" and server entries
 * in the "wsl" array, and exposes the entries as a cached ServerConfig array. getServers fills the
 * cache, and it must be dropped after "wsl" changes. addCurrentServer and removeServer do this
 * through invalidateCache, which also rebuilds it at once. Each ServerConfig gets the owning
 * ProjectConfig and its position.
 */
package app.config2;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.AppLog;

public class ServerList {
    protected JSONObject json;

    private ServerConfig[] servers;

    private ProjectConfig owner;

    public ServerList(ProjectConfig owner, JSONObject json) {
        this.json = json;
        this.owner = owner;
        // A json without "wsdc" is treated as flat credentials: every key moves into a new "wsdc"
        // object and "wsl" starts empty, so {"lo":"a"} becomes {"wsdc":{"lo":"a"},"wsl":[]}.
        if (!json.has("wsdc")) {
            // move the flat credentials into "wsdc" and start an empty server list
            try {
                final JSONObject credentialsJson = new JSONObject();
                Iterator<String> iterator = this.json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    credentialsJson.put(key, this.json.get(key));
                    // Removing through the iterator deletes each key once it is copied; the object
                    // changes in place, so the caller's reference sees the new layout.
                    iterator.remove();
                }
                this.json.put("wsdc", credentialsJson);
                this.json.put("wsl", new JSONArray());
            } catch (JSONException e) {
                AppLog.ignore(e);
            }
        }
    }

    /**
     * No owner is set, so servers built later get a null owner; getCredentialsJson then returns a
     * new, unattached object on each call.
     */
    public ServerList() {
        json = new JSONObject();
    }

    /**
     * Creates and stores an empty "wsl" when it is missing, so callers always get the array held
     * in json and their edits persist.
     */
    private JSONArray getServerArray() {
        JSONArray workspaceList = json.optJSONArray("wsl");
        if (workspaceList == null) {
            workspaceList = new JSONArray();
            try {
                json.put("wsl", workspaceList);
            } catch (JSONException e) {
                AppLog.ignore(e);
            }
        }
        return workspaceList;
    }

    /**
     * Drops the cached array and rebuilds it at once from the current "wsl", which renumbers each
     * server by position.
     */
    private void invalidateCache() {
        clearServersCache();
        getServers();
    }

    public void addCurrentServer() {
        JSONArray workspaceList = getServerArray();
        workspaceList.put(ServerConfig.createDefaultServerJson());
        invalidateCache();
    }

    public void clearServersCache() {
        servers = null;
    }

    public ServerConfig findMatchingServer(ServerConfig updatedServer) {
        ServerConfig[] currentServers = getServers();
        if (currentServers != null) {
            for (ServerConfig currentServer : currentServers) {
                if (currentServer.isSameServer(updatedServer)) {
                    return currentServer;
                }
            }
        }
        return null;
    }

    /**
     * Returns null instead of throwing when "wsdc" is missing or not an object; the wrapper edits
     * that object in place.
     */
    public Credentials getCredentials() {
        Credentials credentials;
        try {
            credentials = new Credentials(json.getJSONObject("wsdc"));
        } catch (Exception e) {
            credentials = null;
        }
        return credentials;
    }

    public JSONObject getCredentialsJson() {
        JSONObject wsdc;
        try {
            wsdc = json.getJSONObject("wsdc");
        } catch (Exception e) {
            wsdc = new JSONObject();
        }

        return wsdc;
    }

    public Project getItem(int serverPos, int itemPos) {
        ServerConfig[] servers = getServers();
        if (serverPos >= servers.length) { return null; }
        return servers[serverPos].getProjectAt(itemPos);
    }

    /**
     * The array is sized by all entries, but only object entries fill it; for ["a",{...}] it has
     * length 2, with the server at 0 and null at 1.
     */
    public ServerConfig[] getServers() {
        if (servers == null) {
            JSONArray workspaceList = getServerArray();
            servers = new ServerConfig[workspaceList.length()];
            JSONObject target;
            int count = 0;
            for (int i = 0, len = workspaceList.length(); i < len; ++i) {
                target = workspaceList.optJSONObject(i);
                if (target != null) {
                    // The index is the position among object entries, which removeServer later
                    // uses to locate the server.
                    servers[count] = new ServerConfig(owner, target, count);
                    count++;
                }
            }
        }
        return servers;
    }

    /**
     * Works on the cached array, so getServers must have run first. It writes a new "wsl" holding
     * every other server's json; removing index 1 of three keeps entries 0 and 2, then the cache
     * is rebuilt.
     */
    public boolean removeServer(ServerConfig server) {
        int pos = server.getIndex();
        if (pos >= servers.length || pos < 0) { return false; }
        try {
            JSONArray newServerList = new JSONArray();
            json.put("wsl", newServerList);
            for (int i = 0; i < servers.length; i++) {
                if (i != pos) {
                    newServerList.put(servers[i].json);
                }
            }
            invalidateCache();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

}
