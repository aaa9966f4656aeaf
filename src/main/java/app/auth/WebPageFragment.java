/*
 * Hosts a WebView that shows the page whose URL was set through setUrl before the view is created.
 * onCreateView inflates the layout, configures the WebView and then loads the URL. Subclasses can
 * extend configureWebView. The client callbacks show, advance and hide the progress bar. The
 * lifecycle methods forward pause and resume to the WebView, and onDestroy destroys it and sets it
 * to null, after which loadUrl does nothing.
 */
package app.auth;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.CertChromeClient;
import com.ralrerix.android.network.FormWebViewClient;

public class WebPageFragment extends Fragment implements FormWebViewClient.FormRequestListener, CertChromeClient.CertChromeCallback {
	WebView webView;
	ProgressBar progressBar;

	/**
	 * Only read when the view is created, so calling setUrl later does not reload the page;
	 * loadUrl must be called for that.
	 */
	String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.webPage, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.webProgress);
		bringProgressToFront();
		webView = (WebView) view.findViewById(R.id.webView);
		// Settings and clients are applied before the first load, so that load already reports to
		// this fragment.
		configureWebView();
		loadUrl(url);

		return view;
	}

	protected void configureWebView() {

		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);

		// Pages cannot open content provider or local file URLs.
		settings.setAllowContentAccess(false);
		settings.setAllowFileAccess(false);
		// Fixes text scaling at 100 percent.
		settings.setTextZoom(100);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.setWebViewClient(MstrApplication.getInstance().getWebViewManager().createWebViewClient(null, this, null));
		webView.setWebChromeClient(MstrApplication.getInstance().getWebViewManager().createCertChromeClient(this));
	}

	@Override
	public void reportPageStarted(WebView view, String url, Bitmap favicon) {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean shouldOverrideUrl(WebView view, String url, String extra) {
		return false;
	}

	@Override
	public void reportPageFinished(WebView view, String url) {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public WebResourceResponse interceptRequest(WebView view, String url) {
		return null;
	}

	@Override
	public void reportProgress(WebView view, int progress) {
		progressBar.setProgress(progress);
	}

	@Override
	public void reportError(WebView view, int errorCode, String description, String failingUrl) {

	}


	public void loadUrl(String url) {
		// Returns without loading anything if the view is not created yet or the URL is null,
		// empty or only whitespace.
		if (webView == null || url == null || url.trim().equalsIgnoreCase("")) {
			return;
		}
		if (MstrApplication.getInstance().isOnlineAccessible()) {
			webView.loadUrl(url);
		} else {
			// When not online, a blank page is shown instead of the requested URL.
			webView.loadUrl("about:blank");
		}
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// History and cache are cleared before destroy. The field is then set to null so later
			// loadUrl calls return early.
			webView.clearHistory();
			webView.clearCache(true);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		webView.stopLoading();
		// Loading a blank page after stopping replaces the current page while the view is torn
		// down.
		webView.loadUrl("about:blank");
		webView.removeAllViews();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	public void goBack() {
		webView.goBack();
	}

	protected void bringProgressToFront() {
		// Draws the progress bar above the WebView.
		progressBar.bringToFront();
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
