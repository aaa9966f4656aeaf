package com.ralrerix.android.ui.view;

/**
 * Starts with no leading or trailing index, marked by -1.
 */
public class SelectionState {
    /**
     * The instruction code read from "Ins"; it selects how the renderer draws the instruction.
     */
    public int code;
    public ChartState chart = new ChartState();
    public int trailingIndex = -1;
    public int leadingIndex = -1;

}
