/*
 * Hosts an HTML widget inside a WebView and acts as the native side of its JavaScript. refresh
 * configures settings and registers two bridges, mstrMobileApp and mstrMobileTransport. It then
 * installs the clients and loads either a server-hosted loader page or the bundled one. Page calls
 * arrive through the bridges at the WidgetViewerHost methods here. These parse the JSON arguments
 * into manipulation objects and enqueue them on the controller's commander. The native side drives
 * the page with scripts (loadModel, renderWidget, loadModelAndRenderWidget) and pairs them with
 * the controller's flags. refresh marks it not ready until the page reports init, and loadModel
 * blocks proceeding until the page reports the model loaded.
 */
package com.ralrerix.android.ui.view.webwidget;

import app.config2.ServerConfig;
import app.data.JsonUtils;
import app.data.UrlUtil;
import app.logging.AppLog;
import app.report.ActionItem;
import app.report.ReportLink;
import app.routing.DeviceUtils;
import app.routing.WebViewConfigurer;
import app.task2.DataChangeTransactionAction;
import app.task2.DrillDownManipulation;
import app.task2.GridSelectionManipulation;
import app.task2.Manipulation;
import app.task2.MarkRowTransactionAction;
import app.task2.MultiDocSelectionTask;
import app.task2.VizSortAction;
import executor.UiExecutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.network.FormWebViewClient;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.WebComponentFactory;
import com.ralrerix.android.ui.controller.WidgetViewController;
import com.ralrerix.android.ui.view.Highlightable;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetWebView extends WebView implements Highlightable, WidgetViewerHost, FormWebViewClient.FormRequestListener, FormWebViewClient.FormPageListener {

    /**
     * Package-private and replaceable via setWidgetViewerController. Every page-driven method
     * reads it at call time, so a replacement affects only later calls.
     */
    WidgetViewController viewerController;
    private WebViewClient viewClient;
    private WebChromeClient chromeClient;
    /**
     * Both bridges are recreated on every refresh and registered under the JavaScript names the
     * loaded page uses.
     */
    private WebAppBridge httpBridge;
    private HttpJavaScriptInterface transportBridge;
    private Context context;
    /**
     * Starts true and is cleared only when the server-hosted loader URL fails the whitelist;
     * nothing shown sets it back.
     */
    private boolean pageAllowed;

    private final String widgetTag = "WidgetViewer";

    /**
     * Any data change whose transactionType equals signatureStyleId has this placeholder put in
     * front of its newValue before it is queued.
     */
    private final String signatureImagePathPlaceholder = "##mstr_signature_image_path##";
    private final Integer signatureStyleId = 9;

    @SuppressLint("JavascriptInterface")
    public WidgetWebView(Context context, WidgetViewController controller) {
        super(context);
        // The clients stay null until refresh installs them.
        this.chromeClient = null;
        this.viewClient = null;
        this.pageAllowed = true;
        viewerController = controller;
        this.context = context;
        WebViewConfigurer.configure(this);
    }

    private void loadWidgetPage() {
        if(this.viewerController.getHost().isServerHosted()) {
            ServerConfig s = MstrApplication.getInstance().getServerInfo();
            int networkMode = s.getRetryType();
            final String protocols[] = {"http", "https"};
            String url = String.format("%s://%s:%s/%s/plugins/MobileBase/widgetLoader.html", protocols[networkMode],s.getHost(),s.getPort(),s.getProtocol());

            if(!UrlUtil.UrlBuilder.isWhitelisted(url)) {
                this.pageAllowed = false;
                url = "file:///android_asset/html/notInWhiteListError.html";
            }

            final String finalUrl = url;
            // Posted to the main thread because WebView methods must be called there.
            UiExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(finalUrl);
                }
            });
        }else {
            UiExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl("file:///android_asset/html/widgetLoader.html");
                }
            });
        }
    }

    public WidgetViewController getWidgetViewerController() {
        return viewerController;
    }

    public void setWidgetViewerController(WidgetViewController controller) {
        viewerController = controller;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void applyTransactionDataChange(String targetUnitKey, int targetUnitType, String changes, boolean isMeasure) {

        try {
            // Malformed JSON, an element without transactionType, or a signature change without
            // newValue throws and drops the whole batch; nothing is enqueued.
            JSONArray mergedChanges =  new JSONArray(changes);
            ArrayList<JSONObject> dataChanges = new ArrayList<>();
            int transactionCount = mergedChanges.length();
            for(int i = 0; i < transactionCount; ++i) {
                JSONObject element = mergedChanges.getJSONObject(i);
                int type = element.getInt("transactionType");
                // Example: {"transactionType":9,"newValue":"a.png"} is queued with newValue
                // "##mstr_signature_image_path##a.png". Other types pass through unchanged.
                if(type == signatureStyleId){
                    element.putOpt("newValue", signatureImagePathPlaceholder + element.getString("newValue"));
                }
                dataChanges.add(element);
            }
            // The parameter named targetUnitKey is passed through as the action's first argument.
            DataChangeTransactionAction action = new DataChangeTransactionAction(targetUnitKey, dataChanges, isMeasure, "",targetUnitType, null, viewerController.getHost(), null);

            // Changes go through the commander's queue rather than being applied here, like every
            // other page action in this class.
            viewerController.getCommander().enqueueManipulation(action);
        } catch (JSONException e) {
            AppLog.ignore(e);
        }
    }

    @Override
    public void clearHighlight() {
        // Detaches both clients and removes child views. The JavaScript bridges stay registered,
        // and refresh must run again to reinstall the clients.
        this.setWebChromeClient(null);
        this.chromeClient = null;
        this.setWebViewClient(null);
        this.viewClient = null;
        this.removeAllViews();
    }

    /**
     * The JS_CALLBACK_PARAM entry tells the page which handler to
     * call back after sorting.
     */
    @Override
    public void applySorts(String sortAction, int keyIdx, String sortDirection, String sortKeyName, boolean mergeSorts, int sortKeyIdx, int currSortOrder, int xOffset, int yOffset) {
        HashMap<String, Object> callbackParams = new HashMap<>();
        JSONObject extraInfo = new JSONObject();
        try {

            // After the sort, the page's toggleSortOrderAndArrow handler gets these values back,
            // with the position the page supplied.
            extraInfo.put("handler", "toggleSortOrderAndArrow");
            extraInfo.put("sortKeyIdx", sortKeyIdx);
            extraInfo.put("currSortOrder", currSortOrder);
            extraInfo.put("xOffset", xOffset);
            extraInfo.put("yOffset", yOffset);
        }catch(JSONException e) {
            AppLog.ignore(e);
        }
        callbackParams.put("JS_CALLBACK_PARAM", extraInfo);
        VizSortAction action = new VizSortAction(sortAction, keyIdx, sortDirection, sortKeyName, mergeSorts, callbackParams, viewerController.getHost() , null);
        viewerController.getCommander().enqueueManipulation(action);
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void renderWidget() {
        // The controller is resumed on the calling thread before the size and render scripts are
        // posted.
        getWidgetViewerController().resume();
        UiExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                applyBodySize();
                evaluateScript("javascript: renderWidget();");
            }
        });
    }

    /**
     * Uses evaluateJavascript when the device supports it and otherwise loads the javascript: URL.
     * Either way the script's result is ignored.
     */
    private void evaluateScript(String script){
        if(DeviceUtils.supportsEvaluateJavascript()){
            evaluateJavascript(script, null);
        }else{
            loadUrl(script);
        }
    }

    /**
     * Sizes the page body to the view's layout params. Example with width 600 and scale 2: most
     * widgets get a 300px body. The interactive grid style gets a 600px body shrunk by
     * scale(0.5,0.5) from the top-left corner, so it lays out on the wider canvas but shows at the
     * same size. Devices without evaluateJavascript get the unscaled pixel sizes.
     */
    private void applyBodySize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if(DeviceUtils.supportsEvaluateJavascript()) {
            float mScale = DeviceUtils.getScale(MstrApplication.getInstance());
            if("InteractiveGridAjaxVisualizationStyle".equals(viewerController.getObjectName())){
                evaluateJavascript("javascript:" + "document.body.style.width = "  + params.width + " + 'px';", null);
                evaluateJavascript("javascript:" + "document.body.style.height = " + params.height + " + 'px';", null);
                // The top-left origin keeps the shrunk body anchored to the view's corner. Each
                // property is also set under its prefixed variants.
                evaluateJavascript("javascript:" + "document.body.style.transformOrigin = '0 0'", null);
                evaluateJavascript("javascript:" + "document.body.style.WebkitTransformOrigin = '0 0'", null);
                evaluateJavascript("javascript:" + "document.body.style.msTransformOrigin = '0 0'", null);
                evaluateJavascript("javascript:" + "document.body.style.transform = 'scale("+ 1/mScale +","+ 1/mScale+")'", null);
                evaluateJavascript("javascript:" + "document.body.style.WebkitTransform = 'scale("+1/mScale+","+ 1/mScale +")'", null);
                evaluateJavascript("javascript:" + "document.body.style.msTransform = 'scale("+1/mScale+","+ 1/mScale +")'", null);
            }else{
                evaluateJavascript("javascript:" + "document.body.style.width = "  + params.width/mScale + " + 'px';", null);
                evaluateJavascript("javascript:" + "document.body.style.height = " + params.height/mScale + " + 'px';", null);
            }

        }else {
            this.loadUrl("javascript:" + "document.body.style.width = " + params.width + " + 'px';");
            this.loadUrl("javascript:" + "document.body.style.height = " + params.height + " + 'px';");
        }
    }

    public boolean isPageAllowed() {
        return this.pageAllowed;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void refresh() {

        // Set before the reload; the page's webViewInitComplete call through the transport bridge
        // marks the controller ready again.
        getWidgetViewerController().markNotReady();

        // The commander's context must be an Activity, or this cast fails.
        final Activity activity = (Activity)viewerController.getCommander().getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("WebView", "-------run on thread: " + Thread.currentThread().getName() + ", " + Thread.currentThread().getId());
                WebSettings settings = getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(false); // Disables accessing local resources via 'file:' scheme
                settings.setAllowContentAccess(false); // Disables accessing of the documents via 'content:' scheme
                settings.setTextZoom(100); // Disables the default text scale

                if(getWidgetViewerController().getHost().isServerHosted()) {
                    // Server-hosted pages skip the cache, so each refresh fetches the loader from
                    // the server again.
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                }

                // The bridges are added before loadWidgetPage because objects added with
                // addJavascriptInterface become visible to the page only after the next page load.
                // When this check fails, the page has no bridge and cannot call back.
                if(DeviceUtils.supportsJavascriptInterface()) {
                    httpBridge = new WebAppBridge("WebWidget", activity, WidgetWebView.this);
                    addJavascriptInterface(httpBridge, "mstrMobileApp");
                    transportBridge = new HttpJavaScriptInterface(activity, widgetTag, WidgetWebView.this);
                    addJavascriptInterface(transportBridge, "mstrMobileTransport");
                }
                DeviceUtils.configureWebView(WidgetWebView.this);
                chromeClient = MstrApplication.getInstance().getWebViewManager().createSsoChromeClient(activity, widgetTag, false);
                setWebChromeClient(chromeClient);
                WebComponentFactory factory = WebComponentFactory.getInstance();
                // This view is passed as both listeners, so request and page events arrive at the
                // report and handle methods below.
                viewClient = factory.createWebViewClient(null, WidgetWebView.this, WidgetWebView.this);
                setWebViewClient(viewClient);

                loadWidgetPage();
                setContentDescription(widgetTag);
                setBackgroundColor(Color.TRANSPARENT);
                getWidgetViewerController().getObjectName().equals("TimeSeriesAjaxVisualizationStyle");
                // Image map widgets are drawn with a software layer.
                if(getWidgetViewerController().getObjectName().equals("AndroidImageMapStyle")){
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }
        });
    }

    @Override
    public void reset() {
        UiExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                applyBodySize();
                evaluateScript("javascript: loadModelAndRenderWidget();");
            }
        });
    }

    @Override
    public void handleDrill(int docId, String gridKey, boolean drcImmediately, String unitsAffectedByDrill, String drillInitElementID) throws ServiceException {
        ActionItem drillItem = new ActionItem();
        drillItem.setDpi(docId);
        drillItem.setKey(gridKey);
        drillItem.setWithin(drcImmediately);
        ArrayList<String> units = new ArrayList<>();
        try {
            JSONArray unitArray = new JSONArray(unitsAffectedByDrill);
            int unitCount = unitArray.length();
            for(int i = 0; i < unitCount; ++i) {
                units.add(unitArray.getString(i));
            }
        } catch (JSONException e) {
            AppLog.ignore(e);
        }
        DrillDownManipulation drill = new DrillDownManipulation(drillItem, units, drillInitElementID, null, viewerController.getHost(), null);
        viewerController.getCommander().enqueueManipulation(drill);
    }

    @Override
    public void handleLinkDrilling(final String definition, final String objectId, final String objectName) throws ServiceException {
        try {
            JSONObject jsonDef = new JSONObject(definition);
            final ReportLink link = new ReportLink();
            link.loadFromJson(jsonDef);
            Map<String, String> filter = new HashMap<>();
            filter.put(objectId, objectName);
            ReportLink.buildLinkAnswers(link, filter, viewerController.getCommander().getActivity().getMessageId());
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    viewerController.getCommander().linkDrill(link);
                }
            });
        }catch(Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    @Override
    public void loadModel() {
        // Blocks the controller before asking the page to load; the page's loadModelComplete call
        // lifts the block.
        getWidgetViewerController().blockProceed();
        UiExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                evaluateScript("javascript: loadModel();");
            }
        });
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void applyTransactionMarkRow(String selectedElementKeys, final int isMarkUnmark, int boundElementKey, int context) {
        MarkRowTransactionAction action = new MarkRowTransactionAction(selectedElementKeys, boundElementKey, context, "", isMarkUnmark,null, viewerController.getHost(), null);
        viewerController.getCommander().enqueueManipulation(action);
    }
    @Override
    public void reportError(WebView view, int errorCode, String description, String failingUrl) {

    }

    /**
     * Answers the server's client certificate request with the key from SecureClientHelper and the
     * one-element chain array handed to it. Any keystore, provider, algorithm, certificate, key
     * recovery or I/O exception cancels the request instead.
     */
    @Override
    public void handleClientCertRequest(WebView view, ClientCertRequest request) {
        Log.e("D3 WebWigdet", "receive Client Cert Request, API >= 21"  );
        try {
            X509Certificate chain[] = new X509Certificate[1];
            PrivateKey key = SecureClientHelper.getInstance().getPrivateKey(chain);
            request.proceed(key, chain);
        } catch (KeyStoreException e) {
            AppLog.ignore(e);
            request.cancel();
        } catch (NoSuchProviderException e) {
            AppLog.ignore(e);
            request.cancel();
        } catch (NoSuchAlgorithmException e) {
            AppLog.ignore(e);
            request.cancel();
        } catch (CertificateException e) {
            AppLog.ignore(e);
            request.cancel();
        } catch (UnrecoverableKeyException e) {
            AppLog.ignore(e);
            request.cancel();
        } catch (IOException e) {
            AppLog.ignore(e);
            request.cancel();
        }
    }

    @Override
    public void handleHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // No credentials are ever offered; every HTTP auth challenge is cancelled.
        handler.cancel();
        Log.e("D3 WebWigdet", "onReceivedHttpAuthRequest");
    }

    @Override
    public void handleSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error cancels the load; no path proceeds.
        handler.cancel();
        Log.e("D3 WebWigdet", "onReceivedSslError");
    }

    @Override
    public void reportPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void reportPageFinished(WebView view, String url) {
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url, String requestUrl) {
        // mailto links are reported as handled, so the WebView does not follow them and nothing
        // here opens them. Every other URL loads inside the view.
        if(requestUrl.startsWith("mailto:")) {
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse interceptRequest(WebView view, String url) {
        // Returning null lets the WebView fetch every resource itself.
        return null;
    }

    @Override
    public void applyDocSelection(String emailLink, String elementName, final String attributeForm, String actionHandler, String fromBoundElement, String xyWH) {
        HashMap<String, Object> params = new HashMap<>();
        try {
            JSONObject formobj = JsonUtils.parseJsonObject(xyWH);
            int x = formobj.optInt("x");
            int y = formobj.optInt("y");
            int w = formobj.optInt("w");
            int h = formobj.optInt("h");
            Rect bounds = new Rect(x, y, x+w, y+h);
            params.put("POPUP_ANCHOR_RECT", bounds);
            params.put("POPUP_ANCHOR_VIEW", WidgetWebView.this);
            params.put("VIEWER_CONTROLLER", viewerController.getHost());
        } catch (JSONException e) {
           AppLog.ignore(e);
        }
        Manipulation gsInfo = new GridSelectionManipulation(emailLink, elementName, actionHandler, fromBoundElement, params, viewerController.getHost(), null );
        if(attributeForm !=null && !attributeForm.isEmpty()) {
            List<String> markedForms = new ArrayList<String>(1);
            markedForms.add(attributeForm);
            gsInfo.setMarkedForms(markedForms);
        }
        viewerController.getCommander().enqueueManipulation(gsInfo);
    }

    @Override
    public void applyMultiDocSelection(boolean actionHandler, String fromBoundElement, String xyWH) {
        HashMap<String, Object> params = new HashMap<>();
        try {
            JSONObject formobj = JsonUtils.parseJsonObject(xyWH);
            int x = formobj.optInt("x");
            int y = formobj.optInt("y");
            int w = formobj.optInt("w");
            int h = formobj.optInt("h");
            Rect bounds = new Rect(x, y, x+w, y+h);
            params.put("POPUP_ANCHOR_RECT", bounds);
            params.put("POPUP_ANCHOR_VIEW", WidgetWebView.this);
            params.put("VIEWER_CONTROLLER", viewerController.getHost());
        } catch (JSONException e) {
            AppLog.ignore(e);
        }
        MultiDocSelectionTask task = new MultiDocSelectionTask(actionHandler, fromBoundElement , params, viewerController.getHost(), null);
        viewerController.getCommander().enqueueManipulation(task);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-renders only on a real size change, not on the first layout out of 0x0. Example: 0x0
        // to 800x600 is skipped, and 800x600 to 600x800 calls reset.
        if((w != oldw || h != oldh) && !(oldw == 0 && oldh == 0)) {
            reset();
        }
    }
}
