/*
 * Sizes a ListView to the total height of its visible rows, so an outer scroll container scrolls
 * it as one block. The height is computed once, so it must be computed again after the adapter's
 * rows change.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes list views that sit inside another scrolling container.
 */
public class ListViewHelper {

    /**
     * Sets the list's height to the sum of its rows, so it shows every row without scrolling.
     * Rows whose view is GONE (hidden options) add neither height nor a divider.
     */
    public static void flattenWithInvisibleOptionAware(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        int visibleRows = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds a fresh view for every row, without recycling, only to measure it.
            View row = adapter.getView(i, null, listView);
            if (row == null || row.getVisibility() == View.GONE) {
                continue;
            }
            row.measure(unspecified, unspecified);
            height += row.getMeasuredHeight();
            visibleRows++;
        }
        // Dividers sit only between visible rows: 3 rows of 48 px with a 2 px divider give 144 + 4
        // = 148.
        if (visibleRows > 1) {
            height += listView.getDividerHeight() * (visibleRows - 1);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A list not yet in a parent has no params, and the new ones take the parent's full width.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        listView.setLayoutParams(params);
    }
}
