package com.ralrerix.android.ui.view.widget;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

public class BackKeyMediaController extends MediaController {
	
	/**
     * Media controller that stays visible; it is only hidden
     * when the back key is pressed.
     */
    public BackKeyMediaController(Context context) {
        super(context);
	}
    
	/**
	 * Overridden as a no-op so the base class's own timeout and touch hiding never dismiss the
	 * controller; only the back key path calls super.hide().
	 */
	@Override
	public void hide() {}
	
	/**
	 * Back key hides the controller and passes the back press to the activity,
	 * volume keys are not consumed
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			super.hide();
	    	((Activity) getContext()).onBackPressed();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
				   event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			// Returning false leaves volume keys unconsumed so the system can still change the
			// volume.
			return false;
		}
		// Every other key, including back, is reported as consumed here.
		return true;
	}
}
