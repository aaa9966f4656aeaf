/*
 * Runs the login call for one project and records the user GUID the server returns. executeRequest
 * picks the task name from the active config's auth mode and sends it, and the response then
 * arrives in onSuccess or onFailure. A parsed success updates the project's last-used name and the
 * stored GUID, then hands the raw response to the callback's onError. Failures hand the map from
 * parseResponse to onResult, so callers treat onError as the success path.
 */
package com.ralrerix.android.infrastructure;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.CredentialStore;

import app.data.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends BaseTask {
    /**
     * Reads the value stored under projectId + "_userGUID" in the encrypted preferences; an empty
     * id or a missing preference store yields the empty string.
     */
    public static String getUserGuid(String projectId) {
        if (TextUtils.isEmpty(projectId)) {
            return "";
        }

        SharedPreferences prefs = CredentialStore.CredentialPrefs.getEncryptedPrefs(MstrApplication.getInstance());
        if (prefs == null) {
            return "";
        }

        return prefs.getString(projectId + "_userGUID", "");
    }

    public static boolean isLoginTask(String task) {
        return "mobileLogin".equals(task) || "usherLogin".equals(task);
    }

    private void saveUserGuid(String projectId, String userGuid) {
         if (TextUtils.isEmpty(projectId)) {
            return;
        }

        SharedPreferences prefs = CredentialStore.CredentialPrefs.getEncryptedPrefs(MstrApplication.getInstance());
        if (prefs == null) {
            return;
        }

        String previous = prefs.getString(projectId + "_userGUID", "");
        // A stored GUID that differs from the new one drops the project's caches before the new
        // value is saved. For example, stored "A" and new "B" clears the caches and stores "B".
        if (!TextUtils.isEmpty(previous) && !previous.equals(userGuid)) {
            MstrApplication mstrApp = MstrApplication.getInstance();
            if (mstrApp == null) {
                return;
            }
            if (mstrApp.getHttpTransport() != null) {
                mstrApp.getHttpTransport().removeProjectCaches(projectId);
            }
        }

        // Writes only on change. An empty new GUID, which optString gives when both keys are
        // missing, still overwrites a non-empty one.
        if (userGuid != null && !userGuid.equals(previous)) {
            prefs.edit().putString(projectId + "_userGUID", userGuid).apply();
        }
    }

    @Override
    public void onSuccess(String content) {
        JSONObject resContent;
        if (content == null || content.isEmpty()) {
            onFailure(content);
            return;
        }

        try {
            resContent = JsonUtils.parseJsonObject(content);
        } catch (JSONException e) {
            onFailure(content);
            return;
        }

        // In auth mode 5, a response without sessionState counts as a failure.
        if (projectInfo.getActiveConfig().getAuthMode() == 5 && !resContent.has("sessionState")) {
            onFailure(content);
            return;
        }

        String userGuid = resContent.optString("userGUID");
        if (TextUtils.isEmpty(userGuid)) {
            userGuid = resContent.optString("userGuid");
        }

        projectInfo.setLastUsed(resContent.optString("name"));
        this.saveUserGuid(projectInfo.getProjectId(), userGuid);

        ResultCallback callback = errorCallback;
        if (callback != null) {
            callback.onError(content);
        }
    }

    @Override
    public void onFailure(String content) {
        Map info = parseResponse(content);

        ResultCallback callback = errorCallback;
        if (callback != null) {
            callback.onResult(info);
        }
    }

    @Override
    protected void executeRequest() {

        Map<String, Object> param = buildRequestParams();
        // Auth mode 5 sends usherLogin and any other mode sends mobileLogin; the same name is used
        // as both the taskId parameter and the request task.
        String task = (projectInfo.getActiveConfig().getAuthMode() == 5) ? "usherLogin" : "mobileLogin";
        param.put("taskId", task);
        sendRequest(task, param);
    }
}
