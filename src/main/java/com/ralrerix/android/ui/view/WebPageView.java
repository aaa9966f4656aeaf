/*
 * A layout that holds either a WebView for HTML content or, when not rendered, a full-size
 * HintPopupView placeholder; the constructor picks one and the other field stays null. The WebView
 * comes from the application's web view manager with JavaScript and DOM storage on and file and
 * content access off. This view is passed to the manager's client factory, and shouldOverrideUrl
 * routes each link by its UrlHandler type. Downloads become DownloadManager requests kept in
 * pendingDownload, which are enqueued directly on Android 10 and later or after a storage
 * permission grant before that. A return from app settings with request code 29 retries the
 * pending request.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.FormWebViewClient;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.HtmlViewController;
import com.ralrerix.android.ui.controller.UrlLinkHandler;
import app.data.DeviceUtils;
import app.data.IntentUtils;
import app.data.PermissionHelper;
import app.data.RestrictedAction;
import app.data.UrlUtil;
import dialog.ConfirmDialogHelper;
import app.html.HintPopupView;
import app.routing.UrlHandler;
import toast.ToastMaker;

public class WebPageView extends RelativeLayout implements Highlightable, DocumentViewerActivity.ActivityLifecycleListener, FormWebViewClient.FormRequestListener {

    /**
     * Null in placeholder mode; the loaders, resume, pause and clearHighlight check for this.
     */
    private WebView webView;
    /**
     * The latest request built by the download listener; onActivityResult retries it and
     * clearHighlight drops it.
     */
    private DownloadManager.Request pendingDownload;
    /**
     * Set only in rendered mode; shouldOverrideUrl uses it to reach the commander for RSD links.
     */
    private HtmlViewController controller;

    HintPopupView placeholderView;


    public WebPageView(Context context, HtmlViewController controller, boolean rendered) {
        super(context);
        if (rendered) {
            initWebView(context, controller);
        } else {
            initPlaceholder(context);
        }
    }

    private void initPlaceholder(Context context) {
        placeholderView = new HintPopupView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        placeholderView.setLayoutParams(layoutParams);
        addView(placeholderView);
    }

    private void initWebView(Context context, HtmlViewController controller) {
        this.controller = controller;

        webView = MstrApplication.getInstance().getWebViewManager().createWebView(context);
        webView.setInitialScale(100);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        // Colour 0 is fully transparent, so the layout behind shows through the page.
        webView.setBackgroundColor(0);

        // Forbid weview to access to local files
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);

        addView(webView);

        // Must follow the webView assignment, since the setter returns early while webView is
        // null.
        setUseWideViewPort(true);

        // Allow handling custom link callback
        webView.setWebViewClient(MstrApplication.getInstance().getWebViewManager().createWebViewClient(null, this, null));
        webView.setWebChromeClient(MstrApplication.getInstance().getWebViewManager().createDefaultChromeClient());

        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
                // Each new download replaces pendingDownload, so only the latest one is retried
                // after a settings round trip.
                pendingDownload = new DownloadManager.Request(Uri.parse(url));
                pendingDownload.allowScanningByMediaScanner();
                pendingDownload.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // Falls back to a fixed name when no file name can be derived from the URL,
                // disposition and type.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                if (fileName == null || fileName.length() == 0)
                    fileName = "downLoad";
                pendingDownload.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                // Uses the context given to initWebView; unless it is an Activity, the request is
                // kept but never enqueued.
                checkAndDownload(WebPageView.this, context, pendingDownload);
            }
        };
        webView.setDownloadListener(downloadListener);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The area times 4 estimates bytes at four per pixel, computed as a long so large
                // sizes do not overflow; e.g. 1080 x 1920 gives 8,294,400. A hardware layer is set
                // only when this exceeds the maximum drawing cache size and both dimensions are
                // below the two positive limits read from the application instance.
                int childWIdth = right - left;
                int childHeight = bottom - top;

                int maxWebWidth = MstrApplication.getInstance().retryCount;
                int maxWebHeight = MstrApplication.getInstance().errorCount;
                // Use a hardware layer when the view is larger than the drawing cache but within the configured bounds
                if (childWIdth * childHeight * 4L > ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize()
                        && maxWebWidth > 0 && childWIdth < maxWebWidth && maxWebHeight > 0 && childHeight < maxWebHeight )
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });

        app.routing.DeviceUtils.configureWebView(webView);//Web views setup.

    }

    private void requestStoragePermission(Context context, DownloadManager.Request request) {
        if (context instanceof Activity && request != null) {
            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { //for android 10.X and above, no need permission
                enqueueDownload(request);
            } else {
                // Below Android 10 a grant enqueues the request, and a denial shows a dialog whose
                // confirm action opens app settings with code 29.
                PermissionHelper.requestPermissionWithListener(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 103, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        downloadAfterPermission(WebPageView.this, request);
                    }

                    @Override
                    public void onPermissionDenied() {
                        // If the user chooses to go to settings, they open with request code 29;
                        // onActivityResult watches for that code and retries the pending
                        // download.
                        ConfirmDialogHelper.show(activity, dialog1 -> {
                        }, dialog1 -> PermissionHelper.openAppSettingsForResult(activity, 29), activity.getString(R.string.storage_permission_denied));
                    }
                }, true);
            }
        }
    }


    /**
     * A null request is ignored; otherwise it is handed to the system download service and a short
     * toast is shown.
     */
    private void enqueueDownload(DownloadManager.Request request) {
        if (request == null)
            return;

        DownloadManager download = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        download.enqueue(request);
        ToastMaker.makeText(getContext(), R.string.download_started, 0).show();
    }

    @Override
    public WebResourceResponse interceptRequest(WebView view, String url) {
        return null;
    }

    /**
     * Wide viewport and overview mode are switched together; this does nothing in placeholder
     * mode.
     */
    public void setUseWideViewPort(boolean bWide) {
        if (webView == null) {
            return;
        }

        WebSettings s = webView.getSettings();
        s.setUseWideViewPort(bWide);
        s.setLoadWithOverviewMode(bWide);
    }

    public void loadData(String baseUrl, String data, String mimeType, String encoding) {
        if (webView != null) {
            // No history URL is passed, so only the base URL resolves relative links.
            webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, null);
        }
    }

    public void loadUrl(String url) {
        if (webView != null) {
            // The URL goes through UrlUtil.UrlBuilder.build before it is loaded.
            url = UrlUtil.UrlBuilder.build(url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The placeholder refreshes only when it reports that the new params changed it.
        if (placeholderView != null && placeholderView.applyLayoutParams(params)) {
            placeholderView.refresh();
        }

    }

    @Override
    public void clearHighlight() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            pendingDownload = null;
        }
    }

    @Override
    public void reportError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void reportPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void reportPageFinished(WebView view, String url) {
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String oldUrl, String url) {
        // Config links open outside the app only when policy allows, else a toast shows, and
        // loading stops either way. RSD links go to UrlLinkHandler with the controller's
        // commander, HTTP links load in the same view, and other types show a toast. Returning
        // true means the WebView never follows a link on its own.
        UrlHandler urlHandler = new UrlHandler(url);

        if (urlHandler.getType()== UrlHandler.UrlType.URLTypeConfigLink) {
            if (DeviceUtils.isAllowedByPolicy(RestrictedAction.ExternalUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                IntentUtils.tryStartActivity(getContext(), intent);
            } else {
              ToastMaker.makeText(getContext(), R.string.external_link_disabled, 0).show();
            }
            view.stopLoading();
        } else if (urlHandler.getType()==UrlHandler.UrlType.URLTypeExecuteRSD) {
            UrlLinkHandler.executeRsd(controller.getCommander(), url);
        } else if (urlHandler.getType()==UrlHandler.UrlType.URLTypeHTTP) {
            view.loadUrl(url);
        } else {
            ToastMaker.makeText(getContext(), R.string.unsupported_link, 0).show();
        }
        return true;
    }

    @Override
    public void onActivityResumed(Activity activity){
        if(webView!=null){
            webView.onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pauses the WebView on the UI thread, reading the field when the task runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getWebView(WebPageView.this)!=null){
                    getWebView(WebPageView.this).onPause();
                }
            }
        });
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the code passed to openAppSettingsForResult; the permission flow reruns with
        // pendingDownload and does nothing when it is null.
        if (requestCode == 29) {// Storage permissions from settings window
            requestStoragePermission(getContext(), pendingDownload);
        }
    }
    /**
     * Static bridges that the anonymous listeners above use to reach private members.
     */
    static void checkAndDownload(WebPageView self, Context c, DownloadManager.Request request) {
        self.requestStoragePermission(c, request);
    }

    static void downloadAfterPermission(WebPageView self, DownloadManager.Request request) {
        self.enqueueDownload(request);
    }
    static DownloadManager.Request getPendingDownload(WebPageView self) {
        return self.pendingDownload;
    }
    static void setPendingDownload(WebPageView self, DownloadManager.Request pendingDownload) {
        self.pendingDownload = pendingDownload;
    }
    static WebView getWebView(WebPageView self) {
        return self.webView;
    }
}
