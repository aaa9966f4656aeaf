/*
 * Callbacks through which an authentication view reports a submitted parameter map or a
 * cancellation, passing itself along.
 */
package com.ralrerix.android.ui.view.authentication;

import java.util.Map;

public interface AuthenticationListener
{
	public void onAuthenticate(AuthenticationView view, Map parameters);
	public void onCancel2(AuthenticationView view);
}
