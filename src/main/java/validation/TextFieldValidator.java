/*
 * Base class for validators attached as a TextWatcher: after each edit it runs isValid on the new
 * text and reports the outcome through a ValidationListener when one is set, or else through the
 * TextView's error.
 */
package validation;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class TextFieldValidator implements TextWatcher{
	protected String errorMessage;
	protected boolean empty;
	protected ValidationListener listener;
	protected TextView textView;
	protected Context context;
	protected int state = -1;  //-1: not set, 0: result of the own check, 1: result of the chained validator

	public TextFieldValidator(Context context) {
		this.context = context;
	}

	public abstract boolean isValid(String input);

	public void clearError() {
		if (listener != null) {
			listener.onValidationCleared();
		} else {
			// The view is touched only when it currently shows an error.
			if (textView != null && textView.getError() != null) {
				textView.setError(null);
			}
		}
	}


	@Override
	public void afterTextChanged(Editable editable) {
		// state is reset before validating so a stale value is not reused. Only a failure left
		// with state 0, from the ChainedValidator's own check, is shown; failures from a next
		// validator, or from classes that never set state, are cleared.
		state = -1;
		String val = editable.toString();
		empty = (val == null || val.trim().length() == 0) ? true : false;
		boolean valid = isValid(val);
		if (!valid) {
			if (state == 0)
				showError();
			else
				clearError();
		} else {
			clearError();
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void setContext(Context context) {
		this.context = context;
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void showError() {
		if(errorMessage != null) {
			if (listener != null) {
				listener.onValidationFailed(errorMessage);
			} else {
				if (textView != null)
					textView.setError(errorMessage);
			}
		}
	}

	public void setListener(ValidationListener listener) {
		this.listener = listener;
	}

}
