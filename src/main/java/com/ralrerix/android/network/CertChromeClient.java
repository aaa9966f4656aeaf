/*
 * Relays WebView page-load progress to an optional callback after the base WebChromeClient
 * handling has run; with no callback the updates are dropped.
 */
package com.ralrerix.android.network;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CertChromeClient extends WebChromeClient {

    /**
     * Implemented by the owner to receive each progress value for the given WebView.
     */
    public interface CertChromeCallback {
        public void reportProgress(WebView webView, int progress);
    }

    private CertChromeCallback mListener;

    public CertChromeClient(CertChromeCallback l) {
        super();
        mListener = l;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (mListener != null) {
            mListener.reportProgress(view, newProgress);
        }
    }

}
