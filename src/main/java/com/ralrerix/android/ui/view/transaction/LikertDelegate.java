/*
 * Supplies LikertView with option pairs whose first parts are shown as labels, the texts for both
 * ends, and a font size that is used as pixels.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface LikertDelegate extends CellDelegate {
    String getLeftText();
    String getRightText();
    float getFontSize();
    ArrayList<Pair<String, String>> getItems();
}
