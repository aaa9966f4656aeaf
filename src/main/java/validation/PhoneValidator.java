/*
 * Requires at least ten digits anywhere in the text, as in "(555) 123-4567". It then applies a
 * pattern that allows only digits, spaces, hyphens, parentheses, dots and plus signs, with no
 * leading hyphen.
 */
package validation;

import com.ralrerix.android.R;


import com.ralrerix.android.MstrApplication;

public class PhoneValidator extends RegexValidator {

	public PhoneValidator() {
		super("^(?!-)[ \\d\\-\\(\\)\\.\\+]+$", MstrApplication.getInstance().getApplicationContext());
	}


	@Override
	public boolean isValid(String input) {

		String value = new String(input);
		if (value.replaceAll("[^\\d]+", "").length() < 10) {
			errorMessage = context.getString(R.string.phone_too_few_digits);
			return false;
		}
		if (!super.isValid(input)) {
			errorMessage = context.getString(R.string.phone_invalid);
			return false;
		}

		return true;
	}

}
