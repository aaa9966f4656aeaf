/*
 * Builds a configurable login form from a properties map whose "configuration" entry supplies the
 * icon, colors, texts, fonts and parameter descriptions. show stores the listener and calls
 * buildLayout. Each parameter description becomes a text, password or dropdown row inside the
 * parameters view, and scroll or table heights are then capped depending on the item count and
 * screen size. The login button passes the rows' current values to the listener. The cancel button
 * and an unhandled back key report cancellation. Text rows keep keyboardVisible up to date, so a
 * back press while the keyboard is showing is passed on instead of cancelling.
 */
package com.ralrerix.android.ui.view.authentication;

import com.ralrerix.android.R;

import com.ralrerix.android.infrastructure.LoginConfig;
import com.ralrerix.android.MstrApplication;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

public class AuthenticationPanel extends AuthenticationView
{
	AuthenticationParametersView parametersView;
	TextView titleView;
    /**
     * Written by each text row's keyboard listener, so it holds the last status reported by any
     * row. dispatchKeyEventPreIme reads it.
     */
    boolean keyboardVisible;

	public AuthenticationPanel(Context context)
	{
		super(context);
	}

	/**
	 * True on screens that are not large, less than 540 dp tall, with more than two parameters.
	 * For example, 960 px at density 2.0 is 480 dp and counts as compact, while 1280 px at 2.0 is
	 * 640 dp and does not. The system display metrics are used, not those of the view's context.
	 */
	private boolean isCompactLayout(Object[] properties)
	{
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return !MstrApplication.getInstance().isLargeScreen() && metrics.heightPixels / metrics.density < 540 &&
			properties.length > 2;

	}

	private boolean isFourItemLayout(Object[] properties)
	{
		// Applies only to exactly four parameters on a large screen.
		return properties.length == 4 && MstrApplication.getInstance().isLargeScreen();
	}

	private boolean isLargeLayout(Object[] properties)
	{
		// Applies to more than four parameters, whatever the screen size.
		return properties.length > 4;
	}

	@Override
	public void show(Map<String, Object> properties, AuthenticationListener listener)
	{
		this.listener = listener;
		buildLayout(properties);
	}

    /**
     * Sets the row's single keyboard listener, replacing any listener set before.
     */
    public void bindKeyboardListener(TextParameterRow row) {
        row.setOnKeyboardStatusListener(new TextParameterRow.KeyboardStatusListener() {
            @Override
            public void onStatusChanged(View v, boolean isVisible) {
                keyboardVisible = isVisible;
            }
        });
    }

	/**
	 * Takes the font color and font family name from the given style section and applies them with
	 * a normal style.
	 */
	public void applyStyle(TextView button, Map properties)
	{
		int fontColor = LoginConfig.getFontColor(properties);
		String fontName = LoginConfig.getFontName(properties);
		button.setTextColor(fontColor);
		button.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
	}

	public void buildLayout(Map<String, Object> properties)
	{
		// The configuration entry is cast to a Map and passed to every LoginConfig getter below.
		// inflate attaches the layout into this panel, so the findViewById calls search this
		// panel's own tree.
		Map<String, Object> configuration = (Map) properties.get("configuration");
		// inflate layout
		inflate(getContext(), R.layout.authenticationPanel, this);
		// set icon
		ImageView icon = (ImageView)findViewById(R.id.loginIcon);
		int iconId = LoginConfig.getDrawableId(LoginConfig.getIconImage(configuration));
		icon.setImageResource(iconId);
		// set background color
		int backgroundColor = LoginConfig.getBackgroundColor(configuration);
		View bgView = findViewById(R.id.loginBackground);
		bgView.setBackgroundColor(backgroundColor);
		// set title
		String title = (String) properties.get("name");
		// When "name" is absent, the title view keeps whatever text the inflated layout gave it.
		if (title != null)
		{
			// get title textview
			TextView titleView = (TextView)findViewById(R.id.titleText);
			titleView.setText(title);
			// get title section
			Map<String, Object> titleSection = LoginConfig.getTitleSection(configuration);
			applyStyle(titleView, titleSection);

		}
		// get header text view
		TextView headerTextView = (TextView)findViewById(R.id.headerText);
		headerTextView.setText(LoginConfig.getHeaderText(configuration));
		// get login header section
		Map<String, Object> headerSection = LoginConfig.getHeaderSection(configuration);
		applyStyle(headerTextView, headerSection);
		// get message label view
		titleView = (TextView)findViewById(R.id.messageLabel);
		// parameter view
		parametersView = (AuthenticationParametersView)findViewById(R.id.parametersView);
		Object[] params = LoginConfig.getAuthenticationParameters(configuration);
		// Entries that are not Maps are skipped. Types 0, 1 and 2 become text, password and
		// dropdown rows, and any other type adds no row.
		for (int index = 0; index < params.length; index++)
		{
			Object obj = params[index];
			if (!(obj instanceof Map))
				continue;

			AuthenticationParameterRow row = null;
			Map<String, Object> rowData = (Map) obj;
			int type = LoginConfig.getType(rowData);
			switch (type)
			{
				case 0:
					row = new TextParameterRow(getContext());
                    bindKeyboardListener((TextParameterRow) row);
					break;
				case 1:
					row = new PasswordParameterRow(getContext());
                    // This cast succeeds because PasswordParameterRow extends TextParameterRow.
                    bindKeyboardListener((TextParameterRow) row);
					break;
				case 2:
					row = new DropdownParameterRow(getContext());
					break;
			}
			if (row == null)
				continue;
			// populate sets the row's key. The parameters view indexes rows by key only once, on
			// first lookup, so every row must be added here before parameters are first read or
			// set.
			row.populate(rowData);
			parametersView.addView(row);
		}
		// All three size checks count the raw params array, including entries that were skipped
		// above.
		if (isLargeLayout(params))
		{
			// for more than 4 items, limit the scroll view height
			ScrollView scrollView = (ScrollView)findViewById(R.id.parametersScrollView);
			Resources res = getContext().getResources();
			float scale = res.getDimension(R.dimen.parametersMaxHeight);
			// Adding 0.5 before truncating rounds the pixel size to the nearest integer, for
			// example 300.6 becomes 301.
			int height = (int) (scale + 0.5f);
			ViewGroup.LayoutParams prmPV = scrollView.getLayoutParams();
			prmPV.height = height;
		}
		if (isFourItemLayout(params))
		{
			// for 4 items on a large screen, limit the parameters view height
			final Resources res = getContext().getResources();
			float scale = res.getDimension(R.dimen.parametersMaxHeight);
			int height = (int) (scale + 0.5f);
			ViewGroup.LayoutParams prmPV = parametersView.getLayoutParams();
			prmPV.height = height;
		}
		// This runs after the large-layout check, so with more than four items on a short screen,
		// this height replaces the one set there.
		if (isCompactLayout(params))
		{
			// on short screens with 3 or more items, show two and a half rows
			Resources res = getContext().getResources();
			float heightF = res.getDimension(R.dimen.parameterRowHeight);
			float heightH = res.getDimension(R.dimen.compactTopMargin);
			float heightE = res.getDimension(R.dimen.compactBottomMargin);
			// Two and a half rows plus both margins, rounded. For example, a 48 px row with 8 px
			// margins gives 48 * 2.5 + 16 + 0.5 = 136.5, truncated to 136.
			double height = heightF * 2.5 + heightH + heightE + 0.5;
			ScrollView scrollView = (ScrollView)findViewById(R.id.parametersScrollView);
			ViewGroup.LayoutParams prmPV = scrollView.getLayoutParams();
			prmPV.height = (int) height;
		}
		// get login button
		Button loginButton = (Button)findViewById(R.id.loginButton);
		loginButton.setText(LoginConfig.getLoginButtonTitle(configuration));
		Map<String, Object> loginSection = LoginConfig.getLoginButton(configuration);
		applyStyle(loginButton, loginSection);
		loginButton.setEnabled(true);
		final AuthenticationPanel self = this;
		loginButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// Values are read when the button is clicked, so they reflect whatever the
					// user has entered so far.
					Map<String, Object> parameters = getAuthenticationParameters();
					listener.onAuthenticate(self, parameters);
				}
			}
		});
		// get cancel button
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setText(LoginConfig.getCancelButtonTitle(configuration));
		Map<String, Object> cancelSection = LoginConfig.getCancelButton(configuration);
		applyStyle(cancelButton, cancelSection);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (listener != null)
					listener.onCancel2(self);
			}
		});
		// get footer textview
		TextView footerTextView = (TextView)findViewById(R.id.footerText);
		footerTextView.setText(LoginConfig.getFooterText(configuration));
		// get footer section
		Map<String, Object> footerSection = LoginConfig.getFooter(configuration);
		applyStyle(footerTextView, footerSection);
		// add forgot password link
		TextView forgetPassword = (TextView)findViewById(R.id.forgotPasswordText);
		Map<String, Object> forgetPasswordSection = LoginConfig.getForgetPasswordSection(configuration);
		// The link is set up only when the section differs from LoginConfig's empty map; otherwise
		// the view keeps its layout defaults.
		if (!forgetPasswordSection.equals(LoginConfig.getEmptyMap()))
		{
			applyStyle(forgetPassword, forgetPasswordSection);
			int forgetPasswordColor = LoginConfig.getForgetPasswordColor(configuration);
			forgetPassword.setLinkTextColor(forgetPasswordColor);
			forgetPassword.setText(Html.fromHtml(LoginConfig.getForgetPasswordText(configuration)));
			Linkify.addLinks(forgetPassword, Linkify.ALL);
			// Without a LinkMovementMethod, the spans added by fromHtml and Linkify would display
			// but not respond to taps.
			forgetPassword.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only a back key release that was not canceled is handled, so a single press cancels at
		// most once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
			// While a text field reports the keyboard as visible, the event falls through to super
			// so the keyboard can close first. A further back press then cancels.
			if (listener != null && !keyboardVisible) {
				listener.onCancel2(this);
				return true;
			}
		}

		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public Map<String, Object> getAuthenticationParameters()
	{
		 // parametersView is assigned in buildLayout, so this must not be called before show.
		 return parametersView.getAuthenticationParametersSelections();
	}

	public AuthenticationParametersView getParametersView()
	{
		return parametersView;
	}

	@Override
	public void setAuthenticationParameters(Map<String, Object> params)
	{
		// Only text and password rows receive values; dropdown rows are left as they are.
		parametersView.setAuthenticationParametersSelections(params);
	}
}
