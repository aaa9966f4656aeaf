/*
 * Plain holder with public mutable fields and no behaviour; callers set and read both fields
 * directly.
 */
package com.ralrerix.android.ui.view;

import android.graphics.PointF;

/**
 * One graph label: its data position (index, value) and the tooltip view that shows it.
 */
public class LabelEntry {
    public PointF position;
    public GraphTooltipViewer tooltip;
}
