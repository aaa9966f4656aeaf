/*
 * Builds a list prompt's header summary from the display texts of the items its search model
 * holds, joined with commas.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import elements.DataElement;

import android.content.Context;

import com.ralrerix.android.ui.controller.BaseSearchModel;

import java.util.List;

/**
 * ListSummaryView represents a instance of list prompt.
 */
public class ListSummaryView extends ValidatedItemView {

    public ListSummaryView(Context context) {
        super(context);
    }

    @Override
    protected String getSummaryString() {
        DataElement dataItem = getDataItem();
        BaseSearchModel searchModel = dataItem.getController();
        List selections = searchModel.getItems();
        StringBuilder sb = new StringBuilder();
        // Returning null for no selections makes the header hide its summary line.
        if (selections == null || selections.size() == 0) {
            return null;
        } else {
            // the summary lists at most 50 selections
            int max = selections.size() > 50 ? 50
                    : selections.size();

            // Example: 120 selections give the display texts of the first 50 only, separated by ",
            // ".
            for (int i = 0; i < max; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(searchModel.getDisplayText(selections.get(i), getContext()));
            }
        }

        return sb.toString();
    }
}
