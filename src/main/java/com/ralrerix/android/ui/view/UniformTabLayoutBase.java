/*
 * Wraps a TabStripView in a horizontal scroll view and keeps it in step with one ViewPager.
 * setViewPager moves a single private listener from the old pager to the new one and rebuilds the
 * tabs. That listener passes the scroll position to the strip and updates each tab's selected
 * state when a page is selected. It then forwards every event to the optional outside listener.
 * Tabs come from the custom layout if one was set, otherwise they are centred TextViews, so
 * setCustomTabView only takes effect if it is called before setViewPager.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontal row of tabs bound to a ViewPager: one tab per page titled from the adapter, a tap
 * on a tab selects its page, and the strip's indicator follows the pager. Subclasses may adjust
 * the tab views in updateTabViews.
 */
public class UniformTabLayoutBase extends HorizontalScrollView {

    /**
     * Protected so subclasses can reach the tab views in updateTabViews.
     */
    protected final TabStripView tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Zero means no custom layout, and plain TextView tabs are built.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    public UniformTabLayoutBase(Context context) {
        this(context, null);
    }

    public UniformTabLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width when the tabs are narrower.
        setFillViewport(true);
        tabStrip = new TabStripView(context);
        addView(tabStrip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Tabs are inflated from layoutResId and titled through the TextView textViewId inside it.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Page changes are handed on to this listener after the strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // The same listener object is removed and added, so the old pager stops updating the
            // strip.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            // Tabs are rebuilt only when updateTabViews runs; this class does not watch the
            // adapter for changes in its page count.
            updateTabViews();
        }
    }

    /**
     * Rebuilds one tab per adapter page and marks the pager's current page as selected.
     */
    protected void updateTabViews() {
        tabStrip.removeAllViews();
        // Assumes viewPager is non-null, which setViewPager checks before calling this.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView titleView = null;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // If the id is not found, titleView is null and the tab is shown without a title.
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            }
            // Without a custom layout the tab is a bare TextView that is also its own title view.
            if (tabView == null) {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                tabView = titleView;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            // Copied into a final local so each click listener keeps its own page index.
            final int page = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the viewPager field when the tab is clicked, so it targets whichever
                    // pager is set at that time.
                    viewPager.setCurrentItem(page);
                }
            });
            // Inflating with the strip as parent gives the tab layout params; a plain TextView has
            // none and gets wrap-content width and full height.
            if (tabView.getLayoutParams() == null) {
                tabView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            tabStrip.addView(tabView);
            tabView.setSelected(i == viewPager.getCurrentItem());
        }
        // Offset 0 puts the bar under the current page's tab with no blending.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The strip moves first, then the outside listener hears the event.
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.onViewPagerPageChanged(position, 0f);
            // Only the tab at the selected position stays selected; all others are cleared.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
}
