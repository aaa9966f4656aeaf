/*
 * Keeps one static DeviceCookieJar for the process and builds OkHttp clients that all use it, so
 * cookies set through one client are sent by the others.
 */
package com.ralrerix.android.network;

import okhttp3.OkHttpClient;

/**
 * Holds the one device cookie jar that the HTTP clients and the session cache share.
 */
public class CookieJars {
    private static final DeviceCookieJar cookieJar = new DeviceCookieJar();

    public static DeviceCookieJar getCookieJar() {
        return cookieJar;
    }

    /**
     * The base client that every request client is built from: it stores cookies in the shared
     * jar.
     */
    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder().cookieJar(cookieJar).build();
    }
}
