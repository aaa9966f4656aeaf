/*
 * Base for a single-field text editor that reads, validates and stores its value through a
 * TextInputDelegate, while subclasses supply the EditText and its padding. A TextFieldValidator is
 * attached as the editor's text watcher and reports back through onValidationCleared and
 * onValidationFailed. Those callbacks toggle a red-tinted background, an error icon and an error
 * message panel. In raw mode the unformatted value lives in pendingValue and is shown while
 * focused, with the formatted label shown otherwise. The ready flag swallows one validator
 * callback after construction or programmatic text changes, and boundsRect must be set by the
 * subclass's measure pass before popup error messages are laid out.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.DocumentLayoutController;
import com.ralrerix.android.ui.controller.PanelStackViewerController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.BaseElement;
import com.ralrerix.android.ui.view.PanelViewer;
import app.editor.BaseInputControl;
import app.editor.InputUtils;
import com.ralrerix.android.R;
import app.data.DateParser;
import validation.TextFieldValidator;
import validation.ValidationListener;

public abstract class AbstractTextInputView extends BaseTransactionView implements ValidationListener {
	
	/**
	 * Last raw value in raw mode; it takes precedence over the delegate's raw value when restoring
	 * or committing an unfocused editor.
	 */
	protected String pendingValue;
	/**
	 * Set by the subclass, from whether the delegate is numeric, and decides whether formatted and
	 * raw text are swapped on focus.
	 */
	protected boolean rawMode;
	protected BaseInputControl editableController;
	protected LinearLayout errorMessageView;
	protected Drawable originalBackground;
	/**
	 * While false, the next validator callback is ignored and only flips this back to true, so the
	 * initial check and text set by setTextWithoutCallback show no error.
	 */
	protected boolean ready;
	/**
	 * Content area inside the horizontal and vertical padding, filled in by the subclass's
	 * onMeasure; the error popup is measured to its width.
	 */
	protected Rect boundsRect;
	protected Drawable errorBackground;
	protected int horizontalPadding;
	protected int verticalPadding;
	/**
	 * In compact mode the error message is a popup attached through the document layout, otherwise
	 * it is a child view placed below the editor.
	 */
	protected boolean compactMode;
	protected final float paddingTopDp = 2.3f;
	protected final float paddingBottomDp = 3.3f;
	
	public AbstractTextInputView(Context context) {
		super(context);
	}
	
	/**
	 * Only text that parses as a double is reformatted, using the delegate's format string and
	 * data type; anything else, or an absent or empty format, comes back unchanged.
	 */
	private String formatValue(String value) {
		String format = getDelegate().getFormatString();
		if (format != null && !format.isEmpty()) {
			try {
				double numeric = Double.parseDouble(value);
				value = InputUtils.formatNumber(numeric, getDelegate().getDataType(), format);
			} catch (NumberFormatException ignored) {}
		}
		return value;
	}
	
	public abstract void applyPadding();
	
	/**
	 * Setting a background replaces the view's padding with the drawable's own, so applyPadding is
	 * called at the end to restore the editor's padding.
	 */
	private void setErrorState(boolean boolErrors) {
		EditText tv = getTextEditor();
		if (boolErrors) {
			Drawable errorIcon = getResources().getDrawable(R.drawable.errorIcon);
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, errorIcon, null);
			tv.setCompoundDrawablePadding(10);
			// The red copy is built once from the first background seen, which is also kept as
			// originalBackground so clearing the error can put it back.
			if (errorBackground == null) {
				originalBackground = tv.getBackground();
				errorBackground = originalBackground.mutate().getConstantState().newDrawable();
				errorBackground.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			}
			tv.setBackgroundDrawable(errorBackground);
		}
		else {
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			tv.setBackgroundDrawable(originalBackground);
		}
		applyPadding();
	}
	
	public abstract EditText getTextEditor();
	
	/**
	 * The panel is inflated lazily on the first failure and reused afterwards.
	 */
	private void showErrorMessage(String message) {
		if (errorMessageView == null) {
			errorMessageView = (LinearLayout) LayoutInflater.from(getContext())
					.inflate(R.layout.errorMessagePanel, null);
		}
		
		if (compactMode) {
			setupErrorMessage(message);
		}
		else {
			// The panel is added as a child only once; later failures just replace its text.
			if (errorMessageView.getParent() == null) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				//place the error message below the child views, skipping the indicator views
				View target = null;
				// Each non-indicator child is given id 1 and the BELOW rule is pointed at that id,
				// so the panel sits under the content rather than under an indicator.
				int count = getChildCount();
				for (int i = 0; i < count; i++) {
					View child = getChildAt(i);
					if (child instanceof CircleIndicator) {
						continue;
					}
					target = child;
					target.setId(1);
					lp.addRule(RelativeLayout.BELOW, target.getId());
				}
				
				addView(errorMessageView,lp);
			}
			TextView tv = (TextView) errorMessageView.findViewById(R.id.errorMessage);
			tv.setText(message);
		}
		// The message is visible only while the editor has focus; onFocusChange shows it again
		// when focus returns to a field that still has the error background.
		setErrorMessageVisibility(getTextEditor().isFocused());
	}
	
	/**
	 * Needs boundsRect from a completed measure pass. The popup is attached only when the
	 * grandparent is a PanelViewer with a document layout, using FrameLayout parameters when the
	 * root controller is an embedded panel stack, and it is anchored to this view's parent.
	 */
	private void layoutErrorMessage()
	{
		int w = MeasureSpec.makeMeasureSpec( boundsRect.width(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED);
		errorMessageView.measure(w, h);
		
		ViewGroup.MarginLayoutParams lp = new RelativeLayout.LayoutParams(errorMessageView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		View target = (View) getParent();
		ViewGroup parentView = (ViewGroup) target.getParent();//panelviewer
		boolean embeddedMode = false;
		if(parentView instanceof PanelViewer) {
			PanelViewer pv = (PanelViewer) parentView;
			BaseElement pvc = pv.getPanelViewerController();
			DocumentLayoutController docLayout = pvc.getState();
			
			ViewController vc = pvc.getRootNode();
			if(vc != null && vc instanceof PanelStackViewerController)
			{
				PanelStackViewerController psvc = (PanelStackViewerController) vc;
				if(psvc.isEmbedded())
				{
					lp = new FrameLayout.LayoutParams(errorMessageView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
					embeddedMode = true;
				}
			}

			if (docLayout != null) {
				docLayout.attachPopupView(errorMessageView, lp, target, embeddedMode);
			}
			
		}
	}
	
	private void setupErrorMessage(String message) {
		TextView tv = (TextView) errorMessageView.findViewById(R.id.errorMessage);
		tv.setText(message);
		layoutErrorMessage();
	}

	@Override
	public void onValidationCleared() {
		// Nothing is hidden if the panel was never created, since no error can be showing then.
		if (!ready) {
			ready = true;
			return;
		}
		if (errorMessageView != null) {
			setErrorMessageVisibility(false);
			setErrorState(false);
		}
	}

	@Override
	public void onValidationFailed(String message) {
		if (!ready) {
			ready = true;
			return;
		}
		
		showErrorMessage(message);
		setErrorState(true);
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getTextEditor().getWindowToken(), 0);
	}

	public boolean commit() {
		return commitValue(true);
	}

	/**
	 * In raw mode an unfocused editor displays the formatted label, so the value comes from
	 * pendingValue or the delegate's raw value rather than from the editor. Blank input becomes an
	 * empty string before validation, and a failure shows the validator's error and saves nothing.
	 */
	public boolean commitValue(boolean hideKeyboard) {
		if (hideKeyboard) {
			hideKeyboard();
		}
		EditText editText = getTextEditor();
		TextFieldValidator validator = getDelegate().getInputType();
		String value;
		if (rawMode) {
			if (editText.hasFocus()) {
				value = editText.getText().toString();
			} else {
				value = (pendingValue != null ? pendingValue : getDelegate().getRawValue());
			}
		} else {
			value = editText.getText().toString();
		}
		
		//blank input is committed as an empty string
		String newValue = normalizeValue(value);

		if (validator != null) {
			if (!validator.isValid(newValue)) {
				validator.showError();
				return false;
			}
		}
		saveValue(newValue);
		hideKeyboard();
		return true;
	}

	protected void moveCursorToStart() {
		// Posted so the selection is applied after any pending text change or layout has run.
		getTextEditor().post(new Runnable() {
			@Override
			public void run() {
				getTextEditor().setSelection(0);
			}
		});
	}

	protected void moveCursorToEnd() {
		getTextEditor().post(new Runnable() {
			@Override
			public void run() {
				getTextEditor().setSelection(getTextEditor().getEditableText().length());
			}
		});
	}

	/**
	 * In raw mode the raw value is stored as both value and display text. An unfocused editor is
	 * then refreshed with the formatted text without triggering a validation pass.
	 */
	protected void saveValue(String newValue) {
		// update the value in our delegate
		if (rawMode) {
			pendingValue = newValue;
			getDelegate().setText(pendingValue, pendingValue);
			if (!getTextEditor().hasFocus()) {
				String value = pendingValue;
				value = formatValue(value);
				EditText editText = getTextEditor();
				setTextWithoutCallback(editText, value);
			}
		} else {
			// parse the date value to get a date-formatted string
            String formattedValue = newValue;
			if (getDelegate() != null) {
                int dataType = getDelegate().getDataType();
				// Only data types 14, 15 and 16 go through DateParser, and the second argument is
				// true only for type 14; other types keep the raw text as display text.
				if (dataType == 15 || dataType == 14 || dataType == 16) {
					
					DateParser dateParser = DateParser.getInstance();
					dateParser.setContext(MstrApplication.getInstance().getAppContext());

					formattedValue = dateParser.formatDate(newValue, dataType == 14);
				}
			}

			// let the delegate store the original value, plus the display format
			getDelegate().setText(newValue, formattedValue);
		}
	}
	
	/**
	 * Turns blank input (empty or whitespace only) into an empty string.
	 * 
	 * @param value the value to be saved.
	 * @return an empty string for blank input, otherwise the value unchanged (including {@code null})
	 */
	protected String normalizeValue(String value) {
		
		if (value != null && value.trim().length() == 0) {
			value = "";
		}
		 
		return value;
	}
	
	/**
	 * The factor is relative to the current size, so 1.0 is skipped as a no-op and negative
	 * factors are ignored. The line count is recomputed from the layout height; for example, a
	 * height of 100 px with 10 px padding on top and bottom and a 30 px line height gives 80 / 30
	 * = 2 lines, with the spare 20 px spread as 10 px of extra spacing per line. At least one line
	 * is always allowed.
	 */
	protected void scaleTextView(TextView tv, float scale) {
		if (scale == 1.0f || scale < 0.0f) {
			return;
		}
		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
		tv.setPadding(
				Math.round(tv.getPaddingLeft() * scale),
				Math.round(tv.getPaddingTop() * scale),
				Math.round(tv.getPaddingRight() * scale),
				Math.round(tv.getPaddingBottom() * scale));


		int maxHeight = tv.getLayoutParams().height - tv.getPaddingTop() - tv.getPaddingBottom();
		int lineHeight = tv.getLineHeight();
		int macLines = maxHeight / lineHeight;
		macLines = macLines == 0 ? 1 : macLines;

		tv.setMaxLines(macLines);
		if(macLines > 1) {
			tv.setLineSpacing(((float)maxHeight - (lineHeight * macLines))/macLines, 1.0f);
		}
	}
	
	/**
	 * The validator reacts to setText, so ready is lowered to swallow that callback instead of
	 * reporting an error for text the user did not type.
	 */
	protected void setTextWithoutCallback(final EditText editText, String value) {
		ready = false;
		editText.setText(value);
		ready = true;
	}
	
	protected void attachValidator()
	{
		// The validator both watches the editor's text and reports results back to this view.
		TextFieldValidator validator = getDelegate().getInputType();
		if (validator != null) {
			getTextEditor().addTextChangedListener(validator);
			validator.setListener(this);
		}
	}

	public BaseInputControl getEditableController() {
		return editableController;
	}
	
	/**
	 * Posted so that, when focus is gained, the raw value replaces the formatted label after the
	 * focus change has been processed.
	 */
	protected void restoreText() {
		getTextEditor().post(new Runnable() {
			@Override
			public void run() {
				EditText editText = getTextEditor();
				String value = pendingValue != null ? pendingValue : getDelegate().getRawValue();
				setTextWithoutCallback(editText, value);
			}
		});
	}

	public void setEditableController(BaseInputControl editableController) {
		this.editableController = editableController;
	}
	
	/**
	 * Expects errorMessageView to exist already. In compact mode the popup is brought forward and
	 * repositioned each time it is shown; otherwise the parent is raised so the panel below the
	 * editor is not covered by sibling views.
	 */
	protected void setErrorMessageVisibility(boolean visible)
	{
		if(visible) {
			errorMessageView.setVisibility(View.VISIBLE);
			if(compactMode) {
				errorMessageView.bringToFront();
				layoutErrorMessage();
			} else {
				((View)getParent()).bringToFront();
			}
		}else{
			errorMessageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Callers rely on the delegate set on this view being a TextInputDelegate, or the cast fails.
	 */
	@Override
	public TextInputDelegate getDelegate()
	{
		return (TextInputDelegate) super.getDelegate();
	}
	
	
	
}
