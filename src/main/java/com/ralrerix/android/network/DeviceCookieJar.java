/*
 * Lets OkHttp requests share cookies with WebView by reading and writing the process-wide
 * CookieManager instead of keeping a separate store. Cookie strings read from the manager are
 * turned back into Cookie objects by HttpAuthHelper.parseRawCookies. Each configured server also
 * gets an MSTRDEVICEID cookie holding a random id with a 90-day expiry: ensureDeviceIdCookie
 * creates it when it is missing, and resetCookies keeps it through a wipe of all other cookies.
 * Every change to the manager is followed by a start of AsyncCookieFlusher.
 */
package com.ralrerix.android.network;

import android.util.Log;
import android.webkit.CookieManager;

import com.ralrerix.android.MstrApplication;

import app.config2.ServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar backed by the WebView CookieManager. Also creates and keeps the MSTRDEVICEID device id cookie.
 */
public class DeviceCookieJar implements CookieJar {
    /**
     * Hands off to the shared AsyncCookieFlusher after each change made to the cookie manager.
     */
    private static void persistCookies() {
        AsyncCookieFlusher.getInstance().start();
    }

    /**
     * Creates a new MSTRDEVICEID cookie with a random id for the server's host.
     * 
     * @param config The server configuration
     * @return The new cookie
     */
    static Cookie createDeviceIdCookie(ServerConfig config) {
        // The value is a random UUID with its dashes removed and upper-cased, giving 32 hex
        // characters. The cookie is host-only and is marked secure when getRetryType() is not 0.
        long expiration = getCookieExpiry();
        Cookie.Builder builder = new Cookie.Builder().hostOnlyDomain(config.getHost())
                                                     .name("MSTRDEVICEID")
                                                     .value(UUID.randomUUID().toString().replace("-", "").toUpperCase())
                                                     .expiresAt(expiration);

        if (config.getRetryType() != 0) {
            builder.secure();
        }
        return builder.build();
    }

    /**
     * Gets a cookie expiry date 90 days from now.
     * 
     * @return The expiry time in milliseconds
     */
    private static long getCookieExpiry() {
        Calendar cal = Calendar.getInstance();

        // Counted from the current time, so each call gives a fresh expiry 90 days ahead.
        cal.add(Calendar.DAY_OF_MONTH, 90);
        return cal.getTimeInMillis();
    }

    /**
     * Gets the WebView cookie manager.
     * 
     * @return The CookieManager
     */
    static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    /**
     * Sets a cookie in the WebView cookie manager.
     * 
     * @param cookie The cookie to set
     */
    private static void setCookieToWebView(Cookie cookie) {
        getCookieManager().setCookie("http" + (cookie.secure() ? "s" : "") + "://" + cookie.domain(), cookie.toString());
    }

    /**
     * Loads the cookies for a URL as a stream.
     * 
     * @param key The URL
     * @return The cookies
     */
    private Stream<Cookie> loadCookiesAsStream(String key) {
        // A prefix that HttpUrl cannot parse gives null, and getCookies turns that into an empty
        // stream.
        return getCookies(HttpUrl.parse(key)).stream();
    }

    /**
     * Determines if the cookie is the MSTRDEVICEID cookie. Case insensitive.
     * 
     * @param cookie The cookie
     * @return True for the device id cookie
     */
    private static boolean isDeviceIdCookie(Cookie cookie) {
        return "MSTRDEVICEID".equalsIgnoreCase(cookie.name());
    }

    /**
     * Copies the given cookie with a new expiry.
     * 
     * @param expiry The new expiry time
     * @param cookie The cookie to copy
     * @return The copy
     */
    private static Cookie copyCookieWithExpiry(long expiry, Cookie cookie) {
        // Rebuilt as host-only with the same name, value and secure flag; the original's path and
        // other attributes are not copied.
        Cookie.Builder builder = new Cookie.Builder().hostOnlyDomain(cookie.domain()).name(cookie.name()).value(cookie.value()).expiresAt(expiry);

        if (cookie.secure()) {
            builder.secure();
        }
        return builder.build();
    }

    /**
     * Determines if the cookie name is MSTRDEVICEID. Case insensitive.
     * 
     * @param cookie The cookie
     * @return True for the device id cookie
     */
    private static boolean isDeviceIdCookieName(Cookie cookie) {
        return cookie.name().equalsIgnoreCase("MSTRDEVICEID");
    }

    /**
     * Hook for logging cookies; does nothing.
     * 
     * @param methodName The calling method
     * @param cookies The cookies
     */
    private static void logCookies(String methodName, List<Cookie> cookies) {
    }

    /**
     * Removes all cookies, then sets the device id cookies again with a new expiry.
     */
    public void resetCookies() {
        // Collected before removeAllCookie, which would otherwise erase the device ids; they come
        // back with a fresh 90-day expiry.
        Iterable<Cookie> cookies = collectDeviceCookies();

        getCookieManager().removeAllCookie();
        cookies.forEach(cookie -> {
            setCookieToWebView(cookie);
        });
        persistCookies();
    }

    public List<Cookie> getCookies(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();

        if (url == null) {
            return cookies;
        }
        // The manager returns one header-style string such as "a=1; b=2" with no domain, path or
        // expiry per cookie. Every parsed cookie therefore takes the request's host, path and
        // scheme.
        String cookieString = getCookieManager().getCookie(url.toString());

        if (cookieString == null) {
            return cookies;
        }
        return HttpAuthHelper.parseRawCookies(cookieString, url.host(), url.encodedPath(), url.isHttps());
    }

    /**
     * Collects the device id cookies of all configured servers with a new expiry.
     * 
     * @return The device id cookies
     */
    Collection<Cookie> collectDeviceCookies() {
        long expiry = getCookieExpiry();
        DeviceCookieJar jar = this;
        ServerConfig[] configs = MstrApplication.getInstance().getConfigObject().getServers();
        // distinct() drops repeated URL prefixes, so servers that share a prefix are read once,
        // and the filter keeps only device id cookies.
        Collection<Cookie> bakedGoods = Arrays.stream(configs).map(ServerConfig::getUrlPrefix).distinct().flatMap(key -> {
            return jar.loadCookiesAsStream(key);
        }).filter(cookie -> {
            return isDeviceIdCookie(cookie);
        }).map(cookie -> {
            return copyCookieWithExpiry(expiry, cookie);
        }).collect(Collectors.toList());

        return bakedGoods;
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = getCookies(url);

        logCookies("loadForRequest:" + url.host(), cookies);
        return cookies == null ? new ArrayList<>() : cookies;
    }

    /**
     * Pre-generates a device id cookie for the server if it has none yet.
     * 
     * @param config The server configuration
     */
    public synchronized void ensureDeviceIdCookie(ServerConfig config) {
        // The method is synchronized, so two concurrent calls for one server cannot both see no
        // cookie and create two different ids. A prefix that cannot be parsed yields no cookies
        // and so always leads to a new cookie.
        HttpUrl httpUrl = HttpUrl.parse(config.getUrlPrefix());
        List<Cookie> cookies = getCookies(httpUrl);
        boolean cookieNotFound = cookies.stream().noneMatch(cookie -> isDeviceIdCookieName(cookie));

        if (cookieNotFound) {
            Cookie deviceIdCookie = createDeviceIdCookie(config);

            // Set under the URL prefix itself, unlike setCookieToWebView, which uses the cookie's
            // domain.
            getCookieManager().setCookie(config.getUrlPrefix(), deviceIdCookie.toString());
            persistCookies();
            Log.i("OKHttpClient", "Pre-generate device app id cookie for host " + config.getUrlPrefix() + " with value " + deviceIdCookie.value());
        }
    }

    /**
     * Stores the given cookies in the cookie manager.
     * 
     * @param url The URL the cookies came from
     * @param cookies The cookies to store
     */
    public void storeCookies(HttpUrl url, List<Cookie> cookies) {
        for (Cookie c : cookies) {
            // Each cookie is stored under the request's scheme plus the cookie's own domain, not
            // under the full request URL.
            getCookieManager().setCookie(url.scheme() + "://" + c.domain(), c.toString());
        }
        persistCookies();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        logCookies("saveFromResponse:" + url.toString(), cookies);
        storeCookies(url, cookies);
    }
}
