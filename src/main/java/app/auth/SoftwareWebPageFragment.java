/*
 * Same web page fragment, but the WebView renders in software.
 */
package app.auth;

import android.view.View;

public class SoftwareWebPageFragment extends WebPageFragment {
	@Override
	protected void configureWebView() {
		super.configureWebView();
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
