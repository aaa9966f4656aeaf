package com.ralrerix.android.ui.view;

import java.util.ArrayList;

/**
 * Plain mutable holder. Every field except selectable, label, shapeType and values starts at a default.
 */
public class GraphSettings {

    public int selectable;
    public String label;
    public int color = 0;
    public int shapeType;
    public int offset = 0;
    public int step = 0;
    public int minimum = 0;
    public int y = 0;
    public int x = 0;
    public ArrayList<Double> values;

    /**
     * Selection starts at -3, not zero.
     */
    public int selection = -3;
}
