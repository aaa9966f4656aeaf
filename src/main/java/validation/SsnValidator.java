/*
 * Needs at least nine digits, then either nine straight digits (fullDigit) or 3-2-4 groups split
 * by a space or hyphen, like "123-45-6789". Lookaheads reject first groups 000, 666 or 9xx, a
 * middle 00 and a final 0000.
 */
package validation;

import com.ralrerix.android.R;


import com.ralrerix.android.MstrApplication;

public class SsnValidator extends RegexValidator {

	public SsnValidator(boolean fullDigit) {
		super(
				fullDigit ? "^(?!(000|666|9))\\d{3}(?!00)\\d{2}(?!0000)\\d{4}$" : "^(?!(000|666|9))\\d{3}(\\s|-)(?!00)\\d{2}(\\s|-)(?!0000)\\d{4}$",
						MstrApplication.getInstance().getApplicationContext());
	}

	@Override
	public boolean isValid(String input) {
		String value = new String(input);
		if (value.replaceAll("[^\\d]+", "").length() < 9) {
			errorMessage = context.getString(R.string.ssn_too_few_digits);
			return false;
		}
		if (!super.isValid(input)) {
			errorMessage = context.getString(R.string.ssn_invalid);
			return false;
		}
		return true;
	}
}
