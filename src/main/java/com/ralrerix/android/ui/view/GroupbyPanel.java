/*
 * Shows a selection panel that slides over a parent frame: one expandable list with a header on
 * phones, or a row of single-group columns on large screens (the isTablet check). The constructor
 * nests a shadow frame, a background and the inflated container, and layoutFullSize or layoutTiled
 * later sizes them. show() attaches the panel, lays it out, then runs endAction after the slide-in
 * or a post; endAction expands or collapses groups and may post layoutRunnable, which scrolls the
 * lists and sets dialogReady. Scroll-edge callbacks and child selections call the controller and
 * pass runnables that refresh adapters and headers. hide() clears visible and dialogReady at once,
 * then removes the panel and releases the controller's model.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.GroupbySelectionController;
import com.ralrerix.android.ui.controller.Commander;

import app.adapter.ExpandableSelectionAdapter;
import app.adapter.SingleGroupAdapter;
import app.routing.DeviceUtils;
import com.ralrerix.android.R;
import app.data.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupbyPanel extends RelativeLayout implements
        View.OnClickListener,
        ExpandableSelectionAdapter.OnChildSelectedListener,
        GroupbyExpandableListView.GroupScrollListener {

    DocumentViewerActivity activity;
    FrameLayout parentContainer;
    /**
     * Index of the single column to show, or -1 for all columns; when set, getGroupsCount returns
     * 1 and endAction hides the other columns.
     */
    int selectedIndex = -1;
    /**
     * Set in show() before updateLayout and cleared in hide(); updateLayout and layoutRunnable do
     * nothing while it is false.
     */
    boolean visible = false;
    /**
     * When true, the panel is centered on screen and slides are skipped, and hide() does not call
     * refreshActivity.
     */
    boolean fullScreen = false;

    /**
     * Inflated once in the constructor and added to shadowFrame lazily in show(); its size and
     * margins are set by the layout methods.
     */
    RelativeLayout containerLayout;

    /**
     * Used only on phones; null on large screens, where listViews and tableRow are used instead.
     */
    GroupbyExpandableListView groupbyListView;
    TableRow tableRow;
    /**
     * One column list per controller unit, in the same order as the children of tableRow.
     */
    List<GroupbyListView> listViews;

    GroupbySelectionController groupbyViewerController;
    /**
     * Receives the disable-info-window notice; the constructor sets it to the controller.
     */
    Commander.ObjectUpdateListener manipulateDelegate;

    /**
     * Created on the first endAction run and reused, so removeCallbacks can drop a copy that is
     * still queued before a new one is posted.
     */
    Runnable layoutRunnable;
    // this flag is to indicate if the dialog has shown up.
    boolean dialogReady = false;
    /**
     * Outer frame that is animated and offset; it holds the background and the container, inset by
     * the shadow paddings.
     */
    FrameLayout shadowFrame;
    LinearLayout background;

    /**
     * Builds the view tree in order: shadowFrame, background inside it, then the phone or tablet
     * container. The controller is stored both as the selection controller and as the update
     * delegate. The container is not attached here; show() adds it to shadowFrame.
     */
    public GroupbyPanel(DocumentViewerActivity activity, GroupbySelectionController groupbyViewerController) {
        super(activity);

        shadowFrame = new FrameLayout(activity);
        shadowFrame.setBackgroundColor(Color.TRANSPARENT);
        addView(shadowFrame);

        background = new LinearLayout(activity);
        background.setBackgroundResource(R.drawable.panelBackground);
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        shadowFrame.addView(background, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.activity = activity;
        setGroupbyViewerController(groupbyViewerController);
        setManipulateDelegate(groupbyViewerController);

        if (isTablet()) {
            initTableLayout();
        } else {
            initExpandableList();
        }
    }

    /**
     * A single ExpandableSelectionAdapter covers all groups, and the panel listens both for child
     * selections and for scrolling to a group's top or bottom edge. The layout is inflated with a
     * null root, so its size comes only from layoutFullSize.
     */
    private void initExpandableList() {
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        containerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.groupbyListLayout, null);
        groupbyListView = (GroupbyExpandableListView) containerLayout.findViewById(R.id.groupbyExpandableList);

        groupbyListView.initHeader(activity, containerLayout);

        GroupbySelectionController controller = getGroupbyViewerController();
        final ExpandableSelectionAdapter listAdapter = new ExpandableSelectionAdapter(activity, controller);
        listAdapter.setOnChildSelectedListener(GroupbyPanel.this);

        groupbyListView.setAdapter(listAdapter);
        groupbyListView.setListScrollListener(this);
        View closeButton = containerLayout.findViewById(R.id.listCloseButton);
        closeButton.setOnClickListener(this);
    }

    /**
     * Builds one column per controller unit, each backed by a SingleGroupAdapter for that unit
     * index. This runs from the constructor while selectedIndex is still -1, so getGroupsCount
     * returns the full unit count.
     */
    private void initTableLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        containerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.groupbyTableLayout, null);
        tableRow = (TableRow) containerLayout.findViewById(R.id.groupbyTableRow);
        GroupbySelectionController controller = getGroupbyViewerController();
        int groupsNum = controller.getUnitCount();
        listViews = new ArrayList<GroupbyListView>(groupsNum);
        // Add table view for each group
        for (int i = 0; i < groupsNum; i++) {
            RelativeLayout child = (RelativeLayout) layoutInflater.inflate(R.layout.groupbyColumnLayout,
                    tableRow, false);
            final GroupbyListView listView = (GroupbyListView) child.findViewById(R.id.groupbyListView);

            listView.initListHeader(activity, child, i);

            final ExpandableSelectionAdapter listAdapter = new SingleGroupAdapter(activity, controller, i);
            listAdapter.setOnChildSelectedListener(GroupbyPanel.this);

            listView.setAdapter(listAdapter);
            final int index = i;
            // The column's own listener swaps in the column index i for the reported group index,
            // so panel callbacks always refer to the controller unit of that column.
            listView.setListScrollListener(new GroupbyExpandableListView.GroupScrollListener() {
                @Override
                public void onGroupTopVisible(GroupbyExpandableListView groupView, int groupIndex) {
                    GroupbyPanel.this.onGroupTopVisible(groupView, index);
                }

                @Override
                public void onGroupBottomVisible(GroupbyExpandableListView groupView, int groupIndex) {
                    GroupbyPanel.this.onGroupBottomVisible(groupView, index);
                }
            });
            listViews.add(listView);

            Resources res = activity.getResources();
            int padding = (int) res.getDimension(R.dimen.sidePadding);
            int width = DeviceUtils.getScreenWidth(activity) - padding * 2;

            int minColumn = (int) res.getDimension(R.dimen.minColumnWidth);
            int maxClumn = (int) res.getDimension(R.dimen.maxColumnWidth);
            // Column width is the usable width split evenly, then clamped to the dimension range;
            // for example 1200 px over 4 units gives 300, which becomes 320 if the minimum is 320.
            int dynamicWidth = width / getGroupsCount();
            if (dynamicWidth >= maxClumn) {
                dynamicWidth = maxClumn;
            } else if (dynamicWidth <= minColumn) {
                dynamicWidth = minColumn;
            }

            child.setLayoutParams(new TableRow.LayoutParams(dynamicWidth, LayoutParams.MATCH_PARENT));

            // The last column drops its trailing divider.
            if (i == groupsNum - 1) {
                child.findViewById(R.id.lastColumnDivider).setVisibility(View.GONE);
            }
            tableRow.addView(child, i);
        }

        View closeButton = containerLayout.findViewById(R.id.tableCloseButton);
        closeButton.setOnClickListener(this);
    }

    /**
     * Synchronized getter and setter for the flag that gates the scroll callbacks.
     */
    private synchronized boolean isDialogReady() {
        return dialogReady;
    }

    private synchronized void setDialogReady(boolean ready) {
        this.dialogReady = ready;
    }

    public GroupbySelectionController getGroupbyViewerController() {
        return groupbyViewerController;
    }

    public void setGroupbyViewerController(final GroupbySelectionController groupbyViewerController) {
        this.groupbyViewerController = groupbyViewerController;
    }

    /**
     * Shadow insets of 5 dp left and right, 1 dp top and 9 dp bottom. The layout methods use them
     * as the container's margins inside shadowFrame and add them to shadowFrame's size.
     */
    public Rect getShadowPaddings() {
        final int shadowLeft = Math.round(StyleUtils.dpToPixels(5.0f, activity));
        final int shadowRight = Math.round(StyleUtils.dpToPixels(5.0f, activity));
        final int shadowTop = Math.round(StyleUtils.dpToPixels(1.0f, activity));
        final int shadowBottom = Math.round(StyleUtils.dpToPixels(9.0f, activity));
        return new Rect(shadowLeft, shadowTop, shadowRight, shadowBottom);
    }

    /**
     * With fromTop the frame slides down from one full own height above into place; otherwise it
     * slides from place up by its own height. Fill-after holds the end position, so a hidden panel
     * stays off-screen until hideAction removes it.
     */
    private void animateSlide(final Runnable endAction, boolean fromTop) {
        TranslateAnimation anim;
        if (fromTop) {
            anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f
            );
        } else {
            anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f
            );
        }
        anim.setDuration(activity.getResources().getInteger(
                android.R.integer.config_shortAnimTime));
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end action is posted rather than run inside the animation callback, so it
                // executes on a later message loop pass.
                if (endAction != null) {
                    GroupbyPanel.this.post(endAction);
                }
            }
        });

        shadowFrame.startAnimation(anim);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Attaches the panel to parentContainer and records the mode. Removing it from any current
     * parent first avoids adding a view that already has a parent. Clearing shadowFrame's
     * animation drops the fill-after offset left by a previous slide-out.
     */
    public void show(FrameLayout parentContainer, boolean fullScreen, boolean animated, int indexSelected) {
        this.parentContainer = parentContainer;
        this.selectedIndex = indexSelected;
        this.fullScreen = fullScreen;

        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        parentContainer.addView(this);
        if (containerLayout.getParent() == null) {
            shadowFrame.addView(containerLayout);
        }
        shadowFrame.setAnimation(null);

        // Phones tell the list which group was chosen before it is shown.
        if (!isTablet()) {
            groupbyListView.notifyGroupSelected(selectedIndex);
        }

        final Runnable endAction = new Runnable() {
            @Override
            public void run() {
                // Phones with groups collapse them and are ready at once, with no scroll. Phones
                // without groups expand group 0. Large screens expand group 0 in every column,
                // make each column visible, then hide all but the selected one when an index is
                // set. In every case except the first, layoutRunnable later scrolls and sets the
                // ready flag.
                boolean needCacheLayoutRunnable = true;
                if (!isTablet()) {
                    if (groupbyListView.hasGroups()) {
                        groupbyListView.collapseAllGroups();
                        setDialogReady(true);
                        // do not post layoutRunnable in this case.
                        needCacheLayoutRunnable = false;
                    } else {
                        groupbyListView.expandGroup(0);
                    }
                    groupbyListView.setVerticalScrollBarEnabled(false);
                } else {
                    for (int i = 0; i < listViews.size(); i++) {
                        GroupbyListView groupListView = listViews.get(i);
                        groupListView.expandGroup(0);
                        groupListView.setVerticalScrollBarEnabled(false);

                        View child = tableRow.getChildAt(i);
                        child.setVisibility(View.VISIBLE);

                        // hide the columns other than the selected one
                        if (selectedIndex != -1 && selectedIndex != i) {
                            child.setVisibility(View.GONE);
                        }
                    }
                }
                // layoutRunnable rechecks isVisible because hide() may run before it is dequeued.
                // Each list scrolls to the controller's offset for its unit, with an available
                // height measured from a freshly inflated close button.
                if (layoutRunnable == null) {
                    layoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible()) {
                                int height = getListViewAvailableHeight();
                                if (!isTablet()) {
                                    groupbyListView.scrollToGroup(height, 0, getGroupbyViewerController()
                                            .getIndexOffset(0));
                                } else {
                                    for (int i = 0; i < listViews.size(); i++) {
                                        listViews.get(i).scrollToGroup(height, 0, getGroupbyViewerController()
                                                .getIndexOffset(i));
                                    }
                                }
                                setDialogReady(true);
                            }
                        }
                    };
                }
                GroupbyPanel.this.removeCallbacks(layoutRunnable);
                if (needCacheLayoutRunnable) {
                    GroupbyPanel.this.post(layoutRunnable);
                }
            }
        };

        // visible is set first because updateLayout only applies sizes while it is true.
        visible = true;
        updateLayout();

        // Full-screen panels skip the slide, and endAction is simply posted.
        if (animated && !this.fullScreen) {
            animateSlide(endAction, true);
        } else {
            GroupbyPanel.this.post(endAction);
        }
    }

    /**
     * Does nothing unless visible. The flags are cleared immediately, so scroll callbacks stop
     * before the slide-out finishes. hideAction then detaches the panel, collapses phone groups,
     * sends the disable notice when manipulate is true, refreshes the activity only when not
     * full-screen, and releases the controller's model.
     */
    public void hide(final boolean manipulate, final boolean animated) {
        if (isVisible()) {
            final Runnable hideAction = new Runnable() {
                @Override
                public void run() {
                    parentContainer.removeView(GroupbyPanel.this);
                    // collapse the groups of the expandable list
                    if (!isTablet() && groupbyListView.hasGroups()) {
                        groupbyListView.collapseAllGroups();
                    }
                    if (manipulate) {
                        showDisableInfoWindow();
                    }

                    if (!fullScreen) {
                        getGroupbyViewerController().refreshActivity();
                    }
                    getGroupbyViewerController().releaseModel();
                }
            };

            // delay moving the view out of view
            if (animated && !fullScreen) {
                animateSlide(hideAction, false);
            } else {
                this.post(hideAction);
            }
            visible = false;
            setDialogReady(false);
        }
    }

    /**
     * Notifies the delegate with null objects and a map whose only key is
     * DISABLE_INFO_WINDOW_POPING set to true.
     */
    public void showDisableInfoWindow() {
        HashMap<String, Object> infoKeys = new HashMap<String, Object>();
        infoKeys.put("DISABLE_INFO_WINDOW_POPING", Boolean.TRUE);
        manipulateDelegate.onObjectUpdated(null, null, true, infoKeys);
    }

    /**
     * On large screens every column's adapter is notified and its header rebound by column index.
     * On phones the header for index 0 is rebound only when the list reports no groups.
     */
    public void refreshAdapters() {
        if (isTablet()) {
            for (int i = 0; i < listViews.size(); i++) {
                GroupbyListView listView = listViews.get(i);
                BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) listView
                        .getExpandableListAdapter();
                adapter.notifyDataSetChanged();
                listView.bindHeaderView(i);
            }

        } else {
            BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) groupbyListView.getExpandableListAdapter();
            adapter.notifyDataSetChanged();
            if (!groupbyListView.hasGroups()) {
                groupbyListView.bindHeaderView(0);
            }
        }
    }

    /**
     * A single selected column counts as one group, which makes it as wide as the clamp allows in
     * layoutTiled.
     */
    private int getGroupsCount() {
        if (selectedIndex != -1) {
            return 1;
        }
        GroupbySelectionController controller = getGroupbyViewerController();
        return controller.getUnitCount();
    }

    /**
     * Sizes the panel and adds a status-bar top margin unless the panel is full-screen while the
     * document panel is open. requestLayout runs even when the panel is hidden.
     */
    public void updateLayout() {

        if (visible) {
            if (isTablet()) {
                layoutTiled();
            } else {
                layoutFullSize();
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // apply a top margin for status bar
            if (!fullScreen || !getGroupbyViewerController().isDocumentPanelOpen()) {
                params.topMargin = DeviceUtils.getStatusBarHeight(activity);
            }

            setLayoutParams(params);
        }
        requestLayout();
    }

    /**
     * The container is the screen width minus side padding on both sides, and the screen height
     * minus the action bar. shadowFrame is that size plus the shadow insets. When not full-screen,
     * shadowFrame is offset left by padding minus the left inset, so the container's edge lands
     * exactly at padding; for example padding 16 and inset 5 put the frame at 11 and the container
     * at 16. When full-screen, shadowFrame is centered in the screen width and content height.
     */
    public void layoutFullSize() {
        int actionBarHeight = activity.getSupportActionBar().getHeight();
        Resources res = activity.getResources();
        int padding = (int) res.getDimension(R.dimen.sidePadding);
        int width = DeviceUtils.getScreenWidth(activity) - padding * 2;
        int height = DeviceUtils.getScreenHeight(activity)
                - actionBarHeight;

        Rect shadowPaddings = getShadowPaddings();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = shadowPaddings.left;
        layoutParams.topMargin = shadowPaddings.top;
        shadowFrame.updateViewLayout(containerLayout, layoutParams);

        width = width + shadowPaddings.left + shadowPaddings.right;
        height = height + shadowPaddings.top + shadowPaddings.bottom;
        int xOffset;
        int yOffset;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        if (fullScreen) {
            xOffset = (DeviceUtils.getScreenWidth(activity) - width) / 2;
            yOffset = (DeviceUtils.getContentHeight(activity, true) - height) / 2;
        } else {
            xOffset = padding - shadowPaddings.left;
            yOffset = 0;
        }
        params.leftMargin = xOffset;
        params.topMargin = yOffset;
        updateViewLayout(shadowFrame, params);
    }

    /**
     * Panel width is the column count times the clamped column width, capped at the usable width.
     * When not full-screen it is right-aligned. For example, a 1280 px screen with padding 40 and
     * one 400 px column gives a frame left of 1280 - 45 - 400 = 835, so the container spans 840 to
     * 1240. Every column, including hidden ones, is then set to the clamped width.
     */
    public void layoutTiled() {
        final int actionBarHeight = activity.getSupportActionBar().getHeight();
        Resources res = activity.getResources();
        int padding = (int) res.getDimension(R.dimen.sidePadding);
        int width = DeviceUtils.getScreenWidth(activity) - padding * 2;

        int columnMin = (int) res.getDimension(R.dimen.minColumnWidth);
        int columnMax = (int) res.getDimension(R.dimen.maxColumnWidth);
        Rect shadowPaddings = getShadowPaddings();
        final int totalSize = width;
        int dynamicWidth = totalSize / getGroupsCount();
        if (dynamicWidth >= columnMax) {
            dynamicWidth = columnMax;
        } else if (dynamicWidth <= columnMin) {
            dynamicWidth = columnMin;
        }

        final int activePanelWidth = getGroupsCount() * dynamicWidth;
        width = Math.min(width, activePanelWidth);
        int height = DeviceUtils.getScreenHeight(activity)
                - actionBarHeight;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = shadowPaddings.left;
        layoutParams.topMargin = shadowPaddings.top;
        shadowFrame.updateViewLayout(containerLayout, layoutParams);

        int totalWidth = width + shadowPaddings.left + shadowPaddings.right;
        height = height + shadowPaddings.top + shadowPaddings.bottom;
        int xOffset;
        int yOffset;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(totalWidth, height);
        if (fullScreen) {
            xOffset = (DeviceUtils.getScreenWidth(activity) - totalWidth) / 2;
            yOffset = (DeviceUtils.getContentHeight(activity, true) - height) / 2;
        } else {
            xOffset = DeviceUtils.getScreenWidth(activity) - (padding + shadowPaddings.left) - width;
            yOffset = 0;
        }

        params.leftMargin = xOffset;
        params.topMargin = yOffset;
        updateViewLayout(shadowFrame, params);
        updateColumnWidths(dynamicWidth);
    }

    private void updateColumnWidths(int dynamicWidth) {
        for (int i = 0; i < tableRow.getChildCount(); i++) {
            View child = tableRow.getChildAt(i);
            TableRow.LayoutParams params = new TableRow.LayoutParams(dynamicWidth, LayoutParams.MATCH_PARENT);
            tableRow.updateViewLayout(child, params);
        }
    }

    /**
     * Content height minus the action bar, minus the measured height of a close button from a
     * throwaway inflation of the current layout, minus one more pixel. measure(0, 0) passes an
     * unspecified spec, so the button reports its natural height.
     */
    private int getListViewAvailableHeight() {
        int height = DeviceUtils.getContentHeight(activity, true);
        int actionBarHeight = activity.getSupportActionBar().getHeight();

        height -= actionBarHeight;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Resolve close view height in panel
        TextView closeButton;
        if (isTablet()) {
            View alertInfoLayout = layoutInflater.inflate(R.layout.groupbyTableLayout, this, false);
            closeButton = (TextView) alertInfoLayout.findViewById(R.id.tableCloseButton);
        } else {
            View alertInfoLayout = layoutInflater.inflate(R.layout.groupbyListLayout, this, false);
            closeButton = (TextView) alertInfoLayout.findViewById(R.id.listCloseButton);
        }

        RelativeLayout.LayoutParams closeLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeButton.setLayoutParams(closeLayoutParams);
        closeButton.measure(0, 0);
        height -= closeButton.getMeasuredHeight();
        height -= 1;

        return height;
    }

    public Commander.ObjectUpdateListener getManipulateDelegate() {
        return manipulateDelegate;
    }

    public void setManipulateDelegate(Commander.ObjectUpdateListener manipulateDelegate) {
        this.manipulateDelegate = manipulateDelegate;
    }

    /**
     * Adapters refresh right away, and the runnable passed to applyManipulation refreshes again
     * afterwards. On large screens only the chosen column and those after it are updated; the
     * chosen column keeps its scroll position, while later columns are scrolled to the
     * controller's offset for their unit.
     */
    @Override
    public void onChildSelected(final int groupIndex, final int childIndex) {
        GroupbySelectionController controller = getGroupbyViewerController();
        if (controller != null) {
            final Runnable closeRunnable = new Runnable() {
                @Override
                public void run() {

                    if (!isTablet()) {
                        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) groupbyListView.getExpandableListAdapter();
                        adapter.notifyDataSetChanged();
                        groupbyListView.updateHeaderView(groupIndex);
                    } else {
                        for (int i = groupIndex; i < listViews.size(); i++) {
                            GroupbyListView listView = listViews.get(i);
                            BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
                            adapter.notifyDataSetChanged();
                            listView.updateHeaderView(i);

                            int height = getListViewAvailableHeight();
                            if (i > groupIndex) {
                                listView.scrollToGroup(height, 0, getGroupbyViewerController().getIndexOffset(i));
                                listView.setVerticalScrollBarEnabled(false);
                            }
                        }

                    }

                }
            };

            this.refreshAdapters();
            controller.applyManipulation(groupIndex, closeRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both close buttons hide with manipulate true, so the disable notice is sent.
        if (id == R.id.listCloseButton || id == R.id.tableCloseButton) {
            hide(true, true);
        }
    }

    /**
     * Ignored until the panel is ready. Asks the controller to move the selection for this group,
     * passing false for the bottom edge, then refreshes all adapters.
     */
    @Override
    public void onGroupBottomVisible(GroupbyExpandableListView groupView, int groupIndex) {
        if (getGroupbyViewerController() != null && isDialogReady()) {
            Runnable closeRunnable = new Runnable() {
                @Override
                public void run() {
                    GroupbyPanel.this.refreshAdapters();
                }
            };
            getGroupbyViewerController().moveSelection(groupIndex, false, closeRunnable);
        }
    }

    @Override
    public void onGroupTopVisible(GroupbyExpandableListView groupView, final int groupIndex) {
        // The first visible position and child count are captured before the controller changes
        // the data. The offset keeps the same child in view: with 20 children, first position 0
        // and 30 children afterwards, the offset is 10.
        if (getGroupbyViewerController() != null && isDialogReady()) {
            final int firstPosition = groupView.getFirstVisiblePosition();
            final int groupCountPre = groupView.getExpandableListAdapter().getChildrenCount(groupIndex);

            Runnable closeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isTablet()) {
                        GroupbyListView listView = listViews.get(groupIndex);
                        BaseExpandableListAdapter listAdapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
                        listAdapter.notifyDataSetChanged();
                        // keep the previously visible children in place after new ones are inserted
                        int offset = listAdapter.getChildrenCount(groupIndex) + firstPosition - groupCountPre;
                        listView.scrollToGroup(getListViewAvailableHeight(), 0, offset);
                    } else {
                        BaseExpandableListAdapter listAdapter = (BaseExpandableListAdapter) groupbyListView.getExpandableListAdapter();
                        listAdapter.notifyDataSetChanged();
                        // keep the previously visible children in place after new ones are inserted
                        int offset = listAdapter.getChildrenCount(groupIndex) + firstPosition - groupCountPre;
                        groupbyListView.scrollToGroup(
                                getListViewAvailableHeight(),
                                groupIndex,
                                offset);
                    }
                }
            };
            getGroupbyViewerController().moveSelection(groupIndex, true, closeRunnable);
        }
    }

    /**
     * Touches that reach the panel itself: consuming DOWN ensures the matching UP is delivered,
     * and UP slides the panel away without sending the disable notice.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        boolean eventHandled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                eventHandled = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                this.hide(false, true);
                eventHandled = true;
                break;
            }

        }

        return result || eventHandled;
    }

    /**
     * Large-screen mode follows the application's isLargeScreen flag and selects the tiled column
     * layout.
     */
    public boolean isTablet() {
        return ((MstrApplication) activity.getApplication()).isLargeScreen();
    }
}
