package com.ralrerix.android.ui.view;

/**
 * Starts with no leading or trailing index, marked by -1.
 */
public class SelectionState {
    public ChartState chartState = new ChartState();
    public int trailingIndex = -1;
    public int leadingIndex = -1;

}
