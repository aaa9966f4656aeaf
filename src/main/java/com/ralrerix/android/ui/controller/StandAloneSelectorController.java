/*
 * Runs one standalone selector element of a document: the style's text depth picks the selector
 * view class, pause builds that view (inside a non-scrolling container when the element is on
 * screen, with an optional title row on top), and layout callbacks reload and re-lay it out. User
 * picks arrive in onItemReadyWithData, where buildSelectionString turns a U+001E-joined list of
 * option indices into option values before a SelectorSelectionTask is queued on the commander.
 * Selection state is shared through the GridNode model: getRows holds the options, getColumns the
 * chosen items and getSizes the indices the server reported. onLoadModel sets pendingReset and
 * resetState later consumes it, while hide works out a clip rectangle for hidden selectors from
 * assigned or measured sizes.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.core.GridNode;
import app.core.ReportNode;
import app.core.TextNode;
import app.data.StyleUtils;
import app.report.CellData;
import com.ralrerix.android.R;
import app.routing.BorderDrawable;
import app.routing.DeviceUtils;
import app.task2.SelectorSelectionTask;
import app.task2.SubmitTransactionAction;
import toast.ToastMaker;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.ui.view.ScrollableContainer;
import com.ralrerix.android.ui.view.selector.CheckBoxSelector;
import com.ralrerix.android.ui.view.selector.CheckedTextSelector;
import com.ralrerix.android.ui.view.selector.ConditionSelectorView;
import com.ralrerix.android.ui.view.selector.DateRangeSelector;
import com.ralrerix.android.ui.view.selector.DropDownSelector;
import com.ralrerix.android.ui.view.selector.FillColorSelector;
import com.ralrerix.android.ui.view.selector.MetricSliderSelectorViewer;
import com.ralrerix.android.ui.view.selector.RangeSliderSelector;
import com.ralrerix.android.ui.view.selector.GridSelectorView;
import com.ralrerix.android.ui.view.selector.SelectorColorTheme;
import com.ralrerix.android.ui.view.selector.SelectorView;
import com.ralrerix.android.ui.view.selector.SingleSelectorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StandAloneSelectorController extends BaseElement implements Commander.ItemReadyListener {

    /**
     * Shared by every instance. While true, getSelectedIndex and getSelectedIndices read the
     * model's getSizes, and buildSelectionString stores the raw index strings as model headers.
     */
    private static boolean useServerSelection = true;

    SelectorView selectorView;
    GridNode widgetModel;
    TextNode widgetProperties;
    /**
     * Copy of the model's chosen items taken by buildSelectionString just before it replaces them.
     */
    List<CellData> selectedItems = new ArrayList<>();
    /**
     * Set by onLoadModel and cleared by resetState, so the view is rebuilt once per model reload.
     */
    boolean pendingReset = false;
    /**
     * Built only when hasHeader is true at construction and null otherwise, so each use is guarded
     * by hasHeader.
     */
    TitleBuilder headerView;
    Context context;

    /**
     * Casts the model to GridNode and its style to TextNode, so a model of another shape fails
     * here with a ClassCastException; the context is the commander's activity.
     */
    StandAloneSelectorController(Commander commander, ReportNode model) {
        super(commander, model);
        widgetModel = (GridNode) this.model;
        widgetProperties = (TextNode) widgetModel.getStyle();
        context = getCommander().getActivity();

        if (hasHeader()) {
            headerView = new TitleBuilder((ReportNode) model, this);
        }

        // Report what style of selector the user selected when creating this element for tracking purposes.
        reportSelectorType();
    }

    /**
     * Maps text depth 0 to 9 to a readable label, and any other depth to "none". Hidden selectors
     * and a missing commander record nothing, and a name/key/label combination that already has
     * track data is not added a second time.
     */
    private void reportSelectorType() {
        // Don't track hidden values.
        if (isSelectorHidden()) {
            return;
        }

        if (getCommander()==null) {
            return;
        }

        String selectorTypeString = "none";
        switch(widgetProperties.getTextDepth()) {
            case 0:
                selectorTypeString = "Drop down";
                break;
            case 1:
                selectorTypeString = "Slider";
                break;
            case 2:
                selectorTypeString = "List Box";
                break;
            case 3:
                selectorTypeString = "Radio Button";
                break;
            case 4:
                selectorTypeString = "Check Box";
                break;
            case 5:
                selectorTypeString = "Button Bar";
                break;
            case 6:
                selectorTypeString = "Link Bar";
                break;
            case 7:
                selectorTypeString = "Metric Slider";
                break;
            case 8:
                selectorTypeString = "Metric Qualification";
                break;
            case 9:
                selectorTypeString = "Search Box";
                break;
            default:
                selectorTypeString = "none";
        }

        // Track the selector type unless it has already been tracked.
         if (!getCommander().containsTrackData(widgetModel.getName(),widgetModel.getKey(),"Stand Alone Selector", null, selectorTypeString)) {
             getCommander().addTrackData(widgetModel.getName(),widgetModel.getKey(),"Stand Alone Selector", null, selectorTypeString, 1L, false);
         }

    }

    /**
     * Only the drop-down style (depth 0) owns popups. Both its list popup and its multi-select
     * popup are dismissed if they are showing, before a layout pass runs.
     */
    private void dismissPopups() {
        if(widgetProperties.getTextDepth() != 0) {
            return;
        }
        DropDownSelector selector = (DropDownSelector) selectorView;
        if (selector == null) {
            return;
        }

        final ListPopupWindow listPopUpWindow = selector.getListPopUpWindow();
        if (listPopUpWindow != null && listPopUpWindow.isShowing()) {
            listPopUpWindow.dismiss();
        }

        PopupWindow multiPopup = selector.getMultiSelectPopUpWindow();
        if (multiPopup != null && multiPopup.isShowing()) {
            multiPopup.dismiss();
        }

    }

    /**
     * An element counts as enabled when its style enables it and the underlined flag, which
     * isSelectorHidden also reads as "hidden", is off.
     */
    private boolean isSelectorEnabled() {
        TextNode properties = getWidgetProperties();
        return properties.isElementEnabled() && !properties.isUnderlined();
    }

    /**
     * Returns width and height in unscaled dp; for every style except the drop-down both stay
     * MATCH_PARENT. For a drop-down the height is a 25 dp minimum plus the header height plus top
     * and bottom padding. Example in px: 50 minimum + 32 header + 2 + 2 padding = 86 px, then
     * converted back to unscaled dp.
     */
    private int[] computeSelectorSize() {
        int[] wAndH = new int[2];
        wAndH[0] = ViewGroup.LayoutParams.MATCH_PARENT;
        wAndH[1] = ViewGroup.LayoutParams.MATCH_PARENT;

        if (widgetProperties.getTextDepth() != 0) {
            return wAndH;
        }

        float assignedSelectorWidthDp = StyleUtils.dpToPxScaled(widgetProperties.getElementParent().getWidthValue(), this);
        StyleUtils.dpToPxScaled(widgetProperties.getElementParent().getHeightValue(), this);

        final int minHeight = StyleUtils.dpToPixelsRounded(25.0F, context);
        // A zero assigned width means no width was set, so the view is measured with a free width
        // and an exact minimum height, and its measured width is used instead.
        if (selectorView != null && assignedSelectorWidthDp == 0){
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) assignedSelectorWidthDp, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(minHeight, View.MeasureSpec.EXACTLY);
            selectorView.measure(widthMeasureSpec, heightMeasureSpec);
            assignedSelectorWidthDp = selectorView.getMeasuredWidth();
        }

        // Header height counts only when a header was built.
        int headerHeightPx = hasHeader() ? StyleUtils.dpToPxRounded(headerView.getScaledFontSize(), context) : 0;
        int contentHeightPx = minHeight + headerHeightPx;

        int paddingLeftPx = 0;
        int paddingRightPx = 0;
        int paddingTopPx = 0;
        int paddingBottomPx = 0;

        // Each side's padding is the style padding plus the matching border width when the
        // background is a BorderDrawable; with any other background only the style padding counts.
        if (widgetProperties != null && widgetProperties.getElementParent() != null && selectorView != null) {
            Drawable originalBackground = selectorView.getBackground();
            BorderDrawable drawable = originalBackground instanceof BorderDrawable ? (BorderDrawable) originalBackground : null;
            paddingLeftPx = Math.round(StyleUtils.getDimensionProperty(context, widgetProperties.getElementParent(), "LeftPadding") + (drawable != null ? drawable.getLeftWidth() : 0));
            paddingTopPx = Math.round(StyleUtils.getDimensionProperty(context, widgetProperties.getElementParent(), "TopPadding") + (drawable != null ? drawable.getTopWidth() : 0));
            paddingRightPx = Math.round(StyleUtils.getDimensionProperty(context, widgetProperties.getElementParent(), "RightPadding") + (drawable != null ? drawable.getRightWidth() : 0));
            paddingBottomPx = Math.round(StyleUtils.getDimensionProperty(context, widgetProperties.getElementParent(), "BottomPadding") + (drawable != null ? drawable.getBottomWidth() : 0));
        }

        float heightDp = StyleUtils.toUnscaledDp((float) contentHeightPx + paddingTopPx + paddingBottomPx, this);
        float widthDp = StyleUtils.toUnscaledDp(assignedSelectorWidthDp + (paddingLeftPx + paddingRightPx), this);

        // The int casts drop fractions, so 43.9 dp becomes 43.
        wAndH[0] = (int) widthDp;
        wAndH[1] = (int) heightDp;
        return wAndH;
    }

    /**
     * Refreshes the title text, then sets the title view height to the header font size in px,
     * creating LinearLayout params when the view has none.
     */
    private void updateHeaderHeight() {
        if (!hasHeader()) {
            return;
        }
        headerView.refreshTitle();
        View titleView = headerView.getTitleView();
        ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
        int scaledHeight = StyleUtils.dpToPxRounded(headerView.getScaledFontSize(), context);

        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaledHeight);
        }
        layoutParams.height = scaledHeight;
        titleView.setLayoutParams(layoutParams);
    }

    /**
     * Depths 0 and 2 to 6 count as list styles; slider, metric, search and date styles do not.
     * updateTitle appends selection counts only for list styles.
     */
    private boolean isListStyle() {
        int style = widgetProperties.getTextDepth();
        return (style == 0 ||
                style == 2 ||
                style == 3 ||
                style == 4 ||
                style == 5 ||
                style == 6);
    }

    /**
     * Enabled, non-scrollable selectors get their own title row; enabled scrollable ones show the
     * title through the scale helper instead (see needsScaleHelper).
     */
    private boolean hasHeader() {
        return (!isScrollable()) && isSelectorEnabled();
    }

    private String buildSelectionString(String selected) {
        //save off original selection
        selectedItems.clear();
        selectedItems.addAll(widgetModel.getColumns());

        String[] selectionNum = selected.split("\u001E"); //0x1e
        if (useServerSelection) {
            // Keeps the raw index strings on the model so the server-side selection matches this
            // pick.
            widgetModel.setHeaders(selectionNum);
        }

        //completely replace the "selected" array holding the strings
        widgetModel.getColumns().clear();
        //build up string selection to send to server
        StringBuffer sbSelection = new StringBuffer();
        // Upper bound for valid indices; an index equal to the option count is dropped.
        int optionCount = widgetModel.getRows().size();
        for (int i = 0; i < selectionNum.length; i++) {
            String strTmp = selectionNum[i];
            if (strTmp != null && strTmp.length() != 0) {
                int nSelector = Integer.parseInt(selectionNum[i]);
                if (nSelector < 0 ||
                        nSelector >= optionCount) {
                    continue;
                }
                CellData curData = widgetModel.getRows().get(nSelector);
                widgetModel.getColumns().add(curData);
                sbSelection.append(curData.getValue());
                // A separator follows each kept value unless its entry is the last one in the
                // input.
                if (i < selectionNum.length - 1) {
                    sbSelection.append("\u001E"); //0x1e
                }
            }
        }

        return sbSelection.toString();
    }

    @Override
    public void runAfterLayout(Runnable runnable, boolean inBackground) {
        // Open drop-down popups are closed before the layout work below.
        dismissPopups();
        // On screens that are not large, a visible search fragment of the search-box style (depth
        // 9) is removed and the activity's top margin is reset.
        if (!MstrApplication.getInstance().isLargeScreen() && widgetProperties.getTextDepth() == 9) {
            GridSelectorView searchSelectorView = (GridSelectorView) selectorView;
            if (searchSelectorView != null && searchSelectorView.getSearchViewFragment() != null) {
                if (searchSelectorView.getSearchViewFragment().isVisible()) {
                    // close the search view if it is showing
                    DeviceUtils.getFragmentManager(getActivity()).remove(searchSelectorView.getSearchViewFragment()).commitAllowingStateLoss();
                    ((DocumentViewerActivity) getActivity()).setTopMargin(false);
                }
            }
        }
        // The parent always gets false here; a background runnable is run below, after the
        // relayout.
        super.runAfterLayout(runnable, false);

        // Reloads the current selection into the view and re-lays it out, but only while the
        // element is selected.
        if (isSelected() && selectorView != null) {
            relayoutSelector();
        }

        if (inBackground && runnable != null) {
            runnable.run();
        }
    }

    /**
     * check and see if we need to reset the state for the selector
     */
    @Override
    public void resetState() {
        // The view's created view is added back and released only when a reset is pending; the
        // flag is cleared even when no view exists.
        if (pendingReset) {
            if (this.selectorView != null) {
                selectorView.addCreatedView();
                release();
            }
            pendingReset = false;
        }
    }

    /**
     * In local mode each chosen item is looked up among the options with equals. Example: options
     * [A, B, C] with chosen [C, A] gives [2, 0]. With no chosen items the result is a zero-length
     * array.
     */
    public int[] getSelectedIndices() {
        if (useServerSelection) {
            return widgetModel.getSizes();
        }

        int[] selectionArr = {};
        List<CellData> selected = widgetModel.getColumns();
        List<CellData> options = widgetModel.getRows();

        if (selected != null && selected.size() > 0) {
            selectionArr = new int[selected.size()];

            // Populate the selection array, with the selected indices
            int selectionArrCountPos = 0;
            for (CellData selectionTmp : selected) {
                for (int i = 0; i < options.size(); i++) {
                    if (selectionTmp.equals(options.get(i))) {
                        selectionArr[selectionArrCountPos++] = i;
                    }
                }
            }
        }
        return selectionArr;
    }

    /**
     * Option names in row order, or an empty array when there are no options.
     */
    public String[] getItemNames() {
        String[] itemNames = {};
        List<CellData> options = widgetModel.getRows();

        if (options != null && options.size() > 0) {
            itemNames = new String[options.size()];

            int namesArrCountPos = 0;
            for (CellData option : options) {
                itemNames[namesArrCountPos++] = option.getName();
            }
        }

        return itemNames;
    }

    public TextNode getWidgetProperties() {
        // Null when the element is missing; otherwise the element's style read as a TextNode.
        return getElement() == null ? null : (TextNode) getElement().getStyle();
    }

    /**
     * Picks the view class from the text depth. Depth 11 is built with the activity rather than
     * the given context, and depths 10, 12 and above return null, which pause checks before using
     * the result.
     */
    public SelectorView createSelectorView(Context context, StandAloneSelectorController delegate) {
        switch (widgetProperties.getTextDepth()) {
            case 0:

                return new DropDownSelector(context, this);
            case 1:
                return new RangeSliderSelector(context, this);
            case 2:
                return new CheckedTextSelector(context, this);
            case 3:
                return new SingleSelectorView(context, this);
            case 4:
                return new CheckBoxSelector(context, this);
            case 5:
                return new SelectorColorTheme(context, this);
            case 6:
                return new FillColorSelector(context, this);
            case 7:
                return new MetricSliderSelectorViewer(context, this);
            case 8:
                return new ConditionSelectorView(context, this);
            case 9:
                return new GridSelectorView(context, this);
            case 11:
                return new DateRangeSelector(getActivity(), this);
            default:
        }
        return null;
    }

    /**
     * Returns the first selected index. When nothing is selected it returns the option count, one
     * past the last index; for example 3 options and no selection give 3. In local mode matching
     * is done by option value, not by equals.
     */
    public int getSelectedIndex() {
        if (useServerSelection) {
            int[] selections = widgetModel.getSizes();
            if (selections != null && selections.length >= 1) {
                return selections[0];
            }
            return widgetModel.getRows().size();
        }

        List<CellData> selected = widgetModel.getColumns();
        List<CellData> options = widgetModel.getRows();

        if (selected != null && selected.size() > 0) {
            CellData selectionTmp = selected.get(0);
            for (int i = 0; i < options.size(); i++) {
                if (selectionTmp.getValue().equals(options.get(i).getValue())) {
                    return i;
                }
            }
        }
        return options.size();
    }

    public TitleBuilder getHeader() {
        return headerView;
    }

    public boolean isSelectorHidden() {
        return widgetProperties.isUnderlined();
    }

    /**
     * Both sides are MATCH_PARENT. The params are FrameLayout params when the container has a
     * scroll wrapper and LinearLayout params otherwise; with no container the result is null.
     */
    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        ScrollableContainer viz = getVizView();
        if (viz != null) {
            ViewGroup.LayoutParams layoutParams = viz.hasScrollWrapper() ? new FrameLayout.LayoutParams(0, 0) : new LinearLayout.LayoutParams(0, 0);
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            return layoutParams;
        }
        return null;
    }

    public void relayoutSelector() {
        if (null != selectorView) {
            // reload the current selection on the selector before laying it out again
            selectorView.onSelectionChanged();
            updateHeaderHeight();

            selectorView.requestLayout();
        }
    }

    @Override
    public void restoreState(HashMap<String, Object> params) {
        ViewController.ControllerVisitor callback;
        if (params != null) {
            // An optional visitor passed in under "HANDLE_EVENT_CALLBACK".
            callback = (ViewController.ControllerVisitor) params.get("HANDLE_EVENT_CALLBACK");
        } else {
            callback = null;
        }
        // The view state and the title are restored first, so the visitor runs on this
        // controller's updated state.
        if (selectorView != null) {
            selectorView.restoreState(params);
        }
        updateTitle();
        if (callback != null) {
            callback.applyAll(this);
        }
    }

    @Override
    public ArrayList<String> getTags() {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(model.getKey());
        // Besides returning the selector key, this re-derives widgetModel and widgetProperties
        // from the current model.
        keys.add((widgetProperties = (TextNode) (widgetModel = (GridNode) model).getStyle()).getSelectorKey());
        return keys;
    }

    @Override
    public boolean needsScaleHelper() {
        // For enabled selectors this is the opposite of hasHeader: scrollable ones use the scale
        // helper for the title.
        return isScrollable() && isSelectorEnabled();
    }

    @Override
    public void onLoadModel() {
        // Hidden models are not reloaded and no reset is scheduled for them.
        if (model.isHidden()) {
            return;
        }

        model.markForReload();
        pendingReset = true;
    }

    public void updateSelectorVisibility() {
        if(selectorView != null)
            selectorView.setVisibility(widgetProperties.isVisible() && widgetModel.isVisible() ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateTitle() {
        // Only list styles with a bold style get a count appended to the title. The title goes to
        // the header row when there is one, otherwise to the scale helper.
        if (hasHeader() || needsScaleHelper()) {
            String title = widgetProperties != null ? widgetProperties.getTitle() : "";
            if (widgetProperties != null && widgetProperties.isTextBold() && isListStyle() && selectorView != null) {
                int[] selectionIndices = selectorView.getCurrentSelectionInfo();
                if (selectionIndices[0] != 0) {
                    // With no options the count is 0. When the style is wrapped the shown count is
                    // one lower, for example 10 rows shown as 9.
                    int optionCount = widgetModel.getRows() == null ? 0 : widgetModel.getRows().size();
                    // only part of the options is selected
                    boolean partial = (selectionIndices[1] != 1 &&
                            (!widgetProperties.isTextWrapped() || selectionIndices[0] != optionCount - 1) &&
                            selectionIndices[0] != optionCount);
                    // Example: 10 rows, wrapped, selection info [9, 0]: info[1] is not 1, but
                    // info[0] equals 10 - 1, so the selection is not partial and the title ends in
                    // "(9)".
                    if (widgetProperties.isTextWrapped()) {
                        optionCount--;
                    }

                    if (partial) {
                        // A partial selection uses the localized format string, adjusted before
                        // formatting, with the current selection number and the option count.
                        title += String.format(
                                context.getString(R.string.selectedCountFormat)
                                        .replace("7684", "的")
                                        .replace("@", "d"),
                                selectorView.getCurrentSelectionNumber(), optionCount);
                    } else {
                        title += "(" + optionCount + ")";
                    }
                }
            }

            if (hasHeader()) {
                if (headerView.getTitleView() != null) {
                    headerView.getTitleView().setTitle(title);
                }
            } else if (needsScaleHelper() && scaleHelper.getTitleView() != null) {
                scaleHelper.getTitleView().setTitle(title);
            }
        }
    }

    @Override
    public void pause() {
        // Builds the views only for selectors that are not hidden; the elevation is updated in
        // every case.
        if (!isSelectorHidden()) {
            if (isVisibleOnScreen()) {
                // A container is created only when the element is on screen, and its scrolling is
                // turned off; otherwise the selector is mounted directly.
                this.vizView = createVizView();
                this.vizView.setNeedScroll(false);
            } else {
                this.vizView = null;
            }

            selectorView = createSelectorView(context, this);

            // When the style's active flag is set, the activity gets a spinner callback that shows
            // a short toast centered on screen.
            if (widgetProperties.isTextActive()) {
            	DocumentViewerActivity activity = commander.getActivity();
                activity.setSpinnerCallback(new SelectorView.Callback() {
                    @Override
                    public void onEvent() {
                        ToastMaker toastMaker = ToastMaker.makeText(StandAloneSelectorController.this.context, R.string.toastMessage, Toast.LENGTH_SHORT);
                        toastMaker.setGravity(Gravity.CENTER, 0, 0);
                        toastMaker.show();
                    }
                });

            }

            if (selectorView != null) {
                // The title is set before mounting, and the view gets this controller as its
                // manipulation delegate.
                updateTitle();

                selectorView.setManipulateDelegate(this);

                HighlightContainer highlightContainer = getWidget();

                // With a container, the selector is highlighted inside it and the container inside
                // the widget; without one, the selector goes straight into the widget.
                if (vizView != null) {
                    setView(vizView);
                    vizView.addHighlight(selectorView);
                    highlightContainer.addHighlight(vizView);
                } else {
                    setView(selectorView);
                    highlightContainer.addHighlight(selectorView);
                }

                if (hasHeader()) {
                    DocumentViewerActivity activity = commander.getActivity();
                    int headerHeight = StyleUtils.dpToPxRounded(headerView.getScaledFontSize(), activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
                    // The title row is inserted at index 0, above the options, with a height taken
                    // from the header font size.
                    selectorView.addView(headerView.getTitleView(), 0, layoutParams);
                }

                // Releases the view when the parent has no width or no height, or when the style
                // is a drop-down or a metric slider.
                if (widgetProperties.getElementParent().getWidthValue() == 0
                        || widgetProperties.getElementParent().getHeightValue() == 0
                        || widgetProperties.getTextDepth() == 0
                        || widgetProperties.getTextDepth() == 7
                        ) {
                    release();
                }
            }

            updateSelectorVisibility();
        }

        updateElevation();
    }

    @Override
    public void onItemReady(GridNode content) {
        // Wraps the content in a SubmitTransactionAction and queues it on the commander.
        SubmitTransactionAction action = new SubmitTransactionAction(content, null, this, null);
        this.getCommander().enqueueManipulation(action);
    }

    @Override
    public void applyLayout() {
        // The parent layout runs first, then the selector reloads its selection and re-lays itself
        // out.
        super.applyLayout();

        if (selectorView != null) {
            relayoutSelector();
        }
    }

    @Override
    public void hide() {
        // Elements visible on screen are left as they are.
        if (isVisibleOnScreen()) {
            return;
        }
        int style = widgetProperties.getTextDepth();

        // A hidden selector still needs a clipRect; when no size is assigned it is computed from the measured selector.
        if(selectorView != null && widgetModel.isHidden()) {
            float assignedSelectorHeightDp = StyleUtils.dpToPxScaled(widgetProperties.getElementParent().getHeightValue(), this);
            float assignedSelectorWidthDp = StyleUtils.dpToPxScaled(widgetProperties.getElementParent().getWidthValue(), this);

            if (widgetProperties.getTextDepth() == 0) {
                int[] widthAndHeight = computeSelectorSize();

                if (layoutRect == null) {
                    clipRect = new RectF(0, 0, widthAndHeight[0], widthAndHeight[1]);
                } else {
                    clipRect = new RectF(layoutRect.left, layoutRect.top, layoutRect.left + widthAndHeight[0], layoutRect.top + widthAndHeight[1]);
                }

            } else if (style == 7) {
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                selectorView.measure(widthMeasureSpec, heightMeasureSpec);

                float widthDp = Math.max(assignedSelectorWidthDp, selectorView.getMeasuredWidth());
                float heightDp = selectorView.getMeasuredHeight();

                float widthDpUnscaled = StyleUtils.toUnscaledDp(widthDp, this);
                float heightDpUnscaled = StyleUtils.toUnscaledDp(heightDp, this);
                if (layoutRect == null) {
                    clipRect = new RectF(0, 0, widthDpUnscaled, heightDpUnscaled);
                } else {
                    clipRect = new RectF(layoutRect.left, layoutRect.top, layoutRect.left + widthDpUnscaled, layoutRect.top + heightDpUnscaled);
                }
            } else {
                float newHeightDp = assignedSelectorHeightDp;
                float newWidthDp = assignedSelectorWidthDp;

                // When both sizes are assigned, clipRect is left unchanged. Otherwise each axis is
                // measured EXACTLY at its assigned size, or UNSPECIFIED when that size is zero.
                if (assignedSelectorHeightDp == 0 || assignedSelectorWidthDp == 0) {
                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(assignedSelectorWidthDp), assignedSelectorWidthDp == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(assignedSelectorHeightDp), assignedSelectorHeightDp == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
                    selectorView.measure(widthMeasureSpec, heightMeasureSpec);

                    if (widgetProperties.getTextDepth() == 0) {
                        assignedSelectorHeightDp = context.getResources().getDimension(R.dimen.selectorMinHeight);
                    }

                    // The measured height minus the header is multiplied by at most 10 options.
                    // Example: measured 60 px, header 20 px, 15 options: 40 × 10 + 20 = 420 px,
                    // then converted to unscaled dp.
                    if (widgetProperties.isTextMarked() && widgetProperties.getTextSize() == 2 && widgetProperties.getTextDepth() == 2) {
                        int headerHeightDp = hasHeader() ? StyleUtils.dpToPxRounded(headerView.getScaledFontSize(), context) : 0;
                        float singleOptionHeightDp = selectorView.getMeasuredHeight() - headerHeightDp;
                        int totalVisibleOptions = Math.min(10, selectorView.getOptionCount());
                        newHeightDp = StyleUtils.toUnscaledDp(singleOptionHeightDp * totalVisibleOptions + headerHeightDp, this);
                    } else if (widgetProperties.getTextSize() == 2) {
                        if (widgetProperties.isButtonStyle()) {
                            if (assignedSelectorHeightDp == 0) {
                                int heightPx = selectorView.getMeasuredHeight();
                                float heightDp = StyleUtils.pxToDp(heightPx, this.getContext());
                                newHeightDp = heightDp;
                            } else {
                                newHeightDp = widgetProperties.getElementParent().getHeightValue();
                            }
                        } else if (!widgetProperties.isTextMarked()) {
                            int textDepth = widgetProperties.getTextDepth();
                            if (textDepth == 2 || textDepth == 3 || textDepth == 4 || textDepth == 5 || textDepth == 6) {
                                int headerHeightDp = hasHeader() ? StyleUtils.dpToPxRounded(headerView.getScaledFontSize(), context) : 0;
                                float singleOptionHeightDp = selectorView.getMeasuredHeight() - headerHeightDp;
                                int totalVisibleOptions = Math.min(10, selectorView.getOptionCount());
                                newHeightDp = StyleUtils.toUnscaledDp(singleOptionHeightDp * totalVisibleOptions + headerHeightDp, this);
                            } else {
                                if (assignedSelectorHeightDp == 0) {
                                    newHeightDp = StyleUtils.toUnscaledDp(selectorView.getMeasuredHeight(), this);
                                } else {
                                    newHeightDp = widgetProperties.getElementParent().getHeightValue();
                                }
                            }
                        } else {
                            if (assignedSelectorHeightDp == 0) {
                                newHeightDp = StyleUtils.toUnscaledDp(selectorView.getMeasuredHeight(), this);
                            } else {
                                newHeightDp = widgetProperties.getElementParent().getHeightValue();
                            }
                        }
                    } else {
                        if (assignedSelectorHeightDp == 0) {
                            newHeightDp = StyleUtils.toUnscaledDp(selectorView.getMeasuredHeight(), this);
                        } else {
                            newHeightDp = widgetProperties.getElementParent().getHeightValue();
                        }
                    }

                    // Width uses the assigned value when set, otherwise the measured width
                    // converted to unscaled dp.
                    if (assignedSelectorWidthDp == 0) {
                        newWidthDp = StyleUtils.toUnscaledDp(selectorView.getMeasuredWidth(), this) ;
                    } else {
                        newWidthDp = widgetProperties.getElementParent().getWidthValue();
                    }

                    if (layoutRect == null) {
                        clipRect = new RectF(0, 0, newWidthDp, newHeightDp);
                    } else {
                        clipRect = new RectF(layoutRect.left, layoutRect.top, layoutRect.left + newWidthDp, layoutRect.top + newHeightDp);
                    }
                }
            }

           return;
        }

        // Shown elements with a layout rectangle and no frame: a drop-down keeps the layout width
        // and takes its height from computeSelectorSize.
        if (layoutRect != null && getFrame() == null) {
        	if (widgetProperties.getTextDepth() == 0) {
        		int[] widthAndHeight = computeSelectorSize();
        		clipRect = new RectF(layoutRect.left, layoutRect.top,
                        layoutRect.left + layoutRect.width(),
                        layoutRect.top + widthAndHeight[1]);
        	} else if (style == 7) {
                RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(context);
                final float padding = context.getResources().getDimension(R.dimen.sliderPadding);
                // A metric slider's width is at least the seek bar's minimum width plus the icon
                // width plus padding on both sides.
                float minWidth = seekBar.getMinRequiredWidth() + context.getResources().getDrawable(R.drawable.sliderIcon).getIntrinsicWidth() + (2 * padding);
                float maxWidth = Math.max(minWidth, layoutRect.width());
                clipRect = new RectF(layoutRect.left, layoutRect.top,
                        layoutRect.left + maxWidth,
                        layoutRect.top + layoutRect.height());
            } else {
                // Every other style uses the parent's handling.
                super.hide();
            }
        }
    }

    @Override
    public void onItemReadyWithData(GridNode content, String selectedIds, HashMap<String, Object> extraParams){
        String selectionString = null;
        int selectorType = widgetProperties.getTextDepth();

        // Search boxes (9), date ranges (11) and italic styles send the ids as given. The others
        // are turned into option values by buildSelectionString, which also replaces the model's
        // chosen items.
        boolean needsQualNameList = selectorType == 9 || selectorType == 11 || widgetProperties.isTextItalic();

        if (!needsQualNameList) {
            selectionString = buildSelectionString(selectedIds);
        } else {
            selectionString = selectedIds;
        }
        
        SelectorSelectionTask selectionTask = new SelectorSelectionTask(content, selectionString, extraParams ,this, null);
        // Reads from selectorView, so a view must exist by the time a selection arrives.
        selectionTask.setForceRefresh(selectorView.isSelectionEnabled());
        // the server answers a selection with the parts it changed, which patch the model
        selectionTask.setPartial(true);

        // When the style names a text font, that key is attached to the task as a pending key.
        if (widgetProperties.getTextFont() != null) {
            ArrayList<String> pendingKeys = new ArrayList<>(1);
            pendingKeys.add(widgetProperties.getTextFont());
            selectionTask.addPendingKeys(pendingKeys);
        }
        getCommander().enqueueManipulation(selectionTask);
    }
}
