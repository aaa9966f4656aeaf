/*
 * Sends a checkLatency request on a background thread, carrying the session's active web service
 * login, password and auth mode plus the device's default time zone ID. It then hands the response
 * text and success flag to the callback on the UI thread. setSession must be called before
 * execution; the callback is optional.
 */
package app.login;

import app.config2.Credentials;
import app.config2.ServerConfig;

import android.os.AsyncTask;

import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.network.ServerRequest;

import java.util.TimeZone;

public class CheckLatencyTask extends AsyncTask<Void, Void, Boolean> {

    private ResponseCallback callback;
    private ServerConfig session;
    private String response;

    @Override
    protected Boolean doInBackground(Void... params) {
        String serviceUrl = this.session.buildServiceUrl(false);
        Credentials activeCred = this.session.getActiveWebServiceConfig();
        String login = activeCred.getLogin();
        String password = activeCred.getPassword();

        ServerRequest request = new ServerRequest("", serviceUrl, "", "", "");
        request.addParam("taskId", "checkLatency");
        request.addParam("wsuid", login);
        request.addParam("wspwd", password);
        request.addParam("wsam", Integer.toString(activeCred.getAuthMode()));
        request.addParam("timeZone", TimeZone.getDefault().getID());

        SynchronousHttpRequest httpRequest = new SynchronousHttpRequest(request, null);
        this.response = httpRequest.executeForString();
        // Success comes from the HTTP request's own status, not from the response body, which is
        // only forwarded.
        boolean isConnected = httpRequest.isSuccess();

        return isConnected;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Without a callback the result is dropped.
        if (this.callback != null) {
            this.callback.returnResponse(this.response, isSuccess);
        }
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public void setSession(ServerConfig session) {
        this.session = session;
    }
}
