/*
 * Reads the address, title and the showShare and showAnnotation switches from the launching
 * intent. The web view's history is saved with the instance state and restored on recreation
 * instead of reloading.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.data.ImageShare;
import app.data.ViewBitmapHelper;
import app.logging.AppLog;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.annotation.AnnotationActivity;

import java.io.File;

/**
 * Opens a link of a document inside the app: a web view under the action bar, with Share (the
 * link) and Annotate (a picture of the page) when the document allows them.
 */
public class InlineBrowserActivity extends MstrBaseActivity {
    private WebView webView;
    private String url;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has already redirected to the startup screen, so no layout or web view is
        // set up and webView stays null.
        if (!isInitialized()) {
            return;
        }
        setContentView(R.layout.shell_inline_browser);
        setupActionBarIfNecessary();
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        // Without a title extra, the action bar shows the address itself.
        setActionBarTitle(title != null ? title : url);
        setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.inlineBrowserWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // WebView.restoreState returns null when the bundle holds no usable history, and then the
        // original address is loaded fresh.
        if (savedInstanceState == null || !restoreState(savedInstanceState)) {
            webView.loadUrl(url);
        }
    }

    private boolean restoreState(Bundle state) {
        return webView.restoreState(state) != null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when onCreate returned early because the app was not initialized.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getIntent().getBooleanExtra("showShare", false)) {
            // Share and Annotate appear only when their intent extras are true, in the order 0
            // then 1.
            menu.add(0, R.id.menuShare, 0, R.string.shell_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (getIntent().getBooleanExtra("showAnnotation", false)) {
            menu.add(0, R.id.menuAnnotate, 1, R.string.shell_annotate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menuShare) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, title);
            // Shares the page currently shown, which differs from the launch address after the
            // user follows links; it falls back to the launch address when the view has none.
            share.putExtra(Intent.EXTRA_TEXT, webView.getUrl() != null ? webView.getUrl() : url);
            startActivity(Intent.createChooser(share, getString(R.string.shell_share)));
            return true;
        } else if (id == R.id.menuAnnotate) {
            annotate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void annotate() {
        // The captured picture is saved to the cache, and its absolute path goes to
        // AnnotationActivity under imageUriString. If saving fails, or throws and the exception is
        // logged, no annotation screen opens.
        Bitmap bitmap = ViewBitmapHelper.captureView(webView);
        String name = title != null ? title : "page";
        try {
            File file = ImageShare.saveBitmapToCache(name, bitmap, this);
            if (file != null && file.exists()) {
                Intent intent = new Intent(this, AnnotationActivity.class);
                intent.putExtra("imageUriString", file.getAbsolutePath());
                intent.putExtra("title", name);
                intent.putExtra("requestedOrientation", getRequestedOrientation());
                startActivity(intent);
            }
        } catch (Exception e) {
            AppLog.ignore(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web view's history first, and only leaves the screen when there
        // is nothing to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including Up, so the screen always leaves with the same
        // animation.
        overridePendingTransition(R.anim.inlineBrowserEnter, R.anim.inlineBrowserExit);
    }
}
