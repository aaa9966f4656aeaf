/*
 * Base for login screens. show hands over the properties and the listener, which subclasses store
 * in the protected field. The parameter getter returns null and the setter does nothing unless a
 * subclass overrides them.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.Map;

public abstract class AuthenticationView extends LinearLayout
{
	protected AuthenticationListener listener;

	public AuthenticationView(Context context)
	{
		super(context);
	}

	public abstract void show(Map<String, Object> properties, AuthenticationListener listener);

	public Map<String, Object> getAuthenticationParameters() {
		return null;
	}

	public void setAuthenticationParameters(Map<String, Object> params) {
	}
}
