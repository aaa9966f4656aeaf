/*
 * Supplies a text field's input flags, placeholder and validator, and takes back the entered text
 * with an option key.
 */
package com.ralrerix.android.ui.view.transaction;

import validation.TextFieldValidator;

public interface TextInputDelegate extends CellDelegate {
    boolean isMultiline();
    void setText(String text, String optionKey);
    boolean isNumeric();
    boolean isEditable();
    String getPlaceholder();

    TextFieldValidator getInputType();
}
