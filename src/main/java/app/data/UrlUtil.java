/*
 * Normalises typed URLs and checks them against the configured servers. build adds a missing
 * scheme, and isValid accepts only http or https with a host. isWhitelisted also requires that
 * host to equal, ignoring case, a server host in the application's current project configuration.
 */
package app.data;

import android.net.Uri;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;

import app.config2.ProjectConfig;
import app.config2.ServerConfig;

/**
 * URL helpers for the web views and the network monitor.
 */
public class UrlUtil {

    public static class UrlBuilder {

        /**
         * Trims the URL and gives it http:// when it has no scheme.
         */
        public static String build(String url) {
            if (url == null) {
                return null;
            }
            String trimmed = url.trim();
            Uri parsed = Uri.parse(trimmed);
            if (!trimmed.isEmpty() && (parsed.getScheme() == null || parsed.getSchemeSpecificPart().matches("(?s)\\d.*"))) {
                trimmed = "http://" + trimmed;
            }
            return trimmed;
        }

        /**
         * Whether the URL is an http(s) URL with a host.
         */
        public static boolean isValid(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !TextUtils.isEmpty(uri.getHost());
        }

        /**
         * Whether the URL points at the host of one of the configured servers.
         */
        public static boolean isWhitelisted(String url) {
            if (!isValid(url)) {
                return false;
            }
            String host = Uri.parse(url).getHost();
            ProjectConfig config = MstrApplication.getInstance().getConfigObject();
            // With no configuration loaded, no URL passes.
            if (config == null) {
                return false;
            }
            for (ServerConfig server : config.getServers()) {
                if (host.equalsIgnoreCase(server.getHost())) {
                    return true;
                }
            }
            return false;
        }
    }
}
