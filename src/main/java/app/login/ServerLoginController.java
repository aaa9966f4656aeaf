/*
 * Logs in using an args map that is kept for the whole attempt. start stores the map, reports
 * onStart, then takes one of two paths. When isServerError is true, it runs a CheckLatencyTask
 * against a copy of the server config that carries the given username and password. Otherwise it
 * clones the project, applies the login parameters and asks SessionManager for a session. Both
 * paths end in finishLogin, which puts success into args, or notifyError, which reports the
 * failure map; onDone receives args in both cases.
 */
package app.login;

import app.config2.Credentials;
import app.config2.JsonStringMap;
import app.config2.Project;
import app.config2.ServerConfig;
import app.config2.ServiceConfigWithProvider;

import android.os.AsyncTask;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.network.ResponseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ServerLoginController extends LoginController {

    private void checkServerLatency() {
        CheckLatencyTask checkLatencyTask = createCheckTask();
        // serverInfo takes precedence; without it the project's server config is used, so one of
        // the two must be present.
        ServerConfig serverConfig = (ServerConfig)args.get("serverInfo");
        if (serverConfig == null) {
            Project projectConfig = (Project)args.get("projectInfo");
            serverConfig = projectConfig.getServerConfig();
        }

        // The credentials are written to the object returned by copy(), and that is what the task
        // sends.
        serverConfig = (ServerConfig) serverConfig.copy();
        applyServerCredentials(serverConfig);
        checkLatencyTask.setSession(serverConfig);
        checkLatencyTask.setCallback(new ResponseCallback() {
            @Override
            public void onProgress(int i) { }

            @Override
            public void returnResponse(String s, boolean isSuccess) {
                if (!isSuccess) {
                    // Any unsuccessful request is reported as an invalid user name or password,
                    // whatever the response says.
                    notifyError(ImmutableMap.of("errorMessage","Invalid UserName/Password"));
                }
                else {
                    finishLogin();
                }
            }
        });
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        checkLatencyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private boolean hasServerError() {
        boolean hasError = false;
        // A missing key means no server error. When present, the value must be a Boolean.
        if (this.args.containsKey("isServerError")) {
            hasError = (Boolean)args.get("isServerError");
        }
        return hasError;
    }

    private Map args;

    private void applyLoginParams(Project projectConfig) {
        String username = (String) args.get("username");
        String password = (String) args.get("password");
        ServiceConfigWithProvider serviceConfig = projectConfig.getActiveConfig();

        serviceConfig.setLogin(username);
        serviceConfig.setPassword(password);

        Map additionalParams = (Map) args.get("additionalMobileLoginParameters");
        // Extra parameters are applied only when the map is non-null and non-empty. The provider
        // map is created and set on the config when it does not exist yet.
        boolean hasAdditionalParams = additionalParams != null && additionalParams.size() > 0;
        if (hasAdditionalParams) {
            JsonStringMap serviceProviderMap = serviceConfig.getServiceProviderMap();
            if (serviceProviderMap == null) {
                serviceProviderMap = new JsonStringMap(new JSONObject());
                serviceConfig.setServiceProviderMap(serviceProviderMap);
            }

            Set<Map.Entry> entrySet = additionalParams.entrySet();
            for (Map.Entry e : entrySet) {
                // Each entry's value is passed first and its key second to putValue.
                serviceProviderMap.putValue((String) e.getValue(), (String) e.getKey());
            }
        }
    }

    private void applyServerCredentials(ServerConfig serverConfig) {
        Credentials credentials = serverConfig.getActiveWebServiceConfig();
        credentials.setLogin((String)args.get("username"));
        credentials.setPassword((String)args.get("password"));
    }

    void notifyError(Map errorInfos) {
        if (listener != null) {
            listener.onFailure(this, errorInfos);
            listener.onDone(this, this.args);
        }
    }

    @Override
    public void start(Map args) {
        this.args = args;

        if (listener != null) {
            listener.onStart(this, args);
        }

        if (hasServerError()) {
            checkServerLatency();
        }
        else {
            startLogin();
        }
    }

    void startLogin() {
        Project projectInfo = (Project)args.get("projectInfo");
        // Login parameters go onto the object returned by clone(), not onto the project stored in
        // args.
        projectInfo = (Project)projectInfo.clone();
        applyLoginParams(projectInfo);

        boolean forceReloadProjects = false;
        SessionManager.getInstance().requestSession(projectInfo, forceReloadProjects, new SessionManager.LoginCallback() {
            @Override
            public void onResult(Map result) {
                String sessionState = (String) result.get("sessionState");
                // Any non-null sessionState counts as success; otherwise the whole result map
                // becomes the failure information.
                if (sessionState != null) {
                    finishLogin();
                }
                else {
                    notifyError(result);
                }
            }
        });
    }

    /**
     * Subclasses can override this to supply a different CheckLatencyTask.
     */
    protected CheckLatencyTask createCheckTask() {
        return new CheckLatencyTask();
    }

    void finishLogin() {
        if (listener != null) {
            // With no listener nothing is recorded. Otherwise a null args is replaced with a new
            // map before success is stored.
            if (args == null) {
                args = new HashMap();
            }

            // The success flag is written into the caller's args map, which onDone then receives;
            // onSuccess gets null.
            args.put("success", true);
            listener.onSuccess(this, null);
            listener.onDone(this, this.args);
        }
    }
}
