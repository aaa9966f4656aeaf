/*
 * Shows a selector's options as checkable text cells, in one of three forms: a single button when
 * isButtonStyle is set, a row of cells split by dividers when getOrientation returns true, and a
 * ListView otherwise. createView must run first because it creates the three index sets that
 * binding and clicks read. A click on a cell passes its index to updateSelection with those sets,
 * then refreshes, builds the selection string and shows a popup. The button form instead submits
 * through submitSelection, either at once or after a confirm dialog whose positive answer comes
 * back to onPositive.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.StringListAdapter;
import app.routing.BorderDrawable;
import app.routing.DeviceUtils;
import app.routing.PerformanceTracer;
import app.core.TextNode;
import app.auth.MessageDialogFragment;
import app.editor.InputUtils;
import app.config2.Project;
import app.data.StyleUtils;

import com.ralrerix.android.infrastructure.PrivilegeManager;
import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Hosts one selector definition and reacts to confirm dialog results through onPositive and
 * onNegative.
 */
public class SelectorOptionsView extends SelectorView implements MessageDialogFragment.ResultListener {

    /**
     * Computed from the parent element's width in pixels and the options before any row cell is
     * bound, because bindCheckedItem passes it to createCellLayoutParams for fixed-width cells.
     */
    int columnCount;

    /**
     * Ordered sets created in createView and null before it; selectedIndices may also hold
     * getAllIndex() or an index equal to the option count, which binding and counting treat
     * specially.
     */
    private Set<Integer> selectedIndices;
    private Set<Integer> pendingIndices;
    private Set<Integer> partialIndices;
    private OptionListAdapter optionAdapter;

    public SelectorOptionsView(Context context, StandAloneSelectorController controller) {
        super(context, controller);
    }

    /**
     * Turns a view into a vertical divider that is dividerSize pixels wide and as tall as its
     * parent. Since & binds tighter than |, the colour is (text colour & mask) | base colour, the
     * same value getDividerColor returns.
     */
    private void styleDividerView(View view) {
        int dividerPx = (int) getResources().getDimension(R.dimen.dividerSize);
        int backgroundColor = getTextColor() & getResources().getColor(R
                .color.dividerColorMask) | getResources().getColor(R.color.dividerBaseColor);
        view.setBackgroundColor(backgroundColor);
        view.setLayoutParams(new LinearLayout.LayoutParams(dividerPx, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Gives the ListView divider the same colour formula as the row dividers, so both forms match.
     */
    private int getDividerColor() {
        int textColor = getTextColor();
        int maskColor = getResources().getColor(R.color.dividerColorMask);
        int baseDividerColor = getResources().getColor(R.color.dividerBaseColor);
        return textColor & maskColor | baseDividerColor;
    }

    /**
     * Applies background, single-line ellipsizing, checked state, size and strikeout to one cell.
     * With useFixedWidth the width comes from the dividerSize dimension; otherwise only a height
     * is set, and only when createMeasuredParams yields a positive height, so a null result leaves
     * the cell unchanged.
     */
    private void bindCheckedItem(CheckedTextView checkedView, int index, boolean useFixedWidth) {
        checkedView.setBackgroundDrawable(getSelectionDrawable());
        checkedView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        checkedView.setSingleLine();
        // When text is wrapped, a selected "all" index checks every cell. Example: selected
        // {getAllIndex()} checks option 3 even though 3 is absent.
        boolean shouldCheck = selectorDef.isTextWrapped() ?
                (selectedIndices.contains(index) || selectedIndices.contains(getAllIndex())) : selectedIndices.contains(index);
        checkedView.setChecked(shouldCheck);
        if (useFixedWidth) {
            int width = (int) getResources().getDimension(R.dimen.dividerSize);
            checkedView.setLayoutParams(createCellLayoutParams(index, columnCount, width));
        } else {
            AbsListView.LayoutParams rowParams = createMeasuredParams(index);
            int measuredHeight = rowParams != null ? rowParams.height : 0;
            if (measuredHeight > 0) checkedView.setHeight(measuredHeight);
        }
        // The strikeout follows the same checked value, so it always agrees with the check mark.
        setStrikeout(checkedView, shouldCheck);
    }

    /**
     * The same state list is used for ListView rows and row cells.
     */
    private void applySelectionTextColor(CheckedTextView checkedView) {
        checkedView.setTextColor(getSelectionColorStateList());
    }

    /**
     * Adapter for the ListView form; it recycles rows and rebinds text, style, colour and checked
     * state on each call.
     */
    private class OptionListAdapter extends StringListAdapter {
        OptionListAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The context must be an Activity here, or this cast throws.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.selectorCheckItem, parent, false);
            }
            CheckedTextView checkedView = (CheckedTextView) convertView;
            checkedView.setText(getItem(position));
            // Rows store their plain position as the tag, unlike row cells, which store a doubled
            // index.
            checkedView.setTag(position);
            StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), checkedView, 0);
            applySelectionTextColor(checkedView);
            bindCheckedItem(checkedView, position, false);
            return convertView;
        }
    }

    /**
     * The sets must exist before createContentView, because fillSelections and bindCheckedItem
     * read them.
     */
    @Override
    protected View createView() {
        selectedIndices = new TreeSet<>();
        pendingIndices = new TreeSet<>();
        partialIndices = new TreeSet<>();
        return createContentView();
    }

    /**
     * The button form returns early and never fills the selection sets. The row form computes
     * columnCount before building the row, since its cells are bound as they are rendered.
     */
    private View createContentView() {
        boolean isVertical = selectorDef.getOrientation();

        if(selectorDef.isButtonStyle()) {
            return createSingleButton();
        }

        View contentView;
        if (isVertical) {
            columnCount = computeRemainingWidth(StyleUtils.dpToPxScaledRounded(selectorDef.getElementParent().getWidthValue(), controller), getOptions(), 5);
            fillSelections(selectedIndices);
            contentView = new CheckRowAdapter(context, getOptions());
        } else {
            fillSelections(selectedIndices);
            ListView view = new ListView(context);
            view.setDivider(new ColorDrawable(getDividerColor()));
            view.setDividerHeight((int) getResources().getDimension(R.dimen.dividerSize));
            setupContentforListView(view);
            contentView = view;
        }
        return contentView;
    }

    /**
     * Positive answer from the confirm dialog; nothing is submitted when no delegate is set.
     */
    @Override
    public void onPositive() {
        if (this.manipulationDelegate != null) {
            submitSelection();
        }
    }

    private void submitSelection() {
        // Node type 4 submits directly with no input validation. Any other type submits only when
        // the inputs validate; with an empty input list every input in the viewer is validated.
        if (((TextNode) widget.getStyle()).getNodeType().ordinal() == 4)
            manipulationDelegate.onItemReady(this.widget);
        else {
            List userInputs = selectorDef.getTextLines();
            // validateAll receives a copy, so the list held by selectorDef is not the list passed
            // on.
            List validateInputs = new ArrayList<>(userInputs);
            if (InputUtils.validateAll(controller.getCommander().getRootController().getViewerScrollView(), validateInputs, true)) {
                // Tracing starts only after validation passes, just before the delegate receives
                // the widget.
                PerformanceTracer.getInstance().start();
                manipulationDelegate.onItemReady(this.widget);
            }
        }
    }

    /**
     * Cancelling the confirm dialog leaves the selection and the delegate untouched.
     */
    @Override
    public void onNegative() {

    }

    /**
     * The message depends on the manipulation type: 8 and 4 get their own strings, and every other
     * type shows an empty message. The delegate must be a StandAloneSelectorController, because
     * its commander supplies the fragment manager.
     */
    private void showConfirmDialog() {
        MessageDialogFragment dlg = new MessageDialogFragment();
        dlg.setListener(this);
        String msg = "";
        if(selectorDef.getManipulationType() == 8) {
            msg = context.getString(R.string.queryConfirmMessage);
        } else if(selectorDef.getManipulationType() == 4) {
            msg = context.getString(R.string.repromptConfirmMessage);
        }
        dlg.setMessage(msg);
        dlg.show(((StandAloneSelectorController)manipulationDelegate).getCommander().getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Checked, pressed and selected use the first colour, and all other states use the second. The
     * empty state set must come last, because a ColorStateList uses the first spec that matches
     * and an empty spec matches every state.
     */
    private ColorStateList getSelectionColorStateList() {
        int[] colors = new int[4];
        int[] colorRef = getTextSelectedColorAndUnselectedColor();
        colors[0] = colorRef[0];
        colors[1] = colorRef[0];
        colors[2] = colorRef[0];
        colors[3] = colorRef[1];
        int[][] states = new int[][] { new int[] {android.R.attr.state_checked}, new int[] {android.R.attr.state_pressed}, new int[] {android.R.attr.state_selected}, new int[0]};
        return new ColorStateList(states, colors);
    }

    /**
     * By default both colours are 0; subclasses override this to give real colours.
     */
    protected int[] getTextSelectedColorAndUnselectedColor() {
        return new int[2];
    }

    private void setupContentforListView(ListView foListView) {
        optionAdapter = new OptionListAdapter(context, R.layout.selectorCheckItem, getOptions());
        optionAdapter.setHost(selectorDef);

        // updateSelection reports whether the sets changed. The list is refreshed when something
        // changed or when popups are enabled, and notifyDataSetChanged makes visible rows rebind
        // their checked state.
        foListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean changed = updateSelection(selectedIndices, pendingIndices, partialIndices, position);
                if (popupsEnabled || changed) {
                    refreshSelection();
                    String selectionString = buildSelectionString(selectedIndices);
                    optionAdapter.notifyDataSetChanged();
                    showPopup(selectorDef, selectionString, view);
                }
            }
        });

        foListView.setAdapter(optionAdapter);
    }

    /**
     * The orientation is read before super.restoreState, and the button form stops right after it.
     * The row form recomputes columnCount and hands the options to CheckRowAdapter.setOptions,
     * which refills the selection before re-rendering. The list form clears the adapter, adds
     * items only when options are non-empty, notifies and then refills the selection.
     */
    @Override
    public void restoreState(HashMap<String, Object> state) {
        boolean isVertical = selectorDef.getOrientation();

        super.restoreState(state);

        if(selectorDef.isButtonStyle()) {
            return;
        }

        if (isVertical) {
            columnCount = computeRemainingWidth(StyleUtils.dpToPxScaledRounded(selectorDef.getElementParent().getWidthValue(), controller), getOptions(), 5);
            CheckRowAdapter adapter = (CheckRowAdapter) contentView;
            adapter.setOptions(getOptions());
            invalidate();
        } else {
            optionAdapter.clear();
            if (this.options != null && this.options.length > 0) {
                optionAdapter.setItems(this.options);
            }
            optionAdapter.notifyDataSetChanged();
            fillSelections(selectedIndices);
        }
    }

    /**
     * Restyles the current content in place when its type still matches the form, and rebuilds it
     * through createContentView otherwise. super.onSelectionChanged runs last in every branch.
     */
    @Override
    public void onSelectionChanged() {
        boolean isVertical = selectorDef.getOrientation();

        if(selectorDef.isButtonStyle()) {
            Button button = (Button) contentView;
            StyleUtils.applyFontStyleCentered(controller, selectorDef.getElementParent(), button, 0);
        } else {
            if (contentView != null) {
                if (isVertical) {
                    if (contentView  instanceof HorizontalScrollView) {
                        // The row's first child holds cells at even positions and dividers at odd
                        // positions. Example: child 4 is option 2 (4/2), and child 5 is the
                        // divider after it.
                        LinearLayout rowView = (LinearLayout)((ViewGroup)contentView).getChildAt(0);
                        columnCount =
                                computeRemainingWidth(StyleUtils.dpToPxScaledRounded(
                                        selectorDef.getElementParent().getWidthValue(),
                                        controller),
                                        getOptions(),
                                        5
                                );
                        for (int i=0; i<rowView.getChildCount(); i++) {
                            if (i%2 == 0) {
                                CheckedTextView v = (CheckedTextView)rowView.getChildAt(i);
                                StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), v, 0);
                                applySelectionTextColor(v);
                                bindCheckedItem(v, i/2, true);
                            } else {
                                View v = rowView.getChildAt(i);
                                styleDividerView(v);
                            }
                        }
                    } else {
                        replaceContentView(createContentView());
                    }
                } else {
                    boolean reuse = contentView instanceof ListView;
                    if (reuse) {
                        invalidate();
                    } else {
                        replaceContentView(createContentView());
                    }
                }
            }
        }
        super.onSelectionChanged();
    }

    /**
     * Default selected background is 0, which is a transparent colour; subclasses can override it.
     */
    protected int getBackgroundSelectedColor() {
        return 0;
    }

    /**
     * Uses the element's FillColor when hasFillColor allows it, else the blank-fill colour, which
     * is transparent by default.
     */
    protected int getBackgroundUnselectedColor() {
        int blankFillColor = getUnSelectedColorForBlankFill();
        if (hasFillColor()) {
            return StyleUtils.getColorProperty(context, selectorDef.getElementParent(), "FillColor");
        } else {
            return blankFillColor;
        }
    }

    protected int getUnSelectedColorForBlankFill() {
        return Color.TRANSPARENT;
    }

    /**
     * Renders the row form lazily: renderRange adds the cells from start up to but not including
     * end. A divider follows each cell except the one at totalCount - 1, so the check is against
     * the whole option list and not against the end of the range.
     */
    private class CheckRowAdapter extends LazyScrollOptionsView {
        public CheckRowAdapter(Context context, String[] options) {
            super(context, options);
        }

        @Override
        protected void renderRange(int start, int end, LinearLayout layout) {
            int last = totalCount;
            for (int i = start; i < end; i++) {
                CheckedTextView checkBox = new CheckedTextView(context);
                checkBox.setText(options[i]);
                // Even tags mark option cells, odd tags mark the dividers between them.
                int tagCheck = i << 1;
                checkBox.setTag(Integer.valueOf(tagCheck));
                StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), checkBox, 0);
                bindCheckedItem(checkBox, i, true);
                applySelectionTextColor(checkBox);
                View divider = new View(context);
                divider.setTag(Integer.valueOf(tagCheck + 1));
                styleDividerView(divider);
                checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int tag = (int) (Integer) view.getTag();
                        // Only cells get this listener, and an odd tag would mean a divider, so
                        // such clicks are ignored.
                        if (tag % 2 != 0) {
                            return;
                        }
                        boolean changed = updateSelection(selectedIndices, pendingIndices, partialIndices, tag >> 1);
                        // The row's visual state is updated on every click, even when the popup
                        // and refresh are skipped.
                        applySelectionState(layout, pendingIndices, partialIndices);
                        if (popupsEnabled || changed) {
                            refreshSelection();
                            String selectionString = buildSelectionString(selectedIndices);
                            showPopup(selectorDef, selectionString, view);
                        }
                    }
                });
                layout.addView(checkBox);
                if (i != last - 1) {
                    layout.addView(divider);
                }
            }
        }

        /**
         * The selection is refilled before super re-renders, so new cells are bound against the
         * current selection.
         */
        @Override
        public void setOptions(String[] vals) {
            fillSelections(selectedIndices);
            super.setOptions(vals);
        }
    }

    /**
     * A FillColor attribute that is set but zero or negative counts as having no fill.
     */
    protected boolean hasFillColor() {
        return selectorDef.getElementParent().isAttrSet("FillColor") && selectorDef.getElementParent().getLongAttr("FillColor") > 0L;
    }

    /**
     * A target index of -1 means none is set.
     */
    protected boolean hasTargetIndex() {
        return selectorDef.getTargetIndex() != -1;
    }

    /**
     * The button is not clickable itself; applyStyle makes the enclosing view clickable and
     * forwards touches inside the button's bounds through a TouchDelegate.
     */
    Button createSingleButton() {
        Button button = new Button(context);
        button.setId(0);
        button.setText(getDisplayText());
        button.setSingleLine();
        button.setClickable(false);
        StyleUtils.applyFontStyleCentered(controller, selectorDef.getElementParent(), button, 0);
        return button;
    }

    /**
     * A caption that is not empty is always returned. An empty caption in button style is replaced
     * for types 4, 8 and 16; other types return the empty caption unchanged.
     */
    protected String getDisplayText() {
        if(selectorDef.isButtonStyle()) {
            if (selectorDef.getCaption().isEmpty()) {
                if(selectorDef.getManipulationType() == 4)
                    return getResources().getString(R.string.repromptButtonText);
                else if(selectorDef.getManipulationType() == 8)
                    return getResources().getString(R.string.queryButtonText);
                else if(selectorDef.getManipulationType() == 16)
                    return getResources().getString(R.string.unlinkButtonText);
            }
        }
        return selectorDef.getCaption();
    }

    /**
     * Returns {count, flag}, where flag is 1 only when text is wrapped and the "all" index is
     * selected. Example: selected {0, 2} without the all index gives {2, 0}.
     */
    public int[] getCurrentSelectionInfo() {
        boolean allSelected = selectorDef.isTextWrapped() && selectedIndices.contains(getAllIndex());
        int size = getCurrentSelectionNumber();
        return new int[]{size, allSelected ? 1 : 0};
    }

    /**
     * Returns 0 before createView. A lone index equal to the option count is not counted. Example:
     * with 5 options, {5} gives 0, while {1, 5} gives 2.
     */
    public int getCurrentSelectionNumber() {
        int size = 0;
        if (selectedIndices != null) {
            size = selectedIndices.size();
            if (size == 1 && selectedIndices.contains(getOptions().length))
                size = 0;
        }
        return size;
    }

    /**
     * Checked and selected states show the selected background, and all other states show the
     * unselected one. The pressed state is added only without ripple support or when the
     * unselected colour is transparent. With ripple support the list is wrapped in a
     * RippleDrawable with no mask, which is built only on supporting devices.
     */
    @TargetApi(21)
    protected Drawable getSelectionDrawable() {
        android.graphics.drawable.StateListDrawable states = new StateListDrawable();
        int selectedColor = getBackgroundSelectedColor();
        int unselectedColor = getBackgroundUnselectedColor();
        Drawable selected = getSelectedBackground();
        Drawable unselected = getUnselectedBackground();
        states.addState(new int[] {android.R.attr.state_checked}, selected);
        if (!DeviceUtils.isRippleSupported() || unselectedColor == Color.TRANSPARENT) {
            states.addState(new int[] {android.R.attr.state_pressed}, selected);
        }
        states.addState(new int[] {android.R.attr.state_selected}, selected);
        states.addState(new int[0], unselected);
        return DeviceUtils.isRippleSupported() ? new RippleDrawable(ColorStateList.valueOf(selectedColor), states, null) : states;
    }

    protected Drawable getSelectedBackground() {
        return new ColorDrawable(getBackgroundSelectedColor());
    }

    protected Drawable getUnselectedBackground() {
        return new ColorDrawable(getBackgroundUnselectedColor());
    }

    /**
     * Does nothing beyond super when there is no document model. In button form, a BorderDrawable
     * keeps its border but loses its inner fill, and any other button background is removed. The
     * selection drawable is then drawn by this view instead.
     */
    @Override
    protected void applyStyle() {
        super.applyStyle();

        if(controller.getCommander().getRootController().getDocumentModel() == null) {
            return;
        }

        if (selectorDef.isButtonStyle()) {
            Drawable drawable = contentView.getBackground();
            if (drawable != null) {
                if (drawable instanceof BorderDrawable) {
                    ((BorderDrawable) drawable).setInnerDrawable(null);
                } else {
                    drawable = null;
                }
                contentView.setBackgroundDrawable(drawable);
            }
            setBackgroundDrawable(getSelectionDrawable());
            setClickable(true);
            StyleUtils.applyElevationAnimator(this);

            // Posted so that it runs after layout; before that, the button's hit rectangle would
            // still be empty.
            post(new Runnable() {
                public void run() {
                    Rect hit = new Rect();
                    Button buttonView = (Button) contentView;
                    buttonView.getHitRect(hit);
                    setTouchDelegate(new TouchDelegate(hit, buttonView));
                }
            });

            // Clicks do nothing without a delegate. When selectorDef.needsConfirmation() is true
            // they show the confirm dialog, whose positive answer submits through onPositive;
            // otherwise they submit directly.
            setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if(manipulationDelegate == null) {
                        return;
                    }
                    // Type 8 is blocked when the privilege manager reports the action blocked for
                    // this document's project.
                    if (selectorDef.getManipulationType() == 8) {
                        // The project passed to the privilege check comes from the data handler of
                        // the selector viewer's commander.
                        Project docProp = getSelectorViewerController()
                                .getCommander()
                                .getDataService()
                                .getDataHandler();
                        if (PrivilegeManager.getInstance().isActionBlocked(getContext(), docProp)) {
                            return;
                        }
                    }
                    if (selectorDef.needsConfirmation()) {
                        showConfirmDialog();
                    } else {
                        submitSelection();
                    }
                }
            });
        }
    }


}
