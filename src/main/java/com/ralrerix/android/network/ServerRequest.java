package com.ralrerix.android.network;

import android.net.TrafficStats;

import app.routing.UrlHandler;

import com.ralrerix.android.MstrApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * ServerRequest wraps HTTP request related data and make it easier to pass around among other
 * classes. It contains URL, request method, request body and other meta data.
 * 
 */
public class ServerRequest {
  public enum HttpMethod { GET, POST };

  public long startTime = 0;
  public long lastTime = 0;

  public boolean cacheable;
  public boolean synchronous;
  public long bytesRead; // bytes read so far

  private Map<String,File> files;

  private String cachedUrl;
  private UrlBuilder urlBuilder;

  private URI uri;
  private boolean urlDirty = false;

  public String id;
  public String successCallback;
  public String failureCallback;

  private String body;

  /**
   * Requests default to POST unless setMethod is called.
   */
  private HttpMethod method = HttpMethod.POST;
  private boolean hasQuery;

  public long startRxBytes = -1;
  public long lastRxBytes = -1;

  /**
   * flag to suppress environment specific params in URL.
   */
  private boolean suppressLog = false;


  /**
   * Callback names are built as "mstrmojo.all.<module>.<callback>".
   */
  public ServerRequest(String module, String uri, String id, String successCb, String failedCb) {
    initUrl(uri);
    this.id = id;
    this.successCallback = "mstrmojo.all." + module + "." + successCb;
    this.failureCallback = "mstrmojo.all." + module + "." + failedCb;
  }

  @Override
  public String toString() {
    // Default params are added once, on the first call, and only when a query exists and logging
    // isn't suppressed. xts freezes the timestamp in the cached URL.
    if (cachedUrl == null) {
      if (hasQuery && !suppressLog) {
        addParamIfAbsent("taskEnv", "xhr");
        addParamIfAbsent("taskContentType", "json");
        addParamIfAbsent("xts", String.valueOf(new Date().getTime()));
      }
      cachedUrl = urlBuilder.toString();
    }
    return cachedUrl;
  }

  private void addParamIfAbsent(String name, String value) {
    // A substring match, so a name found anywhere in the URL counts as present.
    if (this.urlBuilder.indexOfParam(name) == -1) {
        this.addParam(name, value);
    }
  }

  private void initUrl(String uri) {
    this.urlBuilder = new UrlBuilder(uri);
    // A '?' at index 0 does not count as a query.
    if (uri.indexOf('?') > 0) { // need to be > 0 for check to catch when httpURI starts with ?
      hasQuery = true;
    }
  }

  public void addFile(String key, File file) {
    if (this.files == null) {
      this.files = new HashMap<>();
    }
    this.files.put(key, file);
  }

  public void addParam(String name, String value) {
    if (value == null) {
      return;
    }
    try {
      // Only the value is URL-encoded; the name is appended as given.
      urlBuilder.append(hasQuery ? "&" : "?").append(name).append("=")
          .append(URLEncoder.encode(value, "UTF-8"));
      hasQuery = true;
      // Clearing the cache lets toString rebuild the URL, but the default params are then checked
      // again.
      cachedUrl = null; // after url is modified, cached value is outdated
    } catch (final UnsupportedEncodingException e) {
      // Do nothing
    }
  }

  public Map<String,File> getFiles() {
    return this.files == null ? null : Collections.unmodifiableMap(this.files);
  }

  public String getBody() {
    return this.body;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public URI toUri() throws URISyntaxException {
    // Rebuilds after any append, normalising the port first. Creating the new UrlBuilder sets the
    // dirty flag, which is cleared after.
    if (uri == null || urlDirty) {
      urlBuilder = new UrlBuilder(UrlHandler.normalizePort(urlBuilder.toString()));
      cachedUrl = null;
      uri = new URI(toString());
    }
    urlDirty = false;
    return uri;
  }

  /**
   * Creates a StringBuilder class to make it easier for appending/modifying the original URL
   * String.
   *
   */
  private class UrlBuilder {
    StringBuilder buf;

    public UrlBuilder(String uri) {
      buf = new StringBuilder(uri);
      ServerRequest.this.setUrlDirty(true);
    }

    public UrlBuilder append(String part) {
      ServerRequest.this.setUrlDirty(true);
      buf.append(part);
      return this;
    }

    public int indexOfParam(String param) {
      return buf.indexOf(param);
    }

    @Override
    public String toString() {
      return buf.toString();
    }

  }

  private void setUrlDirty(boolean value) {
    this.urlDirty = value;
  }

  /**
   * lastTime moves on every read; rx totals are sampled only once the request counts as slow.
   */
  public void addBytesRead(int amount) {
    this.bytesRead += amount;
    this.lastTime = System.currentTimeMillis();

    // if it's slow enough, grab the rx bytes as well.
    if (this.isSlow()) {
      this.lastRxBytes = TrafficStats.getTotalRxBytes();
    }
  }

  /**
   * Notifies listeners of network activity that the current request has started downloading
   * data.
   */
  public void notifyStarted() {
    NetworkManager nm = MstrApplication.getInstance().getSubscriptionSync();
    if (nm != null) {
      nm.onRequestReceiving(this);
    }
  }

  /**
   * Notifies listeners of network activity that the current request has finished downloading
   * data.
   */
  public void notifyFinished() {
    NetworkManager nm = MstrApplication.getInstance().getSubscriptionSync();
    if (nm != null) {
      nm.onRequestComplete(this);
    }
  }

  /**
   * Notifies listeners of network activity that the current request is about to be sent.
   */
  public void notifySending() {
    NetworkManager nm = MstrApplication.getInstance().getSubscriptionSync();
    if (nm != null) {
      nm.onRequestStart(this);
    }
  }

  /**
   * Marks the timer as being started and records the current total of received bytes.
   */
  public void markStart() {
    this.startTime = this.lastTime = System.currentTimeMillis();
    this.lastRxBytes = this.startRxBytes = TrafficStats.getTotalRxBytes();
  }

  /**
   * Returns whether at least five seconds passed between the start and the last read.
   */
  public boolean isSlow() {
    // Example: start 1000 ms, last read 6000 ms gives 5000, so the request is slow.
    return (this.lastTime - this.startTime) >= 5000L;
  }

  public void setSuppressLog(boolean suppressLog) {
    this.suppressLog = suppressLog;
  }
  
  public void setMethod(HttpMethod value) {
    this.method = value;
  }
}
