/*
 * A wheel picker: bindAdapter replaces the inner ListView with a new one that is exactly
 * visibleCount rows tall, and PickerAdapter pads visibleCount / 2 blank rows at each end so the
 * first and last pages can sit in the centre row. Because of that padding, the list's first
 * visible position equals the page shown in the centre, and that value is kept in
 * selectedPosition. dispatchTouchEvent tracks finger velocity and snaps to the nearest row after a
 * slow release. When scrolling stops, the scroll listener snaps again and updates
 * selectedPosition, notifying listeners. draw adds two divider lines around the centre row and
 * translucent white overlays over the rows above and below it.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel-style picker built on a ListView
 */
public class PickerView extends FrameLayout {
    private ListView listView;
    /**
     * Null until the first bindAdapter with a non-empty provider; the adapter and setSelection
     * dereference it.
     */
    PageProvider dataSource;
    Paint dividerPaint;
    Paint overlayPaint;
    private int selectedPosition;
    /**
     * Used for both the list height and the divider positions, so rows are expected to be this
     * tall.
     */
    private float itemHeight;
    private float dividerWidth;
    private float dividerPaddingStart;
    private float dividerPaddingEnd;

    /**
     * Replaced only by a positive odd value passed to bindAdapter, which keeps a single centre
     * row.
     */
    private int visibleCount = 5;
    private float flingThreshold;
    private VelocityTracker velocityTracker;

    interface OnPositionChangeListener {
        void onPositionChanged(PickerView sender, int newPosition);
    }

    public PickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        velocityTracker = VelocityTracker.obtain();
        setWillNotDraw(false);

        Resources resources = getResources();
        itemHeight = resources.getDimension(R.dimen.itemHeight);
        // 260 density-independent pixels per second converted to pixels; at density 2 the
        // threshold is 520 px/s.
        flingThreshold = resources.getDisplayMetrics().density * 260;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.pickerViewAttrs);
        // Defaults to one dp in pixels when the attribute is absent.
        dividerWidth = a.getDimension(R.styleable.pickerViewAttrs_pickerDividerWidth, resources.getDisplayMetrics().density);
        dividerPaddingStart = a.getDimension(R.styleable.pickerViewAttrs_pickerDividerPaddingStart, 0f);
        dividerPaddingEnd = a.getDimension(R.styleable.pickerViewAttrs_pickerDividerPaddingEnd, 0f);
        int dividerColor = a.getColor(R.styleable.pickerViewAttrs_pickerDividerColor, Color.LTGRAY);
        a.recycle();

        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(dividerWidth);

        overlayPaint = new Paint();
        // Translucent white, so rows outside the centre appear faded.
        overlayPaint.setColor(0xb0ffffff);
    }

    private class PickerAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // Example: 10 pages with 5 visible gives 14 rows, with 2 blank rows before page 0 and
            // 2 after page 9.
            return dataSource.getPageCount() + visibleCount - 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // In that example rows 0, 1, 12 and 13 are blank, and row 2 maps to page 0.
            if (position < visibleCount / 2 || position >= getCount() - visibleCount / 2) {
                return "";
            }

            return dataSource.getPageTitle(position - visibleCount / 2);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout resource inflated for each row is whatever getStartIndex returns, and
                // it must contain an itemText TextView.
                convertView = inflate(getContext(), dataSource.getStartIndex(), null);
                convertView.setBackgroundColor(Color.WHITE);
            }
            // A fresh listener is set on every bind because recycled rows change position.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with selectedPosition 3 and 5 visible, the centre row is list row
                    // 5; tapping row 6 scrolls toward row 8 so that row 6 moves into the centre.
                    int centPos = getSelectedPosition() + visibleCount / 2;
                    if (position > centPos) {
                        listView.smoothScrollToPosition(position + visibleCount / 2);
                    } else if (position < centPos) {
                        listView.smoothScrollToPosition(position - visibleCount / 2);
                    }
                }
            });

            TextView textView = (TextView)convertView.findViewById(R.id.itemText);
            textView.setText((String)getItem(position));

            return convertView;
        }
    }

    private List<OnPositionChangeListener> selectionListeners;
    private void notifyPositionChanged() {
        if (selectionListeners != null) {
            for (OnPositionChangeListener listener : selectionListeners) {
                listener.onPositionChanged(this, getSelectedPosition());
            }
        }
    }

    private void smoothScrollToNearest() {
        View firstView = listView.getChildAt(0);
        // If more than half of the partly hidden first row is scrolled off, it scrolls toward the
        // last visible row, otherwise back to the first.
        if (Math.abs(firstView.getTop()) > Math.abs(firstView.getBottom())) {
            listView.smoothScrollToPosition(listView.getLastVisiblePosition());
        } else {
            listView.smoothScrollToPosition(listView.getFirstVisiblePosition());
        }
    }

    private void updateSelectedPosition() {
        View firtView = listView.getChildAt(0);
        // Example: a 100 px row with top at -95 gives 0.95, so the next row becomes selected;
        // ratios between 0.1 and 0.9 keep the old position.
        float ratio = Math.abs(firtView.getTop()) / (float)firtView.getHeight();
        int newPosition = selectedPosition;
        if (ratio < .1) {
            newPosition = listView.getFirstVisiblePosition();
        } else if (ratio > .9) {
            newPosition = listView.getFirstVisiblePosition() + 1;
        }

        if (newPosition != selectedPosition) {
            selectedPosition = newPosition;
            notifyPositionChanged();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The list handles the event first, and the tracker only observes it.
        boolean ret = super.dispatchTouchEvent(ev);

        velocityTracker.addMovement(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && listView != null) {
            // Units of 1000 give pixels per second, the same unit as flingThreshold.
            velocityTracker.computeCurrentVelocity(1000);
            // Faster releases are left to the list's fling; the idle scroll state then snaps
            // through the scroll listener.
            if (Math.abs(velocityTracker.getYVelocity()) < flingThreshold) {
                smoothScrollToNearest();
            }
        }

        return ret;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // draw dividers
        canvas.drawLine(dividerPaddingStart, itemHeight * (visibleCount / 2) - dividerWidth,
                getWidth() - dividerPaddingEnd, itemHeight * (visibleCount / 2) - dividerWidth, dividerPaint);
        canvas.drawLine(dividerPaddingStart, itemHeight * (visibleCount / 2 + 1) + dividerWidth,
                getWidth() - dividerPaddingEnd, itemHeight * (visibleCount / 2 + 1) + dividerWidth, dividerPaint);

        // draw overlays
        canvas.drawRect(0, 0, getWidth() , itemHeight * (visibleCount / 2) - dividerWidth, overlayPaint);
        canvas.drawRect(0, getHeight() - itemHeight * (visibleCount / 2) + dividerWidth, getWidth(), getBottom(), overlayPaint);
    }

    public void addSelectionListener(OnPositionChangeListener listener) {
        if (listener != null) {
            if (selectionListeners == null) {
                selectionListeners = new ArrayList<>();
            }

            selectionListeners.add(listener);
            // A new listener immediately receives the current position.
            listener.onPositionChanged(this, getSelectedPosition());
        }
    }

    public void notifyDataChanged() {
        if (listView != null && listView.getAdapter() instanceof PickerAdapter) {
            ((PickerAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }

    public int getItemCount() {
        return dataSource != null ? dataSource.getPageCount() : 0;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setAdapterWithSelection(PageProvider adapter, int position) {
        bindAdapter(adapter, 0, position);
    }

    /**
     * An empty provider is ignored and the previous list stays; a visibleCount of zero, as passed
     * by setAdapter and setAdapterWithSelection, keeps the current count.
     */
    public void bindAdapter(PageProvider pageProvider, int visibleCount, int defaultPosition) {
        if (pageProvider.getPageCount() <= 0) {
            return;
        }

        if (visibleCount > 0 && visibleCount % 2 != 0) {
            this.visibleCount = visibleCount;
        }
        dataSource = pageProvider;
        // Reset so that a bind without a valid default position shows page 0.
        selectedPosition = 0;
        // Every bind replaces the previous ListView with a new one.
        if (listView != null) {
            removeView(listView);
        }
        listView = new ListView(getContext());

        // Height is one row per visible item, matching the divider and overlay geometry in draw.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(itemHeight * this.visibleCount));
        addView(listView, layoutParams);

        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Zero is the idle scroll state, reached when a drag or fling ends.
                if (scrollState == 0) {
                    smoothScrollToNearest();
                    updateSelectedPosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        listView.setAdapter(new PickerAdapter());

        // Position 0 and out-of-range values leave the new list at page 0, and no listener is
        // notified.
        if (defaultPosition > 0 && defaultPosition < dataSource.getPageCount()) {
            selectedPosition = defaultPosition;
            // Putting list row defaultPosition at the top places page defaultPosition in the
            // centre, because of the leading padding.
            listView.setSelection(defaultPosition);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Obtains a new tracker after a detach has recycled the previous one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        velocityTracker.recycle();
        velocityTracker = null;
        super.onDetachedFromWindow();
    }

    public void setAdapter(PageProvider adapter) {
        bindAdapter(adapter, 0, 0);
    }

    /**
     * Needs a successful bind first, since it reads dataSource and listView; in-range calls notify
     * listeners even when the position is unchanged.
     */
    public void setSelection(int position) {
        if (position >= 0 && position < dataSource.getPageCount()) {
            selectedPosition = position;
            listView.setSelection(position);
            notifyPositionChanged();
        }
    }
}
