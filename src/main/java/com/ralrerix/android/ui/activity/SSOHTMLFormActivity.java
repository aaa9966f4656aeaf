/*
 * Runs a single-sign-on flow in a full-screen SsoView, starting at the origin URL given in the
 * intent. The view asks shouldHandle whether a URL belongs to the flow and calls onHandled when it
 * completes. clearSsoSession blanks the view and reports the outcome to HttpAuthHelper. It runs on
 * completion, on back and on destroy, so one session can report more than once.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralrerix.android.network.HttpAuthHelper;

public class SSOHTMLFormActivity extends MstrBaseActivity implements SsoView.SsoCallback {
    /**
     * Reset to false in onCreate and set to true only by onHandled. It decides the success flag
     * sent with each report.
     */
    private boolean ssoCompleted;
    SsoView webView;

    private void clearSsoSession() {
        // Loading a blank page stops the sign-on page from going on in the view.
        this.webView.loadSsoUrl("about:blank");
        HttpAuthHelper.notifyAuthResult(this.ssoCompleted, HttpAuthHelper.AuthType.SSO);
    }

    @Override
    public boolean shouldHandle(SsoView view, String uri) {
        // A URL is claimed only when HttpAuthHelper judges it to be on the same path as the
        // origin.
        return HttpAuthHelper.isSamePath(view.getOrigin(), uri);
    }

    @Override
    public void onError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onBackPressed() {
        clearSsoSession();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String origin = getIntent().getStringExtra("origin");
        this.ssoCompleted = false;
        this.webView = new SsoView(this);
        setContentView(this.webView);
        this.webView.start(origin, this);
    }

    @Override
    protected void onDestroy() {
        clearSsoSession();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    public void onHandled(SsoView view, String endUrl) {
        this.ssoCompleted = true;
        clearSsoSession();
        // Finishing leads to onDestroy, which reports again, still with ssoCompleted true.
        finish();
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }
}
