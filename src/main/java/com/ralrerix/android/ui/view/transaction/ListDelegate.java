/*
 * Supplies a list cell's entries, numeric range, step, JSON data and selected value.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.List;

import org.json.JSONArray;

public interface ListDelegate extends CellDelegate {
    JSONArray getJsonData();

    int getSelectionMode();

    double getMinimumValue();

    double getMaximumValue();

    List<Pair<String, String>> getEntries();

    double getStepValue();

    String getSelectedValue();

    /**
     * ChoiceView reads this as the code for the widget kind, and reads getSelectedIndex as the
     * code for the value source.
     */
    int getColumnCount();

    int getSelectedIndex();
}
