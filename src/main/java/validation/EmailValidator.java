/*
 * Checks an email address in three steps, each with its own message: an '@' must exist, a '.' must
 * follow it, then the whole text must match the address pattern.
 */
package validation;

import com.ralrerix.android.R;


import com.ralrerix.android.MstrApplication;

public class EmailValidator extends RegexValidator {

	public EmailValidator() {
		super("^([a-zA-Z0-9\\_\\.\\-])+@(([a-zA-Z0-9\\-])+[\\.])+([a-zA-Z0-9]{2,4})+$", MstrApplication.getInstance().getApplicationContext());
	}

	@Override
	public boolean isValid(String input) {

		int atIndex = input.indexOf("@");
		if (atIndex == -1) {
			errorMessage = context.getString(R.string.email_missing_at);
			return false;
		}

		// The search starts at the '@', so "a.b@host" fails here.
		int dotIndex = input.substring(atIndex).indexOf(".");
		if (dotIndex == -1) {
			errorMessage = context.getString(R.string.email_missing_dot);
			return false;
		}

		if (!super.isValid(input)) {
			errorMessage = context.getString(R.string.email_invalid);
			return false;
		}
		return true;
	}

}
