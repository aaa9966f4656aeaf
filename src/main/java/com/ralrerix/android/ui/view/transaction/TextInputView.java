/*
 * Concrete editor that builds one EditText child, styles it from the delegate and saves its value
 * on Done, Next, Previous or focus loss, validating first. An editable delegate selects compact
 * mode, with no padding, Next and Previous navigation and a popup error message. Otherwise the
 * view uses 15 dp by 5 dp padding and places the error panel under the editor, growing its
 * measured height to fit. onMeasure fills boundsRect, which later measurement, layout and the
 * error popup depend on.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.DataInputController;
import app.editor.InputFieldDelegate;
import app.editor.InputHost;
import app.data.StyleUtils;
import validation.TextFieldValidator;
import validation.ValidationListener;

public class TextInputView extends AbstractTextInputView implements ValidationListener, TextView.OnEditorActionListener, View.OnFocusChangeListener
{
	private EditText editText;
	private Context context;

	/**
	 * The delegate is set first because every later step reads it, and the padding is computed
	 * before initViews so the first style pass can use verticalPadding.
	 */
	public TextInputView(Context context, TextInputDelegate delegate)
	{
		super(context);	
		this.context = context;
		setDelegate(delegate);
		compactMode = delegate.isEditable();
		if(!compactMode){
			horizontalPadding = StyleUtils.dpToPixelsRounded(15, getContext());
			verticalPadding = StyleUtils.dpToPixelsRounded(5, getContext());
		}else{
			horizontalPadding = 0;
			verticalPadding = 0;
		}
		initViews();
	}

	/**
	 * Sets the text editor's font, alignment and padding, and limits the number of lines to the available height.
	 * Only applies when the host is a {@link DataInputController}.
	 */
	private void configureEditorStyle()
	{
		// Only a DataInputController host supplies the container and model that the font styling
		// needs.
		InputHost host = getDelegate().getStyle();
		if (!(host instanceof DataInputController)) {
			return;
		}
		
		DataInputController inputHost = (DataInputController) host;
		StyleUtils.applyFont(inputHost.getContainer(), inputHost.getModel(), editText, 0);
		
		//set the alignment
		int alignment	 = getDelegate().getHorizontalAlignment();
 			
		// Alignment 1 centers the text, 2 right-aligns it, and any other value left-aligns it, all
		// vertically centered except the centered case, which uses CENTER.
		switch(alignment)
		{
			case 1: editText.setGravity(Gravity.CENTER); break;	
			case 2: { editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); } break;
			default: editText.setGravity(Gravity.LEFT |  Gravity.CENTER_VERTICAL);
		}
		//set the padding 
		int top = StyleUtils.dpToPixelsRounded(paddingTopDp, getContext());
		int bottom = StyleUtils.dpToPixelsRounded(paddingBottomDp, getContext());
		editText.setPadding(editText.getPaddingLeft(), top, editText.getPaddingRight(), bottom);
		
		editText.setHorizontallyScrolling(false);
		
		//max text lines
		int maxHeight = (getDelegate().getBounds().height() - top - bottom - verticalPadding * 2);
		int lineHeight = editText.getLineHeight();
		int macLines = maxHeight/lineHeight;
		macLines = macLines == 0 ? 1 : macLines;
		
		editText.setMaxLines(macLines);
		if(macLines>1) {
			editText.setLineSpacing(((float)maxHeight - (lineHeight * macLines))/macLines, 1.0f);
		}
		
	}
	
	/**
	 * Raw mode gets a numeric or phone keypad and other modes get plain text without suggestions;
	 * when the delegate reports multiline, the password variation is used in either mode.
	 */
	private void updateInputType() {
		if (rawMode) {
			if (getDelegate().isMultiline()) {
				editText.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			}
			else {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
		}
		else {
			if(getDelegate().isMultiline()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_VARIATION_PASSWORD |
						InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
		}
	}
	
	@Override
	public void initViews() 
	{
		// Runs again on refresh, but the editor, its listeners and the validator are created and
		// attached only the first time, so rawMode is fixed then.
		boolean createFromScratch = editText == null;
		
		if (createFromScratch)
		{
			rawMode = getDelegate().isNumeric();
			
			editText = new EditText(getContext());
			editText.setHint(getDelegate().getPlaceholder());
			editText.setHintTextColor(Color.argb(76,0, 0, 0));
			updateInputType();
			configureEditorStyle();
			
			if(compactMode){
				editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NAVIGATE_NEXT
						| EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS | EditorInfo.IME_ACTION_DONE);
			}
			else{
				editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			}
			
			editText.setOnEditorActionListener(this);
			editText.setOnFocusChangeListener(this);

			// attach validator (if any)
			attachValidator();
		}
		
		String value;
 
		if (rawMode) {
			// A focused raw editor shows the raw value and an unfocused one the formatted label,
			// and pendingValue is reset to the delegate's raw value on every refresh.
			value = editText.isFocused() ? getDelegate().getRawValue() : getDelegate().getLabel();
			// save pending value
			pendingValue = getDelegate().getRawValue();
		}
		else {
			value = getDelegate().getLabel();
		}

		setTextWithoutCallback(editText, value);

		// make sure there's no lingering error state
		onValidationCleared();
		
		hideKeyboard();
		
		if (createFromScratch)
		{
			// The editor is added only after its text is set, and only once.
			this.addView(editText);
		}
	}

	@Override
	public void onScaleChanged(float oldScale, float newScale) 
	{
		// Sizes already include the old scale, so the ratio is applied: going from 1.5 to 0.75
		// scales by 0.5. An old scale of zero is skipped to avoid dividing by it.
		if (oldScale != 0.0f) {
			scaleTextView(editText, newScale / oldScale);
		}
	}
	
	@Override
	public void applyPadding() {
		int top 	= StyleUtils.dpToPixelsRounded(paddingTopDp, getContext());
		int bottom 	= StyleUtils.dpToPixelsRounded(paddingBottomDp, getContext());
		editText.setPadding(editText.getPaddingLeft(), top, editText.getPaddingRight(), bottom);
	}

	@Override
	public EditText getTextEditor() {
		return editText;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) 
	{
		// Invalid text consumes the action, so focus stays on the field and the value is not
		// saved.
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS
				|| actionId == EditorInfo.IME_ACTION_DONE)
		{

			// get the current data requirements
			TextFieldValidator validator =  getDelegate().getInputType();
			
			if (validator != null) {
				validator.setContext(context);
			}
			
			// check for a match
			String value = v.getText().toString();
			if (validator != null && !validator.isValid(value))
			{
				validator.showError();
				return true;
			}
 
			if (actionId == EditorInfo.IME_ACTION_DONE) 
			{
				// hide the keyboard
				hideKeyboard();
				// save the value, then tell the host we're done
				saveValue(value);
				
				// In non-compact mode the host is told to clean up, which ends editing.
				if(!compactMode){
					((InputFieldDelegate) getDelegate().getStyle()).cleanup(true);
				}
				return true;
			}
			else
			{
				// only send change if we're in embedded mode
				if(compactMode){
					saveValue(value);		
				}
				// Returning false lets the editor perform its default focus move to the next or
				// previous field.
				return false;
			}
			
		}
		
		return false;
	}
	
	@Override
	public void onFocusChange (View v, boolean hasFocus) 
	{	
		EditText editText = getTextEditor();
		
		// On gaining focus, raw mode swaps in the raw value. A field still showing the error
		// background has its message shown again.
		if (hasFocus) {
			if (rawMode) 
				restoreText();
			
            if (errorBackground == editText.getBackground()) 
            	setErrorMessageVisibility(true);
            
			moveCursorToEnd();	
		}
		else {
			// get the current data requirements
			TextFieldValidator validator =  getDelegate().getInputType();
			// check for a match
			String value = editText.getText().toString();
			// When validation fails in raw mode, the rejected text is kept in pendingValue so that
			// refocusing restores what the user typed rather than the last saved value.
			if (validator != null && !validator.isValid(value)) {
				if (rawMode) {
					pendingValue = value;
				}
				validator.showError();
			}
			else
				saveValue(value);
			moveCursorToStart();
		}
	}	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Unfocused text is kept scrolled to its start.
        if(!editText.isFocused())
            moveCursorToStart();
		int top = 0;
		// The editor is offset by the padding; when the inline error panel is visible, it is
		// placed directly below the editor at the same left offset.
		if(!compactMode && errorMessageView != null
				&& errorMessageView.getVisibility() != View.GONE) {
			editText.layout(horizontalPadding, top + verticalPadding, horizontalPadding + editText.getMeasuredWidth(), top + verticalPadding + editText.getMeasuredHeight());
			errorMessageView.layout(horizontalPadding, top + verticalPadding + editText.getMeasuredHeight(), horizontalPadding + errorMessageView.getMeasuredWidth(), top + verticalPadding + editText.getMeasuredHeight() + errorMessageView.getMeasuredHeight());
		}
		else{
			editText.layout(horizontalPadding, top + verticalPadding, horizontalPadding + editText.getMeasuredWidth(), top + verticalPadding + editText.getMeasuredHeight());
		}
		// When set, the indicator covers the whole view.
		if (indicator != null)
		{
			indicator.layout(0, 0, r - l, b - t);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// The height always comes from the delegate's bounds, and the measured width is written
		// back into that same Rect.
		Rect bounds = getDelegate().getBounds();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = bounds.height();
		
		bounds.right = width;
		bounds.bottom = height;
		
		setMeasuredDimension(width, height);

		configureEditorStyle();
		
		// boundsRect is the content area inside the padding, created once and then updated only
		// when the size changes; for a width of 300, a height of 60 and padding of 30 by 10, it is
		// 240 by 40.
		if (boundsRect == null) {
			boundsRect = new Rect(0, 0, width - horizontalPadding * 2, height - verticalPadding * 2);
		} else if(bounds.width()-horizontalPadding*2 != boundsRect.width()
				|| bounds.height()-verticalPadding*2 != boundsRect.height()) {
			boundsRect.right = bounds.width()-horizontalPadding*2;
			boundsRect.bottom = bounds.height()-verticalPadding*2;
		}

		int w = MeasureSpec.makeMeasureSpec(boundsRect.width(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(boundsRect.height(), MeasureSpec.EXACTLY);
		
		editText.measure(w, h);

		// A visible inline error panel is measured to the content width, and the view's height
		// becomes the editor's height plus the panel's height, which may differ from the
		// delegate's bounds.
		if(!compactMode && errorMessageView != null
				&& errorMessageView.getVisibility() != View.GONE) {
			w=MeasureSpec.makeMeasureSpec( boundsRect.width(), MeasureSpec.EXACTLY);
			h=MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED);
			
			errorMessageView.measure(w, h);

			setMeasuredDimension(width, editText.getMeasuredHeight() + errorMessageView.getMeasuredHeight());
		}
		
		if (indicator != null)
		{
			int indEditWidth = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
			int indEditHeight = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
			indicator.measure(indEditWidth, indEditHeight);
		}
	}
}
