/*
 * A vertical row holding one BackAwareEditText whose key, hint and starting text come from a
 * parameter map. populate builds the field once and connects back presses, focus changes and the
 * Done action to an optional KeyboardStatusListener. The keyboard is reported as shown when the
 * field gains focus, and hidden on back, Done or loss of focus. The value read back is the field's
 * current text.
 */
package com.ralrerix.android.ui.view.authentication;

import com.ralrerix.android.R;


import com.ralrerix.android.infrastructure.LoginConfig;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Map;

public class TextParameterRow extends AuthenticationParameterRow
{
	protected BackAwareEditText editText;
	protected KeyboardStatusListener keyboardListener;

	public TextParameterRow(Context context)
	{
		super(context);
	}

	@Override
	public void populate(Map properties)
	{
		// populate runs only once; later calls return early and keep the first key and field.
		if (this.editText != null)
			return;

		String id = LoginConfig.getKey(properties);
		String label = LoginConfig.getLabel(properties);
		LoginConfig.getPlaceholderText(properties);
		String description = LoginConfig.getDefaultValue(properties);

		setOrientation(VERTICAL);
		this.key = id;

		// add edit view
		editText = (BackAwareEditText)View.inflate(getContext(), R.layout.parameterEditText, null);
		// The label becomes the hint, so this class never creates a separate label view and label
		// stays null.
		editText.setHint(label);
		// This must come after editText is assigned, because setDescription writes into it.
		setDescription(description);

		LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// A span of 2 lets the field stretch across two table columns.
		param.span = 2;
		addView(editText, param);

		editText.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
			@Override
			public void onBackPressed(BackAwareEditText editText) {
				if (keyboardListener != null) {
					keyboardListener.onStatusChanged(editText, false);
				}
				// Clearing focus triggers the focus listener below if the field had focus, so the
				// listener can receive a second hidden report.
				TextParameterRow.this.editText.clearFocus();
			}
		});


		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (keyboardListener != null){
					if (hasFocus) {
						keyboardListener.onStatusChanged(v, true);
					} else {
						keyboardListener.onStatusChanged(v, false);
					}
				}
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (keyboardListener != null){
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						keyboardListener.onStatusChanged(v, false);
					}
				}
				// Returning false leaves the Done action to its default handling.
				return false;
			}
		});
	}

	public BackAwareEditText getEditView() {
		return this.editText;
	}

	@Override
	public String getValue()
	{
		// populate must have run first, because editText is created there.
		return editText.getText().toString();
	}

	public void setDescription(String description)
	{
		// A null or blank description leaves the existing text, so this cannot clear a field.
		if (description != null && description.trim().length() != 0)
			editText.setText(description);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// label is null for rows built by this class, hence the check.
		if (label != null)
			label.setEnabled(enabled);
		editText.setEnabled(enabled);
	}

	public void setOnKeyboardStatusListener(KeyboardStatusListener listener){
		// Only one listener is kept; each call replaces the previous one.
		keyboardListener = listener;
	}

	public static interface KeyboardStatusListener {
		void onStatusChanged(View v, boolean isVisible);
	}
}
