/*
 * Accepts text only when all of it matches the stored pattern; otherwise it sets a generic
 * message, which subclasses replace. state is left untouched.
 */
package validation;

import com.ralrerix.android.R;

import android.content.Context;


public class RegexValidator extends TextFieldValidator {

	private String pattern;

	public RegexValidator(String pattern, Context context) {
		super(context);
		this.pattern = pattern;
	}

	@Override
	public boolean isValid(String input) {
		boolean valid = true;
		if (!input.matches(pattern)) {
			errorMessage = context.getString(R.string.pattern_mismatch);
			valid = false;
		}

		return valid;
	}

}
