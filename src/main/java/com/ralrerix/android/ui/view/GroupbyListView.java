/*
 * A grouped list whose header container is taken from a given symbol bar view instead of the main
 * layout, and which remembers its index among several side-by-side lists. After the base binding,
 * a shown header gets a right margin of 1 unless this list is the last unit counted by the
 * adapter's model; the adapter must be a SingleGroupAdapter.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import app.adapter.SingleGroupAdapter;

public class GroupbyListView extends GroupbyExpandableListView {

    int listIndex;

    public GroupbyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used in place of initHeader, with the same listener, indicator and scrollbar setup; it must
     * run before an adapter is set.
     */
    protected void initListHeader(DocumentViewerActivity viewer, View symbolbar, int listIndex) {
        this.viewer = viewer;
        this.listIndex = listIndex;

        // Find the group bar
        headerContainer = (LinearLayout) symbolbar.findViewById(R.id.list_group_header);
        headerContainer.setOnClickListener(this);

        // Set listeners locally
        setOnChildClickListener(this);
        setOnGroupClickListener(this);
        // Disable default indicators
        setGroupIndicator(null);

        setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void bindHeaderView(int group) {
        super.bindHeaderView(group);

        if (headerContainer.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
            SingleGroupAdapter listAdapter = (SingleGroupAdapter) getExpandableListAdapter();
            int count = listAdapter.getModel().getUnitCount();

            // Example: with 3 units, lists 0 and 1 get the margin and list 2 does not. The params
            // are the ones the base bind just created, so each bind applies the margin again.
            if (params != null && listIndex < count - 1) {
                params.rightMargin = 1;
            }
        }
    }
}
