/*
 * A TextView drawn as a fixed-height spinner with a corner arrow and a two-pass border. A click
 * opens either a single-choice ListPopupWindow or a multi-choice PopupWindow hosting a
 * RecyclerView. Setup order matters: setSelectorDef picks the mode, showPopup builds the matching
 * popup, and only then can setOptions, setSelectorViewerInfo or a click run, since single mode
 * touches listPopup directly. Selections live in one list whose first entry is the single-mode
 * choice. Both popups report changes through OnSelectionChangeListener.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MultiSelectAdapter;
import app.adapter.StringListAdapter;
import app.core.TextNode;
import app.data.StyleUtils;
import com.ralrerix.android.R;
import app.routing.DeviceUtils;
import com.google.common.primitives.Ints;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropDownSpinner extends TextView implements View.OnClickListener {
    protected StringListAdapter adapter;

    Drawable popupBackground;
    Path arrowPath;

    /**
     * These three defaults are replaced by color resources in init, so they only hold until
     * loadColors runs.
     */
    int innerStrokeColor = 0xcccdcdcd;
    int arrowColor = 0x99333333;
    int textBackgroundColor = 0xcce3e3e3;

    int arrowWidth;
    int arrowHeight;
    int arrowInset;
    int strokeWidth;
    int fixedHeight;

    Paint paint;

    public ListPopupWindow listPopup;
    private PopupWindow multiSelectPopup;
    private MultiSelectAdapter multiSelectAdapter;
    Context context;
    /**
     * In single mode only index 0 is meaningful; in multi mode the whole list is the chosen rows.
     */
    protected List<Integer> selections;
    OnSelectionChangeListener listener;

    String[] options;

    TextNode selectorDef;
    StandAloneSelectorController selectorViewerInfo;

    boolean multiSelect = false;

    public DropDownSpinner(Context context) {
        super(context);
        init(context);
    }

    public DropDownSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Builds a right triangle in the bottom-right corner with its right angle at the bottom-right.
     * For example, with width 200, height 40, arrowWidth and arrowHeight 10 and inset 4, left is
     * 186 and bottom is 36, giving points (186,36), (196,26) and (196,36). The path is rebuilt
     * from the current size on each draw.
     */
    private void updateArrowPath() {
        arrowPath = new Path();
        int left = getWidth() - arrowWidth - arrowInset;
        int bottom = getHeight() - arrowInset;

        arrowPath.moveTo(left, bottom);
        arrowPath.lineTo(left + arrowWidth, bottom - arrowHeight);
        arrowPath.lineTo(left + arrowWidth, bottom);
        arrowPath.close();
    }

    /**
     * On large screens the cap is 75% of the display width, so 1080 px gives 810. Elsewhere it is
     * the display width minus 20dp.
     */
    private int getMaxWidthForPopUpWindow() {
        int maxW;

        int displayWidth = getResources().getDisplayMetrics().widthPixels;

        if (MstrApplication.getInstance().isLargeScreen()) {
            maxW = (int) (displayWidth * 0.75);
        } else {
            int correction = StyleUtils.dpToPixelsRounded(20, context);
            maxW = displayWidth - correction;
        }

        return maxW;
    }

    /**
     * Clamps the spinner's own width between 150dp and the cap. The minimum is tested first, so it
     * wins if the cap is ever smaller. At density 2, a 100 px spinner yields a 300 px popup.
     */
    private int getPopupWindowWidth() {
        int width = getWidth();
        int minW = StyleUtils.dpToPixelsRounded(150, context);
        int maxW = getMaxWidthForPopUpWindow();

        if (width < minW) {
            width = minW;
        } else if (width > maxW) {
            width = maxW;
        }

        return width;
    }

    /**
     * Checked, pressed and selected rows use the selectionText color; every other state uses the
     * theme's textColorPrimary, falling back to black. The empty state set matches anything, so it
     * must stay last, because ColorStateList takes the first matching entry.
     */
    private ColorStateList getSelectionColorStateList() {
        int orgColor = getResources().getColor(R.color.selectionText);
        int[] colors = new int[] { orgColor, orgColor, orgColor, orgColor };

        int[] attrs = new int[] { android.R.attr.textColorPrimary };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        colors[3] = ta.getColor(0, Color.BLACK);
        ta.recycle();

        int[][] states = new int[][] { new int[] { android.R.attr.state_checked },
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_selected },
                new int[] {}
        };

        return new ColorStateList(states, colors);
    }

    /**
     * With no selection this returns options.length, an index that matches no row. Callers clamp
     * it to 0 before passing it to the popup.
     */
    private Integer getSingleSelection() {
        return selections != null && !selections.isEmpty() ? selections.get(0) : options.length;
    }

    /**
     * A zero (fully transparent) inner color turns the border off. Otherwise the inner color is
     * drawn over a white stroke on the same rectangle, so a translucent color blends with white
     * rather than with the background.
     */
    private void drawBorder(Canvas canvas) {
        if (innerStrokeColor == 0) {
            return;
        }
        drawStroke(canvas, 0xFFFFFFFF);
        drawStroke(canvas, innerStrokeColor);
    }

    private void drawStroke(Canvas canvas, int color) {
        paint.reset();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // The stroke is centred on the rectangle edge. Insetting the top-left by strokeWidth - 1
        // and the bottom-right by 1 keeps it inside the view; a 2 px stroke gives an inset of 1.
        int inset = strokeWidth - 1;
        canvas.drawRect(new Rect(inset, inset, getWidth() - 1, getHeight() - 1), paint);
    }

    private void init(Context context) {
        this.context = context;

        loadDimensions();
        loadColors();

        // This replaces the stroke width that loadDimensions read from resources with 1dp.
        strokeWidth = StyleUtils.dpToPixelsRounded(1, context);
        paint = new Paint();
        setOnClickListener(this);
        setBackgroundColor(textBackgroundColor);
    }

    private void loadColors() {
        innerStrokeColor = getResources().getColor(R.color.spinnerInnerStroke);
        arrowColor = getResources().getColor(R.color.spinnerArrow);
        textBackgroundColor = getResources().getColor(R.color.spinnerTextBackground);
    }

    private void loadDimensions() {
        arrowInset = (int) getResources().getDimension(R.dimen.spinnerArrowInset);
        arrowHeight = (int) getResources().getDimension(R.dimen.spinnerArrowSize);
        arrowWidth = (int) getResources().getDimension(R.dimen.spinnerArrowSize);
        strokeWidth = (int) getResources().getDimension(R.dimen.spinnerStrokeWidth);
        fixedHeight = (int) getResources().getDimension(R.dimen.spinnerHeight);
    }

    /**
     * Being focusable and outside-touchable lets a tap outside dismiss the popup.
     * multiSelectAdapter is created in showMultiSelectPopup, which runs before the button inside
     * this popup can be tapped.
     */
    private void createMultiSelectPopup() {
        multiSelectPopup = new PopupWindow(context);
        View view = LayoutInflater.from(context).inflate(R.layout.multiSelectPopup, null);
        multiSelectPopup.setContentView(view);
        multiSelectPopup.setOutsideTouchable(true);
        multiSelectPopup.setFocusable(true);
        multiSelectPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        multiSelectPopup.setElevation(StyleUtils.dpToPixels(4, context));

        IconFontTextView updateSelectionButton = view.findViewById(R.id.updateSelectionButton);
        updateSelectionButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                playSoundEffect(SoundEffectConstants.CLICK);
                // The adapter's choices are copied into this view before the listener hears of
                // them, so a listener that reads back this view sees the new state.
                List<Integer> newSelections = multiSelectAdapter.getSelections();
                setCurrentSelections(newSelections);
                if (listener != null) {
                    listener.onMultiSelectionChanged(newSelections);
                }
                if (multiSelectPopup.isShowing()) {
                    multiSelectPopup.dismiss();
                }
            }
        });
    }

    protected class CheckedItemAdapter extends StringListAdapter
    {
        public CheckedItemAdapter(Context context, int objectLayoutId, String[] items)
        {
            super(context, objectLayoutId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CheckedTextView view = (CheckedTextView)super.getView(position, convertView, parent);
            // A row is checked only when it equals the single selection, so the options.length
            // sentinel checks none.
            view.setChecked(getSingleSelection() == position);
            view.setTextColor(getSelectionColorStateList());

            return view;
        }
    }

    private void createSingleSelectPopup() {
        // A modal popup anchored to this view. Each call replaces any earlier popup, and
        // setOptions attaches its adapter only when it first creates it.
        listPopup = new ListPopupWindow(context);
        listPopup.setAnchorView(this);
        listPopup.setModal(true);
        listPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                playSoundEffect(SoundEffectConstants.CLICK);

                if (v != null)
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);

                // The selection is stored before the listener is notified and before the popup
                // closes.
                setSingleSelection(position);

                if(listener != null) {
                    listener.onSingleSelectionChanged(position);
                }

                if (listPopup.isShowing()) {
                    listPopup.dismiss();
                }
            }
        });
    }

    public StringListAdapter getAdapter() {
        return adapter;
    }

    public ListPopupWindow getListPopupWindow() {
        return listPopup;
    }

    public PopupWindow getMultiSelectPopupWindow() {
        return multiSelectPopup;
    }

    private void showMultiSelectPopup() {
        // A showing popup or an empty option list makes this a no-op. The height reserves one row
        // more than the option count plus 1dp.
        if (!multiSelectPopup.isShowing() && options.length > 0) {
            multiSelectPopup.setWidth(getPopupWindowWidth());

            float cellHeight = context.getResources().getDimension(R.dimen.multiSelectRowHeight);
            float desiredHeight = (options.length + 1) * cellHeight + DeviceUtils.dpToPx(1);

            Rect rect = new Rect();
            getGlobalVisibleRect(rect);

            View parent = ((DocumentViewerActivity)context).findViewById(Window.ID_ANDROID_CONTENT);
            int parentHeight = parent.getHeight();

            int screenHeight = DeviceUtils.getScreenHeight();
            // screenHeight - parentHeight is the space above the activity's content view. Both
            // heights here are measured from the content top, while the comparison below measures
            // the space under the anchor to the screen bottom. The context must be a
            // DocumentViewerActivity for the cast to hold.
            int heightAboveAnchor = rect.top - (screenHeight - parentHeight);
            int heightBelowAnchor = rect.bottom - (screenHeight - parentHeight);
            // Open above the anchor when there is more room above than below
            if (heightAboveAnchor > (screenHeight - rect.bottom)) {
                if (desiredHeight < heightAboveAnchor) {
                    multiSelectPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The offset lifts the popup past the anchor's own height, so its bottom meets
                    // the anchor's top. With top 1000, bottom 1100 and desired 300, the offset is
                    // -400 and the popup spans 700 to 1000.
                    multiSelectPopup.showAsDropDown(this, 0, rect.top - rect.bottom - (int) desiredHeight);
                } else {
                    // When the popup does not fit above, it is capped to the space above. The
                    // offset moves its top up to the content top, so its bottom again lands on the
                    // anchor's top.
                    multiSelectPopup.setHeight(heightAboveAnchor);
                    multiSelectPopup.showAsDropDown(this, 0, -heightBelowAnchor);
                }
            } else {
                multiSelectPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                multiSelectPopup.showAsDropDown(this);
            }

            if (multiSelectAdapter != null) {
                multiSelectAdapter = null;
            }
            // A fresh adapter is built on every open from the current options and selections, so
            // changes made while it was closed show up.
            multiSelectAdapter = new MultiSelectAdapter(context, multiSelectPopup, options, selections, selectorDef.isTextWrapped());
            RecyclerView recyclerView = multiSelectPopup.getContentView().findViewById(R.id.multiSelectList);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(multiSelectAdapter);
            if (selections != null && !selections.isEmpty()) {
                layoutManager.scrollToPositionWithOffset(selections.get(0), 0);
            }
        }
    }

    // Creates the popup that matches the selection mode; it is shown on click
    public void showPopup() {
        // multiSelect is read here, so setSelectorDef must run first.
        if (multiSelect) {
            createMultiSelectPopup();
        } else {
            createSingleSelectPopup();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (multiSelect) {
            showMultiSelectPopup();
        } else if (!listPopup.isShowing()) {
            // The background's vertical padding sum is reused horizontally: the width grows by
            // that sum and the popup shifts left by half of it. Padding of 8 + 8 widens the popup
            // by 16 and offsets it by -8, centring the list on the anchor.
            popupBackground = listPopup.getBackground();
            Rect rect = new Rect();
            popupBackground.getPadding(rect);
            int popuPadding = rect.top + rect.bottom;
            listPopup.setHorizontalOffset((int) (-popuPadding * 0.5));
            listPopup.setWidth(getPopupWindowWidth() + popuPadding);
            listPopup.show();
            // setSelection runs after show, and the no-selection sentinel becomes row 0.
            listPopup.setSelection(getSingleSelection() < options.length ? getSingleSelection() : 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateArrowPath();

        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // The arrow is filled white first, so a translucent arrowColor blends over white and not
        // over the text background.
        paint.setColor(0xffffffff);
        canvas.drawPath(arrowPath, paint);

        paint.setColor(arrowColor);
        canvas.drawPath(arrowPath, paint);

        drawBorder(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is forced to the dimension resource whatever the parent asks for; only the
        // width follows TextView's measurement.
        setMeasuredDimension(getMeasuredWidth(), fixedHeight);
    }

    /**
     * Passing 0 disables the border entirely (see drawBorder).
     */
    public void setInnerStrokeColor(int color) {
        this.innerStrokeColor = color;
        invalidate();
    }

    public void setOnItemClickListener(OnSelectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * In multi mode the options are only stored for the next popup open. In single mode listPopup
     * must already exist, because the adapter is attached to it on first use.
     */
    public void setOptions(String[] options) {
        this.options = options;
        if (!multiSelect) {
            if (adapter == null) {
                adapter = new CheckedItemAdapter(context, R.layout.dropDownItem, options);
                listPopup.setAdapter(adapter);
            }
            adapter.setItems(options);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * options must already be set, because the sentinel comparison reads options.length.
     */
    public void setSelections(List<Integer> selections) {
        setCurrentSelections(selections);
        if (listPopup != null) {
            listPopup.setSelection(getSingleSelection() < options.length ? getSingleSelection() : 0);
        }
    }

    private void setCurrentSelections(int[] selections) {
        setCurrentSelections(Ints.asList(selections));
    }

    /**
     * The entries are copied into this view's own list, so later edits to the caller's list do not
     * leak in. Duplicates and order are kept as given.
     */
    private void setCurrentSelections(List <Integer> selections) {
        if (this.selections == null) {
            this.selections = new ArrayList<>();
        }
        this.selections.clear();
        this.selections.addAll(selections);
    }

    /**
     * Only index 0 is replaced; any further entries stay in the list.
     */
    private void setSingleSelection(Integer sel) {
        if (selections == null) {
            selections = new ArrayList<>();
        }
        if (selections.isEmpty()) {
            selections.add(sel);
        } else {
            selections.set(0, sel);
        }
    }

    public void setSelectorDef(TextNode selectorDef) {
        this.selectorDef = selectorDef;
        // The mode comes from the definition's isTextVisible flag. Its isTextWrapped flag is
        // passed to the multi-select adapter later.
        multiSelect = selectorDef.isTextVisible();
    }

    public void setSelectorViewerInfo(StandAloneSelectorController svi) {
        this.selectorViewerInfo = svi;

        // Selections are stored before setOptions refreshes the adapter, so the first rebind
        // already shows the right checked row.
        setCurrentSelections(selectorViewerInfo.getSelectedIndices());
        setOptions(selectorViewerInfo.getItemNames());
    }

    public void setSpinnerArrowColor(int color) {
        this.arrowColor = color;
        invalidate();
    }

    public void setSpinnerTextBackgroundColor(int color) {
        this.textBackgroundColor = color;
        // The field is kept as well, so the value survives alongside the applied background.
        setBackgroundColor(color);
        invalidate();
    }

    public interface OnSelectionChangeListener {
        /**
         * Single mode reports one index; multi mode reports the full list taken from the popup's
         * adapter.
         */
        void onSingleSelectionChanged(int selectedIndex);

        void onMultiSelectionChanged(List<Integer> selections);
    }
}
