/*
 * Accepts five digits, optionally followed by four more joined by a hyphen, a space or nothing,
 * such as "12345-6789"; failures get the zip code message.
 */
package validation;

import com.ralrerix.android.R;


import com.ralrerix.android.MstrApplication;

public class ZipCodeValidator extends RegexValidator {

	public ZipCodeValidator() {
		super("^\\d{5}([- ]?\\d{4})?$", MstrApplication.getInstance().getApplicationContext());
	}

	@Override
	public boolean isValid(String input) {
		if (!super.isValid(input)) {
			errorMessage = context.getString(R.string.zip_code_invalid);
			return false;
		}
		return true;
	}
}
