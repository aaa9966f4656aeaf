/*
 * Requests a QR login code. start reports onStart, then sends a usherQR request on the thread pool
 * executor, carrying the serverInfo credentials, auth mode and default time zone ID. onPostExecute
 * parses the response body as JSON on the UI thread. A body with both clientID and code is
 * reported through notifySuccess with those two values; anything else goes through notifyFailure
 * with an errorMessage. Both notifiers call onDone with null after the outcome.
 */
package app.login;

import app.config2.Credentials;
import app.config2.ServerConfig;
import app.logging.AppLog;

import android.os.AsyncTask;

import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class UsherQrController extends LoginController {
    public void notifyFailure(Map results) {
        if (listener != null) {
            listener.onFailure(this, results);
            listener.onDone(this, null);
        }
    }

    @Override
    public void start(Map args) {
        if (listener != null) {
            listener.onStart(this, args);
        }

        // args must hold a ServerConfig under serverInfo; it is captured for use on the background
        // thread.
        final ServerConfig serv = (ServerConfig)args.get("serverInfo");
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            private SynchronousHttpRequest httpRequest;

            @Override
            protected String doInBackground(Void... params) {
                String serviceUrl = serv.buildServiceUrl(false);
                Credentials activeCred = serv.getActiveWebServiceConfig();
                String login = activeCred.getLogin();
                String password = activeCred.getPassword();

                ServerRequest request = new ServerRequest("", serviceUrl, "", "", "");
                request.addParam("taskId", "usherQR");
                request.addParam("wsuid", login);
                request.addParam("wspwd", password);
                request.addParam("wsam", Integer.toString(activeCred.getAuthMode()));
                request.addParam("timeZone", TimeZone.getDefault().getID());

                httpRequest = new SynchronousHttpRequest(request, null);
                return this.httpRequest.executeForString();
            }

            @Override
            public void onPostExecute(String result) {
                Map data = new HashMap();
                JSONObject json = null;
                // A null or malformed body leaves json null; the exception is logged.
                try {
                    json = new JSONObject(result);
                } catch (Exception e) {
                    AppLog.ignore(e);
                }

                // When no JSON parsed, the request is reported as a failure.
                if (json != null) {
                    // Both keys must be present for success, and their values are copied as
                    // strings with optString.
                    if (json.has("clientID") && json.has("code")) {
                        data.put("clientID", json.optString("clientID"));
                        data.put("code", json.optString("code"));
                        notifySuccess(data);
                    }
                    else {
                        // The server's message is used when present, otherwise the generic text.
                        // For example, a body that has message but no code reports that message.
                        data.put("errorMessage", json.optString("message", "Server Error"));
                        notifyFailure(data);
                    }
                }
                else {
                    data.put("errorMessage", "Server Error");
                    notifyFailure(data);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void notifySuccess(Map results) {
        if (listener != null) {
            listener.onSuccess(this, results);
            listener.onDone(this, null);
        }
    }
}
