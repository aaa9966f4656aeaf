/*
 * Pauses a SynchronousHttpRequest that needs user action until an auth activity reports back.
 * processResponse uses the request's authType and response to decide whether to open
 * GetClientCertActivity or SSOHTMLFormActivity, then blocks the worker thread in waitForAuth. The
 * activity side calls notifyAuthResult, which records a failure in the matching pending flag,
 * clears certPromptShown and wakes the waiters. processResponse then reads and resets that flag to
 * return -1, 1 or 0. Both auth types share certPromptShown, so only one prompt of either kind is
 * opened at a time. The class also parses CookieManager strings for DeviceCookieJar.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.R;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.GetClientCertActivity;
import com.ralrerix.android.ui.activity.SSOHTMLFormActivity;

import app.data.RestrictedAction;
import toast.ToastMaker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * HTTP authentication helper. Detects when a response needs SSO or a client certificate and shows the matching
 * activity. Also parses raw cookie strings.
 */
public class HttpAuthHelper {
    public static enum AuthType {
        SSO,
        CLIENT_CERTIFICATE
    }

    // Requests wait on these locks until notifyAuthResult reports the outcome.
    private static final int[] ssoLock = new int[0];
    /**
     * Empty arrays used only as monitors; each one guards the pending flag for its auth type.
     */
    private static final int[] certLock = new int[0];
    /**
     * True after a failed result for that type. processResponse reads and resets it, so one
     * failure is reported once.
     */
    private static boolean ssoAuthPending;
    private static boolean certAuthPending;

    // Only allow one auth prompt at a time.
    private static final AtomicBoolean certPromptShown = new AtomicBoolean(false);

    public static void notifyAuthResult(boolean success, AuthType type) {
        int[] lock = ssoLock;
        switch (type) {
            case CLIENT_CERTIFICATE:
                lock = certLock;
                break;
            case SSO:
            default:
                break;
        }
        synchronized (lock) {
            if (lock == certLock) {
                // Storing !success means that a success clears any earlier failure before the
                // waiters wake.
                certAuthPending = !success;
            } else {
                ssoAuthPending = !success;
            }
            // allow another prompt
            certPromptShown.set(false);
            // Wakes every thread waiting on this lock; each one rechecks certPromptShown before it
            // returns.
            lock.notifyAll();
        }
    }

    private static void waitForAuth(boolean sso) {
        // Only wait when off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                int[] lock = (sso ? ssoLock : certLock);
                synchronized (lock) {
                    // The loop rechecks the flag after every wake-up, including spurious ones.
                    while (certPromptShown.get()) {
                        lock.wait();
                    }
                }
            } catch (InterruptedException ex) {
                // restore the interrupt flag
                Thread.currentThread().interrupt();
            }
        }
    }

    static int processResponse(SynchronousHttpRequest request) throws IOException, URISyntaxException {
        boolean waitForIntentResult = false;
        int[] lock = ssoLock;

        switch (request.authType) {
            case CLIENT_CERTIFICATE:
                // ask the user for a client certificate
                if (!MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.CertificateServer)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastMaker.makeText(request.context, R.string.cert_server_not_allowed, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return -1;
                } else if (certPromptShown.compareAndSet(false, true)) {
                    // Only the caller that switched certPromptShown from false to true opens the
                    // activity; later requests skip this and just wait below.
                    // FLAG_ACTIVITY_NEW_TASK lets an activity start from a context that is not an
                    // Activity.
                    Intent certLoginIntent = new Intent(request.context, GetClientCertActivity.class);
                    certLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    request.context.startActivity(certLoginIntent);
                }

                waitForIntentResult = true;
                lock = certLock;
                waitForAuth(false);
                break;

            case SSO:
            default:
                Response response = request.response;

                if (response != null) {
                    // 401, 403 and 404 responses are not treated as login pages
                    int responseCode = response.code();
                    // The body is read only for HTML responses that carry none of the checked
                    // headers and whose code is not 401, 403 or 404.
                    if ((responseCode != 401) && (responseCode != 403) && (responseCode != 404) && shouldShowForm(request)) {
                        waitForIntentResult = true;
                        String html = request.readBody().toString();

                        // Show the page when it has a form or comes from a listed SSO host.
                        if (isHtmlForm(html) || isSsoHost(request)) {
                            // A response taken as an HTML page returns 1 even without a form or a
                            // listed host, but in that case no activity opens and nothing waits.
                            if (certPromptShown.compareAndSet(false, true)) {
                                request.context.startActivity(createFormIntent(request, html));
                            }
                            waitForAuth(true);
                        }
                    }
                }
                break;
        }
        // The flag is read and reset under the lock. Example: the user cancels the SSO form,
        // notifyAuthResult(false, SSO) sets ssoAuthPending, this call returns -1 and clears the
        // flag, and the next request returns 0 or 1 again.
        synchronized (lock) {
            boolean failed = (lock == certLock) ? certAuthPending : ssoAuthPending;

            if (lock == certLock) {
                certAuthPending = false;
            } else {
                ssoAuthPending = false;
            }
            // -1 if authentication did not succeed, 1 if an auth step was handled, else 0
            return failed ? -1 : (waitForIntentResult ? 1 : 0);
        }
    }

    private static String getBaseUrl(URI uri) {
        String url = uri.toString();

        // Keeps the scheme and the raw authority, including any port or user info, and drops the
        // path, query and fragment.
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    public static String getUriWithoutQuery(URI uri) {
        if (uri == null) {
            return "";
        } else {
            String url = uri.toString();
            // Cuts at the first '?', so the query and any fragment after it are dropped; a URI
            // without '?' is returned whole, and null gives an empty string.
            int qp = url.indexOf('?');

            return (qp != -1) ? url.substring(0, qp) : url; 
        }
    }

    public static boolean isHtmlForm(String html) {
        // A case-sensitive search for exactly "<FORM" or "<form".
        return (html != null) && ((html.indexOf("<FORM") >= 0) || (html.indexOf("<form") >= 0));
    }

    private static boolean shouldShowForm(SynchronousHttpRequest request) {
        // An HTML response without MSTR headers is a page that the user has to see, for example an SSO login page.
        return !hasMstrHeaders(request.response) && isHtmlResponse(request.response);
    }

    private static boolean isHtmlResponse(Response response) {
        if (response != null) {
            String contentType = response.header("Content-Type");
            if (contentType != null) {
                return contentType.contains("text/html");
            }
        }
        return false;
    }

    private static boolean isSsoHost(SynchronousHttpRequest request) {
        // Hosts from a comma-separated string resource always get the SSO form.
        String[] ssohosts = request.context.getString(R.string.sso_hosts).trim().split("\\s*,\\s*");
        String targetHost = request.response.request().url().host();

        for (String host : ssohosts) {
            if (host.equalsIgnoreCase(targetHost)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMstrHeaders(Response response) {
        if (response != null) {
            Headers hdrs = response.headers();

            if (hdrs != null) {
                for (int i = 0, size = hdrs.size(); i < size; i++) {
                    // Names are lower-cased first, so the prefix test ignores case.
                    String hdr = hdrs.name(i).toLowerCase();

                    if (hdr.startsWith("x-mstr") || hdr.startsWith("mstr")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSamePath(String finalUrl, String origUrl) {
        if ((origUrl == null) || (finalUrl == null)) {
            return false;
        }
        try {
            URL orig = new URL(origUrl);
            URL last = new URL(finalUrl);

            // Compares only the paths, ignoring case, so the scheme, host and query may differ. A
            // null or malformed URL gives false.
            return orig.getPath().equalsIgnoreCase(last.getPath());
        } catch (MalformedURLException ex) {
            Log.e("MSTR Android", "SynchronousHttpRequest URL check failed", ex);
        }
        return false;
    }

    private static Intent createFormIntent(SynchronousHttpRequest request, String html) throws URISyntaxException {
        Intent newIntent = new Intent(request.context, SSOHTMLFormActivity.class);

        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives the request's scheme and authority, the page HTML, and the request
        // URI without its query.
        newIntent.putExtra("baseURL", getBaseUrl(request.request.toUri()));
        newIntent.putExtra("html", html);
        newIntent.putExtra("origin", getUriWithoutQuery(request.request.toUri()));
        return newIntent;
    }

    public static List<Cookie> parseRawCookies(String rawCookies, String host, String path, boolean isSecure) {
        // Cookies in the raw string are separated by ";"
        String[] cookiesStr = rawCookies.split(";");
        List<Cookie> cookies = new ArrayList<>();

        // Every parsed cookie gets this host as its domain, with one leading dot removed first.
        if (host.startsWith(".")) {
            host = host.substring(1);
        }
        for (int i = 0; i < cookiesStr.length; ++i) {
            String cookie = cookiesStr[i];

            // Any piece that contains SMTRYNO is dropped, whether it appears in the name or the
            // value.
            if (cookie.contains("SMTRYNO")) {
                continue;
            } else {
                int pairIndex = cookie.indexOf("=");

                // Needs at least one character before and after the first '=', and a value may
                // itself contain '='. Example: "a=1; b; SMTRYNO=2" yields one cookie a=1, logs "
                // b" as invalid and drops the last piece.
                if (pairIndex > 0 && pairIndex < cookie.length() - 1) {
                    String name = cookie.substring(0, pairIndex).trim();
                    String value = cookie.substring(pairIndex + 1).trim();

                    if (!name.isEmpty() && !value.isEmpty()) {
                        // The raw string has no attributes, so every cookie takes the host, path
                        // and secure flag passed in.
                        Cookie.Builder builder = new Cookie.Builder().name(name).value(value).domain(host).path(path);

                        if (isSecure) {
                            builder.secure();
                        }
                        cookies.add(builder.build());
                        continue;
                    }
                }
                Log.e("MSTR Android", "HTTPAuthHelper.parseRawCookie Invalid cookie", new Exception("HTTPAuthHelper.parseRawCookie Invalid cookie: missing name and value."));
            }
        }
        return cookies;
    }
}
