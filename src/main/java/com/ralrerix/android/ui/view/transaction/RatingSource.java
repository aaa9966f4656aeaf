/*
 * Supplies a star style and the key-value pairs for a rating.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface RatingSource {
    StarView.StarStyle getStarStyle();
    ArrayList<Pair<String, String>> getPairs();
}
