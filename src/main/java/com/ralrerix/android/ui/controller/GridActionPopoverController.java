/*
 * Tracks the one GridActionPopover attached through it and guards every operation with a null
 * check, so calls made while nothing is shown do nothing. A caller inflates a popover, attaches it
 * with show, and then moves it with update, which computes the anchor in the popover's own
 * coordinates and shows it again from the old area to the new one. dismiss and hide detach it and
 * clear the reference. PopoverModel is a plain holder of the list, title, icon and flags the
 * popover displays.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.R;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.StyleUtils;
import app.report.ActionItem;

import com.ralrerix.android.ui.view.grid.GridActionPopover;

import java.util.List;

/**
 * Holds at most one shown GridActionPopover. Showing, dismissing, hiding and updating all go
 * through this single reference.
 */
public class GridActionPopoverController {
    /**
     * Non-null exactly while a popover is shown through this controller.
     */
    private GridActionPopover popover;

    /**
     * Mutable data handed to the popover. Its getters return the stored list and arrays
     * themselves, so later changes by the caller show through.
     */
    public static class PopoverModel {
        private int count;
        private String title;
        /**
         * Labels and their checked states are held as two arrays that are set independently.
         */
        private String[] labels;
        private boolean[] checked;

        private List<ActionItem> items;

        private boolean pinned = false;

        private Bitmap icon;
        private int index;

        private boolean expanded = false;
        private boolean selectable = false;

        public PopoverModel() {
            super();
        }

        public int getCount() {
            return count;
        }

        public List<ActionItem> getItems() {
            return items;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String[] getLabels() {
            return labels;
        }

        public boolean[] getChecked() {
            return checked;
        }

        /**
         * True when there is any list content, or when the popover is expanded or selectable, even
         * with no items.
         */
        public boolean hasContent() {
            return hasItems() || hasLabels() || isExpanded() || isSelectable();
        }

        public boolean hasItems() {
            return items != null && items.size() > 0;
        }

        public boolean hasLabels() {
            return labels != null && labels.length > 0;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public boolean isExpanded() {
            return expanded;
        }

        /**
         * A missing bitmap counts as empty, as does one with zero width or height.
         */
        public boolean isIconEmpty() {
            return icon == null || icon.getWidth() == 0 || icon.getHeight() == 0;
        }

        public boolean isTitleEmpty() {
            return title == null || title.isEmpty();
        }

        public boolean isPinned() {
            return pinned;
        }

        public int getIndex() {
            return index;
        }

        public void setCount(int aCount) {
            count = aCount;
        }

        public void setItems(List<ActionItem> items) {
            this.items = items;
        }

        public void setSelectable(boolean value) {
            selectable = value;
        }

        public void setExpanded(boolean value) {
            expanded = value;
        }

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setLabels(String[] labels) {
            this.labels = labels;
        }

        public void setChecked(boolean[] checked) {
            this.checked = checked;
        }

        public void setPinned(boolean value) {
            pinned = value;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    public void show(GridActionPopover anView, ViewGroup view) {
        // A different popover that is already shown is dismissed without animation before the new
        // one is attached.
        if (this.popover != null && this.popover != anView) {
            dismiss(false);
        }
        // Elevation uses the tablet spacing value.
        anView.setElevation(StyleUtils.getTabletSpacing(view.getContext()));
        view.addView(anView);
        // Replaces any earlier reference, which was dismissed above.
        this.popover = anView;
    }

    public GridActionPopover inflatePopover(ViewGroup group) {
        if (group == null) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(group.getContext());
        // Inflated without attaching to group, so show() must add it.
        GridActionPopover outPopover = (GridActionPopover) inflater.inflate(R.layout.popover, group, false);

        return outPopover;

    }


    public void dismiss(boolean inAnimated) {
        if (popover == null) {
            return;
        }

        // The reference is cleared right after this call, without waiting for any animation.
        popover.dismiss(inAnimated);
        // Clearing the reference makes isShowing false and turns later calls into no-ops.
        popover = null;
    }

    public void setOnline(boolean aOnline) {
        if (popover == null) {
            return;
        }

        // check if we're already in our current mode
        if (aOnline != popover.getOnline()) {
            popover.setOnlineAndUpdate(aOnline);
        }
    }

    public void hide() {
        if (popover == null) {
            return;
        }
        // Hiding is an unanimated dismiss, so the reference is cleared and isShowing turns false.
        dismiss(false);
    }

    public boolean isShowing() {
        return popover != null;
    }

    // moves the shown popover to the given anchor view and model
    public void update(View modelView, PopoverModel anModel, boolean aOnline) {
        // Calls with no popover, no anchor or no model do nothing.
        if (popover == null || modelView == null || anModel == null) {
            return;
        }

        Rect outRect = computeAnchorRect(modelView);
        // nothing to do when neither the model nor the anchor area changes
        if (popover.getModel() == anModel && popover.getAnchorArea().equals(outRect)) {
            return;
        }

        // previous anchor area, passed to show() together with the new one
        Rect animationRect = popover.getAnchorArea();
        // Online mode is applied before the anchor and model are set, so show() sees the new
        // state.
        popover.setOnlineAndUpdate(aOnline);
        popover.setAnchorArea(outRect);
        popover.setModel(anModel);
        popover.show(animationRect, outRect);
    }


    /**
     * Converts the anchor's visible global rect into the popover's coordinates. When either view
     * is off screen it returns an empty rect rather than null.
     */
    private Rect computeAnchorRect(View aAnchorView) {
        if (popover == null || aAnchorView == null) {
            return null;
        }

        // An anchor or popover that is not visible yields the empty rect (0,0,0,0). update
        // compares that rect like any other area.
        Rect outValue = new Rect(0, 0, 0, 0);
        Rect cellViewFrame = new Rect();
        if (!aAnchorView.getGlobalVisibleRect(cellViewFrame)) {
            return outValue;
        }

        Rect popoverViewFrame = new Rect();
        Point globalOffset = new Point();
        if (!popover.getGlobalVisibleRect(popoverViewFrame, globalOffset)) {
            return outValue;
        }

        // getGlobalVisibleRect gives the popover's screen offset, and subtracting it makes the
        // rect relative to the popover.
        cellViewFrame.offset(-globalOffset.x, -globalOffset.y);
        return cellViewFrame;
    }
}
