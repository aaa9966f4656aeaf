/*
 * Base for tasks that call the server on behalf of a project. A subclass implements
 * executeRequest, which can build parameters with buildRequestParams and send them through
 * sendRequest. It handles the outcome in onSuccess or onFailure. execute picks the thread: a
 * background executor by default, or the calling thread when runInBackground is false and that
 * thread is not the main one. sendRequest starts the request on the main looper and blocks its
 * caller until the response callback fires, passing the result back through the private failed and
 * response fields. parseResponse turns an error body into a map and can mark credentials invalid.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.config.ConfigAdapter;
import app.config2.Credentials;
import app.config2.JsonStringMap;
import app.config2.Project;
import app.config2.ServerConfig;
import app.config2.ServiceConfigWithProvider;
import app.config2.ValueCache;
import executor.BackgroundExecutor;
import app.data.StyleUtils;
import app.logging.AppLog;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.CredentialStore;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.network.CookieJars;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTask {
    /**
     * Holds the success flag reported by the response callback, since setFailed is passed success:
     * true leads sendRequest to onSuccess and false to onFailure.
     */
    private boolean failed;
    private String response;

    /**
     * Must be set before buildRequestParams or parseResponse is called; both dereference it and
     * its server config without a null check.
     */
    public Project projectInfo;
    /**
     * When false, execute runs executeRequest on the calling thread, or only logs an error if that
     * thread is the main one.
     */
    public boolean runInBackground = true;
    /**
     * Optional; sendRequest calls it with an errorMessage map only when starting the request
     * throws JSONException.
     */
    public ResultCallback errorCallback;

    /**
     * Collects the parameters each request carries into a fresh map: web-service credentials from
     * the server's active config, project identity and project credentials, merged
     * service-provider values, client type and version, locale settings, host URL, time zone and
     * application type. svp is added only when non-empty, and clientVersion only when the package
     * lookup succeeds.
     */
    public Map<String, Object> buildRequestParams() {

        ServerConfig server = projectInfo.getServerConfig();
        final MstrApplication app = MstrApplication.getInstance();
        Map<String, Object> requestParams = new HashMap<String, Object>();
        // Runs before the credentials are read, so the cookie jar holds a device id cookie for
        // this server before a request built from these parameters is sent.
        CookieJars.getCookieJar().ensureDeviceIdCookie(server);
        Credentials credential = server.getActiveWebServiceConfig();

        requestParams.put("wsuid", credential.getLogin());
        requestParams.put("wspwd", credential.getPassword());
        requestParams.put("wsam", credential.getAuthMode());

        ServiceConfigWithProvider projectCredentialInfo = projectInfo.getActiveConfig();
        requestParams.put("server", projectInfo.getServerName());
        requestParams.put("project", projectInfo.getProjectName());
        requestParams.put("projectID", projectInfo.getProjectId());
        requestParams.put("userid", projectCredentialInfo.getLogin());
        requestParams.put("password", projectCredentialInfo.getPassword());
        requestParams.put("wsSize", 10);

        final ValueCache cache = ValueCache.getInstance();
        // Starts from the shared value cache; the service-provider entries below are written over
        // it, so a provider key equal to a cached key wins.
        final JSONObject jsonValues = new JSONObject(cache.getCache());

        JsonStringMap serviceProviderConfigs = projectCredentialInfo.getServiceProviderMap();
        if (serviceProviderConfigs != null) {
            String[] allKeys = serviceProviderConfigs.getKeys();
            if (allKeys != null && allKeys.length > 0) {
                try {
                    for (String key : allKeys) {
                        // putOpt skips a null value, so a provider key with no string value leaves
                        // any cached entry in place; a JSONException stops the remaining keys.
                        jsonValues.putOpt(key, serviceProviderConfigs.getOptString(key));
                    }
                } catch (JSONException e) {
                    AppLog.ignore(e);
                }
            }
        }
        if (jsonValues.length() > 0) {
            requestParams.put("svp", jsonValues);
        }

        requestParams.put("authMode", projectCredentialInfo.getAuthMode());
        // Sends 4 for large-screen devices and 3 otherwise.
        requestParams.put("clientType", app.isLargeScreen() ? 4 : 3);
        try {
            String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            requestParams.put("clientVersion", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.ignore(e);
        }

        // Metadata, display and warehouse locales use the app locale's language, while
        // messagesLocale uses the JVM default locale's language, so the two can differ.
        Locale defaultLocale = StyleUtils.getAppLocale();
        String locale = defaultLocale.getLanguage();
        requestParams.put("metadataLocale", locale);
        requestParams.put("displayLocale", locale);
        requestParams.put("warehouseDataLocale", locale);
        requestParams.put("messagesLocale", Locale.getDefault().getLanguage());
        // Appends the country only when present: language en with country US gives en_US, and en
        // with no country gives en.
        String numberLocale = locale +
                (defaultLocale.getCountry().isEmpty() ? "" : "_" + defaultLocale.getCountry());
        requestParams.put("numberLocale", numberLocale);
        requestParams.put("numberLocaleOverride", "true");

        requestParams.put("hostUrl", server.buildServiceUrl(false));
        requestParams.put("timeZone", TimeZone.getDefault().getID());
        requestParams.put("applicationType", 29);

        return requestParams;
    }

    /**
     * Sends params to path and blocks the calling thread until the response arrives, then calls
     * onFailure or onSuccess on that same thread. The request is started from a runnable posted to
     * the main looper, so this must run off the main thread, as execute arranges.
     */
    public void sendRequest(final String path, final Map<String, Object> params) {
        // Starts with no permits, so acquire below waits until the response callback or the
        // JSONException handler releases one.
        final Semaphore semaphore = new Semaphore(0);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerRequests.sendRequest(MstrApplication.getInstance(), path, params, null, false, new ResponseCallback() {
                        @Override
                        public void returnResponse(String response, boolean success) {
                            // Results are stored on the task rather than handled here, so
                            // onSuccess and onFailure run on the waiting thread, not on the
                            // callback's thread.
                            setResponse(BaseTask.this, response);
                            setFailed(BaseTask.this, success);
                            semaphore.release();
                        }

                        @Override
                        public void onProgress(int progress) {
                        }
                    });
                } catch (JSONException e) {
                    AppLog.ignore(e);
                    if (errorCallback != null) {
                        errorCallback.onResult(ImmutableMap.<String, Object>of("errorMessage", "Failed to send Request"));
                    }
                    // After this release the branch below still runs, using whatever failed and
                    // response held before, since the callback never fired.
                    semaphore.release();
                }
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            AppLog.ignore(e);
            // Restores the interrupt flag; the outcome branch still runs afterwards, with the
            // fields as they stood when the wait ended.
            Thread.currentThread().interrupt();
        }
        if (!failed) {
            onFailure(response);
        } else {
            onSuccess(response);
        }
    }

    /**
     * Returns without waiting for the request in the background case; otherwise executeRequest
     * finishes before this returns.
     */
    public void execute() {
        if (!runInBackground) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Log.e("Service", "Run Service on main thread");
            } else {
                executeRequest();
            }
        } else {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    executeRequest();
                }
            });
        }
    }

    /**
     * sendRequest calls exactly one of onSuccess and onFailure per call, on the thread that called
     * sendRequest, passing the stored response.
     */
    public abstract void onSuccess(String response);

    public abstract void onFailure(String response);

    /**
     * Runs on the thread execute picks; an implementation that calls sendRequest blocks that
     * thread until the response.
     */
    protected abstract void executeRequest();

    /**
     * Static package-level setters that the response callback uses to write the private fields of
     * its own task.
     */
    static void setFailed(BaseTask baseTask, boolean failed) {
        baseTask.failed = failed;
    }

    static void setResponse(BaseTask baseTask, String response) {
        baseTask.response = response;
    }

    /**
     * Builds a map with errorCode and errorMessage, plus statusCode when the body parses as JSON.
     * For authentication and retryable errors it also marks credentials invalid and persists the
     * current config; other errors skip that step.
     */
    public Map parseResponse(String response) {
        Context context = MstrApplication.getInstance();
        String errorMessage;
        long statusCode = 0;
        long errorCode = 0;
        Map<String, Object> errorMap = new HashMap<String, Object>();
        // A null or empty body yields the localized empty-response message, with both codes left
        // at 0.
        if (response == null || response.isEmpty()) {
            errorMessage = context.getString(R.string.emptyResponseMessage);
        } else {
            try {
                JSONObject jObject = new JSONObject(response);
                // Missing fields default to an empty message and zero codes, so a JSON body
                // without message gives an empty errorMessage.
                errorMessage = jObject.optString("message", "");
                statusCode = jObject.optLong("status", 0);
                errorCode = jObject.optLong("code", 0);
                errorMap.put("statusCode", statusCode);
            } catch (JSONException e) {
                AppLog.ignore(e);
                errorMessage = "Failed to parse response";
            }
        }
        // Only a non-empty message is wrapped in the localized error format; an empty one stays
        // empty.
        if (!errorMessage.isEmpty()) {
            errorMessage = String.format(context.getString(R.string.requestErrorFormat), errorMessage);
        }

        errorMap.put("errorCode", errorCode);
        errorMap.put("errorMessage", errorMessage);

        // Authentication error codes flag the project's credentials, and two specific codes also
        // record a revision number on the project. Otherwise an HTTP 401 status or a retryable
        // code flags the server's credentials instead. Any other error returns the map at once
        // without persisting.
        if (CredentialStore.isAuthErrorCode(errorCode)) {
            // Mark credentials as invalidated
            projectInfo.setCrInvalidated(true);

            if (errorCode == -2147216963L) {
                projectInfo.setCrInvRevision(5L);
            } else if (errorCode == -2147216960L) {
                projectInfo.setCrInvRevision(3L);
            }

        } else if (statusCode == 401L || CredentialStore.isRetryableError(errorCode)) {
            // Invalidate server credentials
            projectInfo.getServerConfig().setCrInvalidated(true);
        } else {
            return errorMap;
        }

        // Reached only after a credential flag was set; the project context adapter, when present,
        // saves the updated config.
        ConfigAdapter adapter = MstrApplication.getInstance().getProjectContext();
        if (adapter != null) {
            adapter.persistCurrentConfig();
        }

        return errorMap;

    }
}
