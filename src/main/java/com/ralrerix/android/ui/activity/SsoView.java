/*
 * Hosts a WebView for a single sign-on flow: start builds the origin URL, configures the WebView,
 * stores the callback and loads the origin. URLs reported by the web client through
 * interceptRequest and shouldOverrideUrl go to checkSsoUrl, which asks the callback on a
 * background executor whether to handle them. After the first URL it handles, the callback is
 * cleared, so onHandled fires at most once per setCallback. SSL errors and client certificate
 * requests are cancelled, and HTTP auth requests open a credentials dialog. URLs using the app's
 * own scheme are sent out as intents instead of loading.
 */
package com.ralrerix.android.ui.activity;

import app.data.IntentUtils;
import app.data.TaggedLog;
import app.data.RestrictedAction;
import app.data.UrlUtil;
import executor.BackgroundExecutor;
import app.logging.AppLog;
import loading.LoadingIndicator;
import com.ralrerix.android.R;
import toast.ToastMaker;

import websettings.WebSettingsOptions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.CertChromeClient;
import com.ralrerix.android.network.FormWebViewClient;
import com.ralrerix.android.network.WebComponentFactory;
import com.ralrerix.android.ui.view.ProgressWheel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class SsoView extends FrameLayout implements FormWebViewClient.FormRequestListener, CertChromeClient.CertChromeCallback, FormWebViewClient.FormPageListener {
    private String origin;
    private WebView webView;
    private AlertDialog authDialog;
    private SsoCallback callback;
    /**
     * Holds the latest background URL check so that a newer URL can cancel one that has not
     * finished.
     */
    private Future ssoTask;
    /**
     * Nothing resets this flag, so a second start on the same view does not skip its first URL.
     */
    private boolean firstLoad = true;

    public SsoView(Context context) {
        this(context, null);
    }

    // Skips the first request; every later URL is checked in the background,
    // replacing any check still pending.
    private void checkSsoUrl(final String url) {
        if (firstLoad) {
            firstLoad = false;
            return;
        }
        final ExecutorService executor = BackgroundExecutor.getExecutor("check_sso_executors_tag");
        if (ssoTask != null && !ssoTask.isDone()) {
            // cancel(false) stops a check that is still queued but does not interrupt one already
            // running, which may still call the callback.
            ssoTask.cancel(false);
        }
        ssoTask = executor.submit(new Runnable() {
            @Override
            public void run() {

                // The callback is read and cleared on the executor thread. After onHandled, later
                // URLs and errors from reportError are not passed on until setCallback gives a new
                // callback.
                if (!"about:blank".equals(url) && callback != null && callback.shouldHandle(SsoView.this, url)) {
                    callback.onHandled(SsoView.this, url);
                    callback = null;
                }

            }
        });
    }

    private void setupExtra() {

    }

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webViewId);
        final WebSettings settings = webView.getSettings();
        try {
            // A failure here is logged and ignored so that the settings below are still applied.
            WebSettingsOptions.setEnabled(settings, true);
        } catch (Exception e) {
            AppLog.ignore(e);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setTextZoom(100);
        // The tag and the client below use the current origin, so origin must be set before this
        // runs; start does that before calling initialize.
        webView.setTag(R.id.originTag, origin);
        webView.clearFormData();
        final WebComponentFactory webViewManager = MstrApplication.getInstance().getWebViewManager();
        // This view is passed twice, as the listener for requests and as the listener for page
        // events.
        webView.setWebViewClient(webViewManager.createWebViewClient(origin, this, this));
        webView.setWebChromeClient(webViewManager.createCertChromeClient(this));
    }

    @Override
    public WebResourceResponse interceptRequest(WebView view, String url) {
        TaggedLog.emit("SSO", "shouldInterceptRequest url=" + url);
        checkSsoUrl(url);
        // Returning null lets the WebView load the request as usual; this method only observes the
        // URL.
        return null;
    }

    @Override
    public void reportProgress(WebView webView, int progress) {
        ProgressWheel progressWheel = (ProgressWheel) findViewById(R.id.progressWheelId);
        // Progress only moves forward; a lower value from a later page does not move the wheel
        // back. The WebView reports 0 to 100; the wheel takes a fraction.
        if (progressWheel != null && progress / 100f > progressWheel.getProgress()) {
            progressWheel.setProgress(progress / 100f);
        }
    }

    @Override
    public void reportError(WebView webView, int errorCode, String description, String failingUrl) {
        if (callback != null) {
            callback.onError(webView, errorCode, description, failingUrl);
        }
    }

    @Override
    public void handleClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        clientCertRequest.cancel();
        Log.e("SSO", "onReceivedClientCertRequest");
    }

    public String getOrigin() {
        return origin;
    }

    @Override
    public void handleHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogView = inflater.inflate(R.layout.httpAuthDialog, null);
        final TextView inputField = (TextView) dialogView.findViewById(R.id.inputField);
        final View confirmButton = dialogView.findViewById(R.id.confirmButton);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The confirm button is enabled only while the user field is not empty; an empty
                // password is still passed through.
                confirmButton.setEnabled(s.length() != 0);
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                final String user = inputField.getText().toString();
                final String password = ((TextView) dialogView.findViewById(R.id.passwordField)).getText().toString();
                handler.proceed(user, password);
                authDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.cancel();
                authDialog.dismiss();
            }
        });
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Because the dialog cannot be cancelled, it closes only through the confirm or cancel
        // button. Each of those answers the handler with proceed or cancel first.
        authDialog = builder.setView(dialogView).setCancelable(false).create();
        authDialog.show();
        final int height = (int) getContext().getResources().getDimension(R.dimen.dialogHeight);
        final int width = (int) getContext().getResources().getDimension(R.dimen.dialogWidth);
        // The layout size is set after show(). The dimension values are truncated to whole pixels.
        authDialog.getWindow().setLayout(width, height);
    }

    public void initialize() {
        setupWebView();
        setupExtra();
    }

    public void start(final String origin, final SsoCallback callback) {
        this.origin = UrlUtil.UrlBuilder.build(origin);
        initialize();
        setCallback(callback);
        // The raw origin is passed here and built again inside loadSsoUrl, so this.origin ends up
        // built from the same input as above.
        loadSsoUrl(origin);
    }

    public void loadSsoUrl(String origin) {
        this.origin = UrlUtil.UrlBuilder.build(origin);
        // The load is posted to the WebView's message queue, so it runs on the UI thread after the
        // current work finishes.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(SsoView.this.origin);
            }
        });
    }

    @Override
    public void handleSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Cancelling stops the load on any SSL error; the callback is not told about it.
        sslErrorHandler.cancel();
        Log.e("SSO", "onReceivedSslError");
    }

    @Override
    public void reportPageStarted(WebView webView, String url, Bitmap icon) {
        LoadingIndicator.notifyPageStarted(this, null);
        TaggedLog.emit("SSO", "onPageStarted");
    }

    public void setCallback(SsoCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String origin, String url) {
        TaggedLog.emit("SSO", "onShouldOverrideUrlLoading url=" + url);
        // A null URL, or one without the app scheme name followed by "://", is ordinary
        // navigation. It is checked in the background and returned false so the WebView loads it
        // itself.
        if (url == null || !url.contains(getContext().getString(R.string.urlSchemeName) + "://")) {
            checkSsoUrl(url);
            return false;
        }
        // App-scheme URLs open through an ACTION_VIEW intent only when the restriction allows it;
        // otherwise a toast is shown. True is returned either way so the WebView never loads them.
        if (MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.UsherAuthentication)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            IntentUtils.tryStartActivity(getContext(), intent);
        } else {
            ToastMaker.makeText(getContext(), R.string.restrictedActionMessage, 0).show();
        }
        return true;
    }

    @Override
    public void reportPageFinished(WebView webView, String url) {
        LoadingIndicator.notifyPageFinished(this, null);
        TaggedLog.emit("SSO", "onPageFinished");
    }

    /**
     * shouldHandle and onHandled are called on the background executor thread, not the UI thread.
     * shouldHandle is never asked about "about:blank".
     */
    public interface SsoCallback {
        boolean shouldHandle(SsoView ssoView, String url);

        void onError(WebView webView, int errorCode, String description, String failingUrl);

        void onHandled(SsoView ssoView, String url);
    }

    public SsoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated layout must supply the WebView and progress wheel ids that setupWebView and
        // reportProgress look up.
        inflate(getContext(), R.layout.ssoView, this);
    }
}
