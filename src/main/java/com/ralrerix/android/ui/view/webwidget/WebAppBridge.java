/*
 * Lets script in a WebView call into native Android code. Methods marked @JavascriptInterface
 * answer device, locale, display, certificate and configuration queries, and they start native
 * actions: email, external links, document viewing and signature capture. Bridge calls arrive on a
 * background thread, so any method that touches the WebView or shows UI posts a Runnable through
 * the activity's runOnUiThread. Results reach the page in two ways: as return values, or, for
 * asynchronous results, by loading a javascript: URL through loadURL. The activity, the web view,
 * the log tag and the cached app version are shared by all methods, and many entry points return
 * fixed values or have empty bodies.
 */
package com.ralrerix.android.ui.view.webwidget;

import com.ralrerix.android.R;
import app.data.DeviceUtils;
import app.data.IntentUtils;
import app.data.JsonUtils;
import app.data.TaggedLog;
import app.data.ErrorMessages;
import app.data.RestrictedAction;
import app.data.StreamUtil;
import app.data.StyleUtils;
import app.data.UrlUtil;

import app.logging.AppLog;


import app.config2.Preferences;

import toast.ToastMaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.transaction.SignatureDialog;

import java.security.cert.X509Certificate;
import java.text.CharacterIterator;
import java.text.DateFormatSymbols;
import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposing native methods to the web app running in the web view.
 */

public class WebAppBridge {

	/**
	 * Compared with the stored "gmk" preference in getMapConfig; when they match, no key or client
	 * parameter is appended to the maps URL.
	 */
	private static String MSTR_GOOGLE_MAPS_KEY = "mstr_no_key";

	protected Activity mMainActivity;
	protected WebView mWebView;
	/**
	 * Supplied by the creator; used as the log tag and passed to ErrorMessages.toErrorJson when
	 * certificate details fail.
	 */
	private  String TAG;
	/**
	 * Cache for getAppVersion; the empty string means the package manager has not yet answered.
	 */
	private String mAppVersion = "";
	
	/**
	 * Holds -1 until initInterface records the id of the thread that called it.
	 */
	private int mWebCoreViewThreadId = -1;
	
	private int lockedOrientation = 0;
	
	/**
	 * The activity supplies context, resources, display metrics and the UI thread for posted work;
	 * the web view must also implement WidgetViewerHost for the widget getters near the end to
	 * work.
	 */
	public WebAppBridge(String tag, Activity act, WebView wv) {
		TAG = tag;
		mMainActivity = act;
		mWebView = wv;
	}

	// ===================================
	// == PUBLIC JAVASCRIPT BRIDGE NATIVIE METHODS
	// ===================================
	
	@JavascriptInterface
	public void showProgress(String[] progressArray, boolean telapsedXML) {
	}
	@JavascriptInterface
	public void hideProgress() {
	}

	@JavascriptInterface
	public void initInterface() {
		// Process.myTid and setThreadPriority both act on the thread making this call, which for
		// calls from script is the bridge thread; it is raised to display priority.
		mWebCoreViewThreadId = Process.myTid();
		Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
	}

	@JavascriptInterface
	public static String encode(String s) {
		// Escapes text for a single-quoted JavaScript literal: quote, backslash, slash and the
		// control chars b, f, n, r, t become backslash sequences, while everything else, double
		// quotes included, passes through; a'b/c becomes a\'b\/c.
		StringBuilder sb = new StringBuilder();
		StringCharacterIterator it = new StringCharacterIterator(s);
		for (char ch = it.current(); ch != CharacterIterator.DONE; ch = it
				.next()) {
			if (ch == '\'')
				sb.append("\\'");
			else if (ch == '\\')
				sb.append("\\\\");
			else if (ch == '/')
				sb.append("\\/");
			else if (ch == '\b')
				sb.append("\\b");
			else if (ch == '\f')
				sb.append("\\f");
			else if (ch == '\n')
				sb.append("\\n");
			else if (ch == '\r')
				sb.append("\\r");
			else if (ch == '\t')
				sb.append("\\t");
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * 
	 * @return the MstrApplication instance
	 */
	@JavascriptInterface
	private MstrApplication myApp() {
		// Throws ClassCastException if the activity's application is not an MstrApplication; every
		// myApp caller relies on this cast.
		return (MstrApplication) (mMainActivity.getApplication());
	}

	/**
	 * Draws the web view into a new bitmap of the size given as JSON ("ww", "wh").
	 */
	@JavascriptInterface
	private Bitmap createWebViewBitmap(String sizeJson) {
		// Returns null when ww or wh is missing or not positive, or on any drawing failure, since
		// every exception is swallowed; {"ww":320,"wh":480} yields a 320x480 ARGB_8888 bitmap with
		// the web view drawn from its top-left.
		Bitmap bitmap = null;
		try {
			mWebView.setDrawingCacheBackgroundColor(0xFFFFFF);
			JSONObject oSize = new JSONObject(sizeJson);
			bitmap = Bitmap.createBitmap(oSize.getInt("ww"), oSize.getInt("wh"),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			mWebView.draw(canvas);
		} catch (Exception e) {
			AppLog.ignore(e);
		}
		return bitmap;
	}

	@JavascriptInterface
	public boolean isAirplaneMode() {
		// The setting is read with default 0, so a missing value reports false and any non-zero
		// value means on.
		return Settings.System.getInt(mMainActivity.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	@JavascriptInterface
	public String getImage(String sinputData) {
		return sinputData;
	}

	@JavascriptInterface
	public void setWaitScreenVisibility(String sisWaitScreen) {
		// no op
	}

	@JavascriptInterface
	public boolean isTablet() {
		return myApp().isLargeScreen();
	}

	@JavascriptInterface
	public void getTitleBarHeight(String fcnName) {
		// no op
	}

	@JavascriptInterface
	public boolean hasCertificate() {
		return SecureClientHelper.getInstance().hasKeyStoreFile(
				mMainActivity.getApplicationContext());
	}

	@JavascriptInterface
	public void deleteCertificate() {
		SecureClientHelper.getInstance().clearDeviceCertificate();
	}

	@JavascriptInterface
	public String getCertificateDetails() {
		try {
			X509Certificate cert = SecureClientHelper.getInstance()
					.getCertificate();

			// Both values go through JsonUtils.escapeJs; the shape is
			// {"prs":{"pr":[{"n":"edat","v":expiry},{"n":"issr_n","v":subject name in canonical
			// X.500 form}]}}, with the expiry rendered by Date.toString.
			String s = "{\"prs\": {\"pr\": [{\"n\": \"edat\", \"v\": \""
					+ JsonUtils.escapeJs(cert.getNotAfter().toString())
					+ "\"},"
					+ "{\"n\": \"issr_n\", "
					+ "\"v\": \""
					+ JsonUtils.escapeJs(cert.getSubjectX500Principal().getName(
							X500Principal.CANONICAL)) + "\"}]}}";
			return s;

		} catch (Exception e) {
			// Any failure, including a null certificate from the helper, becomes the error JSON
			// from ErrorMessages instead of an exception in script.
			return ErrorMessages.toErrorJson(TAG, e, mMainActivity);
		}
	}

	@JavascriptInterface
	public String getTrustedCertificates() {
		return "{}";
	}

	@JavascriptInterface
	public void putSession(String key, String json) {
	}

	@JavascriptInterface
	public void enterJavaScriptMethod(long objSpaceID, String script,
			String method) {
	}

	@JavascriptInterface
	public void exitJavaScriptMethod(long objSpaceID, String script,
			String method) {
	}

	@JavascriptInterface
	public boolean getDiagnosticMode() {
		return false;
	}

	@JavascriptInterface
	public void loadURL(String url) {
		TaggedLog.logInfo(TAG, "WebApp asked to load new url: " + url);

		// WebView methods must run on the UI thread, so the built URL is posted and this call
		// returns before loading starts; captureSignature also sends its javascript: callback
		// through here.
		final String newUrl = UrlUtil.UrlBuilder.build(url);
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.loadUrl(newUrl);
			}
		});
	}

	@JavascriptInterface
	public String getTextAsset(String assetFile) {
		TaggedLog.logInfo(TAG, "WebApp asked to load resource: " + assetFile);
		return StreamUtil.readAsset(mMainActivity.getResources(), assetFile);
	}

	@JavascriptInterface
	public void toast(final String msg, final String duration) {
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// duration must parse as an int, or parseInt throws inside the Runnable; values
				// below 3500 pick LENGTH_SHORT, so "2000" is short while "3500" and "5000" are
				// long.
				int toastDuration = Integer.parseInt(duration) < 3500 ? Toast.LENGTH_SHORT
						: Toast.LENGTH_LONG;
				ToastMaker.makeText(mMainActivity.getApplicationContext(), msg,
						toastDuration).show();
			}
		});
	}

	@JavascriptInterface
	public void clearCaches() {
	}

	@JavascriptInterface
	public void reloadDefaultConfiguration() {
		// The save result is only logged; script gets nothing back.
		boolean saved = myApp().getProjectContext().saveConfig();
		TaggedLog.logVerbose(TAG,
				"WebApp asked to restore the default configuration: results = "
						+ (saved ? "success" : "failure"));
	}

	@JavascriptInterface
	public long getCachedTime(String serverName, int projectId, String p) {
		// always reports the current time
		return System.currentTimeMillis();
	}

	@JavascriptInterface
	public String getAppVersion() {
		try {
			// The lookup runs only while the cache is empty: NameNotFoundException leaves "" so
			// the next call retries, while a null versionName is cached and returned from then on.
			if (mAppVersion != null && mAppVersion.length() == 0) {
				Context appContext = mMainActivity.getApplicationContext();
				mAppVersion = appContext.getPackageManager()
						.getPackageInfo(appContext.getPackageName(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// keep the current value
		}
		return mAppVersion;
	}

	@JavascriptInterface
	public String getLocaleInfo() {

		// Builds comma-separated key:value pairs, not JSON; language en, country US and zone
		// Europe/Paris give
		// metadataLocale:en,displayLocale:en,messagesLocale:en,warehouseDataLocale:en,numberLocaleOverride:true,numberLocale:en_US,timeZone:Europe/Paris.
		StringBuilder buf = new StringBuilder();

		String sLocale = "";
		Locale locale = StyleUtils.getAppLocale();
		sLocale = locale.getLanguage();
		String sCountry = locale.getCountry();
		if (sLocale != null && !"".equals(sLocale)) {
			buf.append("metadataLocale:");
			buf.append(sLocale);
			buf.append(",");
			buf.append("displayLocale:");
			buf.append(sLocale);
			buf.append(",");
			buf.append("messagesLocale:");
			buf.append(sLocale);
			buf.append(",");
			buf.append("warehouseDataLocale:");
			buf.append(sLocale);
			buf.append(",");
			buf.append("numberLocaleOverride:true");
			buf.append(",");
			buf.append("numberLocale:");
			buf.append(sLocale);

			// append the country when it is known
			if (sCountry != null && !"".equals(sCountry)) {
				buf.append("_");
				buf.append(sCountry);
			}
		}

		// A leading comma is written only when locale entries come before the time zone.
		buf.append(!"".equals(sLocale) ? ",timeZone:" : "timeZone");
		TimeZone tz = TimeZone.getDefault();
		buf.append(tz.getID());

		return buf.toString();
	}

	@JavascriptInterface
	public int getLockedOrientation() {
		return 0;
	}

	@JavascriptInterface
	public String getFullMonthName(int iIndex) {
		// Index 0 is January, and names come from the JVM default locale rather than
		// StyleUtils.getAppLocale; getMonths has 13 entries, so indexes 0 to 12 work and others
		// throw ArrayIndexOutOfBoundsException.
		DateFormatSymbols s = new DateFormatSymbols();
		return s.getMonths()[iIndex];
	}

	@JavascriptInterface
	public String getShortMonthName(int iIndex) {
		DateFormatSymbols s = new DateFormatSymbols();
		return s.getShortMonths()[iIndex];
	}

	@JavascriptInterface
	public String getLocaleString(String identifier, String passedInDefault) {
		Context appContext = mMainActivity.getApplicationContext();
		// getIdentifier returns 0 when no string resource has that name; the caller's default is
		// then returned.
		int id = appContext.getResources().getIdentifier(identifier, "string",
				appContext.getPackageName());

		return (id != 0) ? appContext.getString(id) : passedInDefault;
	}

	/**
	 * postInvalidateDelayed may be called off the UI thread, so unlike most WebView calls here it
	 * is not posted through runOnUiThread.
	 */
	@JavascriptInterface
	public void forceRepaint() {
		// Try repost an invalidate after a delay to try to trigger the paint:
		mWebView.postInvalidateDelayed(100);
	}

	@JavascriptInterface
	public void defaultAction(final String handler, final String data) {
		// Every call first shows the handler name as a toast (duration 1 equals
		// Toast.LENGTH_LONG); malformed data JSON is swallowed, and only onLink leads to an
		// action.
		ToastMaker.makeText(mMainActivity, "defaultAction handler=" + handler,
				1).show();
		try {
			JSONObject oData = JsonUtils.parseJsonObject(data);

			if ("onLink".equals(handler)) {
				onLink(oData);
			} else if ("onVisSelector".equals(handler)) {
				// selector actions are not handled here
			}
		} catch (JSONException e) {
			AppLog.ignore(e);
		}
	}
	
	@JavascriptInterface
	public void showPopupDialog(){
	}
	
	@JavascriptInterface
	public void closePopupDialog(){
		
	}

	@JavascriptInterface
	private void onLink(JSONObject oData) {
		String sObjectId;
		// optString yields "" for a missing url, so only link data without a url is handled; a
		// non-empty url ends the method with no action.
		String url = oData.optString("url");

		if ("".equals(url)) {
			sObjectId = oData.optString("objectID");

			// linkInfo.target must be present, as optJSONObject returns null for a missing key and
			// the next call would throw; a missing t reads as 0 and falls to default.
			JSONObject oLinkInfo = oData.optJSONObject("linkInfo");
			JSONObject oTarget = oLinkInfo.optJSONObject("target");
			int t = oTarget.optInt("t");

			switch (t) {
			case 55: // document definition
				// The viewer receives the object ID under the documentID extra.
				Intent docIntent = new Intent(mMainActivity,
						DocumentViewerActivity.class);
				docIntent.putExtra("documentID", sObjectId);
				mMainActivity.startActivity(docIntent);
				break;

			case 3: // report definition
				ToastMaker.makeText(mMainActivity,
						"Report is not supported now.",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	@JavascriptInterface
	public void displaySelectBox(String title, String message,
			String[] textArray, String[] array, long objectSpaceId) {
	}

	@JavascriptInterface
	public String displayHelp() {
		return "Failed to open Help";
	}

	@JavascriptInterface
	public String displayLearnMore() {
		return "Failed to open Learn More";
	}

	@JavascriptInterface
	public boolean isOnline() {
		return true;
	}

	@JavascriptInterface
	public void enterFullScreen() {
		// no-op
	}

	@JavascriptInterface
	public void exitFullScreen() {
		// no op
	}

	@JavascriptInterface
	public void lockOrientation(String resource) {
		// Do nothing
	}

	@JavascriptInterface
	public void releaseOrientation() {
		// no op
	}

	@JavascriptInterface
	public int getOrientation() {
		// getLockedOrientation always returns 0, so the current configuration decides:
		// ORIENTATION_PORTRAIT maps to 1, and landscape, undefined or anything else maps to 2.
		int orientation = getLockedOrientation();
		if (orientation == 0) {
			orientation = mMainActivity.getResources().getConfiguration().orientation;
		}
		switch(orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			return 1;
		}
		return 2;
	}
	
	@JavascriptInterface
	public void deregisterMapRendering(String key) {
	}

	@JavascriptInterface
	public boolean registerMapRendering(String key) {
		return false;
	}

	@JavascriptInterface
	public boolean useNativeMap() {
		return false;
	}

	@JavascriptInterface
	public String getConfiguration() {
		String configuration = myApp().getProjectContext().loadConfig();
		TaggedLog.logVerbose(TAG,
				"WebApp asked to get configuration: " + configuration);
		return configuration;
	}

	@JavascriptInterface
	public boolean saveConfiguration(String jsonConfString, boolean bCache) {
		return true;
	}

	@JavascriptInterface
	public void allowLandscapeOrientation(String bEnabled) {
		// no op
	}

	@JavascriptInterface
	public void removeProjectCaches(String context) {
		// no op
	}

	@JavascriptInterface
	public void removeLiveCache(String context, String progid) {
		// no op
	}

	@JavascriptInterface
	public void takeScreenShot(String sfileName) {
		// no op
	}

	@JavascriptInterface
	public void takeScreenShotAndSend(String sfileName, String email) {
		// no op
	}

	@JavascriptInterface
	public boolean useBinaryFormat() {
		return true;
	}

	@JavascriptInterface
	public void restartReconciler() {
		// no op
	}

	@JavascriptInterface
	public void resetDPC() {
		// no op
	}

	@JavascriptInterface
	public void setDiagnosticMode(boolean mode) {
		// no op
	}

	@JavascriptInterface
	public void setNetworkMonitoringEnabled(boolean mode) {
		// no op
	}

	@JavascriptInterface
	public void clearWebViewCache(final boolean clearDiskFiles) {
		// clearCache(true) also deletes the web view's disk cache files, while false clears only
		// the in-memory cache.
		if (mWebView != null) {
			mMainActivity.runOnUiThread(new Runnable() {
				public void run() {
					mWebView.clearCache(clearDiskFiles);
				}
			});
		}
	}

	@JavascriptInterface
	public boolean isDPCEnabled() {
		// DPC reads as enabled exactly when data tracking is off in the user settings.
		return !myApp().getUserSettings().isDataTracking();
	}

	@JavascriptInterface
	public void uploadPhotos(String jsonPictureURLs, String jsonStackedID) {
		// no op
	}

	@JavascriptInterface
	public void setSysMenu(String json, String[] labelArray,
			String[] targetArray, String[] contentArray, String[] flagArray,
			int[] typeArray) {
		// no op
	}

	@JavascriptInterface
	public void submitOfflineTransactions(String serverName, String key,
			String value) {
		// no op
	}

	@JavascriptInterface
	public boolean isCached(String serverName, String projectId, int cacheType) {
		return false;

	}

	@JavascriptInterface
	public int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	@JavascriptInterface
	public int getDeviceDPIX() {
		DisplayMetrics dm = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Physical pixels per inch along X, truncated toward zero, so 267.9 becomes 267.
		int tempX = (int) dm.xdpi;
		return tempX;
	}

	@JavascriptInterface
	public int getDeviceDPIY() {
		DisplayMetrics dm = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int tempY = (int) dm.ydpi;
		return tempY;
	}
	
	@JavascriptInterface
	public int getDeviceDPI() {
		DisplayMetrics dm = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dpi = dm.densityDpi;
		// Bucket density is clamped to 160..320: a 480 dpi device reports 320, a 120 dpi device
		// reports 160, and 240 passes through.
		if (dpi > 320) dpi = 320;
		if (dpi < 160) dpi = 160;
		return dpi;
	}
	
	@JavascriptInterface
	public float getDeviceDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	@JavascriptInterface
	public String getScreenDimensions() {
		String screenWidth = String.valueOf(mWebView.getWidth());
		String screenHeight = String.valueOf(mWebView.getHeight());
		// Height comes first: an 800-high, 480-wide view gives "800|480"; both are 0 before
		// layout.
		return "" + screenHeight + "|" + screenWidth;
	}

	@JavascriptInterface
	public String getMapConfig() {
		// If reading preferences throws, the result is "{}"; otherwise it always has gme, and the
		// url is present only when gme is true.
		JSONObject retJson = new JSONObject();
		try {
			Preferences userPrefs = myApp().getConfigObject().getGeneral();
			boolean useGME = userPrefs.getBooleanOrDefault("gme", false);
			retJson.put("gme", useGME);
			if (useGME) {
				boolean usePublicKey = userPrefs.getBooleanOrDefault("gmpk", false);
				String gmap_key = userPrefs.getStringOrDefault("gmk", "");
				boolean mstrKeyUsed = MSTR_GOOGLE_MAPS_KEY.equals(gmap_key);

				// gmpk picks the parameter name, client for true and key for false; gmk "abc" with
				// gmpk false gives ...&sensor=true&key=abc, while a gmk equal to the sentinel
				// leaves the base URL untouched.
				String aestiskName = usePublicKey ? "&client=" : "&key=";
				String mapUrl = "https://maps.googleapis.com/maps/api/js?v=3.6&sensor=true";
				if (!mstrKeyUsed) {
					mapUrl = mapUrl + aestiskName + gmap_key;
				}

				retJson.put("url", mapUrl);
			}
		} catch (Exception e) {
		}
		return retJson.toString();
	}

	@JavascriptInterface
	public void sendEmail(final String toRecipient, final String subject,
			final String body, final String attachment) {

		// The restriction check comes first; when email is blocked, the restricted-action toast is
		// shown and no intent is built.
		if (!MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.Email)) {
			ToastMaker.makeResourceText(mMainActivity, R.string.restricted_action_message,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Send email via intent:
		Intent intent = null;
		intent = new Intent(android.content.Intent.ACTION_SEND);

		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { toRecipient });

		intent.putExtra(Intent.EXTRA_TEXT, body);

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		if (attachment != null && attachment.length() > 0) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment));
		}

		// message/rfc822 limits the chooser to apps that handle email messages.
		intent.setType("message/rfc822");

		IntentUtils.tryStartActivity(mMainActivity, intent);
	}

	@JavascriptInterface
	public void readBarcodes(final String barcodeType, final String scanMode,
			final String callbackFunctionName, final String cancelTextOverride, final String cancelTextEnableOverride,
			final String titleOverride) {
		// no op
	}

	@JavascriptInterface
	public void captureSignature(final String signatureCallbackFunction,
			final String cancelCallbackFunction) {
		// When the image is saved, its path goes back to script as a javascript: URL; a function
		// named onSig and path p give javascript:onSig("p");.
		SignatureDialog sd = new SignatureDialog(mMainActivity);
		sd.setListener(new SignatureDialog.SignatureListener() {

			@Override
			public void onSignatureSaved(Dialog d, Bitmap bitmap, String path) {
				// The dialog is dismissed, if still showing, before script is notified.
				if (d.isShowing()) {
					d.dismiss();
				}
				final String js = "javascript:" + signatureCallbackFunction
						+ "(\"" + path + "\");";
				loadURL(js);
			}
		});
		sd.show();
	}

	@JavascriptInterface
	public String openLink(String url, String target) {
		try {

			// An allowed URL opens with ACTION_VIEW and a blocked one shows the restricted toast;
			// both return "", and only an exception yields the failure text.
			if (DeviceUtils.isAllowedByPolicy(app.data.RestrictedAction.ExternalUrl)) {
				Uri endURI = Uri.parse(url);

				Intent mobileIntent = new Intent(Intent.ACTION_VIEW)
						.setData(endURI);
				IntentUtils.tryStartActivity(mMainActivity, mobileIntent);
			} else {
				ToastMaker.makeResourceText(mMainActivity, R.string.restricted_action_message,
						Toast.LENGTH_SHORT).show();
			}

			return "";
		} catch (Exception e) {
			return "Failed to open URL " + url;
		}
	}

	@JavascriptInterface
	public void setTaskServletName(String name) {
		// no op
	}

	@JavascriptInterface
	public String getCurrentProjectId(){
		 // Any failure reading the server state, including a null state, leaves the empty string.
		 String currentProjectID = "";
		 try{
			 currentProjectID = MstrApplication.getInstance().getServerState().getProjectId();
		 }catch(Exception e){
			 
		 }
		 return currentProjectID;
	}
	
	@JavascriptInterface
	public void setBinaryFormat(boolean bb) {
		// no op
	}
	@JavascriptInterface
	public String getVisualizationMojoClassName(){
		// These getters cast the web view to WidgetViewerHost and read from its controller; they
		// throw ClassCastException if it does not implement that type, and getWidgetConfiguration
		// passes JSONException on to script.
		return ((WidgetViewerHost) mWebView).getWidgetViewerController().getDisplayName();
	}
	@JavascriptInterface
	
	public String getVisualizationStyle(){
		return ((WidgetViewerHost) mWebView).getWidgetViewerController().getObjectName();
	}
	@JavascriptInterface
	public String getWidgetConfiguration() throws JSONException{
		return ((WidgetViewerHost)mWebView).getWidgetViewerController().buildWidgetJson();
	}
	
	@JavascriptInterface
	public String getWidgetKey(){
		return ((WidgetViewerHost)mWebView).getWidgetViewerController().getModel().getKey();
	}
	
	@JavascriptInterface
	public void goBack() {
		// On the UI thread, a web view with history steps back; without history, the activity
		// finishes with RESULT_OK, so Back on the first page closes the screen.
		if (mWebView != null) {
			mMainActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mWebView.canGoBack()) {
						TaggedLog
								.logInfo(TAG,
										"JavaScript requested 'Back' action.");
						mWebView.goBack();
					} else {
						TaggedLog.logInfo(TAG,
								"JavaScript requested 'Back' action; but no history");
						mMainActivity.setResult(Activity.RESULT_OK);
						mMainActivity.finish();
					}
				}
			});
		}
	}
}
