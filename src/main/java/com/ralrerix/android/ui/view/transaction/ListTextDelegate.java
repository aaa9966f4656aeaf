/*
 * Supplies a text cell's font size, value text, and parsing of raw data into a JSON array.
 */
package com.ralrerix.android.ui.view.transaction;

import org.json.JSONArray;

public interface ListTextDelegate extends CellDelegate {
    float getFontSize();

    JSONArray parseJsonArray(String rawData);

    boolean hasValueText();

    String getValueText();
}
