/*
 * Exposes native calls to the page's JavaScript. Most methods forward the page's arguments to a
 * WidgetViewerHost, some with arguments dropped, and do nothing when that host is null.
 * serverRequest first logs in through SessionManager. postGetSession then adds the returned
 * session state and the application's session key to the request JSON and sends it through the
 * application's HTTP transport. The transport's answer goes back to the page as a javascript: URL
 * that calls mstrApp.serverProxy[callback](id, success, value) on the UI thread. The lifecycle
 * hooks set the host controller's ready, proceed and stop states.
 */
package com.ralrerix.android.ui.view.webwidget;

import app.config2.Project;
import app.data.JsonUtils;
import app.data.TaggedLog;
import app.logging.AppLog;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.ResponseCallback;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpJavaScriptInterface {
	private final static String CLASS_NAME = "HttpJavaScriptInterface";

	/**
	 * Log tag supplied by the creator, used for the request, cancel and destroy log lines.
	 */
	private String TAG;
	/**
	 * Every forwarding method checks this for null. postGetSession also casts it to WebView, so
	 * responses reach the page only when the host is a WebView subclass.
	 */
	private WidgetViewerHost webView;
	private HttpBinaryRequestTransport transport;
	private Activity activity;

	public HttpJavaScriptInterface(final Activity activity, final String tag, final WidgetViewerHost webView) {
		super();
		this.TAG = tag;
		this.webView = webView;
		// The transport is fetched once from the application singleton, so requests and
		// cancelRequest go through the same instance.
		transport = MstrApplication.getInstance().getHttpTransport();
		this.activity = activity;
	}

	/**
	 * Runs inside the login callback once a session state is known. params must be JSON shaped
	 * like {"params": {...}} with taskId and coordinatesFile in the inner object. sessionState and
	 * hostUrl are set inside it, and "url" gets a query string built from hostUrl, taskId,
	 * coordinatesFile and sessionState. If params is not such JSON or a key is missing, the
	 * JSONException is swallowed and the original string is sent. This works because params is
	 * reassigned only after every step succeeds.
	 */
	private void postGetSession(String sessionState, final String url, final String id, String params, final String jsCallback,
								final String jsErrorCallback) {

		android.os.Process.myTid();
		MstrApplication myApp = MstrApplication.getInstance();
		try {
			JSONObject parametersJSONObject = JsonUtils.parseJsonObject(params);
			JSONObject jsondata = (JSONObject) parametersJSONObject.get("params");
			jsondata.put("sessionState", sessionState);
			// hostUrl is always overwritten with the application's session key, whatever the page
			// sent.
			jsondata.put("hostUrl", myApp.getSessionKey());
			parametersJSONObject.put("params", jsondata);
			Uri.Builder queryBuilder = new Uri.Builder();
			queryBuilder.appendQueryParameter("hostUrl", jsondata.get("hostUrl").toString());
			queryBuilder.appendQueryParameter("taskId", jsondata.get("taskId").toString());
			queryBuilder.appendQueryParameter("coordinatesFile", jsondata.get("coordinatesFile").toString());
			queryBuilder.appendQueryParameter("sessionState", jsondata.get("sessionState").toString());
			parametersJSONObject.put("url", queryBuilder.toString());
			params = parametersJSONObject.toString();
		} catch (JSONException e) {
			AppLog.ignore(e);
		}

		final String finalParams = params;
		// the request parameters carry the session state, so they are not logged
		TaggedLog.logDebug(TAG, "serverRequest: id=" + id + ", cb=" + jsCallback + ", prog_cb=" + jsErrorCallback);
		// The callback captures id and jsCallback so each response is routed to the page handler
		// that issued it. jsErrorCallback goes to the transport but is not used in the callback.
		transport.serverRequest(url, id, finalParams, jsCallback, jsErrorCallback, new ResponseCallback() {
			@Override
			public void returnResponse(String response, boolean success) {
				StringBuilder sb = new StringBuilder();
				// The callback name and id pass through JSONObject.quote, so they land in the
				// script as JavaScript string literals even if they contain quotes. Example:
				// callback onData, id 7, success, body {"a":1} gives
				// javascript:mstrApp.serverProxy["onData"]( "7", true, {"a":1});
				sb.append("javascript:mstrApp.serverProxy[").append(JSONObject.quote(jsCallback)).append("]( ");
				sb.append(JSONObject.quote(id)).append(", ").append(success ? "true" : "false").append(", ");
				sb.append(toScriptValue(response));
				sb.append(");");

				if ((webView != null) && (activity != null)) {
					final String script = sb.toString();
					// WebView.loadUrl must be called on the UI thread, hence the hop through the
					// activity. When the host or the activity is null, the response is dropped.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((WebView) webView).loadUrl(script);
						}
					});
				}
			}

			@Override
			public void onProgress(int progress) {

			}
		});
	}

	/**
	 * Turns the raw response into a JavaScript expression. Null or empty gives an empty object,
	 * and a JSON object or array is re-serialized. true, false, numbers and null become bare
	 * literals. Anything else, including a JSON string or text that fails to parse, is quoted
	 * whole. Examples: 42 gives 42, hello gives "hello", and "hi" with its quotes is quoted again
	 * with the quotes inside. Only the first JSON value is read, so text after it is lost.
	 */
	private static String toScriptValue(String response) {
		if (response == null || response.length() == 0) {
			return "{ }";
		}
		try {
			Object value = new JSONTokener(response).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return value.toString();
			}
			if (value instanceof Boolean || value instanceof Number || value == JSONObject.NULL) {
				return String.valueOf(value);
			}
		} catch (JSONException e) {
			AppLog.ignore(e);
		}
		return JSONObject.quote(response);
	}

	@JavascriptInterface
	public void applyDocSelection(String actionHandler, String fromBoundElement, String xyWH,
	                              final String selection, String idx, String prompt) {
		if (webView != null) {
			webView.applyDocSelection(actionHandler, fromBoundElement, xyWH, selection, idx, prompt);
		}
	}

	@JavascriptInterface
	public void applyMultiDocSelection(final String title, final boolean mergeSelectors, final String selectorName, final String selectionGroup) {
		if (webView != null) {
			webView.applyMultiDocSelection(mergeSelectors, selectorName, selectionGroup);
		}
	}

	@JavascriptInterface
	public void applySorts(String sortAction, int keyIdx, String sortDirection, final String sortKeyName, boolean mergeSorts, int sortKeyIdx, int currSortOrder, int xOffset, int yOffset) {
		if (webView != null) {
			webView.applySorts(sortAction, keyIdx, sortDirection, sortKeyName, mergeSorts, sortKeyIdx, currSortOrder, xOffset, yOffset);
		}
	}

	@JavascriptInterface
	public void applyTransactionDataChange(final String targetUnitKey, final int targetUnitType, final String changes, final boolean isMeasureAdded) {
		if (webView != null) {
			webView.applyTransactionDataChange(targetUnitKey, targetUnitType, changes, isMeasureAdded);
		}
	}

	@JavascriptInterface
	public void applyTransactionMarkRow(final String selectedElementKeys, final int isMarkUnmark,
	                                    final int boundElementKey, final int context) {
		if (webView != null) {
			webView.applyTransactionMarkRow(selectedElementKeys, isMarkUnmark, boundElementKey, context);
		}
	}

	@JavascriptInterface
	public void beforeRenderStart() {

	}

	@JavascriptInterface
	public boolean cancelRequest(String id) {
		Log.d(this.TAG, "cancelRequest invoked by javascript , reqId=" + id);
		// Returns whatever the transport reports for this id, so the page learns whether a cancel
		// took effect.
		return transport.cancelRequest(id);
	}

	@JavascriptInterface
	public void handleDrill(int docId, final String gridKey, boolean drcImmediately, final String unitsAffectedByDrill, final String drillInitElementID, Integer imageNameID) throws ServiceException {
		if (webView != null) {
			webView.handleDrill(docId, gridKey, drcImmediately, unitsAffectedByDrill, drillInitElementID);
		}
	}

	@JavascriptInterface
	public void hanlderLinkDrilling(final String childDocID, final String linkDrillingObjID, final String linkDrillingObjName) throws ServiceException {
		if (webView != null) {
			webView.handleLinkDrilling(childDocID, linkDrillingObjID, linkDrillingObjName);
		}
	}

	@JavascriptInterface
	public void loadModelComplete() {
		if (webView != null) {
			webView.getWidgetViewerController().allowProceed();
		}
	}

	@JavascriptInterface
	public void loadModelStart() {

	}

	@JavascriptInterface
	public void onDestroy() {
		Log.d(this.TAG, "onDestroy invoked by javascript ");
	}

	@JavascriptInterface
	public void onRenderComplete() {
		if (webView != null) {
			webView.getWidgetViewerController().stop();
		}
	}

	@JavascriptInterface
	public void registerForBlankSpaceTaps() {
		if (webView != null) {
			webView.getWidgetViewerController().getHost().registerForBlankSpaceTaps();
		}
	}

	/**
	 * Every request logs in first. The login is asynchronous, and the request is sent only from
	 * its callback. If the result carries no sessionState, the request is dropped and neither page
	 * callback is ever called.
	 */
	@JavascriptInterface
	public void serverRequest(final String url, final String id, final String params, final String jsCallback,
	                          final String jsErrorCallback) {
		MstrApplication myApp = MstrApplication.getInstance();
		Project serverInfo = myApp.getServerState();
		SessionManager.getInstance().login(serverInfo, null, new SessionManager.LoginCallback() {
			@Override
			public void onResult(Map result) {
				String sessionState = (String) result.get("sessionState");
				if (sessionState != null) {
					postGetSession(sessionState, url, id, params, jsCallback, jsErrorCallback);
				}
			}
		}, false);

	}

	@JavascriptInterface
	public void unregisterForBlankSpaceTaps() {
		if (webView != null) {
			webView.getWidgetViewerController().getHost().unregisterForBlankSpaceTaps();
		}
	}

	@JavascriptInterface
	public void webViewInitComplete() {
		if (webView != null) {
			webView.getWidgetViewerController().markReady();
		}
	}

	@JavascriptInterface
	public void webViewInitStart() {

	}

}
