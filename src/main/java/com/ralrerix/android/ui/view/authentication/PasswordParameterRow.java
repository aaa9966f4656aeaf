/*
 * A text row whose field hides its input. After the parent builds the field, populate switches it
 * to password input and then sets a sans-serif typeface. Setting a password input type makes
 * TextView switch to a monospace face, so the typeface is applied afterwards.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;

import java.util.Map;

public class PasswordParameterRow extends TextParameterRow
{

	public PasswordParameterRow(Context context)
	{
		super(context);
	}

	@Override
	public void populate(Map properties)
	{
		super.populate(properties);

		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
	}
}
