/*
 * Shows a list of label/value pairs as a grid of radio buttons inside a horizontal scroll view,
 * and reports the pair the user taps to the selection listener. The base constructor calls
 * createContainer, which builds the scroll view before this class's constructor adds the grid to
 * it. setItems builds the adapter and column count, the item binder checks the button whose index
 * equals selectedPosition and styles it, and measure sizes the scroll view from the column count,
 * the item height and the accumulated scale.
 */
package com.ralrerix.android.ui.view.transaction;

import app.adapter.GenericListAdapter;
import app.adapter.PairListAdapter;
import app.core.ElementInfo;
import com.ralrerix.android.R;
import app.data.FontManager;
import app.data.StyleUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.DataInputController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.twowaygridview.TwoWayAdapterView;
import com.ralrerix.android.ui.twowaygridview.TwoWayGridView;

import java.util.List;

/**
 * Radio-button grid element. The owner's selection mode is used both as the column count and to
 * choose between a single fixed-height row and a multi-row grid capped by the space left in the
 * parent.
 */
public class RadioTransactionView extends TransactionElement
        implements TwoWayAdapterView.OnItemClickListener {

    /**
     * Set by createContainer during the base constructor; it has no initializer, so that
     * assignment is not overwritten when this class's own fields are initialized.
     */
    private HorizontalScrollView scrollView;
    private TwoWayGridView gridView;
    /**
     * Zoom factor that applyScale multiplies into; it scales item heights when binding and
     * measuring.
     */
    private float scale = 1;
    /**
     * Limits the extra layout pass posted from measure to one per instance.
     */
    private boolean initialLayoutPending = true;

    public RadioTransactionView(Context context, ListDelegate owner) {
        super(context, owner);
        gridView = new TwoWayGridView(getContext());
        gridView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Works only because the base constructor has already run createContainer and set
        // scrollView.
        scrollView.addView(gridView);
        gridView.setOnItemClickListener(this);
    }

    /**
     * Copies font size, color, typeface, alignment, strikeout and underline from the style onto
     * the view; a null style leaves the view unchanged.
     */
    private void applyTextStyle(ViewController controller, ElementInfo textStyle,
                                TextView view) {
        if (textStyle == null) {
            return;
        }

        // the bold flag is read but not applied here
        textStyle.hasAttr("Bold");
        boolean italic = textStyle.hasAttr("Italic");
        int fontSize;
        if (textStyle.isAttrSet("Size")) {
            fontSize = Math.round(StyleUtils.getDimensionProperty(controller.getContext(), textStyle,
                    "Size"));
        } else {
            // Default size when the style has no Size: 10dp converted to whole pixels, before the
            // controller's scale ratio is applied below.
            fontSize = StyleUtils.dpToPxRounded(10.0F, controller.getContext());
        }
        boolean strikeThrough = textStyle.hasAttr("Strikeout");
        boolean underline = textStyle.hasAttr("Underline");
        int color = Color.BLACK;
        if (textStyle.isAttrSet("color")) {
            color = StyleUtils.getColorProperty(controller.getContext(), textStyle,
                    "color");
        }


        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * controller.getScaleRatio());
        view.setTextColor(color);
        FontManager.applyTypeface(view, textStyle);

        int horizontalAlign = textStyle.toJson().optInt("Horizontal");

        // 0 = left, 1 = right, anything else = centered
        int align;
        if (horizontalAlign == 0) {
            align = Gravity.LEFT;
        } else if (horizontalAlign == 1) {
            align = Gravity.RIGHT;
        } else {
            align = Gravity.CENTER_HORIZONTAL;
        }

        view.setGravity(align | Gravity.CENTER_VERTICAL);

        // Radio buttons stay on one line; for right or centered text, overflow is cut at the start
        // so the end of the label stays visible.
        if (view instanceof RadioButton) {
            if (align == Gravity.RIGHT || align == Gravity.CENTER_HORIZONTAL) {
                view.setEllipsize(TextUtils.TruncateAt.START);
            }
            view.setSingleLine();
        }

        // Sets each paint flag when the style asks for it. Otherwise it clears the flag with XOR,
        // but only if the flag is already set, so a recycled view drops a decoration it no longer
        // needs.
        if (strikeThrough) {
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if ((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
            view.setPaintFlags(view.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if (underline) {
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else if ((view.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0) {
            view.setPaintFlags(view.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
        }

        if (italic)
            view.setText(StyleUtils.makeBold(view.getText()));
    }

    /**
     * Rounds the row count up. For example, 7 items in 3 columns gives 7/3 = 2 with remainder 1,
     * so 3 rows, times the grid item height, times scale. The caller must ensure the column count
     * is not 0.
     */
    private int computeContentHeight() {
        int rowCount = adapter.getCount() / gridView.getNumColumns();
        if (adapter.getCount() % gridView.getNumColumns() != 0) {
            rowCount++;
        }
        return Math.round(rowCount * getDimensionPixels(R.dimen.dimenGridItemHeight) * scale);
    }

    private int getDimensionPixels(int id) {
        return getContext().getResources().getDimensionPixelOffset(id);
    }

    /**
     * Height of the grid's third ancestor minus the top offset of its second ancestor. This is the
     * vertical room left below the scroll view's parent.
     */
    private int computeAvailableHeight() {
        int availableHeight = ((View) gridView.getParent().getParent().getParent())
                .getHeight() - getGridTop();
        return availableHeight;
    }

    private int getGridTop() {
        return ((View) gridView.getParent().getParent()).getTop();
    }

    @Override
    public void onItemClick(TwoWayAdapterView<?> twoWayAdapterView, View view, int i, long l) {
        // Taps on the item that is already selected are ignored, so the listener hears only about
        // changes.
        if (selectedPosition != i) {
            setSelectedPosition(i);
            listener.onSelect((Pair<String, String>) adapter.getItem(i));
        }
    }

    @Override
    public int getMeasuredHeight() {
        return scrollView.getMeasuredHeight();
    }

    @Override
    public int getMeasuredWidth() {
        return scrollView.getMeasuredWidth();
    }

    @Override
    public ViewGroup createContainer() {
        scrollView = new HorizontalScrollView(getContext());
        scrollView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return scrollView;
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter.getCount() == 0 || gridView.getNumColumns() == 0) {
            super.measure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Mode 0 means setItems put every item in one row, so the height is exactly one scaled
        // item height.
        if (owner.getSelectionMode() == 0) {
            int itemHeight = getDimensionPixels(R.dimen.dimenGridItemHeight);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(itemHeight * scale),
                    View.MeasureSpec.EXACTLY);
            scrollView.measure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Multi-row grid: the height is at most the smaller of the room left in the parent and
            // the full content height. For example, 300 px available and 3 rows of 60 px gives
            // 180.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.min(computeAvailableHeight(), computeContentHeight()),
                    View.MeasureSpec.AT_MOST);
            scrollView.measure(widthMeasureSpec, heightMeasureSpec);
            // A top offset of 0 may come before the parent is positioned, so one extra layout of
            // the grid is posted to run after the current pass.
            if (getGridTop() == 0 && initialLayoutPending) {
                initialLayoutPending = false;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        getGridView(RadioTransactionView.this).requestLayout();
                    }
                });
            }
        }
    }

    @Override
    public void applyScale(float scale) {
        // Ignores zero, negative, NaN and 1. Other factors accumulate: 2 and then 1.5 give a scale
        // of 3. The adapter is notified so rebinding applies the new row heights.
        if (!(scale > 0) || scale == 1) {
            return;
        }
        this.scale *= scale;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void setItems(List<Pair<String, String>> items) {
        this.items = items;
        adapter = new PairListAdapter(getContext(), this.items, getItemLayoutResource(),
                createCellRenderer());
        gridView.setAdapter(adapter);
        // A selection mode of 0 or less puts every item in one row. For example, mode 0 with 4
        // items gives 4 columns.
        int numColumns = owner.getSelectionMode();
        if (numColumns <= 0)
            numColumns = items.size();
        gridView.setNumColumns(numColumns);
        gridView.setScrollDirectionLandscape(0);
        gridView.setScrollDirectionPortrait(0);
        gridView.setHorizontalExpannable(true);

        // Disable fading edges
        gridView.setHorizontalFadingEdgeEnabled(false);
        gridView.setVerticalFadingEdgeEnabled(false);
    }

    /**
     * Rebinding after the change is what moves the checked state, because the binder compares each
     * index with selectedPosition.
     */
    @Override
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public int getItemLayoutResource() {
        return R.layout.radioItemLayout;
    }

    public GenericListAdapter.ItemBinder<Pair<String, String>> createCellRenderer() {
        return new GenericListAdapter.ItemBinder<Pair<String, String>>() {

            @Override
            public void bind(View v, Pair<String, String> item, int i, ViewGroup parent) {
                RadioButton radio = (RadioButton) v;
                radio.setText(item.first);
                radio.setChecked(i == selectedPosition);

                if (owner.getStyle() instanceof DataInputController) {
                    DataInputController host = (DataInputController) owner.getStyle();
                    applyStyleTo(RadioTransactionView.this, host.getContainer(), host.getModel(), radio);
                    radio.getLayoutParams().height = Math.round(
                            getContext().getResources().getDimensionPixelOffset(R.dimen.dimenGridItemHeight) * getScale(RadioTransactionView.this));
                }
            }

        };
    }

    /**
     * Static accessors that the anonymous binder and the posted Runnable use to reach private
     * state and methods.
     */
    static TwoWayGridView getGridView(RadioTransactionView v) {
        return v.gridView;
    }

    static float getScale(RadioTransactionView v) {
        return v.scale;
    }

    static void applyStyleTo(RadioTransactionView v, ViewController controller, ElementInfo textStyle,
                             TextView view) {
        v.applyTextStyle(controller, textStyle, view);
    }
}
