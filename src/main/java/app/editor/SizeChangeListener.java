package app.editor;

/**
 * Receives a control's new width and height.
 */
public interface SizeChangeListener {

    void onSizeChanged(int w, int h);
}
