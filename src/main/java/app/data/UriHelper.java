/*
 * Static helpers for app request URIs. Case-insensitive query lookup is the base that the
 * credential and event-id readers use. Other helpers extract login Credentials from query
 * parameters and keep a per-host ContentValues store shared by all callers. The rest parse strings
 * to Uri leniently and decode Base64 MIME-encoded header text through Base64Coder.
 */
package app.data;

import android.content.ContentValues;
import android.net.Uri;

import app.logging.AppLog;

import com.ralrerix.android.infrastructure.LoginRequest;

import auth.Credentials;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Set;

public class UriHelper {

    /**
     * A null or opaque uri gives null. If several keys differ only in case, the first one the
     * iteration reaches wins. name must be non-null.
     */
    public static String getQueryParamIgnoreCase(Uri uri, String name)
    {
        String value = null;

        if(uri != null && !uri.isOpaque())
        {
            Set<String> keys = uri.getQueryParameterNames();
            for(String k : keys)
            {
                if(name.equalsIgnoreCase(k))
                {
                    value = uri.getQueryParameter(k);
                    break;
                }
            }
        }

        return value;
    }

    /**
     * getValuesForHost stores entries under the URI host, so removeValues drops an entry only when
     * given that same host string.
     */
    private static HashMap<String, ContentValues> valuesByHost = new HashMap<>();

    public static synchronized void removeValues(String serverUrl)
    {
        valuesByHost.remove(serverUrl);
    }

    /**
     * Only login, getMobileConfiguration and checkLatency tasks yield credentials. wsam selects
     * the mode, and a missing or unknown mode gives null.
     */
    public static Credentials parseCredentials(URI fullUri)
    {
        Credentials credentials = null;

        Uri uri = Uri.parse(fullUri.toString());
        String taskId = getQueryParamIgnoreCase(uri, "taskId");

        if(LoginRequest.isLoginTask(taskId) || "getMobileConfiguration".equals(taskId)
                || "checkLatency".equals(taskId))
        {
            String authMode = getQueryParamIgnoreCase(uri, "wsam");
            String user, pass, domain;
            if(authMode != null)
            {
                // Integer.decode also accepts hex such as "0x2", and a non-numeric value throws
                // NumberFormatException to the caller.
                int am = Integer.decode(authMode);
                // mode 1 carries no credentials
                if(am == 1)
                {

                    credentials = null;
                }
                else
                {
                    user = getQueryParamIgnoreCase(uri, "wsuid");
                    pass = getQueryParamIgnoreCase(uri, "wspwd");
                    // mode 3 takes the user as "domain\\user"
                    if(am == 3)
                    {
                        if(user != null)
                        {
                            String[] parts = user.split("\\\\");
                            if(parts.length == 1)
                            {
                                domain = "";
                                user = parts[0];
                            }
                            else
                            {
                                domain = parts[0];
                                user = parts[1];
                            }
                        }
                        else
                        {
                            user = domain = "";
                        }

                        if(pass == null) {
                            pass = "";
                        }

                        credentials = new Credentials(3, user, pass, domain);
                    }
                    else if(am == 2)
                    {
                        // Mode 2 passes the user and password as read, possibly null, with no
                        // domain.
                        credentials = new Credentials(2, user, pass, null);
                    }
                }
            }
        }

        return credentials;
    }

    /**
     * Creates and stores an empty ContentValues the first time a host is requested and returns
     * that same object afterwards, so callers' changes persist. Any exception, for example from a
     * null serverUri, gives null.
     */
    public static synchronized ContentValues getValuesForHost(URI serverUri)
    {
        ContentValues v = null;
        try {
            String h = serverUri.getHost();
            v = valuesByHost.get(h);

            if(v == null)
            {
                v = new ContentValues();
                valuesByHost.put(h, v);
            }
        }
        catch(Exception e)
        {
            v = null;
        }

        return v;
    }

    /**
     * A missing or non-integer evt parameter gives 0.
     */
    public static int getEventId(Uri uri)
    {
        int evtId = 0;
        String evt = UriHelper.getQueryParamIgnoreCase(uri, "evt");
        if(evt != null)
        {
            try {
                evtId = Integer.valueOf(evt);
            } catch (NumberFormatException e) {
                AppLog.warn("Got NumberFormatException, evt ID should be Integer.");
            }
        }

        return evtId;
    }

    /**
     * Only '^' and space are escaped before parsing, and s must be non-null.
     */
    public static Uri parseUri(String s)
    {
        s = s.replace("^", "%5E");
        s = s.replace(" ", "%20");
        Uri retVal = Uri.parse(s);

        return retVal;
    }

    public static String decodeMimeHeader(String s) {

        // Check if base64 encoded.
        String mime = "=?UTF-8?B?";
        if (!s.startsWith(mime))
            return s;

        StringBuilder sb = new StringBuilder();

        // Skips the 10-character "=?UTF-8?B?" prefix.
        int ofs = 10;
        int len = s.length();

        while (ofs < len) {
            // Each chunk must be closed by "?=". The text before it is Base64-decoded and read as
            // UTF-8, or appended as is if UTF-8 is reported unsupported.
            int end = s.indexOf("?=", ofs);
            String sub = s.substring(ofs, end);
            byte[] b = Base64Coder.encodeToBytes(sub, Base64Coder.Base64Mode.STANDARD);
            if (b != null) {
                try {
                    sb.append(new String(b, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(sub);
                }
            }
            // Adding 13 skips the 2-character "?=", one separator and the next 10-character
            // prefix, so encoded words must be joined by exactly one character.
            ofs = end + 13;
        }

        return sb.toString();
    }
}
