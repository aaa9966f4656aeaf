/*
 * Checks the character count of the text against optional inclusive minimum and maximum lengths,
 * where a null bound means no limit; the message is the formatted bound followed by a space and
 * the unit string.
 */
package validation;

import com.ralrerix.android.R;


import com.ralrerix.android.MstrApplication;

public class LengthValidator extends ChainedValidator {

	private Integer maxLength;

	private Integer minLength;

	public LengthValidator(Integer minLength, Integer maxLength) {
		super(MstrApplication.getInstance().getApplicationContext());
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	public LengthValidator(TextFieldValidator next, Integer minLength, Integer maxLength) {
		super(next, MstrApplication.getInstance().getApplicationContext());
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	@Override
	public boolean validate(String input) {

		// The input must not be null, since its length is read directly.
		Integer length = input.length();
		boolean valid = true;

		if (maxLength != null && length.compareTo(maxLength) > 0) {
			errorMessage = String.format(context.getString(R.string.length_above_maximum), String.valueOf(maxLength)) + " " + context.getString(R.string.length_unit);
			valid = false;
		}

		// This is checked after the maximum, so with a minimum of 5 and a maximum of 3, a
		// four-character text reports the minimum message.
		if (minLength != null && length.compareTo(minLength) < 0) {
			errorMessage = String.format(context.getString(R.string.length_below_minimum), String.valueOf(minLength)) + " " + context.getString(R.string.length_unit);
			valid = false;
		}

		return valid;
	}
}
