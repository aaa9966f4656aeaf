/*
 * A horizontal year picker. An outer RelativeLayout inflates a layout holding two arrow images
 * with a scrolling strip of year labels between them; the arrows step the selection by one year,
 * and an internal listener fades each arrow at its end of the range. The inner strip pads its
 * years with a spacer at each end so the selected year can sit centred. It sizes each year to a
 * share of its width after every size change, and after a touch lifts it polls the scroll position
 * until it settles, then snaps to a year. setYearRange must run before any selection takes effect,
 * and listeners hear of a change before the strip recolours and scrolls.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.routing.DeviceUtils;

import java.util.ArrayList;

public class CalendarYearPickerView extends RelativeLayout
{
    private SimpleCalendarYearPickerView yearPicker;

    private ImageView prevButton;

    private ImageView nextButton;

    /**
     * Disables the arrow and fades it to half alpha over 250 ms; the alpha check skips a new
     * animation when it already sits there.
     */
    private void dimImage(ImageView view)
    {
        view.setEnabled(false);
        if (view.getAlpha() != .5f) view.animate().alpha(.5f).setDuration(250).start();
    }

    private void undimImage(ImageView view)
    {
        view.setEnabled(true);
        if (view.getAlpha() != 1.0f) view.animate().alpha(1.0f).setDuration(250).start();
    }

    /**
     * Views are wired at construction, so the inflated layout must contain the three ids looked up
     * in setUpViews.
     */
    public CalendarYearPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setUpViews();
    }

    private void setUpViews()
    {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this makes the inflated children direct children of this RelativeLayout, so
        // their params cast to RelativeLayout.LayoutParams.
        inflater.inflate(R.layout.yearPickerLayout, this, true);
        LayoutParams layoutParams = null;
        int prevButtonId = R.id.prevButtonId;
        prevButton = (ImageView) findViewById(prevButtonId);
        layoutParams = (LayoutParams) prevButton.getLayoutParams();
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        prevButton.setLayoutParams(layoutParams);
        prevButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // At the first year this asks for index -1, which selectIndex rejects, so the
                // click does nothing; the same holds before setYearRange, when yearViews is null.
                yearPicker.selectYear(yearPicker.getSelectYear() - 1, true);
            }
        });

        int nextButtonId = R.id.nextButtonId;
        nextButton = (ImageView) findViewById(nextButtonId);
        layoutParams = (LayoutParams) nextButton.getLayoutParams();
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(layoutParams);
        nextButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                yearPicker.selectYear(yearPicker.getSelectYear() + 1, true);
            }
        });

        int yearPickerId = R.id.yearPickerId;
        yearPicker = (SimpleCalendarYearPickerView) findViewById(yearPickerId);
        layoutParams = (LayoutParams) yearPicker.getLayoutParams();
        // These rules depend on the arrow ids found above and keep the strip between the two
        // arrows.
        layoutParams.addRule(RIGHT_OF, prevButtonId);
        layoutParams.addRule(LEFT_OF, nextButtonId);
        yearPicker.setLayoutParams(layoutParams);

        // Dims the arrow buttons when the first or last year is reached
        YearChangeListener yearChangeListener = new YearChangeListener()
        {
            @Override
            public void onYearChanged(SimpleCalendarYearPickerView view, int position, int count, int year, boolean animate)
            {
                // With a single year (count 1) position 0 dims both arrows and neither undim check
                // passes.
                if (position == 0) dimImage(prevButton);
                if (position == (count - 1)) dimImage(nextButton);
                // Each arrow is restored only when there is a year beyond it in its direction.
                if (position > 0) undimImage(prevButton);
                if (position < count - 1) undimImage(nextButton);
            }
        };
        yearPicker.addYearChangeListener(yearChangeListener);
    }

    /**
     * Walks every descendant depth first, so the inner strip's setEnabled override also runs and
     * switches its touch handling.
     */
    private void setEnabledRecursive(boolean enabled, ViewGroup parent)
    {
        if (parent == null) return;
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            parent.getChildAt(i).setEnabled(enabled);
            if (parent.getChildAt(i) instanceof ViewGroup) setEnabledRecursive(enabled, (ViewGroup)parent.getChildAt(i));
        }
    }

    public void setYearRange(int minYear, int maxYear, int selectedYear)
    {
        // The strip throws IllegalArgumentException for a non-positive or reversed range.
        yearPicker.setYearRange(minYear, maxYear, selectedYear);
    }

    public void selectYear(int year, boolean animate)
    {
        yearPicker.selectYear(year, animate);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setEnabledRecursive(enabled, this);
    }

    public void setOnYearChangeListener(YearChangeListener listener)
    {
        // Adds rather than replaces, so the arrow-dimming listener and any earlier ones keep being
        // called.
        yearPicker.addYearChangeListener(listener);
    }

    public static class SimpleCalendarYearPickerView extends HorizontalScrollView
    {
        /**
         * Static, so every picker shares these visible-year counts.
         */
        private static int portraitYearCount = 3;

        private static int landscapeYearCount = 5;

        private LinearLayout container;

        protected ArrayList<YearChangeListener> listeners;
        private int itemHeight;
        private int selectedTextColor;
        private int normalTextColor;
        private int selectedTextSizePx;

        private int minYear;
        private int maxYear;
        /**
         * -1 means no selection until setYearRange stores one.
         */
        private int selectedYear = -1;
        private int visibleCount;
        private int viewWidth;
        private int startScrollX;
        private int startScrollY;
        /**
         * Set by the snap poller from the last movement and read by getPositionAt to pick a
         * rounding direction.
         */
        boolean scrollingLeft = true;

        private boolean touchEnabled = true;
        private ArrayList<TextView> yearViews;
        private View leftSpacer;
        private View rightSpacer;
        private Runnable snapRunnable;
        private int snapDelay = 100;
        private Runnable scrollRunnable;
        private Runnable layoutRunnable;

        public SimpleCalendarYearPickerView(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            Resources resources = context.getResources();
            selectedTextColor = resources.getColor(R.color.selectedTextColor);
            normalTextColor = resources.getColor(R.color.normalTextColor);
            selectedTextSizePx = resources.getDimensionPixelSize(R.dimen.selectedTextSize);
            itemHeight = resources.getDimensionPixelSize(R.dimen.itemHeight);
            initLayout();
        }

        /**
         * Zero until resizeItems runs; labels built before then get width 0 and are widened there.
         */
        private int itemWidth;

        private void selectPosition(int position, boolean animate)
        {
            // A zero container width means the strip is not laid out yet, so a selection made then
            // is ignored.
            if (yearViews == null || container.getWidth() == 0 || position < 0 || (position >= yearViews.size())) return;
            // Listeners fire only on a real change, and while they run selectedYear still holds
            // the old year.
            if (listeners != null && (minYear + position) != selectedYear) notifyListeners(position, animate);
            // Restores the normal colour on the previously selected label if it lies in range.
            int offset = selectedYear - minYear;
            if (offset >= 0 && offset < yearViews.size())
            {
                TextView v = yearViews.get(offset);
                v.setTextColor(normalTextColor);
            }
            // The left spacer is (count/2) items wide, so scrolling to position*itemWidth centres
            // the year: with 3 visible and itemWidth 100, year index 2 starts at 100+200=300, and
            // scrollX 200 shows 200..500, centred on 350.
            smoothScrollTo(position * itemWidth, itemHeight);
            selectedYear = minYear + position;
            TextView v = yearViews.get(position);
            v.setTextColor(selectedTextColor);
        }

        private void notifyListeners(int position, boolean animate)
        {
            // count is the number of years in the range, e.g. 2000..2004 gives 5.
            int year = yearAt(position);
            if (listeners != null) for (int i = 0; i < listeners.size(); i++)
                listeners.get(i).onYearChanged(SimpleCalendarYearPickerView.this, position, (maxYear - minYear) + 1, year, animate);
        }

        private void scrollToSelectedYear()
        {
            // Before layout this returns; resizeItems later posts scrollRunnable to retry.
            if (container.getWidth() == 0) return;
            int offset = selectedYear - minYear;
            // A selectedYear outside the range is not shown.
            if (offset >= 0 && offset <= maxYear - minYear)
            {
                scrollTo(offset * itemWidth, itemHeight);
                TextView v = yearViews.get(offset);
                v.setTextColor(selectedTextColor);
            }
        }

        // Fits a fixed number of years into the view, more in landscape than in portrait
        private void resizeItems()
        {
            // Requires the view's context to be an Activity so screen dimensions can be read.
            Activity activity = (Activity) getContext();
            int width = DeviceUtils.getScreenWidth(activity);
            int height = DeviceUtils.getScreenHeight(activity);
            int count = width > height ? landscapeYearCount : portraitYearCount;
            visibleCount = count;
            // E.g. viewWidth 500 in landscape: 5 items of 100 and spacers of 100*2=200; width 360
            // in portrait: 3 items of 120, spacers 120.
            int iwidth = (viewWidth / count);
            // Work is done only when the item width changes, so repeated size events of the same
            // width cost nothing.
            if (itemWidth != iwidth)
            {
                itemWidth = iwidth;
                int spacerWidth = iwidth * (count / 2);
                ViewGroup.LayoutParams layoutParams = leftSpacer.getLayoutParams();
                layoutParams.width = spacerWidth;
                layoutParams.height = 2;
                leftSpacer.setLayoutParams(layoutParams);
                if (yearViews != null) for (int i = 0; i < yearViews.size(); i++)
                    yearViews.get(i).setWidth(iwidth);
                // Reuses the left spacer's params so both spacers get the same width.
                rightSpacer.setLayoutParams(layoutParams);
                container.requestLayout();
                removeCallbacks(scrollRunnable);
                // Re-centres the selection once the relayout has had time to apply the new widths.
                postDelayed(scrollRunnable, 100);
            }
        }

        public int getSelectYear()
        {
            return selectedYear;
        }

        public void addYearChangeListener(YearChangeListener listener)
        {
            if (listeners == null) listeners = new ArrayList<YearChangeListener>();
            listeners.add(listener);
        }

        // Rounds down when scrolling left, up when scrolling right
        protected int getPositionAt(int x)
        {
            // A rightward drag lands on the next year boundary at or after x. For example, with
            // itemWidth 100 and x 120, scrolling left gives floor(1.2) = 1, while scrolling right
            // gives ceil(1.2) = 2.
            int pos = scrollingLeft ? (int) Math.floor(x / (double) itemWidth) : (int) Math.ceil(x / (double) itemWidth);
            return pos;
        }

        public Integer yearAt(int position)
        {
            // No range check; positions outside the range yield years outside it.
            return minYear + position;
        }

        protected void initLayout()
        {
            setScrollContainer(false);
            setHorizontalScrollBarEnabled(false);
            // No overscroll or scroll bar, so scroll positions stay within the strip's content.
            setOverScrollMode(OVER_SCROLL_NEVER);
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER);
            leftSpacer = new View(getContext());
            leftSpacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 2));
            rightSpacer = new View(getContext());
            rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 2));
            addView(container, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Polls the scroll position until it stops changing, then snaps to the nearest year
            snapRunnable = new Runnable()
            {
                public void run()
                {
                    int scrollX = SimpleCalendarYearPickerView.this.getScrollX();
                    int scrollY = SimpleCalendarYearPickerView.this.getScrollY();
                    // An unchanged position since the last poll means scrolling has settled.
                    if ((startScrollX - scrollX == 0 && startScrollY - scrollY == 0)) snapToNearest();
                    else
                    {
                        // Movement toward a smaller x counts as leftward, which makes
                        // getPositionAt round down.
                        scrollingLeft = scrollX <= startScrollX;
                        startScrollX = getScrollX();
                        startScrollY = getScrollY();
                        // Polls again every snapDelay (100 ms) until the strip stops moving.
                        SimpleCalendarYearPickerView.this.postDelayed(snapRunnable, snapDelay);
                    }
                }
            };
            layoutRunnable = new Runnable()
            {
                public void run()
                {
                    resizeItems();
                }
            };
            scrollRunnable = new Runnable()
            {
                public void run()
                {
                    scrollToSelectedYear();
                }
            };
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            viewWidth = w;
            // Removing then reposting collapses a burst of size changes into one resize 100 ms
            // after the last.
            removeCallbacks(layoutRunnable);
            postDelayed(layoutRunnable, 100);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            if (!touchEnabled) return false;
            // A lift starts the snap poll, which waits for any fling to end before snapping.
            if (ev.getAction() == MotionEvent.ACTION_UP) scheduleSnap();
            return super.onTouchEvent(ev);
        }

        public void setYearRange(int start, int end, int selYear)
        {
            // selYear is not checked here; one outside the range is stored but never highlighted.
            if (start <= 0 || end <= 0 || start > end) throw new IllegalArgumentException("Invalid Year Range");
            minYear = start;
            maxYear = end;
            selectedYear = selYear;
            // Rebuilds the strip from scratch; the same spacer views are reused at both ends.
            container.removeAllViews();
            container.addView(leftSpacer);
            yearViews = new ArrayList<TextView>();
            for (int i = minYear; i <= maxYear; i++)
            {
                final int yearValue = i;
                TextView v = new TextView(getContext());
                yearViews.add(v);
                v.setText(String.format("%d", i));
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSizePx);
                v.setTextColor(normalTextColor);
                // Uses the current itemWidth, which stays 0 until the first resize.
                v.setWidth(itemWidth);
                v.setHeight(itemHeight);
                v.setGravity(Gravity.CENTER);
                MarginLayoutParams params = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(params);
                v.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Tapping a year selects it through the same path as the arrows.
                        selectYear(yearValue, true);
                    }
                });
                container.addView(v);
            }
            container.addView(rightSpacer);
        }

        public void selectIndex(int index, boolean animate)
        {
            // Re-selecting the current index is skipped, so no listener fires and no scroll
            // starts.
            if (yearViews != null && index >= 0 && index < yearViews.size()) if (index != selectedYear - minYear)
                selectPosition(index, animate);
        }

        public void selectYear(int year, boolean animate)
        {
            selectIndex(year - minYear, animate);
        }

        protected void snapToNearest()
        {
            int scrollX = getScrollX();
            int position = getPositionAt(scrollX);
            // Snaps with animate true, so listeners see every snap as animated.
            selectPosition(position, true);
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            // touchEnabled makes onTouchEvent return false, so a disabled strip ignores drags.
            touchEnabled = enabled;
        }

        public void scheduleSnap()
        {
            // Records the baseline the first poll compares against.
            startScrollX = getScrollX();
            startScrollY = getScrollY();
            removeCallbacks(snapRunnable);
            postDelayed(snapRunnable, snapDelay);
        }
    }

    /**
     * position is the zero-based index within the range, count the number of years, year equals
     * the first year plus position.
     */
    public interface YearChangeListener
    {
        public void onYearChanged(SimpleCalendarYearPickerView view, int position, int count, int year, boolean animate);
    }
}
