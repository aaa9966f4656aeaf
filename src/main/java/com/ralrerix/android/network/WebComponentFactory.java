/*
 * Builds WebView clients, web views and widget hosts through one shared instance. The instance is
 * whatever object last called setInstance, so getInstance returns null until something registers
 * itself. The default chrome client refuses geolocation, and the other methods pass their
 * arguments to the matching client or view constructor.
 */
package com.ralrerix.android.network;

import android.app.Activity;
import android.content.Context;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrerix.android.ui.controller.WidgetViewController;
import com.ralrerix.android.ui.view.webwidget.WidgetViewerHost;
import com.ralrerix.android.ui.view.webwidget.WidgetWebView;

/**
 * Factory for creating WebView components - clients, web views and widgets.
 */
public class WebComponentFactory {

	private static WebComponentFactory instance;
	public static WebComponentFactory getInstance(){
		return instance;
	}
	
	public WebChromeClient createDefaultChromeClient() {
        return new WebChromeClient() {
        	@Override
        	public void onGeolocationPermissionsShowPrompt(String origin,
        			GeolocationPermissions.Callback callback) {
        		// do not grant geolocation to the page without asking
        		if (callback != null) {
        			// Denies the request with retain set to false, so WebView asks again the next
        			// time instead of remembering the denial.
        			callback.invoke(origin, false, false);
        		}
        	}
        };		
	}
	
	public WebChromeClient createCertChromeClient(CertChromeClient.CertChromeCallback callback) {
		return new CertChromeClient(callback);
	}
	
	public WebChromeClient createSsoChromeClient(Activity activity, String forcedUrl, boolean isClosable) {
		return new SsoChromeClient(activity, forcedUrl, isClosable);
	}	
		
	public WebViewClient createWebViewClient(String myFormUrl, FormWebViewClient.FormRequestListener formRequestListener, FormWebViewClient.FormPageListener formPageListener) {
		return new FormWebViewClient(myFormUrl, formRequestListener, formPageListener);
	}
	
	public WebView createWebView(Context context) {
		return new WebView(context);
	}	
	
    public WidgetViewerHost createWebWidget(Context context, WidgetViewController widgetViewController) {
        return new WidgetWebView(context, widgetViewController);
   }
        
   /**
    * Must run before getInstance is used; a later call replaces the stored instance.
    */
   public void setInstance(){
	   WebComponentFactory.instance = this;
   }
	
}
