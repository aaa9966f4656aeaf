/*
 * Extends the cell contract with tick labels and a multi-select flag.
 */
package com.ralrerix.android.ui.view.transaction;

import java.util.ArrayList;

public interface ChoiceDelegate extends CellDelegate {
    ArrayList<String> getTickLabels();

    boolean isMultiSelect();
}
