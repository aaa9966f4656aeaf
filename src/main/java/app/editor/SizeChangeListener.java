package app.editor;

/**
 * Receives a row's new check state.
 */
public interface SizeChangeListener {

    void onRowChecked(int row, int state);
}
