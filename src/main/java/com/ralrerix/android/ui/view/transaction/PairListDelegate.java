/*
 * Supplies key-value option pairs and the key of the selected pair.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface PairListDelegate extends CellDelegate {
    ArrayList<Pair<String, String>> getOptionPairs();
    String getSelectedKey();
}
