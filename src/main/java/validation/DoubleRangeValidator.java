/*
 * Parses the text as a double and checks it against optional inclusive bounds, where a null bound
 * means no limit; failures set a message naming the value and the bound.
 */
package validation;

import com.ralrerix.android.R;


import com.ralrerix.android.MstrApplication;

import java.text.DecimalFormat;

public class DoubleRangeValidator extends ChainedValidator {
	private Double max, min;

	public DoubleRangeValidator(Double min, Double max) {
		super(MstrApplication.getInstance().getApplicationContext());
		this.min = min;
		this.max = max;

	}

	public DoubleRangeValidator(TextFieldValidator next, Double min, Double max) {
		super(next, MstrApplication.getInstance().getApplicationContext());
		this.min = min;
		this.max = max;
	}

	/**
	 * The pattern is "0." plus one '#' for each digit String.valueOf shows after the point, which
	 * drops a trailing zero: 3.0 gives "0.#" and prints "3", and 2.25 gives "0.##" and prints
	 * "2.25".
	 */
	private String formatDouble(double value) {
		String v = String.valueOf(value);
		int digits = v.length() - v.indexOf(".") - 1;
		StringBuilder format = new StringBuilder("0.");
		for (int i = 0; i < digits; i++) {
			format.append("#");
		}
		DecimalFormat decimalFormat = new DecimalFormat(format.toString());
		return decimalFormat.format(value);
	}

	@Override
	public boolean validate(String input) {
		boolean valid = true;
		try {
			double d = Double.parseDouble(input);
			Double value = d;
			if (max != null && value.compareTo(max) > 0) {
				errorMessage = String.format(context.getString(R.string.value_above_maximum), formatDouble(d), formatDouble(max));
				valid = false;
			}
			if (min != null && value.compareTo(min) < 0) {
				// The minimum is tested after the maximum, so if both fail the below-minimum
				// message is kept.
				errorMessage = String.format(context.getString(R.string.value_below_minimum), formatDouble(d), formatDouble(min));
				valid = false;
			}
		} catch (NumberFormatException e) {
			errorMessage = context.getString(R.string.value_not_a_number);
			valid = false;
		}

		return valid;
	}
}
