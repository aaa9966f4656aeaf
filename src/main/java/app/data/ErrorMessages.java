/*
 * Builds the error JSON for request callbacks from a throwable. The message is the throwable's
 * message, or its class name when that is null. It is logged under the caller's tag and then
 * stored as the single "message" field.
 */
package app.data;

import android.content.Context;

import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a failure into the error JSON that request callbacks receive: {"message": ...}.
 */
public class ErrorMessages {

    /**
     * Logs the failure under tag and returns its message as error JSON. A throwable without a
     * message gives its class name.
     */
    public static String toErrorJson(String tag, Throwable err, Context context) {
        String message = err == null ? null : err.getMessage();
        // A null error gives an empty message. An exception with no message text, such as a bare
        // NullPointerException, gives "java.lang.NullPointerException".
        if (message == null) {
            message = err == null ? "" : err.getClass().getName();
        }
        AppLog.errorWithThrowable(tag, message, err);
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
        } catch (JSONException e) {
            AppLog.ignore(e);
        }
        return json.toString();
    }
}
