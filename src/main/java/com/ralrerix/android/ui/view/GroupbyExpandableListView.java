/*
 * Extends the platform expandable list so that a tapped group opens alone and its header row is
 * pinned in a separate header container above the list. Each scroll callback calls refreshHeader,
 * which maps the first visible flat position to the expanded group it falls in. It then shows or
 * hides the container through updateHeaderVisibility and bindHeaderView, and the bound group
 * number is kept as the container's tag. initHeader, or initListHeader in the subclass, has to
 * assign headerContainer before an adapter is set or the list scrolls, since those paths
 * dereference it. Group and child row heights are measured from the first group and first child
 * view, cached, and used for the scroll arithmetic in scrollToGroup and onGroupClick.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import app.adapter.ExpandableSelectionAdapter;

/**
 * Acts as its own listener for header taps, child clicks and group clicks; initHeader registers
 * all three.
 */
public class GroupbyExpandableListView extends ExpandableListView implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Sentinel for the scroll listener's remembered indices before the first callback.
     */
    private static final int UNDEFINED = -1;
    LinearLayout headerContainer;
    GroupScrollListener scrollListener;
    /**
     * A negative value means not measured yet; the height getters measure lazily while it stays
     * negative, and onSizeChanged measures again.
     */
    private int cachedGroupHeight = -1;
    private int cachedChildHeight = -1;

    /**
     * State codes passed to updateHeaderVisibility: collapsed hides the header container, expanded
     * shows it.
     */
    final int collapsedState = 1;
    final int expandedState = 2;
    /**
     * Last first-visible flat position handled by refreshHeader, which skips scroll callbacks that
     * repeat it; onGroupClick and setAdapter also write it directly.
     */
    int pinnedGroup = -1;

    final String logTag = "GroupbySelectionDialog";
    DocumentViewerActivity viewer;

    public GroupbyExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public GroupbyExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Each callback first refreshes the pinned header, then reports a group's top or bottom
        // coming into view; the last first and last indices are kept so a report fires only when
        // that index changes.
        this.setOnScrollListener(new OnScrollListener() {
            private int lastChildTop = UNDEFINED;
            private long lastFirstIndex = UNDEFINED;
            private long lastLastIndex = UNDEFINED;

            @Override
            public void onScroll(AbsListView view, int firstVisiblePosition,
                                 int visibleItemCount, int totalItemCount) {
                updateHeaderPosition(GroupbyExpandableListView.this, firstVisiblePosition);
                handleScroll(view, firstVisiblePosition, visibleItemCount, totalItemCount);
            }

            private void handleScroll(AbsListView view, int firstVisiblePosition, int visibleItemCount, int totalItemCount){
                int childTop = UNDEFINED;
                View child = view.getChildAt(0);
                if (child != null) {
                    childTop = child.getTop();
                } else {
                    childTop = 0;
                }

                long firstIndex = firstVisiblePosition;
                // Index of the last visible row, e.g. first 10 with 5 visible gives 14.
                long lastIndex = firstVisiblePosition + visibleItemCount - 1;
                // Packed positions carry a group and a child index; a child index of -1 means the
                // row is a group header.
                long firstPostion = GroupbyExpandableListView.this.getExpandableListPosition(firstVisiblePosition);
                long lastPostion = GroupbyExpandableListView.this.getExpandableListPosition((int) lastIndex);
                int firstGroup = getPackedPositionGroup(firstPostion);
                int firstChild = getPackedPositionChild(firstPostion);
                int lastChild = getPackedPositionChild(lastPostion);
                int lastGroup = getPackedPositionGroup(lastPostion);

                // Fires when a new first row is the header of an expanded group, e.g. the top row
                // is group 3's header while group 3 is open.
                if( firstIndex != lastFirstIndex
                        && firstGroup >= 0 && firstChild == -1 && isGroupExpanded(firstGroup) ) {
                    if (scrollListener != null) {
                        scrollListener.onGroupTopVisible((GroupbyExpandableListView) view, firstGroup);
                    }
                    Log.d(logTag, "Scroll to Group " + firstGroup + " top child ");
                }

                if(lastIndex != lastLastIndex) {
                    ExpandableListAdapter adapter = ((ExpandableListView) view).getExpandableListAdapter();
                    // Because && binds tighter than ||, this covers two cases: the first group is
                    // expanded and a later group's header is the last row, or first and last rows
                    // share a group and the last row is its final child (child 5 of a group with 6
                    // children).
                    if(isGroupExpanded(firstGroup) && lastChild == -1 && lastGroup > firstGroup
                            || firstGroup == lastGroup && lastChild == adapter.getChildrenCount(firstGroup) - 1) {
                        if (scrollListener != null) {
                            scrollListener.onGroupBottomVisible((GroupbyExpandableListView) view, firstGroup);//When Groups show bottom
                        }
                        Log.d(logTag, "Scroll to Group" + firstGroup + " bottom child ");
                    }
                }

                lastChildTop = childTop;
                lastFirstIndex = firstIndex;
                lastLastIndex = lastIndex;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // not used
            }
        });

    }

    /**
     * Static bridge used by the anonymous scroll listener.
     */
    static void updateHeaderPosition(GroupbyExpandableListView view, int firstVisibleItem) {
        view.refreshHeader(firstVisibleItem);
    }

    /**
     * A missing tag counts as group -1, so the first call always rebinds when the header is to be
     * shown; otherwise work is done only if the visibility or the bound group differs.
     */
    private void updateHeaderVisibility(int parentState, int group) {
        int visibility = View.VISIBLE;

        if (parentState == collapsedState) {
            visibility = View.GONE;
        }

        int currentGroup = (headerContainer.getTag() != null) ? (Integer) headerContainer.getTag() : -1;
        // Update visibility and bind value
        if (headerContainer.getVisibility() != visibility ||
                currentGroup != group) {
            // Visibility is set before binding because bindHeaderView only binds while the
            // container is visible; when hiding, the old header view and tag are left in place.
            headerContainer.setVisibility(visibility);
            bindHeaderView(group);
        }
    }

    /**
     * Scans groups from last to first for an expanded group i with i <= firstVisibleItem <= i +
     * childCount(i). With every earlier group collapsed, group i's header sits at flat position i
     * and its children follow it. Example: group 2 open with 4 children and firstVisibleItem 5
     * gives group 2 and the expanded state. If nothing matches, the header is hidden and the group
     * passed is -1.
     */
    private void refreshHeader(int firstVisibleItem) {
        // A list with a single group counts as having none, so it never reaches this path;
        // setAdapter pins that group instead.
        if (!hasGroups() || firstVisibleItem == pinnedGroup) {
            return;
        }

        pinnedGroup = firstVisibleItem;
        int parentState = collapsedState;

        ExpandableListAdapter listAdapter = getExpandableListAdapter();
        if (listAdapter != null) {
            int realGroup = -1;
            for (int i = listAdapter.getGroupCount() - 1; i >= 0; i--) {
                // minibar should not be showing when group is expanding
                if (isGroupExpanded(i)) {
                    if (firstVisibleItem >= i && firstVisibleItem <= i + listAdapter.getChildrenCount(i)) {
                        realGroup = i;
                        parentState = expandedState;
                        break;
                    }
                }
            }

            updateHeaderVisibility(parentState, realGroup);
        }
    }

    /**
     * Collapses all groups.
     *
     * @return True if groups were collapsed, false otherwise
     */
    public boolean collapseAllGroups() {
        // Returns false without collapsing anything when there are fewer than two groups.
        if (hasGroups()) {
            for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
                collapseGroup(i);
            }

            // The collapsed state hides the header; group 0 only matters for the tag comparison.
            updateHeaderVisibility(collapsedState, 0);

            return true;
        }

        return false;
    }

    /**
     * Rebinds the header for the given group; it has no effect while the header is hidden.
     */
    public void updateHeaderView(int group) {
        bindHeaderView(group);
    }

    /**
     * Initializes the minibar header.
     *
     * @param viewer The hosting document viewer
     * @param mainLayout The layout containing the group bar
     */
    protected void initHeader(DocumentViewerActivity viewer, RelativeLayout mainLayout) {
        this.viewer = viewer;

        // Find the group bar
        headerContainer = (LinearLayout) mainLayout.findViewById(R.id.group_header);
        // A tap on the pinned header goes to onClick, which collapses that group.
        headerContainer.setOnClickListener(this);

        // Set listeners locally
        setOnChildClickListener(this);
        setOnGroupClickListener(this);
        // Disable default indicators
        setGroupIndicator(null);

        // The scrollbar stays off until the first drag, which onTouchEvent turns it on for.
        setVerticalScrollBarEnabled(false);
    }

    /**
     * True only for more than one group; click handlers, header refresh and collapseAllGroups do
     * nothing for a one-group list.
     */
    public boolean hasGroups() {
        if (getExpandableListAdapter() != null) {
            return getExpandableListAdapter().getGroupCount() > 1;
        }

        return false;
    }

    /**
     * Scroll to the provided group position using the provided picked element position.
     *
     * @param height
     * @param listGroup
     * @param pickedElementPos
     */
    public int scrollToGroup(int height, int listGroup, int pickedElementPos) {
        // fullHeight is the height of rows from listGroup to the end with listGroup open. The
        // method calls setSelection only when fullHeight fills the given height. It returns the
        // flat position it selected, or the current first visible position when the rows fit.
        int group = getFirstVisiblePosition();
        ExpandableListAdapter listAdapter = getExpandableListAdapter();
        int groupHeight = getGroupHeight();
        int childHeight = getChildHeight();
        int fullHeight = groupHeight * (listAdapter.getGroupCount() - listGroup) +
                childHeight * listAdapter.getChildrenCount(listGroup);
        if (fullHeight >= height) {
            // If the picked child lies below half the height, the method centres it. Example:
            // height 1000, childHeight 50, groupHeight 60, picked position 20 gives 60 + 1000 >
            // 500, then round(20 - 950/50/2) = round(10.5) = 11, so listGroup + 11 is selected.
            if (groupHeight + pickedElementPos * childHeight > height / 2) {
                group = Math.round(pickedElementPos - (float) (height - childHeight) / childHeight / 2);

                if (group <= 0) {
                    group = 0;
                }
                group = listGroup + group;
            } else {
                // Otherwise it selects the group's first child (listGroup + 1) when the adapter
                // reports the group enabled, else the group header itself; this branch needs the
                // adapter to be an ExpandableSelectionAdapter.
                int autoExpandOffset = (!((ExpandableSelectionAdapter) listAdapter).isGroupEnabled(
                        listGroup)) ? 0 : 1;
                group = listGroup + autoExpandOffset;
            }

            setSelection(group);
        }
        return group;
    }

    public int getChildHeight() {
        if (cachedChildHeight < 0) {
            cachedChildHeight = measureChildHeight();
        }

        return cachedChildHeight;
    }

    public int getGroupHeight() {
        if (cachedGroupHeight < 0) {
            cachedGroupHeight = measureGroupHeight();
        }

        return cachedGroupHeight;
    }

    /**
     * Builds child 0 of group 0 with no recycled view and measures it unconstrained, so every
     * child row is taken to have that row's height. Without an adapter the previous cache value is
     * returned, or -1 if none was measured.
     */
    private int measureChildHeight() {
        if (getExpandableListAdapter() != null) {
            View child = getExpandableListAdapter().getChildView(0, 0, false, null, this);
            // A freshly built row gets list-row layout params before it is measured outside the
            // list.
            child.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            cachedChildHeight = child.getMeasuredHeight();
        }

        return cachedChildHeight;
    }

    /**
     * Same as measureChildHeight, but for the view of group 0.
     */
    private int measureGroupHeight() {
        if (getExpandableListAdapter() != null) {
            View group = getExpandableListAdapter().getGroupView(0, false, null, this);
            group.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            group.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            cachedGroupHeight = group.getMeasuredHeight();
        }

        return cachedGroupHeight;
    }

    public GroupScrollListener getListScrollListener() {
        return scrollListener;
    }

    public void setListScrollListener(GroupScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Updates the group to provide correct selections.
     *
     * @param group Group which just got selected
     */
    public void notifyGroupSelected(int group) {
        // Forwards to the adapter, which must be an ExpandableSelectionAdapter.
        ExpandableSelectionAdapter listAdapter = (ExpandableSelectionAdapter) getExpandableListAdapter();

        listAdapter.setFixedGroup(group);
    }

    /**
     * Set by onGroupClick just before the header is shown, so the next bind reports the group to
     * the adapter as expanding once; if that update neither changes visibility nor group, no bind
     * happens and the flag stays set until a later bind.
     */
    boolean pendingExpand = false;

    /**
     * Binds the data to the header using the current adapter to extract the grouped item view.
     *
     * @param group Group to bind to header
     */
    protected void bindHeaderView(int group) {
        // Does nothing while hidden. Otherwise it builds a new group view with the expanded flag
        // set and hides its indicator. It then replaces the container's content, sizes it to the
        // full parent width and the cached group height, and tags it with the group number for
        // updateHeaderVisibility and onClick.
        if (headerContainer.getVisibility() == View.VISIBLE) {
            ExpandableSelectionAdapter listAdapter = (ExpandableSelectionAdapter) getExpandableListAdapter();
            if (pendingExpand) {
                listAdapter.setExpandingGroup(group);
                pendingExpand = false;
            }

            View view = listAdapter.getGroupView(group, true, null, this);

            View ind = view.findViewById(R.id.group_indicator);
            if (ind != null) {
                ind.setVisibility(View.GONE);
            }

            headerContainer.removeAllViews();
            headerContainer.addView(view);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getGroupHeight());
            headerContainer.setLayoutParams(params);
            headerContainer.setTag(group);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // Child clicks are passed to the adapter, and returning true marks them as handled.
        ExpandableSelectionAdapter listAdapter = (ExpandableSelectionAdapter) getExpandableListAdapter();
        listAdapter.onChildClick(parent, view, groupPosition, childPosition, id);

        return true;
    }

    @Override
    public void onClick(View v) {
        if (hasGroups()) {
            int group = (Integer) headerContainer.getTag();
            updateHeaderVisibility(collapsedState, group);

            collapseGroup(group);
            ExpandableSelectionAdapter listAdapter = (ExpandableSelectionAdapter) getExpandableListAdapter();
            listAdapter.setCollapsingGroup(group);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Tapping an open group collapses it. Tapping a closed one collapses every other open
        // group, expands it with animation and marks it expanding in the adapter. Returning true
        // keeps the list from running its default expand or collapse.
        if (hasGroups()) {
            ExpandableSelectionAdapter listAdapter = (ExpandableSelectionAdapter) getExpandableListAdapter();
            // Close active group
            if (isGroupExpanded(groupPosition)) {
                collapseGroup(groupPosition);
                listAdapter.setCollapsingGroup(groupPosition);
            } else {
                for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                    if (i != groupPosition) {
                        if (isGroupExpanded(i)) {
                            listAdapter.setCollapsingGroup(i);
                            collapseGroup(i);
                        }
                    }
                }

                expandGroup(groupPosition, true);
                listAdapter.setExpandingGroup(groupPosition);

                // Height of rows from the tapped group to the end with it open, e.g. 10 groups of
                // 60 px, tapping group 7 with 3 children of 50 px gives 60 * 3 + 150 = 330.
                int fullHeight = getGroupHeight() * (listAdapter.getGroupCount() - groupPosition) +
                        getChildHeight() * listAdapter.getChildrenCount(groupPosition);

                // Handle the case when groups size is smaller than the screen height;
                // do not need scrolling
                if (fullHeight < getHeight() && groupPosition != 0) {
                    updateHeaderVisibility(collapsedState, groupPosition);
                } else {
                    // Must be set before updateHeaderVisibility so that the bind it triggers
                    // passes the group to setExpandingGroup.
                    pendingExpand = true;

                    updateHeaderVisibility(expandedState, groupPosition);

                    // Stores groupPosition plus the position returned by scrollToGroup, so
                    // refreshHeader ignores a scroll callback whose first visible position equals
                    // that sum.
                    pinnedGroup = groupPosition + scrollToGroup(
                            getHeight(),
                            groupPosition,
                            listAdapter.getModel().getIndexOffset(groupPosition)
                    );
                }
            }
        }

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // A size change measures both row heights again and overwrites the caches.
        measureGroupHeight();
        measureChildHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activate scrollbar on touch move to come back
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Once enabled by a drag, the scrollbar stays on.
            setVerticalScrollBarEnabled(true);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // The base adapter is set first so hasGroups below reads the new group count.
        super.setAdapter(adapter);

        // With exactly one group, group 0 is expanded and pinned; with an empty adapter,
        // expandGroup(0) has no group to work on, so nothing is done.
        if ((!hasGroups()) && adapter != null && adapter.getGroupCount() > 0) {
            // Expand first group since there's only one group, it's not clickable
            expandGroup(0);
            // Hide indicator
            setGroupIndicator(null);
            // Show the header for the only group
            updateHeaderVisibility(expandedState, 0);
            pinnedGroup = 0;
        }
    }

    /**
     * Set through setListScrollListener; both callbacks receive the group of the first visible
     * row.
     */
    public interface GroupScrollListener {
        public void onGroupTopVisible(GroupbyExpandableListView list, int topGroup);

        public void onGroupBottomVisible(GroupbyExpandableListView list, int bottomGroup);//View goes to the bottam of groups.

    }
}
