/*
 * Shows one value from a TextInputDelegate in a single EditText, lets the user edit it, and hands
 * the result back to the base class for saving. The constructor picks the padding from the
 * delegate and its host style, then initViews builds the editor on the first call and only reloads
 * its text on later calls. Focus changes drive the edit cycle: gaining focus shows the raw value
 * for numeric fields and registers with the delegate's commander when multiLine is set, and losing
 * focus validates the text and then either saves it or shows an error. Each measure pass reads the
 * delegate's bounds and reapplies the host style before sizing the editor, the optional bottom
 * view and the content view, which onLayout then places.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.editor.InputHost;
import app.data.StyleUtils;
import validation.TextFieldValidator;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DataInputController;

/**
 * Listens to its own editor's IME actions and focus changes, and to the Commander's completion
 * signal while registered with it.
 */
public class TransactionTextField extends AbstractTextInputView implements TextView.OnEditorActionListener,
        View.OnFocusChangeListener, Commander.CompletionListener {

    private EditText editor;
    private boolean multiLine;
    /**
     * Editor area inside the padding; created on the first measure pass and resized only when the
     * bounds minus padding change.
     */
    private Rect editorBounds;
    private View bottomView;
    private View contentView;

    public TransactionTextField(Context context, TextInputDelegate delegate) {
        super(context);

        setDelegate(delegate);

        // multiLine comes from the delegate's isEditable and decides the padding, whether
        // configureEditor runs at creation, the IME navigation flags, commander registration and
        // saving on an editor action.
        multiLine = delegate.isEditable();
        if (!multiLine) {
            // At a density of 2, for example, this gives 30px of horizontal and 10px of vertical
            // inset around the editor.
            horizontalPadding = StyleUtils.dpToPixelsRounded(15, getContext());
            verticalPadding = StyleUtils.dpToPixelsRounded(5, getContext());
        } else {
            InputHost host = getDelegate().getStyle();

            // Only a DataInputController host that has a border gets a 10dp inset; every other
            // multiLine case lets the editor fill the view edge to edge.
            if (host instanceof DataInputController) {
                boolean hasBorder = ((DataInputController) host).hasBorder();

                if (hasBorder) {
                    horizontalPadding = StyleUtils.dpToPixelsRounded(10, getContext());
                    verticalPadding = StyleUtils.dpToPixelsRounded(10, getContext());
                } else {
                    horizontalPadding = 0;
                    verticalPadding = 0;
                }
            } else {
                horizontalPadding = 0;
                verticalPadding = 0;
            }
        }

        initViews();
    }

    // Apply the host's font, alignment, padding and line limits to the editor
    private void configureEditor() {
        InputHost host = getDelegate().getStyle();
        if (host instanceof DataInputController) {
            DataInputController controller = (DataInputController) host;
            StyleUtils.applyFont(controller.getContainer(), controller.getModel(), editor, Typeface.NORMAL);
            int alignment = getDelegate().getHorizontalAlignment();
            // Alignment 1 centres the text and 2 right-aligns it; any other value falls back to
            // left. All three keep the text anchored to the top.
            switch (alignment) {
                case 1:
                    editor.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    break;
                case 2:
                    editor.setGravity(Gravity.RIGHT | Gravity.TOP);
                    break;
                default:
                    editor.setGravity(Gravity.LEFT | Gravity.TOP);
            }

            int topPaddingPixels = StyleUtils.dpToPixelsRounded(2.3f, getContext());
            int bottomPaddingPixels = StyleUtils.dpToPixelsRounded(3.3f, getContext());
            editor.setPadding(editor.getPaddingLeft(), topPaddingPixels, editor.getPaddingRight(), bottomPaddingPixels);
            editor.setHorizontallyScrolling(false);
            int containerHeight = getDelegate().getBounds().height();
            // The line count is worked out from the space left after the editor's own insets and
            // the view's vertical padding on both sides. At density 1 with a 100px container and
            // verticalPadding 10: 100 - 2 - 3 - 20 = 75px.
            int adjustedContainerHeightPixels = containerHeight - topPaddingPixels - bottomPaddingPixels - (verticalPadding * 2);
            int oneLineHeight = editor.getLineHeight();
            // Integer division rounds down, so with 75px and a 20px line height there is room for
            // 3 whole lines.
            int maxLines = adjustedContainerHeightPixels / oneLineHeight;
            // Ensure maxLines is never 0.
            if (maxLines == 0) {
                maxLines = 1;
            }
            editor.setMaxLines(maxLines);
            if (maxLines > 1) {
                float expectedTotalHeight = adjustedContainerHeightPixels;
                float actualTotalHeight = maxLines * oneLineHeight;
                // The height left over after whole lines is shared out as extra spacing: (75 - 60)
                // / 3 = 5px per line, so the lines fill the container.
                float spacingPerLine = (expectedTotalHeight - actualTotalHeight) / maxLines;
                editor.setLineSpacing(spacingPerLine, 1);
            }
        }
    }

    private void updateInputType() {
        // Numeric fields use raw mode and get a signed decimal keypad; all other
        // fields get plain text with suggestions off.
        if (rawMode) {
            editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    @Override
    public void onCompleted() {
        // Called by the Commander while this field is registered with it, which happens only while
        // a multiLine field has focus.
        commitValue(true);
    }

    @Override
    public void initViews() {
        // The editor is null only on the first call, so widgets and listeners are set up once.
        // Later calls only reload the text, clear the validation state and hide the keyboard.
        boolean builtNewElements = false;
        if (editor == null) {
            builtNewElements = true;
        }

        if (builtNewElements) {
            // Numeric mode is fixed when the editor is created. It controls the keypad, the text
            // shown and how pendingValue is kept.
            rawMode = getDelegate().isNumeric();

            editor = new EditText(getContext());

            editor.setHint(getDelegate().getPlaceholder());
            // Hint text is drawn in black at alpha 76 of 255.
            editor.setHintTextColor(Color.argb(76, 0, 0, 0));
            updateInputType();
            editor.setSingleLine(false);

            if (multiLine) {
                configureEditor();
                // The NEXT and PREVIOUS navigation flags are set only for multiLine fields, and
                // those are the two actions onEditorAction validates and saves on.
                editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NAVIGATE_NEXT | EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS);
            } else {
                editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }

            editor.setOnEditorActionListener(this);

            editor.setOnFocusChangeListener(this);
            attachValidator();
        }


        String text;
        // A numeric field shows its raw value while focused and the formatted label otherwise.
        // pendingValue is reset to the raw value on every refresh.
        if (rawMode) {
            if (editor.isFocused()) {
                text = getDelegate().getRawValue();
            } else {
                text = getDelegate().getLabel();
            }
            pendingValue = getDelegate().getRawValue();
        } else {
            text = getDelegate().getLabel();
        }

        setTextWithoutCallback(editor, text);

        // Any error shown for earlier text is cleared, because the text has just been replaced
        // with the delegate's value.
        onValidationCleared();

        hideKeyboard();

        // The editor is added only when it was just built, so repeated calls never add a second
        // child.
        if (builtNewElements) {
            addView(editor);
        }
    }

    @Override
    public void onScaleChanged(float oldScale, float newScale) {
        // A zero old scale would divide by zero, so in that case the text is not scaled. Going
        // from 1.0 to 1.5 scales the text by 1.5.
        if (oldScale != 0) {
            float factor = newScale / oldScale;

            scaleTextView(editor, factor);

        }
    }

    @Override
    public void applyPadding() {
        // Uses the same 2.3dp and 3.3dp insets as configureEditor, which its maxLines calculation
        // assumes.
        if (multiLine) {
            int topPaddingPixels = StyleUtils.dpToPixelsRounded(2.3f, getContext());
            int bottomPaddingPixels = StyleUtils.dpToPixelsRounded(3.3f, getContext());
            editor.setPadding(editor.getPaddingLeft(), topPaddingPixels, editor.getPaddingRight(), bottomPaddingPixels);
        }
    }

    @Override
    public EditText getTextEditor() {
        return editor;
    }

    public void refreshLayout() {
        hideKeyboard();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Invalid text shows the validator's error and returns true, which consumes the action so
        // focus stays put. Otherwise a multiLine field saves the text, and returning false lets
        // the default handling move focus.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
            TextFieldValidator validator = getDelegate().getInputType();
            String text = v.getText().toString();
            if (validator != null && !validator.isValid(text)) {
                validator.showError();
                return true;
            }
            if (multiLine) {
                saveValue(text);
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (multiLine) {
                getDelegate().getCommander().registerHandler(TransactionTextField.this, null);
            }
            if (rawMode) {
                restoreText();
            }
            // The error background still on the editor means the last value failed validation, so
            // its message is shown again when the user returns.
            if (errorBackground == editor.getBackground()) {
                setErrorMessageVisibility(true);
            }
            moveCursorToEnd();
        } else {
            if (multiLine) {
                getDelegate().getCommander().unregisterHandler(TransactionTextField.this, null);
            }
            TextFieldValidator validator = getDelegate().getInputType();
            String text = editor.getText().toString();
            if (validator != null && !validator.isValid(text)) {
                // A numeric field keeps the rejected text in pendingValue instead of saving it.
                if (rawMode) {
                    pendingValue = text;
                }
                validator.showError();
            } else {
                saveValue(text);
            }

            // Moving the cursor to the start shows the beginning of long text while the field is
            // unfocused; onLayout does the same on every pass.
            moveCursorToStart();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!editor.isFocused()) {
            moveCursorToStart();
        }

        // A single-line field with a visible bottom view stacks that view directly under the
        // editor, both inset by the padding. Otherwise only the editor is placed.
        if (!multiLine && this.bottomView != null && this.bottomView.getVisibility() != GONE) {
            this.editor.layout(horizontalPadding, verticalPadding, horizontalPadding + this.editor.getMeasuredWidth(), verticalPadding + this.editor.getMeasuredHeight());
            this.bottomView.layout(horizontalPadding, verticalPadding + this.editor.getMeasuredHeight(),
                    horizontalPadding + this.bottomView.getMeasuredWidth(),
                    verticalPadding + this.editor.getMeasuredHeight() + this.bottomView.getMeasuredHeight());
        } else {
            this.editor.layout(horizontalPadding, verticalPadding, horizontalPadding + this.editor.getMeasuredWidth(), verticalPadding + this.editor.getMeasuredHeight());
        }

        if (this.contentView != null) {
            // The content view covers the whole area given to this view.
            this.contentView.layout(l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height always comes from the delegate's bounds and the height spec is ignored. The
        // width comes from the spec and is written back into the bounds' right edge.
        Rect bounds = getDelegate().getBounds();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = bounds.height();

        bounds.right = widthSize;
        bounds.bottom = heightSize;

        int widthSpec;
        int heightSpec;

        setMeasuredDimension(widthSize, heightSize);           // use preset size, because we know final size.

        // The host style is reapplied on every pass so that maxLines and line spacing follow the
        // current height.
        configureEditor();

        if (this.editorBounds == null) {
            // With a width of 300, a height of 40 and paddings of 15 and 5, the editor area is 270
            // by 30.
            this.editorBounds = new Rect(0, 0, widthSize - horizontalPadding * 2, heightSize - verticalPadding * 2);
        } else {
            // The update compares bounds.width(), which equals widthSize only while the bounds'
            // left edge is 0.
            if ((bounds.width() - horizontalPadding * 2 != this.editorBounds.width())
                    || (bounds.height() - verticalPadding * 2 != this.editorBounds.height()))
            {
                this.editorBounds.right = bounds.width() - horizontalPadding * 2;
                this.editorBounds.bottom = bounds.height() - verticalPadding * 2;
            }
        }

        int bottomHeight = 0;

        // A multiLine editor gets exactly the editor area. A single-line editor may be shorter,
        // capped at the area minus the bottom view: 30 - 12 leaves 18px when the bottom view is
        // 12px.
        if (multiLine) {
            widthSpec = MeasureSpec.makeMeasureSpec((int) this.editorBounds.width(), MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec((int) this.editorBounds.height(), MeasureSpec.EXACTLY);
            this.editor.measure(widthSpec, heightSpec);
        } else {
            if (this.bottomView != null && this.bottomView.getVisibility() != GONE) {
                widthSpec = MeasureSpec.makeMeasureSpec((int) this.editorBounds.width(), MeasureSpec.EXACTLY);
                // UNSPECIFIED lets the bottom view take its natural height, which is then reserved
                // below the editor.
                heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                this.bottomView.measure(widthSpec, heightSpec);

                bottomHeight = this.bottomView.getMeasuredHeight();
            }

            widthSpec = MeasureSpec.makeMeasureSpec((int) this.editorBounds.width(), MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec((int) (this.editorBounds.height() - bottomHeight), MeasureSpec.AT_MOST);
            this.editor.measure(widthSpec, heightSpec);
        }

        if (this.contentView != null) {
            widthSpec = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
            this.contentView.measure(widthSpec, heightSpec);
        }
    }
}
