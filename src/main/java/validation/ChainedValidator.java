/*
 * Runs a subclass's own validate check and, only when it passes and a next validator is set,
 * returns that validator's result and message; state records which stage produced the outcome.
 */
package validation;

import android.content.Context;

public abstract class ChainedValidator extends TextFieldValidator {
	protected TextFieldValidator next;

	public ChainedValidator(TextFieldValidator next, Context context) {
		super(context);
		this.next = next;
	}

	public ChainedValidator(Context context) {
		super(context);
	}

	@Override
	public boolean isValid(String input) {
		boolean valid = this.validate(input);
		this.state = 0;
		if (valid && next != null) {
			valid = next.isValid(input);
			this.errorMessage = next.errorMessage;
			this.state = 1;
		}
		return valid;
	}

	public abstract boolean validate(String input);
}
