/*
 * Presents a StarDefinition as a StarRatingInfo, forwarding its pairs and turning the stacked flag
 * into a StarView style.
 */
package app.fields;

import android.util.Pair;

import com.ralrerix.android.ui.view.transaction.StarView;

import java.util.ArrayList;

public class StarRatingField extends FieldWrapper implements StarRatingInfo {

    public StarRatingField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public ArrayList<Pair<String, String>> getValues() {
        return ((StarDefinition)getDefinition()).getValues();
    }

    @Override
    public StarView.StarStyle getStarStyle() {
        StarDefinition definition = (StarDefinition) getDefinition();
        // Stacked definitions draw as DOT, all others as STAR.
        return definition.isStacked() ? StarView.StarStyle.DOT : StarView.StarStyle.STAR;
    }
}
