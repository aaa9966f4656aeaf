/*
 * Holds the run mode, which starts as Default; nothing in this class changes it.
 */
package core;

/**
 * The application's own state, made by MstrApplication.createAppState.
 */
public class DeviceUtils {
    private SeparatorNode mode = SeparatorNode.Default;

    public SeparatorNode getMode() {
        return mode;
    }
}
