/*
 * Cell delegate contract that also reports a checked state.
 */
package app.editor;

import com.ralrerix.android.ui.view.transaction.CellDelegate;

public interface BooleanInput extends CellDelegate {

    boolean isChecked();
}
