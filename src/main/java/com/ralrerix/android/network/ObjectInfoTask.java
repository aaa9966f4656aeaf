/*
 * Checks object IDs against the server on an AsyncTask worker thread. It builds a getObjectInfo
 * request for the project's session, runs it synchronously with SSO retry turned off, and turns
 * the JSON reply into an error message for the caller. Null means there is nothing to report; it
 * also covers a missing session state and an unparseable reply, so null alone does not show that
 * the object passed the check.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.R;

import android.os.AsyncTask;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.SessionManager;

import app.config2.Project;
import app.data.JsonUtils;
import app.logging.AppLog;
import app.report.PromptFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests object info in the background and returns an error message, or null if there is none.
 */
public class ObjectInfoTask extends AsyncTask<Void, Void, String> {
    // The project to query
    Project project;
    private final String objectIds;
    private final boolean isDossier;

    public ObjectInfoTask(Project project, String objectIds, boolean isDossier) {
        this.project = project;
        this.objectIds = objectIds;
        this.isDossier = isDossier;
    }

    @Override
    protected String doInBackground(Void... params) {
        String url = project.getServerConfig().buildServiceUrl(false);

        // Only the URL is set; the other constructor values are empty strings.
        ServerRequest request = new ServerRequest("", url, "", "", "");

        request.addParam("taskId", "getObjectInfo");

        String sessionState = SessionManager.getInstance().getSessionState(project);

        if (sessionState == null) {
            // Without a session state, no request is sent and no error is reported.
            return null;
        }

        request.addParam("sessionState", sessionState);
        request.addParam("objectIDs", objectIds);
        //for dossier set objectType=3; else objectType=55
        request.addParam("objectTypes", String.valueOf(isDossier ? 3 : 55));
        SynchronousHttpRequest httpRequest = new SynchronousHttpRequest(request, MstrApplication.getInstance());

        httpRequest.setSsoRetry(false);

        String response = httpRequest.executeForString();
        String error = null;

        try {
            JSONObject json = JsonUtils.parseJsonObject(response);

            // response success
            if (httpRequest.isSuccess()) {
                // check if objectInfo is correct
                JSONArray objArray = json.optJSONArray("objects");
                // Only the first element of "objects" is checked; a missing or empty array counts
                // as invalid.
                JSONObject objJson = (objArray == null || objArray.length() <= 0) ? null : objArray.optJSONObject(0);

                // acg defaults to 0 when it is absent, and the object passes only if
                // PromptFlags.hasBothFlags accepts that value.
                if (objJson == null || !PromptFlags.hasBothFlags(objJson.optInt("acg", 0))) {
                    // object info is not valid
                    error = MstrApplication.getInstance().getString(R.string.invalid_object);
                }
            } else {
                // Only this error code yields the server's message, and optString gives "" when
                // there is none. Every other failure returns null.
                if (json.optInt("code", 0) == -2147214568) {
                    // use the server's error message
                    error = json.optString("message");
                }
            }

            return error;
        } catch (JSONException e) {
            // An unparseable reply is ignored and reported as no error.
            AppLog.ignore(e);
            return null;
        }
    }

}
