/*
 * Base layout for a selector widget that reads its definition from the controller's element and
 * builds its content view through the subclass's createView. It turns the controller's option
 * names and selected indices into a set of option indexes, expanding the "All" entry when there is
 * one. updateSelection changes that set on a click, applySelectionState pushes the change onto
 * child views, and buildSelectionString serializes it. Borders and padding are applied once during
 * construction by applyStyle, and the layout helpers size cells either equally or from measured
 * text width. Popup requests and highlight clearing go to the manipulation delegate or to the
 * subclass chosen by the selector type code.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.GridNode;
import app.core.InfoWindowSettings;
import app.core.TextNode;
import app.data.StyleUtils;
import app.report.CellData;
import com.ralrerix.android.R;
import app.routing.BorderDrawable;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.StandAloneSelectorController;
import com.ralrerix.android.ui.view.Highlightable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Subclasses supply createView; widget and selectorDef are filled by applyStyle from the
 * controller's element during construction, and most methods below read them directly.
 */
public abstract class SelectorView extends LinearLayout implements Highlightable {
    protected int defaultColor = 0xFF60B1F6;
    protected GridNode widget;
    protected Context context;
    protected StandAloneSelectorController controller;
    protected TextNode selectorDef;
    /**
     * Cache of option names, filled lazily by getOptions from controller.getItemNames;
     * restoreState empties it and getSelections may reload it.
     */
    protected String[] options;
    protected int style;
    protected View contentView;
    /**
     * Receives popup requests from showPopup; while null, showPopup builds nothing that is
     * delivered.
     */
    protected Commander.ItemReadyListener manipulationDelegate;
    /**
     * Set from widget.isGridVisible() in the constructor; showPopup builds anchor attributes only
     * when this is true.
     */
    protected boolean popupsEnabled = false;
    
    
    public interface Callback {
        public void onEvent();
    };
    
    /**
     * The controller is assigned before applyStyle because applyStyle reads
     * controller.getElement(); widget is read afterwards, so it depends on applyStyle having set
     * it.
     */
    public SelectorView(Context context, StandAloneSelectorController controller) {
        super(context);
        this.controller = controller;
        this.context = context;
        applyStyle();
        this.setContentDescription("SelectorViewer");
        this.popupsEnabled = this.widget.isGridVisible();
    }

    /**
     * When isElementEnabled, the content lives in child slot 1, so only that child is swapped and
     * earlier children keep their place; otherwise every child is removed and the new view is
     * appended.
     */
    protected void replaceContentView(View contentView) {
        if (selectorDef.isElementEnabled()) {
            removeViewAt(1);
        } else {
            this.removeAllViews();
        }
        this.contentView = contentView;

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (selectorDef.isElementEnabled()) {
            addView(contentView, 1, params);
        } else {
            addView(contentView, params);
        }

    }

    /**
     * The set is cleared and refilled from getSelections; in multiple mode a selected All index
     * adds every option index, e.g. selections {0} with 4 options become {0,1,2,3}.
     */
    protected void fillSelections(Set<Integer> selectedIndex) {
        selectedIndex.clear();

        int[] selectedIndexes = getSelections();
        for (int i=0; i<selectedIndexes.length; ++i) {
            selectedIndex.add(selectedIndexes[i]);
        }
        if (selectorDef.isTextVisible()) {
            int all_index = getAllIndex();
            if (all_index != -1 && selectedIndex.contains(all_index)) {
                int optionCount = getOptions() == null ? 0 : getOptions().length;
                for (int i = 0; i < optionCount; ++i) {
                    selectedIndex.add(i);
                }
            }
        }
    }

    public void refreshSelection() {
        controller.updateTitle();
    }

    protected abstract View createView();

    public void addCreatedView() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView((contentView = createView()), params);
    }

    public void onSelectionChanged() {
        if (controller != null) {
            controller.updateSelectorVisibility();
        }
    }

    /**
     * The All entry exists only when isTextWrapped, and then it sits at index 0; -1 means there is
     * none, and callers check for -1 before using it.
     */
    protected int getAllIndex() {
        return selectorDef.isTextWrapped() ? 0 : -1;
    }

    public String getAttributeName() {
        TextNode selectorDef = this.selectorDef;

        return selectorDef != null ? selectorDef.getTextKey() : "";
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Fixed pair {1, 0}; it does not depend on any state.
     */
    public int[] getCurrentSelectionInfo() {
        return new int[] { 1, 0 };
    }

    public int getCurrentSelectionNumber() {
        return 0;
    }

    public Commander.ItemReadyListener getManipulationDelegate() {
        return manipulationDelegate;
    }

    protected int[] getMultipleSelectionIndex() {
        return controller.getSelectedIndices();

    }

    /**
     * The cached array is returned unless it is null or empty; in those cases the controller is
     * asked again, so an empty result is refetched on every call.
     */
    protected String[] getOptions() {
        if (this.options != null && this.options.length > 0)
            return this.options;

        // should get options now
        this.options = controller.getItemNames();
        return this.options;
    }

    /**
     * Gives one BigDecimal per column value, parsed with the widget's span, so entries may be null
     * for empty or unparsable text; returns null when there are no columns.
     */
    protected BigDecimal[] getRangesForMetricSelector() {
        BigDecimal[] ret = null;

        List<CellData> columns = widget.getColumns();
        if (columns != null && columns.size() > 0) {
            int columnCount = columns.size();
            ret = new BigDecimal[columnCount];

            for (int i = 0; i < columnCount; i++) {
                ret[i] = parseDecimal(columns.get(i).getValue(), widget.getSpan());
            }
        }
        return ret;
    }

    /**
     * Single mode wraps the controller's one selected index in a one-element array; multiple mode
     * takes the controller's index array as is.
     */
    public int[] getSelections() {
        boolean isMultiple = selectorDef.isTextVisible();
        int[] selections = null;
        if (!isMultiple) {
            selections = new int[] { getSingleSelectionIndex() };
        } else {
            selections = getMultipleSelectionIndex();
        }

        // selections returned to here are shifted by one index due to the existence of "All" option, for single line
        // wrapped selector.
        if (selectorDef.getTextDepth() == 1 && selectorDef.isTextWrapped() && isMultiple) {

            List<CellData> rows = widget.getRows();
            boolean originalDataShifted = false;

            // a leading "u;" row is dropped and the options are reloaded
            if (rows != null && rows.size() > 0 && rows.get(0).getValue().equals("u;")) {
                // originalDataShifted records that the leading row was dropped; the selections are
                // re-based below only in that case.
                rows.remove(0);
                options = controller.getItemNames();
                originalDataShifted = true;
            }

            if (selections != null && selections.length > 0 && originalDataShifted) {
                // If the first selection is the All index, it is replaced by every option index;
                // otherwise each index is decremented to remove the All offset, e.g. {2,3} becomes
                // {1,2}.
                if (selections[0] == this.getAllIndex()) { // which mean all item been selected.
                    int optionCount = getOptions() == null ? 0 : getOptions().length;
                    selections = new int[optionCount];
                    for (int i = 0; i < optionCount; ++i)
                        selections[i] = i;
                } else {
                    for (int i = 0; i < selections.length; i++)
                        --selections[i];
                }
            }
        }
        return selections;
    }

    public TextNode getSelectorDef() {
        return selectorDef;
    }

    public StandAloneSelectorController getSelectorViewerController() {
        return this.controller;
    }

    public int getSingleSelectionIndex() {
        return controller.getSelectedIndex();
    }

    /**
     * Uses the parent's "color" attribute when it is set; otherwise it uses the theme's
     * textColorPrimary, falling back to black, and recycles the TypedArray after reading it.
     */
    protected int getTextColor() {
        int color;
        if (hasColorAttribute()) {
            color = StyleUtils.getColorProperty(this.context, selectorDef.getElementParent(), "color");
        } else {
            int[] attrs = new int[] { android.R.attr.textColorPrimary };
            TypedArray ta = context.obtainStyledAttributes(attrs);
            color = ta.getColor(0, Color.BLACK);
            ta.recycle();
        }
        return color;
    }

    /**
     * Returns null unless isTextMarked. Height follows getTextSize: 0 gives the parent height
     * minus the header font size, scaled to pixels; 2 gives WRAP_CONTENT; any other value scales
     * 0.
     */
    public LayoutParams createCellLayoutParams(int index, int remainingWidth, int horizontalSpace) {
        LayoutParams params = null;

        if (selectorDef.isTextMarked()) {
            int headHeight = 0;
            if (controller != null && controller.getHeader() != null)
                headHeight = controller.getHeader().getFontSizeValue();

            TextNode selectorDef = this.selectorDef;
            int ah = selectorDef != null ? selectorDef.getTextSize() : -1;
            int h = StyleUtils.dpToPxScaledRounded(
                    ah == 0 ? this.selectorDef.getElementParent().getHeightValue() - headHeight : 0, controller);
            if (ah == 2) {
                h = LayoutParams.WRAP_CONTENT;
            }

            int w = LayoutParams.WRAP_CONTENT;
            int textSpace = this.selectorDef.getTextWidth();

            int totalWidth = this.selectorDef.getElementParent().getWidthValue();
            totalWidth = StyleUtils.dpToPxScaledRounded(totalWidth, controller);

            totalWidth = totalWidth - this.getPaddingLeft() - this.getPaddingRight();

            int optionCount = getOptions().length;

            // Example: totalWidth 300, horizontalSpace 10, 3 options gives textWidth (300-20)/3 =
            // 93; the first two cells get 93 and the last gets 300-103*2 = 94, absorbing the
            // rounding remainder.
            if (textSpace == 0) { // Equal width
                int textWidth = (totalWidth - horizontalSpace * (optionCount - 1)) / optionCount;

                if (index != optionCount - 1)
                    w = textWidth;
                else
                    // last one
                    w = totalWidth - (textWidth + horizontalSpace) * (optionCount - 1);
            } else if (remainingWidth > 0) {
                // Each cell gets its measured text width plus an equal share of the leftover
                // space, and the last cell takes what remains, e.g. remaining 10 over 3 options
                // gives 3, 3 and 4; with nonzero textSpace and no leftover, width stays
                // WRAP_CONTENT.
                int addedWidth = measureTextWidth(getOptions()[index]);
                int otherWidth = remainingWidth / optionCount;
                if (index < optionCount - 1) {
                    w = addedWidth + otherWidth;
                } else {
                    w = addedWidth + (remainingWidth - (optionCount - 1) * otherWidth);
                }
            }

            params = new LinearLayout.LayoutParams(w, h);
        }
        return params;
    }

    /**
     * Used only for the non-marked list layout. A throwaway cell of the type's widget class is
     * measured on a single line to get the row height; it reads the options field directly, so the
     * options must already be loaded.
     */
    public AbsListView.LayoutParams createMeasuredParams(int index) {
        AbsListView.LayoutParams params = null;

        if (selectorDef.isTextMarked())
            return null;

        int fieldType = selectorDef.getTextDepth();

        TextView cell = null;
        if (fieldType == 2) {
            cell = new CheckedTextView(context);
        } else if (fieldType == 3) {// Radio Button
            cell = new RadioButton(context);
        } else if (fieldType == 4) {// CheckBox
            cell = new CheckBox(context);
        } else if (fieldType == 5 || fieldType == 6) {// CheckList
            cell = new CheckedTextView(context);
        }

        // Types without a matching cell class get no params.
        if (cell == null)
            return null;

        cell.setText(options[index]);
        cell.setSingleLine();

        StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), cell, 0);
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        cell.measure(w, h);

        // Width comes from the parent element's width scaled to pixels, not from the measured
        // cell.
        h = cell.getMeasuredHeight() + 9; // 9 is padding

        w = selectorDef.getElementParent().getWidthValue();
        w = StyleUtils.dpToPxScaledRounded(w, controller);

        params = new AbsListView.LayoutParams(w, h);
        return params;
    }

    protected String buildSelectionString(Set<Integer> selectedIndex) {
        // indexes separated by \u001E; a selected "All" stands alone
        StringBuffer ret = new StringBuffer();
        String[] options = getOptions();
        int optionCount = options == null ? 0 : getOptions().length;
        int all_index = getAllIndex();
        for (int i = 0; i < optionCount; i++) {
            if (i == all_index && selectedIndex.contains(i)) {
                ret.append(i);
                break;
            } else if (selectedIndex.contains(i)) {
                if (ret.length() != 0) {
                    ret.append('\u001E');
                }
                ret.append(i);
            }
        }
        return ret.toString();
    }

    /**
     * The map is not read; options are reset to empty so that getOptions fetches fresh names from
     * the controller.
     */
    public void restoreState(HashMap<String, Object> map) {
        options = new String[0];
        getOptions();
    }

    @Override
    public void clearHighlight() {
        // Type code 0 is cast to DropDownSelector and type 9 to GridSelectorView, so the concrete
        // subclass must match the code; any popup still showing is dismissed.
        if (selectorDef.getTextDepth() == 0) {
            DropDownSelector dropDownSelector = (DropDownSelector) this;
            ListPopupWindow listPopUpWindow = ((DropDownSelector) this).getListPopUpWindow();
            if (listPopUpWindow != null) {
                if (listPopUpWindow.isShowing())
                    listPopUpWindow.dismiss();
            }
            PopupWindow multiSelectPopUpWindow = dropDownSelector.getMultiSelectPopUpWindow();
            if (multiSelectPopUpWindow != null) {
                if (multiSelectPopUpWindow.isShowing())
                    multiSelectPopUpWindow.dismiss();
            }
        } else if (selectorDef.getTextDepth() == 9) {
            GridSelectorView searchSelectorView = (GridSelectorView) this;
            searchSelectorView.dismissSearchFragment();
        }
    }

    /**
     * Attributes are built only when popups are enabled and there is an anchor; otherwise the
     * delegate receives null attributes.
     */
    protected void showPopup(TextNode textNode, String layerId, View anchorView) {
        Rect rcAnchorView = new Rect();
        // recalculate the location and size since it maybe scrolled.
        HashMap<String, Object> attributes = null;
        if (popupsEnabled && anchorView != null) {
            attributes = new HashMap<String, Object>();
            // Marked selectors other than type 9 anchor on the anchor's parent, with the rect
            // moved into the parent's coordinates plus the anchor's scroll; other selectors keep a
            // rect origin of 0,0 relative to the anchor itself.
            if (textNode.isTextMarked() && textNode.getTextDepth() != 9) {
                attributes.put("POPUP_ANCHOR_VIEW", anchorView.getParent());
                ((ViewGroup) anchorView.getParent()).offsetDescendantRectToMyCoords(anchorView, rcAnchorView);
                int scrollX = anchorView.getScrollX();
                int scrollY = anchorView.getScrollY();
                rcAnchorView.offset(scrollX, scrollY);
            } else {
                attributes.put("POPUP_ANCHOR_VIEW", anchorView);
            }
            
            int x = rcAnchorView.left;
            int y = rcAnchorView.top;

            // The rect is rebuilt at the computed origin with the anchor's current width and
            // height.
            rcAnchorView = new Rect(x, y, x + anchorView.getWidth(), y + anchorView.getHeight());
            
            attributes.put("POPUP_ANCHOR_RECT", rcAnchorView);
            List<InfoWindowSettings.PlacementType> list = new ArrayList<InfoWindowSettings.PlacementType>();
            // Marked selectors other than type 9 prefer placement above the anchor; all others
            // prefer placement to the right.
            if (textNode.isTextMarked() && textNode.getTextDepth() != 9) {
                list.add(InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementTop);
            } else {
                list.add(InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementRight);
            }
            attributes.put("POPUP_PREFERRED_PLACEMENTS", list);

        }
        
        if (manipulationDelegate != null)
            manipulationDelegate.onItemReadyWithData(widget, layerId, attributes);
    }

    protected boolean hasColorAttribute() {
        if (this.selectorDef.getElementParent().isAttrSet("color"))
            return true;

        return false;
    }

    protected void applyStyle() {
        // Returns without any styling when the controller has no element.
        if (controller.getElement() == null)
            return;
        
        widget = (GridNode) controller.getElement();
        selectorDef = (TextNode)this.widget.getStyle();
        setOrientation(LinearLayout.VERTICAL); // default orientation it is Vertical

        style = StyleUtils.toOpaqueColor(selectorDef.getTextLevel());

        // For a hidden widget the content view is created here; the padding steps below read
        // contentView.
        if (widget.isHidden()) {
            addCreatedView();
        }

        // Type 8 gets no border or padding at all.
        if (selectorDef.getTextDepth() != 8) {
            if (selectorDef.getTextDepth() == 5 && !selectorDef.isButtonStyle()) {
                int leftStyle = (int) selectorDef.getElementParent().getLongAttr("LeftStyle");
                int topStyle = (int) selectorDef.getElementParent().getLongAttr("TopStyle");
                int rightStyle = (int) selectorDef.getElementParent().getLongAttr("RightStyle");
                int bottomStyle = (int) selectorDef.getElementParent().getLongAttr("BottomStyle");
                int lineStyle = (int) selectorDef.getElementParent().getLongAttr("LineStyle");
                // A type 5 selector that is not in button style, with all five style attributes
                // zero, gets its own thin border around a fill: the FillColor when it is positive,
                // otherwise 0, which is transparent.
                if (leftStyle == 0 && rightStyle == 0 && topStyle == 0 && bottomStyle == 0 && lineStyle == 0) {
                    // show transparent background
                    GradientDrawable shape_1 = new GradientDrawable();

                    int fillColor = -1;
                    if (selectorDef.getElementParent().isAttrSet("FillColor") && selectorDef.getElementParent().getLongAttr(
                            "FillColor") > 0) {
                        fillColor = StyleUtils.getColorProperty(context, selectorDef.getElementParent(), "FillColor");
                    } else {
                        fillColor = 0;
                    }

                    shape_1.setColor(fillColor);

                    BorderDrawable border = new BorderDrawable(shape_1, context);
                    // The border color is the text color ANDed with the borderMask resource and
                    // ORed with the borderTint resource.
                    int colorBorder = getTextColor() & getResources().getColor(R.color.borderMask) | getResources().getColor(R.color.borderTint);
                    int borderWidth = (int) getResources().getDimension(R.dimen.borderWidth);
                    border.setStyles(1, 1, 1, 1);
                    border.setColors(colorBorder, colorBorder, colorBorder, colorBorder);
                    border.setWidths(borderWidth, borderWidth, borderWidth, borderWidth);

                    // The border and matching padding go on the controller's viz view when there
                    // is one, else on this view; the early return skips the generic border below.
                    View target = controller.getVizView();
                    if (target == null)
                        target = this;
                    target.setBackgroundDrawable(border);
                    target.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
                    return;
                }
            }
            // For other types except 9, the border comes from the element. With a viz view, that
            // view takes the border and padding equal to its widths; otherwise the content view
            // takes the border, which is also passed to the padding helper.
            if (selectorDef.getTextDepth() != 9) {

                Drawable border = StyleUtils.createBorderDrawable(selectorDef.getElementParent(), context);
                View target = controller.getVizView();
                if (target != null) {
                    target.setBackgroundDrawable(border);
                    if (border != null && border instanceof BorderDrawable) {
                        BorderDrawable bd = (BorderDrawable) border;
                        target.setPadding(bd.getLeftWidth(), bd.getTopWidth(), bd.getRightWidth(), bd.getBottomWidth());
                    }
                    StyleUtils.applyPaddingScaled(context, contentView, selectorDef.getElementParent(), null, selectorDef.isButtonStyle(), controller);
                } else {
                    contentView.setBackgroundDrawable(border);
                    StyleUtils.applyPaddingScaled(context, contentView, selectorDef.getElementParent(), border, selectorDef.isButtonStyle(), controller);
                }
                // Drop-downs add extra left and right padding on top of the padding already
                // applied.
                if (selectorDef.getTextDepth() == 0) {
                    int paddingLeft = contentView.getPaddingLeft() + (int) getResources().getDimension(R.dimen.dropDownPaddingLeft);
                    int paddingRight = contentView.getPaddingRight() + (int) getResources().getDimension(R.dimen.dropDownPaddingRight);
                    int paddingTop = contentView.getPaddingTop();
                    int paddingBottom = contentView.getPaddingBottom();

                    contentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }
        }
    }

    public boolean isSelectionEnabled() {
        return false;
    }

    /**
     * Returns 0 for types other than 3, 4, 5 and 6; it measures with applyFont on a single
     * unconstrained line.
     */
    protected int measureTextWidth(String text) {
        TextView cell = null;
        int type = selectorDef.getTextDepth();
        if (type == 3) {
            cell = new RadioButton(context);
        } else if (type == 4) {
            cell = new CheckBox(context);
        } else if (type == 5 || type == 6) {// CheckList
            cell = new CheckedTextView(context);
        }

        if (cell == null)
            return 0;

        cell.setText(text);
        cell.setSingleLine();

        StyleUtils.applyFont(controller, selectorDef.getElementParent(), cell, 0);
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        cell.measure(w, h);
        return cell.getMeasuredWidth();
    }

    /**
     * True when the row list holds exactly one value, "-1".
     */
    public boolean hasEmptySelection() {
        List<CellData> columns = widget.getRows();
        if (columns.size() == 1 && columns.get(0).getValue().equals("-1"))
            return true;

        return false;
    }

    public void setManipulateDelegate(Commander.ItemReadyListener delegate) {
        manipulationDelegate = delegate;
    }

    public void setSelectorViewerController(StandAloneSelectorController controller) {
        this.controller = controller;
    }

    public int getOptionCount() {
        return options == null ? 0 : options.length;
    }

    /**
     * For checklist types, the child for option i is at index i*2, so other children sit between
     * the options; indexes beyond the child count are skipped.
     */
    protected void applySelectionState(ViewGroup group, Set<Integer> newSelected, Set<Integer> newUnselected) {
        // selected
        Integer [] selectedIds = newSelected.toArray(new Integer[0]);
        
        int selCount = selectedIds != null ? selectedIds.length : 0;

        int type = selectorDef.getTextDepth();

        for (int i = 0; i < selCount; ++i) {
            int cidx = selectedIds[i].intValue();
            if (type == 5 || type == 6) {// CheckList
                cidx = cidx * 2;
            }
            if (cidx < group.getChildCount()) {
                if (type == 3 || type == 4) {
                    ((CompoundButton) group.getChildAt(cidx)).setChecked(true);
                } else if (type == 5 || type == 6) {
                    ((CheckedTextView) group.getChildAt(cidx)).setChecked(true);
                }
                // Selected cells get strikeout and unselected cells lose it, subject to the checks
                // in setStrikeout.
                setStrikeout((TextView) group.getChildAt(cidx), true);
            }
        }

        // unselected
        Integer [] unselectedIds = newUnselected.toArray(new Integer[0]);
        
        int unselCount = unselectedIds != null ? unselectedIds.length : 0;

        for (int i = 0; i < unselCount; ++i) {
            int cidx = unselectedIds[i].intValue();
            if (type == 5 || type == 6) {// CheckList
                cidx = cidx * 2;
            }
            if (cidx < group.getChildCount()) {
                if (type == 3 || type == 4) {
                    ((CompoundButton) group.getChildAt(cidx)).setChecked(false);
                } else if (type == 5 || type == 6) {
                    ((CheckedTextView) group.getChildAt(cidx)).setChecked(false);
                }
                setStrikeout((TextView) group.getChildAt(cidx), false);
            }
        }
    }

    /**
     * Null, empty, or a single empty string all count as having no display values.
     */
    protected boolean hasDisplayValues() {
        List<String> displayValues = selectorDef.getTextLines();
        if (displayValues == null || displayValues.size() == 0 || (displayValues.size() == 1 && displayValues.get(0).equals(""))) {
            return false;
        }

        return true;
    }

    // return remaining width, 0 if the options do not fit, -1 otherwise
    public int computeRemainingWidth(int width, String[] options, int type) {
        if (!selectorDef.isTextMarked())
            return -1;

        // horizontal padding
        width = width - this.getPaddingLeft() - this.getPaddingRight();
        
        // For checkable types the measured widths are summed, with a border width added between
        // checklist items; it returns 0 as soon as the sum exceeds width, e.g. width 200 with
        // widths 60, 70, 50 returns 20.
        if (type == 4 || type == 3 || type == 5 || type == 6) {
            int textWidth = 0;
            for (int i = 0; i < options.length; ++i) {

                textWidth += measureTextWidth(options[i]);
                if (textWidth > width) {
                    return 0;
                }

                if ((type == 5 || type == 6) && i != options.length - 1) {
                    textWidth += (int) this.getResources().getDimension(R.dimen.borderWidth);
                }
            }
            
            return width - textWidth;

        }
        return -1;
    }

    public void setStrikeout(TextView cell, boolean value) {
        int flags = 0;

        // Flags change only when isTextSelected is false and the parent has no Strikeout
        // attribute; only the strike-through bit is toggled, and other paint flags are kept.
        if (!selectorDef.isTextSelected() && !this.selectorDef.getElementParent().hasAttr("Strikeout")) {
            if (value) {
                flags = cell.getPaintFlags();
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
                cell.setPaintFlags(flags);
            } else {
                flags = cell.getPaintFlags();
                flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
                cell.setPaintFlags(flags);
            }
        }
    }

    /**
     * Returns null for empty or unparsable text; spans 3 and 4 are scaled by 100, e.g. "0.25"
     * becomes 25.00.
     */
    public BigDecimal parseDecimal(String str, int span) {
        BigDecimal ret = null;

        if (TextUtils.isEmpty(str))
            return ret;

        try {
            BigDecimal bigDec = new BigDecimal(str);
            if (span == 3 || span == 4) { // %
                bigDec = bigDec.multiply(new BigDecimal("100"));
            }

            ret = bigDec;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Returns false only when, in single mode, the clicked index is already selected. newSelected
     * and newUnselected are cleared and then report just what changed, for applySelectionState.
     */
    protected boolean updateSelection(Set<Integer> selectedIndex, Set<Integer> newSelected,
            Set<Integer> newUnselected, int index) {
        int all_index = getAllIndex();
        newSelected.clear();
        newUnselected.clear();
        boolean isMultiple = this.selectorDef.isTextVisible();

        if (!isMultiple) {
            if (selectedIndex.contains(index)) {
                return false; // already selected
            } else {
                // Single mode requires selectedIndex to be a non-empty TreeSet; its first element
                // is the previous selection, which is reported as unselected.
                Integer last = ((TreeSet<Integer>) selectedIndex).first();
                newUnselected.add(last);
                // update datasource.
                selectedIndex.clear();
                selectedIndex.add(index);
                newSelected.add(index);
            }
        } else {
            // update
            boolean isPlusing = false;
            // With an All entry, a click counts as adding only when neither the item nor All is
            // selected. E.g. with {0,1,2,3} selected, clicking 2 removes All and 2, leaving {1,3}
            // and reporting {0,2} as unselected.
            if (this.getAllIndex() != -1) {
                
                if (!selectedIndex.contains(index) && !selectedIndex.contains(all_index))
                    isPlusing = true;

            } else {
                isPlusing = !selectedIndex.contains(index);
            }
            if (index != all_index) {
                // remove "All" from selection if any, can be only one.
                if (all_index != -1 && selectedIndex.contains(all_index)) {
                    selectedIndex.remove(all_index);
                    newUnselected.add(all_index);
                }
                // reverse selection
                if (isPlusing) {
                    selectedIndex.add(index);
                    newSelected.add(index);
                } else {
                    selectedIndex.remove(index);
                    newUnselected.add(index);
                }
            } else { // else means "All" is clicked
                // Clearing All unselects everything that was selected; selecting All adds every
                // option index.
                if (!isPlusing) {
                    // if unselecting "All", remove everything from selection
                    newUnselected.addAll(selectedIndex);
                    selectedIndex.clear();
                } else {
                    // if selecting "All", add everything to selection
                    for (int i = 0; i < this.getOptions().length; i++) {
                        newSelected.add(i);
                    }
                    // Indexes that were already selected are removed from newSelected, so only
                    // newly checked indexes are reported.
                    newSelected.removeAll(selectedIndex);
                    selectedIndex.addAll(newSelected);
                }
            }
        }
        return true;
    }
}
