/*
 * Shows a data item for text input and moves its value into the item's TextInputController.
 * commitValue writes to the controller and then notifies the registered ValueCallback with null;
 * commitFromDataItem feeds it the value of a TextPrompt. On tablet layouts, attaching to a window
 * consumes a pending text result stored on the TextPrompt. It writes that result to the controller
 * and passes it to the onValueRestored hook.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import app.prompt.AttributeDataItem;
import app.prompt.CalendarItem;
import elements.DataElement;
import app.report.TextPrompt;

import android.content.Context;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.TextInputController;

public class TextInputItemView extends ValidatedItemView {
    protected TextInputController.ValueCallback<?> valueChangedListener;

    public TextInputItemView(Context context) {
        super(context);
    }

    /**
     * Bounds come only from an AttributeDataItem; any other item, or none, yields an empty string,
     * and getMinString below follows the same rule.
     */
    protected String getMaxString() {
        DataElement dataItem = this.getDataItem();
        if (dataItem != null && dataItem instanceof AttributeDataItem) {
            AttributeDataItem textInputPrompt = (AttributeDataItem) dataItem;
            return textInputPrompt.getMaxValue();
        } else {
            return "";
        }
    }

    protected String getMinString() {
        DataElement dataItem = this.getDataItem();
        if (dataItem != null && dataItem instanceof AttributeDataItem) {
            AttributeDataItem textInputPrompt = (AttributeDataItem) dataItem;
            return textInputPrompt.getMinValue();
        } else {
            return "";
        }
    }

    public TextInputController.ValueCallback<?> getOnValueInputChangedListener() {
        return this.valueChangedListener;
    }

    @Override
    protected String getSummaryString() {
        // Only calendar items give a summary; for any other item null means no summary text.
        if (this.getDataItem() instanceof CalendarItem) {
            return ((CalendarItem) this.getDataItem()).getValue();
        } else {
            return null;
        }
    }

    /**
     * The cast expects the item's controller to be a TextInputController. With no controller,
     * neither the value nor the callback is touched.
     */
    protected void commitValue(String value) {
        TextInputController controller = (TextInputController) this.getDataItem().getController();
        if (controller != null) {
            controller.setValue(value);
            if (this.valueChangedListener != null) {
                this.valueChangedListener.accept(null);
            }
        }
    }

    /**
     * Does nothing unless the data item is a TextPrompt; no listener call happens in that
     * case.
     */
    public void commitFromDataItem() {
        DataElement dataItem = this.getDataItem();
        if (dataItem instanceof TextPrompt) {
            commitValue(((TextPrompt) dataItem).getValue());
        }
    }

    /**
     * Empty hook run after a pending result is restored on attach; subclasses can override it to
     * show the value.
     */
    protected void onValueRestored(String value) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Commander.isTabletLayout()) {
            DataElement dataItem = getDataItem();
            TextInputController controller = (TextInputController) dataItem.getController();
            if (dataItem instanceof TextPrompt) {
                TextPrompt textInputPrompt = (TextPrompt) dataItem;
                if (textInputPrompt.getTextResult() != null) {
                    String textResult = textInputPrompt.getTextResult();
                    // The result is cleared before use, so a later reattach does not restore it a
                    // second time.
                    textInputPrompt.setTextResult(null);
                    if (controller != null) {
                        controller.setValue(textResult);
                    }
                    onValueRestored(textResult);
                }
            }
        }
    }

    public void setOnValueInputChangedListener(TextInputController.ValueCallback<?> listener) {
        this.valueChangedListener = listener;
    }
}
