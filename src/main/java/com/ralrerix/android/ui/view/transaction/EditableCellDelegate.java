/*
 * Adds a title, a subtitle and a required flag to the cell contract.
 */
package com.ralrerix.android.ui.view.transaction;

public interface EditableCellDelegate extends CellDelegate {
    String getTitle();
    String getSubtitle();
    boolean isRequired();
}
