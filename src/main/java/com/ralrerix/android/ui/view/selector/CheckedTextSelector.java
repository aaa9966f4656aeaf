/*
 * Shows options as a divider-less ListView of CheckedTextViews whose background and text colors
 * change with checked, pressed and selected state. The constructor loads text, fill and highlight
 * colors from the element parent's attributes and the style color. createView builds the adapter
 * and the three TreeSets and seeds the selection with fillSelections. Each item click passes the
 * sets and position to updateSelection; rows, selection and popup are refreshed only when popups
 * are enabled or the selection changed. getView reads selectedIndices on every bind, and
 * restoreState reloads the items and refills the selection.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import app.adapter.StringListAdapter;
import app.data.StyleUtils;
import app.ui.ListViewHelper;

import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class CheckedTextSelector extends SelectorView {

    private CheckedTextAdapter checkedAdapter;
    private Set<Integer> selectedIndices;
    private Set<Integer> pendingIndices;
    private Set<Integer> tempIndices;
    /**
     * Contrast color derived from the style color, used for checked, pressed and selected text.
     */
    private int highlightColor;
    private int textColor = Color.BLACK;
    private int fillColor = Color.WHITE;

    public CheckedTextSelector(Context context, StandAloneSelectorController controller) {
        super(context, controller);

        // Runs inside the constructor, so selectorDef, context and style must already be set once
        // super(...) returns.
        loadColorSettings();
    }

    private void loadColorSettings()
    {
        // Load the common properties
        if (selectorDef.getElementParent().isAttrSet("color")) {
            textColor = StyleUtils.getColorProperty(context, selectorDef.getElementParent(), "color");
        } else {
            textColor = Color.BLACK;
        }

        // A transparent FillStyle takes precedence over any FillColor; with neither attribute set,
        // the fill is white.
        if (selectorDef.getElementParent().isAttrSet("FillStyle")
                && selectorDef.getElementParent().getLongAttr("FillStyle") == 1L) { //  FillStyle = Transparent
            fillColor = Color.TRANSPARENT;
        } else {
            if (selectorDef.getElementParent().isAttrSet("FillColor")) {
                fillColor = StyleUtils.getColorProperty(context, selectorDef.getElementParent(), "FillColor");
            } else {
                fillColor = Color.WHITE;
            }
        }

        // To increase contrast ensure we are using a good contrast color
        highlightColor = StyleUtils.getContrastColor(style);
    }

    private ColorStateList getSelectionColorStateList() {
        // Use the over color for all selected states, and text color
        // for others
        int[] colors = new int[] {
                highlightColor,
                highlightColor,
                highlightColor,
                textColor
        };

        // ColorStateList matches rows in order and the empty state array matches any state, so the
        // default row must stay last; its index lines up with textColor in colors.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_selected },
                new int[] { } // default
        };

        return new ColorStateList(states, colors);
    }

    @Override
    public void onSelectionChanged() {
        super.onSelectionChanged();
        // Redraws after the superclass has handled the change.
        invalidate();
    }

    @Override
    public int[] getCurrentSelectionInfo() {
        boolean isTextWrapped = selectorDef.isTextWrapped() &&
                selectedIndices.contains(getAllIndex());
        int[] result = new int[] { getCurrentSelectionNumber(), isTextWrapped ? 1 : 0 };
        return result;
    }

    @Override
    public int getCurrentSelectionNumber() {

        // A null set counts as 0, and so does a set holding only the index getOptions().length.
        // With 4 options, {4} gives 0 and {0, 2} gives 2.
        if (this.selectedIndices != null &&
                !(this.selectedIndices.size() == 1 && this.selectedIndices.contains(getOptions().length))) {
            return this.selectedIndices.size();
        } else {
            return 0;
        }
    }

    /**
     * A new drawable is built on each call: checked or pressed rows show the style color, and the
     * empty state array, added last, falls back to fillColor.
     */
    protected Drawable getSelectionDrawable() {
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[] { android.R.attr.state_checked },
                new ColorDrawable(style));
        drawable.addState(new int[] { android.R.attr.state_pressed },
                new ColorDrawable(style));
        drawable.addState(new int[0], new ColorDrawable(fillColor));

        return drawable;
    }

    @Override
    public void restoreState(HashMap<String, Object> state) {
        super.restoreState(state);
        // Items are cleared and reloaded from this.options only when it is non-empty; the adapter
        // is notified either way, then selectedIndices is refilled.
        checkedAdapter.clear();
        String[] options = this.options;
        if (options != null && options.length > 0) {
            checkedAdapter.setItems(options);
        }
        checkedAdapter.notifyDataSetChanged();
        fillSelections(selectedIndices);
    }

    private class CheckedTextAdapter extends StringListAdapter {
        public CheckedTextAdapter(Context context, int textViewResourceId, String[] items) {
            // The item array is converted with StringListAdapter.toList before it reaches the base
            // adapter.
            super(context, textViewResourceId, StringListAdapter.toList(items));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base adapter supplies the view, new or recycled, inflated from
            // checked_text_list_item; its root must be a CheckedTextView for this cast.
            CheckedTextView checkedTextView = (CheckedTextView) super.getView(position, convertView, parent);
            StyleUtils.applyFontStyleCompact(controller, host.getElementParent(), checkedTextView, 0);
            // Vertical padding is fixed at 5 px while the existing horizontal padding is kept.
            checkedTextView.setPadding(checkedTextView.getPaddingLeft(), 5, checkedTextView.getPaddingRight(), 5);
            checkedTextView.setBackgroundDrawable(getSelectionDrawable());
            checkedTextView.setTextColor(getSelectionColorStateList());

            boolean checked;
            // When text is visible, the visibility-flag entry checks every row; otherwise only the
            // row's own index counts.
            if (selectorDef.isTextVisible()) {
                checked = selectedIndices.contains(getVisibilityFlag()) || selectedIndices.contains(position);
            } else {
                checked = selectedIndices.contains(position);
            }
            checkedTextView.setChecked(checked);
            setStrikeout(checkedTextView, checked);
            AbsListView.LayoutParams layoutParams = createMeasuredParams(position);
            int height = 0;
            // Null params or a non-positive height leave the view's own height unchanged.
            if (layoutParams != null) {
                height = layoutParams.height;
            }
            if (height > 0) {
                checkedTextView.setHeight(height);
            }
            return checkedTextView;
        }
    }

    /*
     * Create custom content view
     */
    @Override
    protected View createView() {
        // create and adapter and fill with data
        ListView listView = new ListView(context);
        // Don't display any dividers, we don't need them
        listView.setDivider(null);
        checkedAdapter = new CheckedTextAdapter(context, R.layout.checked_text_list_item, getOptions());
        checkedAdapter.setHost(selectorDef);
        // The sets are created after the adapter but before setAdapter, which is where rows can
        // first be bound and read selectedIndices.
        selectedIndices = new TreeSet<Integer>();
        tempIndices = new TreeSet<Integer>();
        pendingIndices = new TreeSet<Integer>();
        fillSelections(selectedIndices);
        listView.setAdapter(checkedAdapter);
        // Add a listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                boolean changed = updateSelection(selectedIndices, tempIndices, pendingIndices, position);
                // With popups disabled, a click that updateSelection reports as unchanged does
                // nothing more.
                if (popupsEnabled || changed) {
                    String showString = buildSelectionString(selectedIndices);
                    checkedAdapter.notifyDataSetChanged();
                    refreshSelection();
                    showPopup(selectorDef, showString, view);
                }
            }
        });
        ListViewHelper.flattenWithInvisibleOptionAware(listView);
        return listView;
    }
}
