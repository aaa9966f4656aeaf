/*
 * Handles WebChromeClient events for a web login page on behalf of an activity that is held only
 * weakly. JavaScript alert and confirm calls become native dialogs whose buttons resolve the
 * page's JsResult. Geolocation requests are granted and console messages are ignored. Page
 * progress is pushed to the activity's window progress.
 */
package com.ralrerix.android.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import com.ralrerix.android.R;

public class SsoChromeClient extends WebChromeClient {
	
	private String defaultTag = "Nimbus JS Console";
	/**
	 * Weak so this client, which the WebView keeps, does not keep a closed activity from being
	 * collected.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * Tag used only for the debug log of exceptions caught while building or showing dialogs.
	 */
	private String logTag;
	
	public SsoChromeClient(Activity activity, String logTag, boolean addJsConsoleListener) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		this.logTag = logTag;
	}


    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    }
	
    /**
     * Supply a geo-location permission callback to always allow geo-location access.
     */
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// The last argument is false, so the grant is not remembered and the prompt callback
		// repeats for later requests from the origin.
		if (callback != null)
			callback.invoke(origin, true, false);
	}
    
    /**
     * Present JavaScript alerts to the user in a dialog.
     *  
     * @param view The WebView that initiated the callback.
     * @param url The url of the page.
     * @param message Message to be displayed in the window.
     * @param result A JsResult used to send the user's response back to JavaScript.
     * @return false if there is no activity reference, true otherwise.
     */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	{
		// Returning true tells the WebView the client is handling the alert, so the script waits
		// until result.confirm() is called.
		boolean localResult = true;
		try {
	        if (activityRef == null) {
	        	localResult = false;
	        } else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
				builder.setTitle(activityRef.get().getResources().getString(R.string.alertTitle))
					   .setMessage(message)
					   .setPositiveButton(android.R.string.ok,
				               new DialogInterface.OnClickListener() {
				                   // The dialog is not cancelable, so this OK button is the only
				                   // way to release the waiting script.
				                   public void onClick(DialogInterface dialog, int which)
				                   {
				                	   result.confirm();
				                   }
				               })
				       .setCancelable(false)
				       .create();
				
				// No dialog is shown for a finishing activity. Any exception while building or
				// showing is logged, and the method still returns true.
				if (!activityRef.get().isFinishing())
					builder.show();
	        }
        } catch (Exception ex) {
        	Log.d(logTag, "Unhandled exception from onJSAlert: "+ex.toString());
        }

	    return localResult;
	}
	
	/**
	 * Present JavaScript confirmations to the user in a dialog.
	 *  
	 * @param view The WebView that initiated the callback.
	 * @param url The url of the page.
	 * @param message Message to be displayed in the window.
	 * @param result A JsResult used to send the user's response back to JavaScript.
	 * @return false if there is no activity reference, true otherwise.
	 */
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
	{
		boolean localResult = true;
		try {
	        if (activityRef == null) {
	        	localResult = false;
	        } else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
				builder.setTitle(activityRef.get().getResources().getString(R.string.alertTitle))
					   .setMessage(message)
				       .setPositiveButton(android.R.string.ok, 
				               new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int which)
				                   {
				                	   result.confirm();
				                   }
				               })
				       .setNegativeButton(android.R.string.cancel, 
	                       new DialogInterface.OnClickListener() {
	                           // Cancel makes the page's confirm() call return false.
	                           public void onClick(DialogInterface dialog, int which)
	                           {
	                        	   result.cancel();
	                           }
	                       })
				       .setCancelable(true)
				       .setOnKeyListener(new DialogInterface.OnKeyListener() {
				    	   /**
							* Cancel the confirmation when the back key is pressed.
							*/
			            	@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Back cancels the JavaScript result. Returning false leaves the
								// key to the dialog's normal handling, which dismisses it because
								// it is cancelable.
								if(keyCode == KeyEvent.KEYCODE_BACK)
									result.cancel();
								return false;
							}
				       })
				       .create();
				
				if (!activityRef.get().isFinishing())
					builder.show();
	        }
        } catch (Exception ex) {
        	Log.d(logTag, "Unhandled exception from onJsConfirm: "+ex.toString());
        }
	    return localResult;
	}
	
	@Override
	public void onCloseWindow(WebView window) {
		// Only defers to the base class; closing the window is left to WebChromeClient's default.
		super.onCloseWindow(window);
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The WebView progress value is multiplied by 1000 before it reaches the activity.
		activityRef.get().setProgress(newProgress*1000);
	}

}
