/*
 * Shows a two-page dialog for choosing a date range: page 0 picks fixed start and end calendars
 * and page 1 picks dynamic offsets, each built by an inner pager adapter from the original range.
 * Each page reports edits through onNewSelection, which recomputes whether the confirm button is
 * enabled and rewrites the title; confirm passes the current page's range to a weakly held
 * DateRangeSelector. A network listener keeps the offline flag and the pages' hidden state
 * current, and being offline always disables confirm. setDynamicInfos must be called before show,
 * because initView reads both offsets; setDateBounds must be called before pages are built if
 * limits are wanted.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.data.LocationCallbacks;
import app.routing.DeviceUtils;

import com.google.android.material.tabs.TabLayout;
import com.ralrerix.android.MstrApplication;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class DateRangeDialog extends androidx.appcompat.app.AlertDialog
        implements LocationCallbacks.LocationUpdateListener, BaseSelectorLayout.OnNewSelectionListener {

    CalStaticSelectionView staticView;
    CalDynamicSelectionView dynamicView;

    private ViewPager viewPager;
    private Activity activity;

    /**
     * Held weakly, so an open dialog does not keep the selector alive; applySelection silently
     * does nothing once it is gone.
     */
    private WeakReference<DateRangeSelector> callbackRef;

    private Calendar minCal, maxCal;
    private Calendar originalStartCal = Calendar.getInstance();
    private Calendar originalEndCal = Calendar.getInstance();

    private DateRangeSelector.DateOffset startDynamicInfo;
    private DateRangeSelector.DateOffset endDynamicInfo;

    private boolean offline;
    private TextView confirmButton;
    private CharSequence title;
    private boolean prefixTitle;
    private boolean compareTime;

    private View contentView;

    /**
     * Kept so show can restore the activity after dismiss has nulled the strong field.
     */
    private WeakReference<Activity> activityRef;
    private View layoutRootView;
    private View.OnLayoutChangeListener layoutListener;

    private String titlePrefix;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancelButton) {
                dismiss();
            } else if (v.getId() == R.id.confirmButton) {
                applySelection();
                dismiss();
            }
        }
    };

    /**
     * Set the first time a dynamic range is viewed on the static page and never cleared, so that
     * page is seeded from the dynamic view at most once per dialog.
     */
    private boolean selectionPending;

    /**
     * @param compareTime  whether hour and minute are compared besides the date
     * @param prefixTitle  whether the title is prefixed with the range prefix string
     */
    DateRangeDialog(Activity activity, Date startDate, Date endDate,
                    DateRangeSelector callback, boolean compareTime, boolean prefixTitle, CharSequence title) {

        super(activity);
        // Not cancelable, so a back press cancels only through the explicit cancel in
        // onBackPressed.
        setCancelable(false);

        titlePrefix = getContext().getString(R.string.rangePrefix);

        this.activity = activity;
        activityRef = new WeakReference<Activity>(activity);

        originalStartCal.setTime(startDate);
        originalEndCal.setTime(endDate);

        callbackRef = new WeakReference<DateRangeSelector>(callback);
        this.compareTime = compareTime;
        this.prefixTitle = prefixTitle;

        // With prefixTitle the prefix and a space go before the caller's title, and updateTitle
        // applies the same prefix to later range texts.
        if (prefixTitle) {
            this.title = titlePrefix + " " + title;
        } else {
            this.title = title;
        }

        // Registered here and removed in dismiss; offline state starts from the current
        // accessibility and is updated in onNetworkConnectivityChanged.
        MstrApplication.getInstance().addNetworkListener(this);
        offline = !MstrApplication.getInstance().isOnlineAccessible();
    }

    // calculate the expected dialog height based on current screen size
    private int computeDialogHeight() {
        int shortSide = DeviceUtils.getShortSide(activity);
        Resources res = getContext().getResources();

        // Both limits are capped at the short side, so on a small screen the result never exceeds
        // it; e.g. shortSide 1000, min 400, max 900 gives expected 800 and returns 800, while
        // shortSide 300 returns 300.
        int minHeight = Math.min(shortSide, res.getDimensionPixelSize(R.dimen.dialogMinHeight));
        int maxHeight = Math.min(shortSide, res.getDimensionPixelSize(R.dimen.dialogMaxHeight));

        int expected = Math.round((float) shortSide * 0.8f);

        // Large screens ignore the computed value and fill the parent.
        if (DeviceUtils.isLargeScreen(activity)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return Math.min(maxHeight, Math.max(minHeight, expected));
    }

    // calculate the expected dialog width based on current screen size
    private int computeDialogWidth() {

        int longSide = DeviceUtils.getLongSide(activity);

        if (DeviceUtils.isLargeScreen(activity)) {
            return longSide;
        }

        int width = getContext().getResources().getDimensionPixelSize(R.dimen.dialogWidth);

        // Only medium screens scale with the long side; small screens use the fixed dialogWidth
        // dimension.
        if (DeviceUtils.isMediumScreen(activity)) {

            int expected = (int) Math.round((double) longSide * 0.8d);

            // Clamps 80% of the long side between the min and max width dimensions, each capped at
            // the long side; e.g. longSide 1000, max 900, min 500 gives min(900, max(800, 500)) =
            // 800.
            int result = Math.min(Math.min(getContext().getResources().getDimensionPixelSize(R.dimen.dialogMaxWidth), longSide),
                    Math.max(expected, Math.min(getContext().getResources().getDimensionPixelSize(R.dimen.dialogMinWidth), longSide)));

            return result;

        }

        return width;
    }

    private void initView() {
        // Content is inflated anew on every show, so a re-shown dialog rebuilds both pages from
        // the original calendars.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialogRange, null);
        setContentView(contentView);

        TextView titleText = (TextView) contentView.findViewById(R.id.titleText);
        titleText.setText(title);
        contentView.findViewById(R.id.topDivider).setVisibility(View.GONE);
        contentView.findViewById(R.id.bottomDivider).setVisibility(View.GONE);

        updateLayoutSize();

        View cancelButton;

        cancelButton = contentView.findViewById(R.id.cancelButton);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(clickListener);

        Window window = getWindow();
        if (window != null) {
            // remove the default dialog background
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // use the dialog animation style
            window.getAttributes().windowAnimations = R.anim.dialogAnimation;
        }

        confirmButton = (TextView) contentView.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(clickListener);

        TabLayout tabLayout = (TabLayout) contentView.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);

        // The adapter's instantiateItem fills staticView and dynamicView; until then both fields
        // may be null, which updateOkState and resetViews check for.
        viewPager.setAdapter(new CalendarPagerAdapter(activity));
        tabLayout.setupWithViewPager(viewPager);

        // A non-zero dateOT on either end means the range was dynamic, so the dialog opens on the
        // dynamic page.
        if (startDynamicInfo.dateOT != 0 || endDynamicInfo.dateOT != 0) {
            viewPager.setCurrentItem(1);
            contentView.findViewById(R.id.dynamicHeader).setVisibility(View.VISIBLE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // When the original range was dynamic, the first switch to the static page copies
                // the dynamic view's resolved start and end into it so the user begins from the
                // same range.
                if ((startDynamicInfo.dateOT != 0 || endDynamicInfo.dateOT != 0)
                        && !selectionPending) {
                    if (position == 0) {
                        staticView.setDateRange(dynamicView.getStartCal(), dynamicView.getEndCal());
                        selectionPending = true;
                    }
                }

                updateOkState();
                updateTitle();
            }
        });

        updateOkState();
    }

    /**
     * Dates are compared by year, month and day; with compareTime hour and minute must also match,
     * and seconds are never compared.
     */
    private boolean isSameDate(Calendar cal1, Calendar cal2, boolean compareTime) {
        boolean result = compareToCalendar(cal1, cal2) == 0;

        if (!compareTime) {
            return result;
        }

        return result && cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY)
                && cal1.get(Calendar.MINUTE) == cal2.get(Calendar.MINUTE);
    }

    private void setOkEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
        confirmButton.setTextColor(getContext().getResources()
                .getColor(enabled ? R.color.colorEnabled : R.color.colorDisabled));
    }

    private void updateLayoutSize() {
        View layout = contentView.findViewById(R.id.dialogContainer);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = computeDialogWidth();
        layoutParams.height = computeDialogHeight();
        layout.setLayoutParams(layoutParams);

        if (dynamicView != null) {
            dynamicView.applyLayoutMode();
        }
    }

    private void updateOkState() {
        // only when we have valid calendar and there is any difference from original
        // we enable the ok button
        boolean enable = false;

        // Offline wins over any selection: confirm stays disabled until connectivity returns.
        if (offline) {
            setOkEnabled(false);
            return;
        }

        if (viewPager.getCurrentItem() == 0) {
            // On the static page a complete range is required; a range that was dynamic becomes
            // enabled by any complete range, because moving to fixed dates is itself a change,
            // while a fixed range needs a start or end differing from the original.
            if (staticView != null) {
                Calendar startCal = staticView.getStartCal();
                Calendar endCal = staticView.getEndCal();
                enable = startCal != null && endCal != null;

                if (startDynamicInfo.dateOT != 0
                        || endDynamicInfo.dateOT != 0) {
                    enable = enable;
                } else {
                    if (enable) {
                        if (!isSameDate(originalStartCal, startCal, compareTime)
                                || !isSameDate(originalEndCal, endCal, compareTime)) {
                            enable = true;
                        } else {
                            enable = false;
                        }
                    }
                }
            }
        } else if (dynamicView != null && !dynamicView.isRangeInvalid()) {
            // The bit pattern records which ends are dynamic; if it differs from the original
            // pattern the range has changed and confirm is enabled without further checks.
            int oldBits = CalDynamicSelectionView.packBits(startDynamicInfo.dateOT != 0,
                    endDynamicInfo.dateOT != 0);

            if (dynamicView.getDynamicPatternBits() != oldBits) {
                enable = true;
            } else {
                // With the same pattern, each end is compared in its own form: dynamic ends by
                // offset through isSame, fixed ends by date through isSameDate; the first
                // difference found enables confirm.
                if (startDynamicInfo.dateOT != 0) {
                    enable = !dynamicView.getStartDynamicDateInfo().isSame(startDynamicInfo);
                }

                if (!enable && endDynamicInfo.dateOT != 0) {
                    enable = !dynamicView.getEndDynamicDateInfo().isSame(endDynamicInfo);
                }

                if (!enable && startDynamicInfo.dateOT == 0) {
                    enable = !isSameDate(originalStartCal, dynamicView.getStartCal(), compareTime);
                }

                if (!enable && endDynamicInfo.dateOT == 0) {
                    enable = !isSameDate(originalEndCal, dynamicView.getEndCal(), compareTime);
                }
            }
        }

        setOkEnabled(enable);
    }

    private void updateTitle() {
        // If the current page gives no range text the existing title is left unchanged.
        CharSequence subTitle = null;
        if (viewPager.getCurrentItem() == 0) {
            contentView.findViewById(R.id.dynamicHeader).setVisibility(View.GONE);
            subTitle = staticView.getTitleRangeText();
        } else if (viewPager.getCurrentItem() == 1) {
            contentView.findViewById(R.id.dynamicHeader).setVisibility(View.VISIBLE);
            subTitle = dynamicView.getTitleRangeText();
        }

        if (subTitle != null) {
            if (prefixTitle) {
                subTitle = titlePrefix + " " + subTitle;
            }
            TextView titleText = (TextView) contentView.findViewById(R.id.titleText);
            titleText.setText(subTitle);
        }
    }

    // return -1, if cal1 < cal2
    // return 1, if cal1 > cal2
    // return 0, if cal1 == cal2
    public static int compareToDate(Calendar calendar, int year, int month, int date) {
        // Compares year, then month, then day of month, returning at the first that differs; e.g.
        // a calendar on month 2 day 5 against the same year, month 2, day 7 returns -1.
        int y2 = calendar.get(Calendar.YEAR);
        int m2 = calendar.get(Calendar.MONTH);
        int d2 = calendar.get(Calendar.DATE);

        if (y2 == year && m2 == month && d2 == date) {
            return 0;
        }

        if (y2 < year) {
            return -1;
        } else if (y2 > year) {
            return 1;
        }

        if (m2 < month) {
            return -1;
        } else if (m2 > month) {
            return 1;
        }

        if (d2 < date) {
            return -1;
        }

        // Year and month are equal and the day is neither equal nor smaller, so the calendar is
        // later.
        return 1;
    }

    // return -1, if cal1 < cal2
    // return 1, if cal1 > cal2
    // return 0, if cal1 == cal2
    public static int compareToCalendar(Calendar cal1, Calendar cal2) {
        // The time of day in either calendar plays no part in the result.
        return compareToDate(cal1,
                cal2.get(Calendar.YEAR),
                cal2.get(Calendar.MONTH),
                cal2.get(Calendar.DATE));
    }

    private class CalendarPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private LayoutInflater inflater;

        CalendarPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are removed from the container when the pager destroys them and rebuilt by
            // instantiateItem when needed again.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // 0 for static selection view,
            // 1 for dynamic selection view
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getContext().getString(R.string.staticTabTitle);
            } else if (position == 1) {
                return getContext().getString(R.string.dynamicTabTitle);
            } else {
                throw new RuntimeException("position oud of bounds!");
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseSelectorLayout view;

            // Each inflated page is stored in the dialog's field, so after the pager rebuilds a
            // page the field points to the new view.
            if (position == 0) {
                view = (BaseSelectorLayout) inflater.inflate(R.layout.staticSelector, container, false);
                staticView = (CalStaticSelectionView) view;
                staticView.configure( originalStartCal, originalEndCal,
                        compareTime, prefixTitle, minCal, maxCal);
            } else if (position == 1) {
                view = (BaseSelectorLayout) inflater.inflate(R.layout.dynamicSelector, container, false);
                dynamicView = (CalDynamicSelectionView) view;
                // Both views start from the same original calendars; the dynamic page also
                // receives the stored offsets, which decide which of its ends are dynamic.
                dynamicView.init(originalStartCal, originalEndCal, compareTime, prefixTitle);
                dynamicView.setDynamicInfos(startDynamicInfo, endDynamicInfo);
            } else {
                throw new RuntimeException("position must be 0 or 1.");
            }

            // Gets the same value onNetworkConnectivityChanged later passes, true while online.
            view.setHidden(!offline);
            // Makes the dialog the page's listener, so every edit runs onNewSelection.
            view.setOnCalNewSelectionListener(DateRangeDialog.this);

            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Closes the month picker and any popups the pages have open, since they can outlive a size
     * change or the dialog.
     */
    private void resetViews() {
        if (staticView != null) {
            staticView.dismissMonthPicker();
        }

        if (dynamicView != null) {
            dynamicView.dismissPopups();
        }
    }

    //
    // package-private members
    //

    /**
     * register a layout change listener on the activity content,
     * so that the dialog size follows the screen size
     */
    void installLayoutListener() {
        // A listener from an earlier call is removed first; after dismiss activity is null.
        if (layoutRootView != null) {
            // A listener from an earlier call is detached first, so repeated calls leave only one
            // listener on the root view.
            layoutRootView.removeOnLayoutChangeListener(layoutListener);
            layoutRootView = null;
            layoutListener = null;
        }
        // After dismiss activity is null and no listener is installed until show restores it.
        if (activity != null) {
            View rootView = activity.findViewById(android.R.id.content);
            layoutListener = new DeviceUtils.LayoutChangeListener(rootView, new DeviceUtils.LayoutChangeListener.Callback() {
                @Override
                public void onLayoutChanged() {
                    // Checked again because the listener can still fire after dismiss has cleared
                    // activity.
                    if (activity != null) {
                        updateLayoutSize();
                    }
                }
            });
            rootView.addOnLayoutChangeListener(layoutListener);
            layoutRootView = rootView;
        }

        resetViews();
    }

    void setDateBounds(Date minCal, Date maxCal) {
        // Fresh calendars are created on each call; the bounds reach the static page only when it
        // is instantiated.
        this.minCal = Calendar.getInstance();
        this.minCal.setTime(minCal);
        this.maxCal = Calendar.getInstance();
        this.maxCal.setTime(maxCal);
    }

    void setDynamicInfos(DateRangeSelector.DateOffset startDynamicInfo, DateRangeSelector.DateOffset endDynamicInfo) {
        // Both offsets are dereferenced in initView and updateOkState without a null check, so
        // they must be set before show.
        this.startDynamicInfo = startDynamicInfo;
        this.endDynamicInfo = endDynamicInfo;
    }

    //
    // override of BaseSelectorLayout.OnNewSelectionListener
    //
    @Override
    public void onNewSelection() {
        updateOkState();
        updateTitle();
    }

    //
    // override of Dialog
    //

    @Override
    public void dismiss() {
        super.dismiss();
        // Drops the strong activity reference and unregisters from network updates; show
        // re-acquires both if the dialog is shown again.
        activity = null;
        MstrApplication.getInstance().removeNetworkListener(this);

        resetViews();
        // Clears the cached month names and date format, so the next dialog reads them again from
        // the default locale.
        CalendarUtils.reset();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Needed because the dialog is not cancelable, so the superclass call alone does not close
        // it.
        cancel();
    }

    //
    // implementation of LocationUpdateListener
    //
    @Override
    public void onNetworkConnectivityChanged(boolean connected) {
        // Pages already built are updated at once; pages built later read the offline flag in
        // instantiateItem.
        offline = !connected;
        if (staticView != null) {
            staticView.setHidden(connected);
        }

        if (dynamicView != null) {
            dynamicView.setHidden(connected);
        }

        updateOkState();
    }

    @Override
    public void show() {
        // Only after a dismiss is activity null here; the weak reference may also return null if
        // the activity is gone.
        if (activity == null && activityRef != null) {
            activity = activityRef.get();
            // Shown again after a dismiss: listen to the network again from its current state.
            MstrApplication.getInstance().addNetworkListener(this);
            offline = !MstrApplication.getInstance().isOnlineAccessible();
        }
        super.show();
        // Runs after the superclass show and rebuilds the content and pager on every call.
        initView();
    }

    private void applySelection() {
        DateRangeSelector callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            if (viewPager.getCurrentItem() == 0) {

                // A fixed range carries no offsets, so both offset arguments are null; the dynamic
                // page passes its start and end offsets.
                callback.applyRange(staticView.getStartCal(),
                        staticView.getEndCal(),
                        null,
                        null);
            } else if (viewPager.getCurrentItem() == 1) {
                callback.applyRange(dynamicView.getStartCal(),
                        dynamicView.getEndCal(),
                        dynamicView.getStartDynamicDateInfo(),
                        dynamicView.getEndDynamicDateInfo());

            }
        }
    }
}
