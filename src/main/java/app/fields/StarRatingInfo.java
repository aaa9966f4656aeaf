/*
 * A field read by star rating controls: the name/value pairs to rate with and the StarView style.
 */
package app.fields;

import android.util.Pair;

import com.ralrerix.android.ui.view.transaction.StarView;

import java.util.ArrayList;

/**
 * A rating field: its name/value entries and the star style.
 */
public interface StarRatingInfo extends Field {
    public ArrayList<Pair<String, String>> getValues();

    public StarView.StarStyle getStarStyle();
}
