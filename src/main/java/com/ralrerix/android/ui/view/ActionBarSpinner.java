package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import app.routing.DeviceUtils;

/**
 * A spinner that sets the display height from the calling activity before
 * showing its list.
 */
public class ActionBarSpinner extends PageSwitchSpinner {
	
	/* the calling activity is used to determine the dynamic dimensions of the screen */
	private Activity activity;
	
	public ActionBarSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean performClick() {
		if (activity != null) {
			Resources res = getContext().getResources();
			// Overwrites the shared display metrics height before the list opens. Until
			// setActivity is called, the metrics are left unchanged.
			res.getDisplayMetrics().heightPixels = DeviceUtils.getScreenHeight(activity);
		}
		return super.performClick();
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
