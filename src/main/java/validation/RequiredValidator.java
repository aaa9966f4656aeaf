/*
 * Fails null or whitespace-only text when the field is required, and records emptiness in the
 * shared empty flag.
 */
package validation;

import com.ralrerix.android.R;

import android.content.Context;
import android.util.Log;


import com.ralrerix.android.MstrApplication;

public class RequiredValidator extends ChainedValidator {
	private boolean required;

	public RequiredValidator(boolean required, Context context) {
		super(context);
		this.required = required;
	}

	public RequiredValidator(TextFieldValidator next, boolean required) {
		super(next, MstrApplication.getInstance().getApplicationContext());
		this.required = required;
	}

	@Override
	public boolean validate(String input) {
		Log.d("TextRequiredValidator", "required" + required);
		empty = (input == null || input.trim().length() == 0) ? true : false;
		// When the field is not required, blank text passes, so ChainedValidator still hands it to
		// the next validator, which then decides on the blank text.
		if (required && empty) {
			errorMessage = context.getString(R.string.value_required);
			return false;
		}
		return true;
	}

}
