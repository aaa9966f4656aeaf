/*
 * Builds and holds one OkHttpClient in a static field, configured with a chosen trust manager, an
 * SSL socket factory taken either from the platform default or from the secure link keystore,
 * network interceptors, timeouts and a dispatcher. Each constructor call or refresh replaces that
 * client and points the static instance at the manager that built it. Static helpers turn a
 * ServerRequest into a GET or POST request and execute it synchronously on a given client. A
 * static initializer subscribes to certificate and truststore events so that the current instance
 * rebuilds the client whenever keys change.
 */
package com.ralrerix.android.network;

import app.config.DatabaseManager;
import app.config2.LocalizationCache;
import app.logging.AppLog;
import com.ralrerix.android.R;

import auth.AuthFactory;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ralrerix.android.MstrApplication;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * <code>HttpClientManager</code> is a central location where HttpClient functions and
 * services are maintained.
 */
public class HttpClientManager {
  protected MstrApplication application;

  /**
   * The factory flag chooses the socket factory: true uses SSLContext.getDefault, false builds one
   * from the secure link keystore.
   */
  public HttpClientManager(MstrApplication application, boolean factory) {
    this.application = application;
    reinitialize(factory);
  }

  /**
   * Static, so every manager shares one client and the most recently initialized manager's
   * configuration wins.
   */
  private static OkHttpClient client;
  private static HttpClientManager instance;

  static {
    // listen for certificate and truststore changes and rebuild the client.
    SecureClientHelper.CertificateEventObserver observer =
        new SecureClientHelper.CertificateEventObserver() {
          @Override
          public void update(SecureClientHelper.CertificateEvent event) {
            // Only these three events trigger a rebuild; all other events are ignored.
            switch (event) {
              case DEVICE_CERTIFICATE_DELETED:
              case DEVICE_CERTIFICATE_NEW:
              case TRUSTSTORE_CHANGED:
                if (currentInstance() != null) {
                  try {
                    // refresh always rebuilds with the keystore-based factory, whatever flag the
                    // instance was constructed with.
                    currentInstance().refresh();
                  } catch (Exception e) {
                    Log.e("MSTR Android", e.getMessage(), e);
                  }
                }
                break;
              default:
            }
          }
        };
    SecureClientHelper.getInstance().addObserver(observer);
  }

  static HttpClientManager currentInstance() {
    return instance;
  }

  /**
   * @return instance of underlying platform trust manager instance
   */
  private static X509TrustManager platformTrustManager() {
    X509TrustManager trustManager = null;
    try {
      // Platform.get() may throw IllegalStateException or AssertionError here; the method then
      // returns null, and initClient falls back to the single-argument sslSocketFactory call.
      trustManager = Platform.get().platformTrustManager();
    } catch (IllegalStateException | AssertionError e) {
      AppLog.errorTagged("MSTR Android", e.getMessage());
    }
    return trustManager;
  }

  public static HttpClientManager getInstance() {
    return instance;
  }

  private void initClient(boolean factory) {
    shutdownClient();
    try {
      boolean bCustom = false;
      // If a later step throws, the catch leaves client as this base client without the SSL,
      // interceptor or timeout settings.
      client = createBaseClient();
      try {
        // The boolean resource defaults to false when it is missing; false selects the
        // ElementGroup trust manager and true selects the platform one.
        bCustom = application.getResources().getBoolean(R.bool.usePlatformTrustManager);
      } catch (Resources.NotFoundException e) {
        // ignore this exception; return default value
      }
      X509TrustManager trustManager;
      if (!bCustom) {
        trustManager = new ElementGroup();
      } else {
        trustManager = platformTrustManager();
      }
      SSLSocketFactory socketFactory;
      if (factory) {
        socketFactory = SSLContext.getDefault().getSocketFactory();
      } else {
        // This can be null when createSslContext fails.
        socketFactory =
            createSslSocketFactory(application.getApplicationContext(), trustManager);
      }
      // load user agent interceptor
      Interceptor interceptorRequest = new RoundTripHeaderInterceptor();
      // The logger's body is empty, so the BASIC log lines produced by this interceptor are
      // discarded.
      HttpLoggingInterceptor interceptorLog =
          new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
            }
          });
      interceptorLog.setLevel(HttpLoggingInterceptor.Level.BASIC);

      DatabaseManager config = application.getProjectManager();
      OkHttpClient.Builder builder = client.newBuilder();
      if (trustManager != null) {
        builder.sslSocketFactory(socketFactory, trustManager);
      } else {
        builder.sslSocketFactory(socketFactory);
      }
      // Network interceptors run in the order they are added: logging first, then the header
      // interceptor.
      builder.addNetworkInterceptor(interceptorLog).addNetworkInterceptor(interceptorRequest);
      if (config != null) {
        // A single configured value, in seconds, is applied to connect, read and write; without a
        // config the OkHttp defaults remain.
        long tm = config.getNetworkTimeout();
        builder.connectTimeout(tm, TimeUnit.SECONDS);
        builder.readTimeout(tm, TimeUnit.SECONDS);
        builder.writeTimeout(tm, TimeUnit.SECONDS);
      }
      // A fresh dispatcher and connection pool keep the new client from sharing calls or
      // connections with the one that was shut down; at most 10 concurrent requests per host are
      // allowed.
      Dispatcher dispatcher = new Dispatcher();
      dispatcher.setMaxRequestsPerHost(10);
      builder.dispatcher(dispatcher);
      builder.connectionPool(new ConnectionPool());
      client = builder.build();
    } catch (Exception e) {
      // Ignore.
      AppLog.ignore(e);
    } finally {
      // Runs even if building failed, so getInstance and currentInstance return this manager after
      // any attempt.
      instance = this;
    }
  }

  private void reinitialize(boolean factory) {
    // Errors from shutdown are swallowed here, but initClient calls shutdownClient again without a
    // guard.
    if (client != null) {
      try {
        shutdownClient();
      } catch (Exception e) {
        // ignore
      }
    }
    initClient(factory);
  }


  /**
   * Creates an SslContext.
   *
   * @param keyStore the keystore from which the key manager should be initialized;
   *                 can be null if default keystore will be used.
   * @param trustManager the trust manager to use with the SslContext.
   *
   * @return The new SslContext
   */
  private SSLContext createSslContext(final KeyStore keyStore, final TrustManager trustManager) {
    SSLContext sslContext;
    try {
      final KeyManagerFactory kmf =
          KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      sslContext = Platform.get().newSSLContext();
      // Without a keystore, the key managers are initialized with no keystore or password.
      if (keyStore == null) {
        kmf.init(null, null);
      } else {
        // The password is derived from the same alias as in createSslSocketFactory, so it must
        // match the one used to open the store.
        final char[] pw = SecureClientHelper.getInstance().deriveStorePassword(
            "secureLinkKeystore").toCharArray();
        kmf.init(keyStore, pw);
      }
      // A null trust array makes SSLContext.init fall back to the installed default trust
      // managers.
      TrustManager[] trustArray = null;
      if (trustManager != null) {
        trustArray = new TrustManager[] {trustManager};
      }
      sslContext.init(kmf.getKeyManagers(), trustArray, null);
    } catch (final UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException
        | KeyManagementException | IllegalStateException e) {
      // Any listed failure yields null, which createSslSocketFactory turns into a null factory.
      sslContext = null;
      AppLog.ignore(e);
    }
    return sslContext;
  }

  /**
   * Creates an SSLSocketFactory from the secure link keystore and the given trust manager.
   */
  private SSLSocketFactory createSslSocketFactory(final Context context,
      final TrustManager trustManager) throws NullPointerException, GeneralSecurityException,
      IOException {
    SSLSocketFactory sslSocketFactory;
    // make sure SecureClientHelper has been initialize
    SecureClientHelper.getInstance().initialize(application);
    final SSLContext sslContext = createSslContext(SecureClientHelper.getSecureStore(context,
        SecureClientHelper.getInstance()
            .deriveStorePassword("secureLinkKeystore").toCharArray()),
        trustManager);
    sslSocketFactory = (sslContext != null) ? sslContext.getSocketFactory() : null;
    return sslSocketFactory;
  }

  public static Response execute(final OkHttpClient client, final ServerRequest req,
      final Map<String, String> headers) throws IOException {
    // Mutates the caller's map, and cached localization entries overwrite caller headers that have
    // the same key.
    headers.putAll(LocalizationCache.getInstance().getCache());
    // The request's method picks the builder; ServerRequest defaults to POST.
    final Call call = client.newCall((req.getMethod() == ServerRequest.HttpMethod.POST)
        ? buildPostRequest(req, headers)
        : buildGetRequest(req, headers));
    return call.execute();
  }

  private static void addHeaders(final Request.Builder builder,
      final Map<String, String> headers) {
    Iterator<Entry<String, String>> itr = headers.entrySet().iterator();
    while (itr.hasNext()) {
      Entry<String, String> entry = itr.next();
      // Entries with a null value are skipped, and addHeader appends rather than replaces.
      if (entry.getValue() != null) {
        builder.addHeader(entry.getKey(), entry.getValue());
      }
    }
  }

  public static Request buildGetRequest(final ServerRequest req,
      final Map<String, String> headers) {
    final Request.Builder builder = new Request.Builder();
    addHeaders(builder, headers);
    // Tagging with req lets cancelRequests find the call; User-Agent is added after the caller's
    // headers, so a caller-supplied one produces a second header.
    final Request request = builder.url(req.toString()).tag(req)
        .addHeader("User-Agent", "com.ralrerix.android.webapp").get().build();
    return request;
  }

  public static Request buildPostRequest(final ServerRequest req,
      final Map<String, String> headers) {
    Request.Builder builder;
    final String uri = req.toString();
    int n = uri.indexOf('?');
    // strip out parameter from URL because we want to pass them via POST body
    String url = n > 0 ? uri.substring(0, n) : uri;
    RequestBody body;

    builder = new Request.Builder();
    addHeaders(builder, headers);

    // Three body kinds: files give a multipart form with the query parameters as text parts, a
    // body string is sent as JSON, and otherwise the query becomes an URL-encoded form.
    if (req.getFiles() != null) {
      // there is an image in this request
      Map<String,File> fileMap =  req.getFiles();
      int i;
      // HttpUrl.parse returns null for an unparseable URI, and the loop then adds no query parts.
      HttpUrl httpUrl = HttpUrl.parse(uri);

      MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
      for (i = 0; httpUrl != null && i < httpUrl.querySize(); i++) {
        String key = httpUrl.queryParameterName(i);
        String value = httpUrl.queryParameterValue(i);
        multipart.addFormDataPart(key, value);
      }
      Iterator it = fileMap.keySet().iterator();
      while (it.hasNext()) {
        String fileName = (String)it.next();
        File file = fileMap.get(fileName);
        // The map key serves as both the part name and the filename, and its extension picks the
        // type, so "chart.png" gives "png" and then an image type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        // An unknown extension gives a null type, so a generic binary type is sent instead.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
          type = "application/octet-stream";
        }
        MediaType mediaType = MediaType.parse(type);
        multipart.addFormDataPart(fileName, fileName, RequestBody.create(mediaType, file));
      }
      body = multipart.build();
      // Only the form branch below sets the tag and User-Agent; the multipart and JSON branches do
      // not.
      builder = builder.url(url).post(body);

    } else if (req.getBody() != null) {
      builder = builder.url(url).post(RequestBody.create(
          MediaType.parse("application/json; charset=UTF-8"), req.getBody()));
    } else {
      int i;
      HttpUrl httpUrl = HttpUrl.parse(uri);
      FormBody.Builder form = new FormBody.Builder();
      for (i = 0; httpUrl != null && i < httpUrl.querySize(); i++) {
        String key = httpUrl.queryParameterName(i);
        String value = httpUrl.queryParameterValue(i);
        form.add(key, value);
      }
      body = form.build();
      // header() replaces any User-Agent taken from the caller's map, unlike the GET path, which
      // adds one.
      builder =
          builder.url(url).tag(req).post(body).header("User-Agent",
              "com.ralrerix.android.webapp");
    }
    final Request request = builder.build();
    return request;
  }

  /**
   * A null tag cancels nothing; otherwise both queued and running calls on the shared client whose
   * tag equals it are cancelled.
   */
  public void cancelRequests(Object tag) {
    if (tag == null) {
      return;
    }
    for (final Call call : client.dispatcher().queuedCalls()) {
      if (tag.equals(call.request().tag())) {
        call.cancel();
      }
    }
    for (final Call call : client.dispatcher().runningCalls()) {
      if (tag.equals(call.request().tag())) {
        call.cancel();
      }
    }
  }

  public void flushCache() {
    // Only the cookies in the shared cookie jar are cleared; the client and its connections stay.
    CookieJars.getCookieJar().resetCookies();
  }

  /**
   * Starts from the CookieJars client, which the application can customise.
   */
  public OkHttpClient createBaseClient() {
    OkHttpClient result = CookieJars.createClient();
    if (application != null) {
      // The application may replace or customise the client before it is configured further.
      result = application.configureHttpClient(result);
    }
    return result;
  }

  public void shutdownClient() {
    if (client != null) {
      // Idle connections are evicted and all calls cancelled before the static reference is
      // dropped.
      client.connectionPool().evictAll();
      client.dispatcher().cancelAll();
      client = null;
    }
  }

  public void refresh() {
    reinitialize(false);
  }

  public static OkHttpClient getClientForAuth(AuthFactory s) {
    OkHttpClient result = null;
    if (s != null) {
      Authenticator auth = s.createAuthenticator();
      if (auth != null) {
        // Derived from the shared client, so it inherits its SSL, interceptor and timeout
        // settings.
        OkHttpClient.Builder b = client.newBuilder();
        // For scheme value 3 the derived client is restricted to HTTP/1.1.
        if (s.getSpec().scheme == 3) {
          b.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        // The same authenticator answers both server and proxy challenges; with no factory or no
        // authenticator, the shared client is returned.
        result = b.authenticator(auth).proxyAuthenticator(auth).build();
      }
    }
    if (result == null) {
      result = client;
    }
    return result;
  }

  private class RoundTripHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(final Chain chain) throws IOException {
      Request originalRequest = chain.request();
      Request.Builder requestBuilder = originalRequest.newBuilder();
      // X-RT is added only when the request already has a non-empty User-Agent.
      if (!TextUtils.isEmpty(originalRequest.header("User-Agent"))) {
        requestBuilder.addHeader("X-RT", "com.ralrerix.android.webapp");
      }
      return chain.proceed(requestBuilder.build());
    }
  }

  /**
   * Replaces the shared client with a copy that has a new connect timeout and keeps its other
   * settings; it does nothing while the client is null.
   */
  public void setConnectTimeout(int time_secs){
    if (client != null) {
      OkHttpClient.Builder builder = client.newBuilder();
      builder.connectTimeout(time_secs, TimeUnit.SECONDS);
      client = builder.build();
    }
  }
}
