/*
 * Connects request calls from the web layer to a native controller loaded from the DashboardViewer
 * library, and manages that controller's life. The constructor parses the project config and
 * builds the controller from a JSON document of general settings, locale symbols and the OS level,
 * restoring saved controller state when not in test mode. serverRequest variants pass request
 * params to the controller on a ServerRequestTask, while sendRequest and sendStreamingRequest
 * start network tasks whose results come back through returnResponse and are fed to the controller
 * by a ResponseTask. The read-write lock rwl guards the controller field: creation, destruction
 * and cache clearing take the write lock, and most other controller calls take the read lock.
 * Several one-line pass-throughs call the controller without the lock and expect it to exist.
 */
package com.ralrerix.android.network;

import app.config.ClientInfo;
import app.data.CacheManager;
import app.data.JsonUtils;
import app.data.TaggedLog;
import app.data.ReportTracker;
import app.data.StyleUtils;
import app.data.ThreadPolicy;
import app.data.Versions;
import executor.BackgroundExecutor;
import app.logging.AppLog;
import app.routing.PerformanceTracer;
import action.OfflineTransactionQueue;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.ralrerix.android.CControllerProxy;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.PageHistory;
import com.ralrerix.android.infrastructure.ReconcilerService;

import java.io.InputStream;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binary transport that adds the native controller on top of HttpRequestTransport, which supplies
 * the callback map, task map and base response delivery used here.
 */
@SuppressLint({ "NewApi" })
public class HttpBinaryRequestTransport
  extends HttpRequestTransport
{
  // Short JSON keys for the controller config. createController and onConfigChanged write the same
  // keys as string literals, so renaming a key means changing both the constant and those
  // literals.
  private static final String ANDROID_OS_VERSION = "os.ver";
  private static final String APP_DATA_FOLDER = "adf";
  private static final String BOTTOM_ACTION_BAR_HEIGHT = "batbh";
  // Toolbar heights are given at 160 dpi and scaled by the device dpi. At 320 dpi the bottom bar
  // is 50 * 320 / 160 = 100 and the top bar is 96.
  private static final int BOTTOM_ACTION_TOOLBAR_HEIGHT_160_DPI = 50;
  private static final String CLASS_NAME = "HttpBinaryRequestTransport";
  private static final String CLEAR_ON_CLOSE = "cc";
  private static final String COUNTRY_CODE = "cnc";
  private static final String CURRENCY_SYMBOL = "cs";
  private static final String DECIMAL_POINT = "dp";
  private static final String ELT_CACHE_REALTIME_DATA = "crd";
  private static final String ELT_DPC_TEST_MODE = "dtm";
  private static final String FOLDER_CACHING = "fc";
  private static final String GENERAL_SETTINGS = "gnl";
  private static final String IS_TABLET = "it";
  private static final String LANGUAGE_CODE = "lc";
  private static final String LOCALE_INFO = "li";
  private static final String MAX_GRID_COLUMNS = "mgc";
  private static final String MAX_RES_SIZE = "mrs";
  private static final String MINUS_SIGN = "ms";
  private static final String MOBILE_DENSITY = "mdt";
  private static final String MOBILE_HEIGHT = "ht";
  private static final String MOBILE_WIDTH = "wid";
  private static final String NETWORK_TIMEOUT = "nt";
  private static final String PERCENT_SIGN = "ps";
  private static final String REPORT_STORE_FOLDER = "rsf";
  private static final String SOFT_CACHE_PERCENTAGE = "scp";
  private static final String THOUSAND_SEPARATOR = "ts";
  private static final String TOP_ACTION_BAR_HEIGHT = "tatbh";
  private static final int TOP_ACTION_TOOLBAR_HEIGHT_160_DPI = 48;
  // Set to true only after System.loadLibrary returns in the static initializer, so callers can
  // tell whether the native methods are usable.
  private static boolean libraryLoadFinished = false;
  // Null until createController succeeds, and null again after destroyController or
  // onLocaleChanged tears it down. Readers that check it should hold rwl's read lock.
  public CControllerProxy controller;
  // Becomes true only in destroyController's teardown and is reset by a successful
  // createController. initControllerIfNecessary uses it to decide whether to rebuild.
  private boolean isControllerDestroyed = false;
  // Parsed project config. onConfigChanged replaces it, and destroyController reads its "gnl"
  // section to get the clear-on-close mode.
  private JSONObject mConfig;
  protected ReentrantReadWriteLock rwl;
  
  // Loads the native library before any instance can call createControllerInstance, then syncs the
  // native log level. The optional debug class is loaded by name, and its absence is ignored.
  static
  {
    System.loadLibrary("DashboardViewer");
    libraryLoadFinished = true;
    AppLog.syncNativeLogPriority();
    try
    {
      Class.forName("com.ralrerix.android.AndroidNativeDebug");
    }
    catch (Exception localException) {}
  }
  
  // Builds the transport and tries to create the native controller straight away from the
  // project's config.
  public HttpBinaryRequestTransport(MstrApplication paramMstrApplication)
  {
    super(paramMstrApplication);
    // If the configuration JSON does not parse, no controller is created here.
    rwl = new ReentrantReadWriteLock();
    // rwl must be assigned before createController runs, because createController takes its write
    // lock.
    try
    {
      mConfig = JsonUtils.parseJsonObject(paramMstrApplication.getProjectContext().loadConfig());
      createController();
    }
    catch (JSONException localJSONException) {}
  }
  
  // Wraps a message in a single-quoted JavaScript object literal, escaping it with escapeJs. For
  // example, bad becomes { 'message': 'bad'}. The result is not strict JSON.
  public static String buildResultsFromErrorMessage(String paramString)
  {
    return "{ 'message': " + ("'" + JsonUtils.escapeJs(paramString) + "'") + "}";
  }
  
  // Builds the controller config JSON from the project settings, device metrics and locale
  // symbols, then creates the native controller under the write lock. The next controller call
  // waits until the new instance is assigned.
  private void createController()
  {
    rwl.writeLock().lock();
    try
    {
      JSONObject generalConfig = mConfig.optJSONObject("gnl");
      int networkTimeout = 60;
      boolean clearOnClose;
      int maxGridColumns;
      boolean dpcTestMode;
      boolean folderCaching;
      int cacheRealtimeData;
      if (generalConfig != null)
      {
        // getInt throws if "cc" or "mgc" is missing. The catch below then logs the error, and no
        // new controller is made. A "cc" of 2 is turned into a true boolean for the native side.
        clearOnClose = generalConfig.getInt("cc") == 2;
        maxGridColumns = generalConfig.getInt("mgc");
        dpcTestMode = generalConfig.optBoolean("dtm", true);
        folderCaching = generalConfig.optBoolean("fc", true);
        cacheRealtimeData = generalConfig.optInt("crd", 0);
        networkTimeout = generalConfig.optInt("nt", 60);
      }
      else
      {
        // Without a "gnl" section the defaults apply: 10 grid columns, folder caching on,
        // clear-on-close on, test mode on, no realtime caching, and the 60-second timeout set
        // above.
        maxGridColumns = 10;
        folderCaching = true;
        clearOnClose = true;
        dpcTestMode = true;
        cacheRealtimeData = 0;
      }
      String appDataFolder = application.getFilesDir().getAbsolutePath();
      String reportStoreFolder = application.getStoragePath();
      JSONObject generalSettings = new JSONObject();
      generalSettings.put("fc", folderCaching);
      generalSettings.put("dtm", dpcTestMode);
      generalSettings.put("cc", clearOnClose);
      generalSettings.put("mgc", maxGridColumns);
      generalSettings.put("scp", 50);
      generalSettings.put("adf", appDataFolder);
      generalSettings.put("rsf", reportStoreFolder);
      generalSettings.put("it", application.isLargeScreen());
      generalSettings.put("crd", cacheRealtimeData);
      generalSettings.put("nt", networkTimeout);
      // Max resource size is 10% of the max heap in bytes, with a floor of 3355443.2 bytes. A 64
      // MB heap gives 6710886. A 20 MB heap gives 2097152, so the floor applies and the value
      // truncates to 3355443.
      generalSettings.put("mrs", (int)Math.max(MstrApplication.getMaxHeapMb() * 0.1D * 1024.0D * 1024.0D, 3355443.2D));
      // The dpi is already clamped to 160..320 by getDeviceDPI. At 240 dpi the top bar is
      // round(240 * 48 / 160) = 72 and the bottom bar is 75.
      int deviceDpi = getDeviceDPI();
      generalSettings.put("mdt", deviceDpi);
      generalSettings.put("tatbh", Math.round(deviceDpi * TOP_ACTION_TOOLBAR_HEIGHT_160_DPI / 160.0F));
      generalSettings.put("batbh", Math.round(deviceDpi * BOTTOM_ACTION_TOOLBAR_HEIGHT_160_DPI / 160.0F));
      Point resolution = getDeviceResolution();
      generalSettings.put("wid", resolution.x);
      generalSettings.put("ht", resolution.y);
      Locale locale = StyleUtils.getAppLocale();
      DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
      // Concatenating with an empty String turns each char symbol into a one-character string.
      String thousandSeparator = new String() + symbols.getGroupingSeparator();
      String decimalPoint = new String() + symbols.getDecimalSeparator();
      String currencySymbol = symbols.getCurrencySymbol();
      String percentSign = new String();
      try
      {
        // If getPercent throws UnsupportedOperationException, a plain "%" is used instead. Minus
        // sign below falls back to "-" the same way.
        percentSign = percentSign + symbols.getPercent();
      }
      catch (UnsupportedOperationException e)
      {
        percentSign = percentSign + "%";
      }
      String minusSign;
      try
      {
        minusSign = new String() + symbols.getMinusSign();
      }
      catch (UnsupportedOperationException e)
      {
        minusSign = "-";
      }
      String languageCode = locale.getLanguage();
      String countryCode = locale.getCountry();
      JSONObject localeInfo = new JSONObject();
      localeInfo.put("cs", currencySymbol);
      localeInfo.put("dp", decimalPoint);
      localeInfo.put("ts", thousandSeparator);
      localeInfo.put("ps", percentSign);
      localeInfo.put("ms", minusSign);
      localeInfo.put("lc", languageCode);
      localeInfo.put("cnc", countryCode);
      JSONObject controllerConfig = new JSONObject();
      controllerConfig.put("gnl", generalSettings);
      controllerConfig.put("li", localeInfo);
      controllerConfig.put("os.ver", Build.VERSION.SDK_INT);
      String controllerConfigJson = controllerConfig.toString();
      byte[] savedState;
      boolean fromPersistentStore;
      // Outside test mode, restore the saved controller state if there is one
      if (!dpcTestMode)
      {
        // The first lookup passes false. Only if it finds nothing is the second lookup (true)
        // used, and fromPersistentStore is then true even if that lookup also returns null.
        savedState = application.getOfflineController().getKeyBytes("DSSController", false);
        if (savedState == null)
        {
          savedState = application.getOfflineController().getKeyBytes("DSSController", true);
          fromPersistentStore = true;
        }
        else
        {
          fromPersistentStore = false;
        }
      }
      else
      {
        savedState = null;
        fromPersistentStore = false;
      }
      // Saved state is passed with its byte length. With no state, null and 0 are passed, and the
      // native side starts fresh.
      if (savedState != null) {
        controller = createControllerInstance(controllerConfigJson, savedState, savedState.length, fromPersistentStore);
      } else {
        controller = createControllerInstance(controllerConfigJson, null, 0, fromPersistentStore);
      }
      // Registers this transport with the new controller, then marks it live so
      // initControllerIfNecessary will not rebuild it.
      controller.setTransporter(this);
      isControllerDestroyed = false;
    }
    catch (JSONException e)
    {
      // On a config error the controller field keeps its previous value, which may be null.
      Log.e("Viewer Android", "Error parsing configuration", e);
    }
    finally
    {
      rwl.writeLock().unlock();
    }
  }
  
  // When force is false and ReconcilerService.canStartSync allows it, the controller stays alive
  // and caches are cleared only in clear-on-close mode. Otherwise the controller is destroyed and
  // every pending callback is failed.
  private void destroyController(boolean force)
  {
    boolean clearOnClose;
    // Reads "gnl" from the current config; "cc" defaults to 1, so only an explicit 2 enables
    // clear-on-close.
    if (mConfig.optJSONObject("gnl").optInt("cc", 1) == 2) {
      clearOnClose = true;
    } else {
      clearOnClose = false;
    }
    boolean canSync = ReconcilerService.canStartSync(clearOnClose);
    Log.d("DestroyController", "mPersistent " + canSync);
    if ((!force) && (canSync))
    {
      if (clearOnClose) {
        clearCaches();
      }
      return;
    }
    // The write lock waits for in-flight ResponseTask and ServerRequestTask work, which holds the
    // read lock, before the native object is destroyed.
    rwl.writeLock().lock();
    try
    {
      if (controller != null) {
        controller.destroy();
      }
      controller = null;
      isControllerDestroyed = true;
    }
    finally
    {
      rwl.writeLock().unlock();
    }
    synchronized (mCallbacks)
    {
      // Each pending callback gets an empty failed response so no caller waits forever. The map is
      // cleared under its own monitor after the write lock is released.
      for (ResponseCallback callback : mCallbacks.values()) {
        callback.returnResponse("", false);
      }
      mCallbacks.clear();
    }
  }
  
  public static boolean isLibraryLoadFinished()
  {
    return libraryLoadFinished;
  }
  
  // Returns true when there is no controller. Otherwise it returns the controller's answer. In
  // both cases any network task registered under the id is removed and interrupted.
  @Override
  public boolean cancelRequest(String paramString)
  {
    TaggedLog.logDebug("Viewer Android", "Received cancel request for request, id=" + paramString);
    rwl.readLock().lock();
    boolean bool;
    try
    {
      bool = true;
      if (controller != null) {
        bool = controller.cancelRequest(paramString);
      }
    }
    finally
    {
      rwl.readLock().unlock();
    }
    AsyncTask localAsyncTask = (BaseRequestTask)removeTask(paramString);
    if (localAsyncTask != null) {
      localAsyncTask.cancel(true);
    }
    return bool;
  }
  
  public String checkLinkTargetsCache(String paramString, boolean paramBoolean)
  {
    // The previous page key is read before the lock is taken. "[]" is returned as an empty result
    // when no controller exists.
    String str = PageHistory.getPreviousPageKey();
    rwl.readLock().lock();
    try
    {
      if (controller != null)
      {
        paramString = controller.checkLinkTargetsCache(paramString, str, paramBoolean);
        return paramString;
      }
      return "[]";
    }
    finally
    {
      rwl.readLock().unlock();
    }
  }
  
  // Calls the controller with no lock or null check, so a controller must exist.
  public String checkWebDavCache(String paramString1, String paramString2)
  {
    return controller.checkWebDavCache(paramString1, paramString2);
  }
  
  // Takes the write lock, not the read lock, so clearing never overlaps request or response
  // processing in the controller.
  public void clearCaches()
  {
    rwl.writeLock().lock();
    try
    {
      if (controller != null) {
        controller.clearCaches();
      }
      return;
    }
    finally
    {
      rwl.writeLock().unlock();
    }
  }
  
  public void clearWebDavCache()
  {
    controller.clearWebDavCache();
  }
  
  public boolean doneViewingContentForURL(String paramString)
  {
    return controller.doneViewingContentForURL(paramString);
  }
  
  // Parses the controller's JSON array into ClientInfo objects keyed by client id, and a later
  // duplicate id overwrites an earlier one. A null or empty string yields an empty map. A parse
  // error keeps the entries added before it.
  public Map<String, ClientInfo> getCacheInfoList(String paramString)
  {
    HashMap<String, ClientInfo> localHashMap = new HashMap<>();
    String str = null;
    rwl.readLock().lock();
    try
    {
      if (controller != null) {
        str = controller.getCacheInfoList(paramString);
      }
    }
    finally
    {
      rwl.readLock().unlock();
    }
    if ((str != null) && (str.length() > 0))
    {
      try
      {
        JSONArray localJSONArray = new JSONArray(str);
        int j = localJSONArray.length();
        for (int i = 0; i < j; i++)
        {
          JSONObject localJSONObject = localJSONArray.getJSONObject(i);
          ClientInfo localClientInfo = new ClientInfo(localJSONObject);
          localHashMap.put(localClientInfo.getClientId(), localClientInfo);
        }
      }
      catch (JSONException localJSONException)
      {
        AppLog.ignore(localJSONException);
      }
    }
    return localHashMap;
  }
  
  public long getCachedTime(String paramString1, int paramInt, String paramString2)
  {
    rwl.readLock().lock();
    try
    {
      if (controller != null) {
        // Argument order is swapped for the native call, and a null second key becomes "". The
        // offline flag is the negation of online accessibility. The result is -1 when there is no
        // controller.
        return controller.getCachedTime(paramString2 == null ? "" : paramString2, paramString1, paramInt, application.isOnlineAccessible() ^ true, false);
      }
      return -1L;
    }
    finally
    {
      rwl.readLock().unlock();
    }
  }
  
  public int getDeviceDPI()
  {
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    ((WindowManager)application.getSystemService("window")).getDefaultDisplay().getMetrics(localDisplayMetrics);
    // Clamps densityDpi to 160..320, so 480 becomes 320 and 120 becomes 160.
    return Math.max(Math.min(localDisplayMetrics.densityDpi, 320), 160);
  }
  
  public Point getDeviceResolution()
  {
    Display display = ((WindowManager)application.getSystemService("window")).getDefaultDisplay();
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    display.getMetrics(localDisplayMetrics);
    Point localPoint = new Point();
    // getRealSize gives the full display size in pixels for the current rotation, without
    // subtracting system bars.
    display.getRealSize(localPoint);
    return localPoint;
  }
  
  // Returns "{}" when no controller exists. No lock is taken.
  public String getSubscriptionListJSON()
  {
    if (controller != null) {
      return controller.getSubscriptionListJSON();
    }
    return "{}";
  }
  
  public String getWebDavCachedContent(String paramString)
  {
    return controller.getWebDavCachedContent(paramString);
  }
  
  // Rebuilds the controller only after destroyController has actually torn it down.
  public void initControllerIfNecessary()
  {
    if (isControllerDestroyed) {
      createController();
    }
  }
  
  public boolean isCacheItemNewWithURL(String paramString1, String paramString2)
  {
    return controller.isCacheItemNewWithURL(paramString1, paramString2);
  }
  
  // The offline flag comes from current connectivity. isDocumentCached and isSubscriptionCached
  // let the caller pass it, and they differ only in the last native argument (false and true).
  public boolean isCached(String paramString1, String paramString2, int paramInt)
  {
    return controller.isCached(paramString1, paramString2, paramInt, application.isOnlineAccessible() ^ true, false);
  }
  
  public boolean isControllerDestroyed()
  {
    return isControllerDestroyed;
  }
  
  public boolean isDocumentCached(String paramString1, String paramString2, int paramInt, boolean paramBoolean)
  {
    if (controller != null) {
      return controller.isCached(paramString1, paramString2, paramInt, paramBoolean, false);
    }
    return false;
  }
  
  public boolean isLayoutCached(String paramString1, String paramString2)
  {
    if (controller != null) {
      return controller.isLayoutCached(paramString1, paramString2);
    }
    return false;
  }
  
  public boolean isSubscriptionCached(String paramString1, String paramString2, int paramInt, boolean paramBoolean)
  {
    if (controller != null) {
      return controller.isCached(paramString1, paramString2, paramInt, paramBoolean, true);
    }
    return false;
  }
  
  // Ends the performance trace and records the success flag and body in the cache entry before the
  // base class delivers the response. The debug log shows at most the first 2048 characters.
  @Override
  public void loadResponse(StringBuilder paramStringBuilder, boolean paramBoolean, String paramString1, String paramString2)
  {
    PerformanceTracer.getInstance().endRequest(paramString2);
    CacheManager.getInstance().updateEntry(paramString2, paramBoolean, paramStringBuilder.toString());
    if ((paramBoolean) && (paramString2.contains("Login")))
    {
      try
      {
        String str = paramStringBuilder.toString();
        new JSONObject(str).optString("serverversion");
      }
      catch (JSONException localJSONException)
      {
        AppLog.ignore(localJSONException);
      }
    }
    if (TaggedLog.isDebugEnabled()) {
      TaggedLog.logDebug("Viewer Android", "HTTP JS: request " + paramString2 + " " + (paramBoolean ? "SUCCESSFUL!" : "FAILED!") + ", len=" + paramStringBuilder.length() + ", resp=" + paramStringBuilder.substring(0, Math.min(paramStringBuilder.length(), 2048)));
    }
    super.loadResponse(paramStringBuilder, paramBoolean, paramString1, paramString2);
  }
  
  @Override
  public void onConfigChanged(JSONObject paramJSONObject1, JSONObject paramJSONObject2)
  {
    try
    {
      super.onConfigChanged(paramJSONObject1, paramJSONObject2);
      mConfig = paramJSONObject2;
      // The old and new configs must both have a "gnl" section with "dtm". A missing one throws
      // JSONException, which the outer catch logs after mConfig has already been replaced.
      JSONObject localJSONObject1 = paramJSONObject2.getJSONObject("gnl");
      if (controller != null)
      {
        // Switching test mode needs a new controller; other settings are pushed to the running one
        if (paramJSONObject1.getJSONObject("gnl").getBoolean("dtm") != localJSONObject1.getBoolean("dtm"))
        {
          // The destroy and create steps each take the write lock separately, so other threads may
          // briefly see a null controller between them.
          destroyController(true);
          createController();
          return;
        }
        try
        {
          // Only the controller's own settings change, so the read lock is enough. The controller
          // reference cannot be swapped while it is held.
          rwl.readLock().lock();
          JSONObject localJSONObject2 = new JSONObject();
          JSONObject localJSONObject3 = new JSONObject();
          localJSONObject3.put("mgc", localJSONObject1.optInt("mgc", 10));
          localJSONObject3.put("cc", localJSONObject1.optInt("cc", 1) == 2);
          localJSONObject3.put("fc", localJSONObject1.optBoolean("fc", true));
          localJSONObject3.put("dtm", localJSONObject1.optBoolean("dtm", true));
          localJSONObject2.put("gnl", localJSONObject3);
          // "crd" and "nt" are added after the nested object is placed, yet they still reach the
          // controller because the outer object holds a reference and is serialized afterwards.
          localJSONObject3.put("crd", localJSONObject1.optInt("crd", 0));
          localJSONObject3.put("nt", localJSONObject1.optInt("nt", 60));
          controller.changeConfig(localJSONObject2.toString());
          return;
        }
        finally
        {
          rwl.readLock().unlock();
        }
      }
    }
    catch (JSONException localJSONException)
    {
      Log.e("Viewer Android", "Exception in onConfigChanged.\n" + localJSONException.getMessage());
    }
  }
  
  // Clears caches and rebuilds the controller so that the locale symbols are read again.
  // createController takes the write lock again while it is held here, which
  // ReentrantReadWriteLock allows for the same thread.
  public void onLocaleChanged()
  {
    clearCaches();
    rwl.writeLock().lock();
    try
    {
      if (controller != null)
      {
        controller.destroy();
        controller = null;
      }
      createController();
      return;
    }
    finally
    {
      rwl.writeLock().unlock();
    }
  }
  
  public void removeLiveCache(String paramString1, String paramString2)
  {
    rwl.readLock().lock();
    try
    {
      if (controller != null) {
        controller.removeLiveCache(paramString1, paramString2);
      }
      return;
    }
    finally
    {
      rwl.readLock().unlock();
    }
  }
  
  // Removes caches one client at a time, and each call takes and releases the read lock.
  public void removeLiveCaches(String paramString, Collection<ClientInfo> paramCollection)
  {
    for (ClientInfo localClientInfo : paramCollection) {
      removeLiveCache(paramString, localClientInfo.getClientId());
    }
  }
  
  public void removeProjectCaches(String paramString)
  {
    rwl.readLock().lock();
    try
    {
      if (controller != null)
      {
        controller.removeProjectCaches(paramString);
        // After a project's caches are removed, the offline transaction queue is asked to fetch
        // from the server again, but only when a controller did the removal.
        OfflineTransactionQueue.getInstance().fetchFromServer(null, false);
      }
      return;
    }
    finally
    {
      rwl.readLock().unlock();
    }
  }
  
  // Hands a byte-array response to the controller on a ResponseTask. From Honeycomb on it runs on
  // the AsyncTask thread pool so responses can be processed in parallel. Before Honeycomb, execute
  // is used.
  public void returnResponse(byte[] paramArrayOfByte, boolean paramBoolean, String paramString, ServerRequest paramServerRequest)
  {
    ResponseData localResponseData = new ResponseData(paramArrayOfByte, paramBoolean, paramString, paramServerRequest);
    if (Versions.isHoneycombOrLater())
    {
      new ResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ResponseData[] { localResponseData });
      return;
    }
    new ResponseTask().execute(new ResponseData[] { localResponseData });
  }
  
  public void sendRequest(String moduleName, String requestId, String uri, String callbackName, String cancelCallback, boolean useGet)
  {
    try
    {
      TaggedLog.logDebug("Viewer Android", "Received http request (BINARY), id='" + requestId + "', uri=" + uri + ", cb=" + callbackName);
      ServerRequest request = new ServerRequest(moduleName, uri, requestId, callbackName, cancelCallback);
      if (useGet) {
        request.setMethod(ServerRequest.HttpMethod.GET);
      }
      // The task is registered under the request id before it starts, so cancelRequest can find
      // and cancel it.
      AsyncTask task = new BinaryRequestTask(this, request);
      addTask(requestId, task);
      task.executeOnExecutor(BackgroundExecutor.getExecutor(), new ServerRequest[] { request });
    }
    catch (Exception e)
    {
      // Any failure while setting up the request is reported to the caller as a failed response
      // carrying the exception text.
      loadResponse(new StringBuilder(buildResultsFromException(e)), false, callbackName, requestId);
    }
  }
  
  public void sendStreamingRequest(String moduleName, String requestId, String uri, String callbackName, String cancelCallback, boolean useGet)
  {
    try
    {
      TaggedLog.logDebug("Viewer Android", "Received http request (STREAMING), id='" + requestId + "', uri=" + uri + ", cb=" + callbackName);
      ServerRequest request = new ServerRequest(moduleName, uri, requestId, callbackName, cancelCallback);
      if (useGet) {
        request.setMethod(ServerRequest.HttpMethod.GET);
      }
      AsyncTask<ServerRequest, Integer, InputStream> task = new StreamingRequestTask(this, request);
      addTask(requestId, task);
      task.executeOnExecutor(BackgroundExecutor.getExecutor(), new ServerRequest[] { request });
    }
    catch (Exception e)
    {
      loadResponse(new StringBuilder(buildResultsFromException(e)), false, callbackName, requestId);
    }
  }
  
  @Override
  public void serverRequest(String moduleName, String requestId, String requestJson, String callbackName, String cancelCallback)
  {
    PerformanceTracer.getInstance().beginRequest(requestId, requestJson);
    CacheManager.getInstance().addEntry(requestId, requestJson);
    try
    {
      // If "params" is missing, optJSONObject returns null and the following calls throw. The
      // catch below then reports a failed response.
      JSONObject params = new JSONObject(requestJson).optJSONObject("params");
      if (!application.isOnlineAccessible()) {
        // Marks the request offline when the app cannot reach the server, so the controller can
        // answer from cache.
        params.put("offline", true);
      }
      String paramsJson = params.toString();
      NativeRequest nativeRequest = new NativeRequest(moduleName, requestId, paramsJson, callbackName, cancelCallback);
      if (Versions.isHoneycombOrLater()) {
        new ServerRequestTask().executeOnExecutor(BackgroundExecutor.getExecutor(), new NativeRequest[] { nativeRequest });
      } else {
        new ServerRequestTask().execute(new NativeRequest[] { nativeRequest });
      }
      // Only folder browse and report or document execution start a ReportTracker measurement,
      // labelled with "n" or "ttl" and "N/A" when absent.
      if (!params.isNull("taskId"))
      {
        String taskId = params.getString("taskId");
        if (taskId.equals("folderBrowse")) {
          ReportTracker.startMeasurement(taskId, !params.isNull("n") ? params.getString("n") : "N/A");
        } else if ((taskId.equals("reportExecute")) || (taskId.equals("RWExecute"))) {
          ReportTracker.startMeasurement(taskId, !params.isNull("ttl") ? params.getString("ttl") : "N/A");
        }
      }
    }
    catch (Exception e)
    {
      loadResponse(new StringBuilder(buildResultsFromException(e)), false, callbackName, requestId);
    }
    finally
    {
      // Sets the calling thread's priority to 10 through ThreadPolicy, the same value
      // ServerRequestTask restores when it ends.
      ThreadPolicy.setThreadPriority(10);
    }
  }
  
  public void setHtmlContentAllowedToController(String paramString, boolean paramBoolean)
  {
    if (controller != null) {
      // The flag is inverted: allowing HTML content means the controller should not encode HTML
      // for the JS widget.
      controller.setShouldEncodeHtmlForJsWidget(paramString, paramBoolean ^ true);
    }
  }
  
  public boolean setNewRibbonTimeForCacheWithURL(String paramString)
  {
    return controller.setNewRibbonTimeForCacheWithURL(paramString);
  }
  
  public boolean setVisistedForCacheItemWithURL(String paramString)
  {
    return controller.setVisitedForCacheItemWithURL(paramString);
  }
  
  public void returnResponse(InputStream paramInputStream, int paramInt, boolean paramBoolean, String paramString, ServerRequest paramServerRequest)
  {
    ResponseData localResponseData = new ResponseData(paramInputStream, paramInt, paramBoolean, paramString, paramServerRequest);
    if (Versions.isHoneycombOrLater())
    {
      new ResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ResponseData[] { localResponseData });
      return;
    }
    new ResponseTask().execute(new ResponseData[] { localResponseData });
  }
  
  public void destroyController()
  {
    destroyController(false);
  }
  
  // Works like the plain serverRequest but passes a target object to the native controller, and
  // does not begin a performance trace.
  public void serverRequest(String moduleName, String requestId, String requestJson, String callbackName, String cancelCallback, Object target)
  {
    android.os.Process.myTid();
    // Recorded like the plain request, so that loadResponse's updateEntry finds it.
    CacheManager.getInstance().addEntry(requestId, requestJson);
    try
    {
      JSONObject params = new JSONObject(requestJson).optJSONObject("params");
      if (!application.isOnlineAccessible()) {
        params.put("offline", true);
      }
      if (target instanceof Surface) {
        ((Surface)target).isValid();
      }
      String paramsJson = params.toString();
      NativeRequest nativeRequest = new NativeRequest(moduleName, requestId, paramsJson, callbackName, cancelCallback, target);
      if (Versions.isHoneycombOrLater()) {
        new ServerRequestTask().executeOnExecutor(BackgroundExecutor.getExecutor(), new NativeRequest[] { nativeRequest });
      } else {
        new ServerRequestTask().execute(new NativeRequest[] { nativeRequest });
      }
      if (!params.isNull("taskId"))
      {
        String taskId = params.getString("taskId");
        if (taskId.equals("folderBrowse")) {
          ReportTracker.startMeasurement(taskId, !params.isNull("n") ? params.getString("n") : "N/A");
        } else if ((taskId.equals("reportExecute")) || (taskId.equals("RWExecute"))) {
          ReportTracker.startMeasurement(taskId, !params.isNull("ttl") ? params.getString("ttl") : "N/A");
        }
      }
    }
    catch (Exception e)
    {
      loadResponse(new StringBuilder(buildResultsFromException(e)), false, callbackName, requestId);
    }
    finally
    {
      ThreadPolicy.setThreadPriority(10);
    }
  }
  
  // The callback is stored before dispatch so ServerRequestTask can answer it if no controller
  // exists.
  public void serverRequest(String moduleName, String requestId, String requestJson, String callbackName, String cancelCallback, ResponseCallback responseCallback)
  {
    addCallback(requestId, responseCallback);
    serverRequest(moduleName, requestId, requestJson, callbackName, cancelCallback);
  }
  
  public void serverRequest(String moduleName, String requestId, String requestJson, String callbackName, String cancelCallback, ResponseCallback responseCallback, Object target)
  {
    addCallback(requestId, responseCallback);
    serverRequest(moduleName, requestId, requestJson, callbackName, cancelCallback, target);
  }
  
  public native CControllerProxy createControllerInstance(String paramString, byte[] paramArrayOfByte, int paramInt, boolean paramBoolean);
  
  // Carries a response either as a byte array or as a stream with a length. The stream constructor
  // leaves data null, which ResponseTask uses to choose the stream path.
  private static class ResponseData
  {
    byte[] data = null;
    boolean finished;
    int length = 0;
    String requestId;
    ServerRequest request;
    InputStream stream;
    
    ResponseData(InputStream paramInputStream, int paramInt, boolean paramBoolean, String paramString, ServerRequest paramServerRequest)
    {
      stream = paramInputStream;
      length = paramInt;
      finished = paramBoolean;
      requestId = paramString;
      request = paramServerRequest;
    }
    
    ResponseData(byte[] paramArrayOfByte, boolean paramBoolean, String paramString, ServerRequest paramServerRequest)
    {
      data = paramArrayOfByte;
      finished = paramBoolean;
      requestId = paramString;
      request = paramServerRequest;
    }
  }
  
  // Feeds one response to the controller on a background thread with raised priority, under the
  // read lock so the controller cannot be destroyed mid-call. Exceptions are logged, not rethrown.
  private class ResponseTask
    extends AsyncTask<HttpBinaryRequestTransport.ResponseData, Void, Void>
  {
    private ResponseTask() {}
    
    @Override
    protected Void doInBackground(HttpBinaryRequestTransport.ResponseData... paramVarArgs)
    {
      ThreadPolicy.setThreadPriority(-3);
      HttpBinaryRequestTransport.this.rwl.readLock().lock();
      try
      {
        if (HttpBinaryRequestTransport.this.controller != null)
        {
          ResponseData localResponseData = paramVarArgs[0];
          byte[] arrayOfByte = localResponseData.data;
          // A finished streamed response is handed over as a stream instead of a byte array
          if ((arrayOfByte == null) && (localResponseData.finished))
          {
            // After the stream is processed it is closed and the request is told it has finished.
            HttpBinaryRequestTransport.this.controller.processStreamData(localResponseData.stream, localResponseData.length, localResponseData.finished, localResponseData.request.id, localResponseData.requestId);
            if (localResponseData.stream != null) {
              localResponseData.stream.close();
            }
            localResponseData.request.notifyFinished();
            return null;
          }
          // When data is null and the response is not finished, null is passed with length 0.
          int i = arrayOfByte != null ? arrayOfByte.length : 0;
          HttpBinaryRequestTransport.this.controller.processData(arrayOfByte, i, localResponseData.finished, localResponseData.request.id, localResponseData.requestId);
        }
      }
      catch (Exception localException)
      {
        Log.e("Viewer Android", "controller process data error", localException);
      }
      finally
      {
        HttpBinaryRequestTransport.this.rwl.readLock().unlock();
      }
      return null;
    }
  }
  
  // Request parameters for the native controller. extra holds the cancel callback name.
  private static class NativeRequest
  {
    String callbackName;
    String extra;
    String jsonParams;
    String requestId;
    String moduleName;
    Object target;
    
    NativeRequest(String moduleName, String requestId, String jsonParams, String callbackName, String extra)
    {
      this(moduleName, requestId, jsonParams, callbackName, extra, null);
    }
    
    NativeRequest(String moduleName, String requestId, String jsonParams, String callbackName, String extra, Object target)
    {
      this.moduleName = moduleName;
      this.requestId = requestId;
      this.jsonParams = jsonParams;
      this.callbackName = callbackName;
      this.extra = extra;
      this.target = target;
    }
  }
  
  // Runs one native request under the read lock. With a controller it passes every field to
  // processRequestToNative. Without one it answers the registered callback with "{}" as a failure
  // and removes it, or logs when there is no callback.
  private class ServerRequestTask
    extends AsyncTask<HttpBinaryRequestTransport.NativeRequest, Void, Void>
  {
    private ServerRequestTask() {}
    
    @Override
    protected Void doInBackground(HttpBinaryRequestTransport.NativeRequest... paramVarArgs)
    {
      android.os.Process.myTid();
      ThreadPolicy.setThreadPriority(-3);
      HttpBinaryRequestTransport.this.rwl.readLock().lock();
      try
      {
        if (HttpBinaryRequestTransport.this.controller != null)
        {
          HttpBinaryRequestTransport.this.controller.processRequestToNative(paramVarArgs[0].moduleName, paramVarArgs[0].requestId, paramVarArgs[0].jsonParams, paramVarArgs[0].callbackName, paramVarArgs[0].extra, paramVarArgs[0].target);
          return null;
        }
        ResponseCallback localResponseCallback = HttpBinaryRequestTransport.this.getCallback(paramVarArgs[0].requestId);
        if (localResponseCallback != null)
        {
          localResponseCallback.returnResponse("{}", false);
          HttpBinaryRequestTransport.this.removeCallback(paramVarArgs[0].requestId);
        }
        else
        {
          AppLog.infoTagged("Viewer Android", "controller is null, and request " + paramVarArgs[0].requestId + "'s callback is empty");
        }
        return null;
      }
      finally
      {
        HttpBinaryRequestTransport.this.rwl.readLock().unlock();
        // Priority is restored after the lock is released, on every path including early returns.
        ThreadPolicy.setThreadPriority(10);
      }
    }
  }
}
