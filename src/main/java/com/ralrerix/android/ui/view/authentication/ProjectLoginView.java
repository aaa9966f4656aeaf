/*
 * A login screen for a single project. show inflates its layout, titles it with the project name
 * taken from the "projectInfo" entry, and wires a login button that sends an empty parameter map
 * to the listener. On tablets with an Activity context, the title bar is pushed down by the status
 * bar height and a divider is shown. Releasing the back key cancels through the listener.
 */
package com.ralrerix.android.ui.view.authentication;

import com.ralrerix.android.R;

import app.config2.Project;
import app.routing.DeviceUtils;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ProjectLoginView extends AuthenticationView
{
	Button loginButton;

	public ProjectLoginView(Context context)
	{
		super(context);
	}

	@Override
	public void show(Map<String, Object> properties, AuthenticationListener listener)
	{
		this.listener = listener;

		// inflate layout
		inflate(getContext(), R.layout.projectLoginView, this);
		// Must be present, because getProjectName is called on it below without a null check.
		Project project = (Project) properties.get("projectInfo");

		loginButton = (Button) findViewById(R.id.projectLoginButton);
		loginButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (ProjectLoginView.this.listener != null)
					ProjectLoginView.this.listener.onAuthenticate(ProjectLoginView.this, new HashMap());
			}
		});

		TextView titleView = (TextView) findViewById(R.id.titleText);
		titleView.setText(project.getProjectName());

		if (DeviceUtils.isTablet())
		{
			LinearLayout titleBarLayout = (LinearLayout) findViewById(R.id.titleBar);
			if (getContext() instanceof Activity)
			{
				Activity activity = (Activity) getContext();
				titleBarLayout.setPadding(0, DeviceUtils.getStatusBarHeight(activity), 0, 0);
				View divider = findViewById(R.id.titleDivider);
				divider.setVisibility(View.VISIBLE);
			}
		}
		// Lets the view take focus in touch mode, which it needs in order to receive the back key
		// in onKeyUp.
		setFocusableInTouchMode(true);
	}

	public void setErrorMessage(String message)
	{
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The event's key code is checked rather than keyCode. A back press is consumed even when
		// there is no listener, and every other key returns false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !event.isCanceled())
		{
			if (listener != null)
				listener.onCancel2(this);
			return true;
		}

		return false;
	}
}
