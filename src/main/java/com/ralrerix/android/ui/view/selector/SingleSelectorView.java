/*
 * A single-choice selector drawn either as a lazily rendered scrolling layout of radio buttons
 * laid out in columnCount columns (when text-marked) or as a ListView of radio rows. selectedIndex
 * is the one chosen option index, shared by both renderers. A click updates it, refreshes the
 * selection and may show a popup. The checked, disabled and hidden index sets are built in
 * createView from the current selection before the content is created. onSelectionChanged and
 * restoreState redraw according to which content view is in place.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import app.adapter.StringListAdapter;
import app.data.StyleUtils;

import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * The single select selector view.
 */
public class SingleSelectorView extends SelectorView {
    private RadioOptionAdapter optionAdapter;
    /**
     * An index at or past the options length counts as no selection in getCurrentSelectionNumber.
     */
    private int selectedIndex;
    /**
     * These sets are created in createView, so they are null until the view has been built.
     */
    private Set<Integer> checkedIndexes;
    private Set<Integer> disabledIndexes;
    private Set<Integer> hiddenIndexes;
    /**
     * Computed from the element width in pixels and the options, then used for every button's cell
     * layout.
     */
    int columnCount;
    
    private class RadioOptionAdapter extends StringListAdapter {
        public RadioOptionAdapter(Context context, int resource, String[] options){
            super(context, resource, options);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The row layout's root is cast to RadioButton just below, so it must be one.
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.radioItemLayout, parent, false);
            }
            RadioButton radioButton = (RadioButton)convertView;
            radioButton.setText(getItem(position));
            radioButton.setTag(position);
            // Both the selected and the checked state follow selectedIndex, so one row at most
            // appears chosen.
            radioButton.setSelected(position == selectedIndex);
            radioButton.setSingleLine(true);
            radioButton.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            if (position == selectedIndex) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            
            AbsListView.LayoutParams params = createMeasuredParams(position);
            // A measured height is applied only when it is positive; otherwise the button keeps
            // its natural height.
            if (params != null && params.height > 0) {
                radioButton.setHeight(params.height);
            }
            StyleUtils.applyFontStyleCompact(controller, host.getElementParent(), radioButton, 0);
            setStrikeout(radioButton, position == selectedIndex);
            return convertView;
        }
    }

    private class RadioOptionsLayout extends LazyScrollOptionsView {
        public RadioOptionsLayout(Context context, String[] options) {
            super(context, options);
        }
        @Override
        protected void renderRange(int startAt, int endAt, final LinearLayout layout) {
            RadioButton button;
            for (int k=startAt; k<endAt; ++k) {
                button = new RadioButton(context);
                button.setTag(k);
                button.setText(options[k]);
                button.setSingleLine(true);
                button.setTextSize(15);
                button.setTextColor(Color.BLACK);
                button.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), button, 0);
                button.setChecked(selectedIndex == k);
                setStrikeout(button, k == selectedIndex);
                button.setLayoutParams(createCellLayoutParams(k, columnCount, 0));
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (Integer)v.getTag();
                        // The sets are updated and the layout restyled before selectedIndex moves
                        // to the tapped index.
                        boolean isChanged = updateSelection(checkedIndexes, disabledIndexes, hiddenIndexes, index);
                        applySelectionState(layout, disabledIndexes, hiddenIndexes);
                        selectedIndex = index;
                        // Re-tapping the current choice with popups disabled changes nothing
                        // further.
                        if (popupsEnabled || isChanged) {
                            refreshSelection();
                            showPopup(selectorDef, "" + selectedIndex, v);
                        }
                    }
                });
                layout.addView(button);
            }
        }
        
        @Override
        public void setOptions(String[] options) {
            // The index and checked set are refreshed before the superclass renders again, so new
            // buttons show the current choice.
            selectedIndex = getSingleSelectionIndex();
            fillSelections(checkedIndexes);
            super.setOptions(options);
        }
    }
    
    public SingleSelectorView(Context context, StandAloneSelectorController controller) {
        super(context, controller);
    }
    
    private View createContentView() {
        View view;
        if (selectorDef.isTextMarked()) {
            int contentWidth = StyleUtils.dpToPxScaledRounded(selectorDef.getElementParent().getWidthValue(), controller);
            columnCount = computeRemainingWidth(contentWidth, getOptions(), 3);
            view = new RadioOptionsLayout(context, getOptions());
        } else {
            ListView listView = new ListView(context);
            setupContentforListView(listView);
            view = listView;
        }
        return view;
    }

    private void setupContentforListView(final ListView listView) {
        optionAdapter = new RadioOptionAdapter(context, R.layout.radioItemLayout, getOptions());
        optionAdapter.setHost(selectorDef);
        selectedIndex = getSingleSelectionIndex();
        listView.setAdapter(optionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Same rule as the radio layout: no refresh or popup when the current row is
                // tapped again and popups are off.
                if(popupsEnabled || selectedIndex != position) {
                    selectedIndex = position;
                    // Redraws the rows so only the new position is checked.
                    optionAdapter.notifyDataSetChanged();
                    refreshSelection();
                    showPopup(selectorDef, "" + selectedIndex, v);
                }
            }
        });
    }

    @Override
    public void onSelectionChanged() {
        if (selectorDef.isTextMarked()) {
            // Update the value for the list options with horizontal scroll.
            if (contentView instanceof HorizontalScrollView) {
                // An existing scroll layout is restyled in place and each button's cell parameters
                // are reset, rather than rebuilding the content.
                ViewGroup scrollList = (LinearLayout) ((ViewGroup)contentView).getChildAt(0);
                for (int k=0; k<scrollList.getChildCount(); k++) {
                    RadioButton button = (RadioButton)scrollList.getChildAt(k);
                    StyleUtils.applyFontStyleCompact(controller, this.selectorDef.getElementParent(), button, 0);
                    button.setLayoutParams(createCellLayoutParams(k, columnCount, 0));
                }
            } else {
                replaceContentView(createContentView());
            }
            
        } else if (contentView instanceof ListView) {
            // The ListView only needs a redraw, since its adapter reads selectedIndex when
            // drawing.
            this.invalidate();
        } else {
            // List view style.
            replaceContentView(createContentView());
        }
        super.onSelectionChanged();
    }
    
    /*
     * @see com.ralrerix.android.ui.view.selector.SelectorView#createView()
     */
    @Override
    protected View createView() {
        // The sets are rebuilt on each createView, so state from an earlier view is dropped.
        checkedIndexes = new TreeSet<Integer>();
        disabledIndexes = new TreeSet<Integer>();
        hiddenIndexes = new TreeSet<Integer>();

        selectedIndex = getSingleSelectionIndex();
        fillSelections(checkedIndexes);
        return createContentView();
    }

    /*
     * @see com.ralrerix.android.ui.view.selector.SelectorView#getCurrentSelectionInfo()
     */
    @Override
    public int[] getCurrentSelectionInfo() {
        int selectionCount = getCurrentSelectionNumber();
        // Returns {count, 1 or 0}. The second value is 1 only when text is wrapped and the choice
        // is the "all" index. For example, with getAllIndex() equal to 0 and selectedIndex 0 it
        // returns {1, 1}.
        boolean allSelected = selectorDef.isTextWrapped() && selectedIndex == getAllIndex();
        return new int[] {selectionCount, allSelected?1:0};
    }
    /*
     * @see com.ralrerix.android.ui.view.selector.SelectorView#getCurrentSelectionNumber()
     */
    @Override
    public int getCurrentSelectionNumber() {
        // For example, with 4 options and selectedIndex 4, the count is 0.
        return selectedIndex < getOptions().length ? 1 : 0;
    }
    
    @Override
    public void restoreState(HashMap<String, Object> selections) {
        // The layout mode is read before the superclass restores state, and it picks which content
        // view is refreshed.
        boolean listViewOrientation = selectorDef.isTextMarked();
        super.restoreState(selections);
        if (listViewOrientation) {
            // The column count is recomputed for the restored options before the layout renders
            // again.
            columnCount = computeRemainingWidth(StyleUtils.dpToPxScaledRounded(selectorDef.getElementParent().getWidthValue(), controller), getOptions(), 3);
            ((RadioOptionsLayout)contentView).setOptions(getOptions());
            this.invalidate();
        } else {
            optionAdapter.clear();
            // With no options the adapter stays empty and selectedIndex keeps its old value.
            if (options != null && options.length > 0){
                optionAdapter.setItems(options);
                this.selectedIndex = getSingleSelectionIndex();
            }
            optionAdapter.notifyDataSetChanged();
            fillSelections(checkedIndexes);
        }
    }
}
