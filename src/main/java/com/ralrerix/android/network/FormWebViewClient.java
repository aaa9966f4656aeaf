/*
 * Routes WebViewClient events to two optional listeners. Page start and finish, errors, request
 * interception and URL overriding go to the FormRequestListener. Client-certificate, HTTP-auth and
 * SSL-error challenges go to the FormPageListener. Notification callbacks always run the base
 * handling first and then notify. Decision callbacks use either the listener's answer or the base
 * behaviour, never both. The base URL given at construction is passed along with every
 * URL-override decision.
 */
package com.ralrerix.android.network;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FormWebViewClient extends WebViewClient {

    /**
     * Fixed at construction and only read when the request listener decides URL overrides, so the
     * listener can compare target URLs against it.
     */
    private String baseUrl;
    private FormRequestListener pageListener;
    private FormPageListener securityListener;

    public FormWebViewClient(String baseUrl, FormRequestListener pageListener, FormPageListener securityListener) {
        super();
        this.baseUrl = baseUrl;
        this.pageListener = pageListener;
        this.securityListener = securityListener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (pageListener != null) {
            pageListener.reportPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (pageListener != null) {
            pageListener.reportPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // When a listener is present the base handling is skipped, so the listener alone is
        // responsible for answering the certificate request.
        if (securityListener != null) {
            securityListener.handleClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (pageListener != null) {
            pageListener.reportError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Same split as the certificate case: the listener must use the handler itself, otherwise
        // the default WebViewClient handling answers it.
        if (securityListener != null) {
            securityListener.handleHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The listener receives the SslErrorHandler and decides whether the load continues;
        // without one the default WebViewClient behaviour applies.
        if (securityListener != null) {
            securityListener.handleSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (pageListener != null) {
            // The listener's response is returned as is; a null response lets the WebView load the
            // resource itself.
            return pageListener.interceptRequest(view, url);
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (pageListener != null) {
            // Returning true stops the WebView from loading the URL itself; false lets it load in
            // this view.
            return pageListener.shouldOverrideUrl(view, baseUrl, url);
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * interceptRequest is reached from shouldInterceptRequest, which WebView calls on a background
     * thread, so implementations must not touch the UI from it.
     */
    public interface FormRequestListener {
        void reportPageFinished(WebView webView, String url);

        void reportPageStarted(WebView webView, String url, Bitmap icon);

        WebResourceResponse interceptRequest(WebView webView, String url);

        void reportError(WebView webView, int errorCode, String description, String failingUrl);

        boolean shouldOverrideUrl(WebView webView, String baseUrl, String url);
    }

    public interface FormPageListener {
        void handleClientCertRequest(WebView view, ClientCertRequest request);

        void handleHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);

        void handleSslError(WebView view, SslErrorHandler handler, SslError error);
    }

}
