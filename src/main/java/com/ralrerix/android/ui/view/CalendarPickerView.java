/*
 * Shows a ListView whose rows are drawn by DaysRowView, one row per month or per week between the
 * model's minimum and maximum dates. Rows are counted from the one holding the minimum. toPosition
 * maps a year and month to a row, rowStart maps a row back to its first day, and getRowCount
 * bounds the list; all three derive from getMinDate. While the list scrolls, the first visible
 * row's month goes to the date listeners only when it changes. Drawing and touch both ask the
 * model about each day, and a touch the DayTouchListener accepts redraws every row.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.data.StyleUtils;

/**
 * Scrolling calendar over the model's date range. In month mode each list row is a month with
 * its title and day grid; in week mode each row is one week, and a time picker is shown below the
 * list when the model enables times. A touch on a selectable day goes to the model's
 * DayTouchListener; date listeners hear the year and month of the first visible row.
 */
public class CalendarPickerView extends LinearLayout {

    /**
     * The dates shown and how each day looks. Day types: 0 none, 1 range start, 2 range end,
     * 3 start and end (or a marked single day), 4 inside the range.
     */
    public interface CalendarModel {
        Calendar getMinDate();

        Calendar getMaxDate();

        int getMinYear();

        int getMaxYear();

        boolean isSelectable(int year, int month, int day);

        boolean isHighlighted(int year, int month, int day);

        int getDayType(int year, int month, int day);

        boolean isRangeSelectable();

        boolean isMarked(int year, int month, int day);

        List<Calendar> getTimesForDate(Calendar date, boolean use24Hour);

        boolean isTimeEnabled();

        boolean isUse24Hour();

        DayTouchListener getDayTouchListener();

        RangeSelectListener getRangeSelectListener();
    }

    /**
     * Told of a touch on a selectable day; returns -1 when the touch is ignored, otherwise a code
     * of what it did (1 cleared, 2 set).
     */
    public interface DayTouchListener {
        int onDayTouched(int year, int month, int day);
    }

    /**
     * Told of the year and month of the first visible row, with the page index of this view.
     */
    public interface DateSelectListener {
        void onDateSelected(int year, int month, int index);
    }

    /**
     * Listener for range selection, handed out by models that allow it.
     */
    public interface RangeSelectListener {
    }

    /**
     * Calendar helpers on whole days.
     */
    public static class CalendarUtils {

        /**
         * Midnight of the given day, or null when the day does not exist (April 31).
         */
        public static Calendar getValidDate(int year, int month, int day) {
            // With leniency off, getTimeInMillis throws for a day that does not exist instead of
            // rolling it into the next month.
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setLenient(false);
            calendar.set(year, month, day, 0, 0, 0);
            try {
                calendar.getTimeInMillis();
            } catch (IllegalArgumentException e) {
                return null;
            }
            // Leniency is turned back on so callers can add days or months across month ends.
            calendar.setLenient(true);
            return calendar;
        }

        public static Calendar getDateFromMillis(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return calendar;
        }

        /**
         * Index of the week holding the first of the month, counted in whole weeks from the week
         * that holds minDate.
         */
        public static int getWeekIndex(Calendar minDate, int year, int month) {
            // Both days are moved back to the start of their weeks, so their difference is a whole
            // number of weeks.
            Calendar first = weekStart(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
            Calendar target = weekStart(year, month, 1);
            // Rounding absorbs a daylight-saving hour. Example: week starts 28 days apart give
            // index 4; a month before minDate gives a negative count, raised to 0.
            long days = Math.round((target.getTimeInMillis() - first.getTimeInMillis()) / 86400000d);
            return (int) Math.max(0, days / 7);
        }

        static Calendar weekStart(int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // Noon rather than midnight keeps the day unchanged when the clock shifts, so day
            // differences round cleanly.
            calendar.set(year, month, day, 12, 0, 0);
            // Days back to the locale's first weekday: with Sunday (1) first, a Friday (6) gives
            // (6 - 1 + 7) % 7 = 5.
            int offset = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
            calendar.add(Calendar.DAY_OF_MONTH, -offset);
            return calendar;
        }
    }

    private final CalendarModel model;
    private final boolean weekMode;
    private final ListView listView;
    private final RowAdapter adapter;
    private final List<DateSelectListener> dateListeners = new ArrayList<>();
    private CalendarTimePickerView timePicker;
    private int pageIndex;
    /**
     * Month last sent to the date listeners; -1 before the first report, so the first scroll
     * always reports.
     */
    private int lastYear = -1;
    private int lastMonth = -1;

    public CalendarPickerView(Context context, CalendarModel model, boolean weekMode) {
        super(context);
        this.model = model;
        this.weekMode = weekMode;
        setOrientation(VERTICAL);

        listView = new ListView(context);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);
        adapter = new RowAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list reports nothing.
                if (totalItemCount > 0) {
                    notifyVisibleMonth(firstVisibleItem);
                }
            }
        });
        // Height 0 with weight 1 gives the list all the height left after the time picker.
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (weekMode && model.isTimeEnabled()) {
            timePicker = new CalendarTimePickerView(context, null);
            addView(timePicker, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Both list accessors return the same list; whether its rows are months or weeks depends on
     * weekMode.
     */
    public AbsListView getMonthListView() {
        return listView;
    }

    public AbsListView getWeekListView() {
        return listView;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setDateSelectListener(DateSelectListener listener) {
        // Replaces all listeners with this one; a null listener just clears them.
        dateListeners.clear();
        addDateListener(listener);
    }

    public void addDateListener(DateSelectListener listener) {
        // Null and already added listeners are skipped, so each hears a change once.
        if (listener != null && !dateListeners.contains(listener)) {
            dateListeners.add(listener);
        }
    }

    /**
     * The time picker exists only in week mode with times enabled; otherwise this call has no
     * effect.
     */
    public void setOnTimeChangeListener(CalendarTimePickerView.OnTimeChangeListener listener) {
        if (timePicker != null) {
            timePicker.setOnTimeChangeListener(listener);
        }
    }

    /**
     * List position of the month row for year and month (month mode), or of the week holding its
     * first day (week mode). Months before the model's first month give 0.
     */
    public int toPosition(int year, int month) {
        if (weekMode) {
            return CalendarUtils.getWeekIndex(model.getMinDate(), year, month);
        }
        Calendar min = model.getMinDate();
        // Example: a minimum in March (2) of one year and January (0) of the next gives 12 + 0 - 2
        // = 10.
        int position = (year - min.get(Calendar.YEAR)) * 12 + month - min.get(Calendar.MONTH);
        return Math.max(0, position);
    }

    private void notifyVisibleMonth(int position) {
        Calendar calendar = rowStart(position);
        if (weekMode) {
            // A week belongs to the month that holds most of it, that of its fourth day.
            calendar.add(Calendar.DAY_OF_MONTH, 3);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (year != lastYear || month != lastMonth) {
            lastYear = year;
            lastMonth = month;
            // Listeners are called on a copy, so one may add listeners while being told.
            for (DateSelectListener listener : new ArrayList<>(dateListeners)) {
                listener.onDateSelected(year, month, pageIndex);
            }
        }
    }

    /**
     * First day shown by a row: the first of the month, or the first day of the week.
     */
    private Calendar rowStart(int position) {
        Calendar min = model.getMinDate();
        if (weekMode) {
            // Week rows start from the week holding the minimum date and step 7 days per position.
            Calendar start = CalendarUtils.weekStart(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH));
            start.add(Calendar.DAY_OF_MONTH, position * 7);
            return start;
        }
        Calendar start = Calendar.getInstance();
        start.clear();
        // Month rows start on the first of the minimum's month at noon, and add carries over the
        // year: position 10 from March gives January of the next year.
        start.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), 1, 12, 0, 0);
        start.add(Calendar.MONTH, position);
        return start;
    }

    private int getRowCount() {
        Calendar min = model.getMinDate();
        Calendar max = model.getMaxDate();
        // A missing or reversed range gives an empty list.
        if (min == null || max == null || max.before(min)) {
            return 0;
        }
        if (weekMode) {
            // Every week from the one holding min to the one holding max.
            Calendar first = CalendarUtils.weekStart(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH));
            Calendar last = CalendarUtils.weekStart(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH));
            // Example: week starts 14 days apart give 2 + 1 = 3 rows.
            long days = Math.round((last.getTimeInMillis() - first.getTimeInMillis()) / 86400000d);
            return (int) (days / 7) + 1;
        }
        // Months counted inclusively: November (10) of one year to February (1) of the next gives
        // 12 + 1 - 10 + 1 = 4 rows.
        return (max.get(Calendar.YEAR) - min.get(Calendar.YEAR)) * 12 + max.get(Calendar.MONTH) - min.get(Calendar.MONTH) + 1;
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return rowStart(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only DaysRowView views are reused; a recycled row is rebound to the new position's
            // start.
            DaysRowView row = convertView instanceof DaysRowView ? (DaysRowView) convertView : new DaysRowView(getContext());
            row.bind(rowStart(position));
            return row;
        }
    }

    /**
     * Draws one row of days: a month with title and weekday grid, or a single week.
     */
    private class DaysRowView extends View {
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Shared by the cell fills and the time dots, so its colour is set before each use.
         */
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float cellHeight;
        private final float titleHeight;
        private Calendar start;
        private int leadingBlanks;
        private int dayCount;

        DaysRowView(Context context) {
            super(context);
            cellHeight = StyleUtils.dpToPixels(40, context);
            // Week rows have no title, so their height is just one line of cells.
            titleHeight = weekMode ? 0 : StyleUtils.dpToPixels(36, context);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(StyleUtils.dpToPixels(14, context));
        }

        void bind(Calendar start) {
            // Cloned so the row's date arithmetic never changes the calendar it was given.
            this.start = (Calendar) start.clone();
            if (weekMode) {
                leadingBlanks = 0;
                dayCount = 7;
            } else {
                // Month rows leave blank cells before the first so it falls under its weekday
                // column; week rows already start on the week's first day and need none.
                leadingBlanks = (start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7;
                dayCount = start.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            // Row height depends on the number of lines, so a rebound row is measured again as
            // well as redrawn.
            requestLayout();
            invalidate();
        }

        private int rows() {
            // Rounds up to whole weeks: 5 blanks and 31 days give (5 + 31 + 6) / 7 = 6 lines.
            return (leadingBlanks + dayCount + 6) / 7;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width is whatever the list offers; height is the title plus one cell height per
            // line.
            setMeasuredDimension(width, (int) (titleHeight + rows() * cellHeight));
        }

        private Calendar dayAt(int cell) {
            Calendar day = (Calendar) start.clone();
            // Cell leadingBlanks is the row's start day; each cell after it is one day later.
            day.add(Calendar.DAY_OF_MONTH, cell - leadingBlanks);
            return day;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (start == null) {
                return;
            }
            float cellWidth = getWidth() / 7f;
            if (!weekMode) {
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setColor(0xFF212121);
                // Month names come from the default locale, indexed by the calendar's month field.
                String title = new DateFormatSymbols(Locale.getDefault()).getMonths()[start.get(Calendar.MONTH)] + " " + start.get(Calendar.YEAR);
                canvas.drawText(title, getWidth() / 2f, titleHeight * 0.7f, textPaint);
                textPaint.setTypeface(Typeface.DEFAULT);
            }
            // Only day cells are drawn; blank cells before the first stay empty.
            for (int cell = leadingBlanks; cell < leadingBlanks + dayCount; cell++) {
                Calendar day = dayAt(cell);
                int y = day.get(Calendar.YEAR);
                int m = day.get(Calendar.MONTH);
                int d = day.get(Calendar.DAY_OF_MONTH);
                float left = (cell % 7) * cellWidth;
                float top = titleHeight + (cell / 7) * cellHeight;

                int type = model.getDayType(y, m, d);
                // A marked day of type 0 also gets the strong fill, since only type 4 takes the
                // light one.
                if (type != 0 || model.isMarked(y, m, d)) {
                    // Ends and marked days get a strong fill, days inside the range a light one.
                    fillPaint.setColor(type == 4 ? 0xFFBBDEFB : 0xFF1976D2);
                    canvas.drawRect(left + 1, top + 1, left + cellWidth - 1, top + cellHeight - 1, fillPaint);
                }

                boolean selectable = model.isSelectable(y, m, d);
                // Unselectable days are grey whatever their type; otherwise range ends and single
                // days are white over their strong fill, then highlighted days take their colour,
                // then the plain one.
                if (!selectable) {
                    textPaint.setColor(0xFFBDBDBD);
                } else if (type != 0 && type != 4) {
                    textPaint.setColor(0xFFFFFFFF);
                } else if (model.isHighlighted(y, m, d)) {
                    textPaint.setColor(0xFFD32F2F);
                } else {
                    textPaint.setColor(0xFF212121);
                }
                canvas.drawText(String.valueOf(d), left + cellWidth / 2f, top + cellHeight * 0.6f, textPaint);

                // Days with times get a dot under the number.
                if (model.isTimeEnabled()) {
                    // The model is asked for each drawn day's times on every draw.
                    List<Calendar> times = model.getTimesForDate(day, model.isUse24Hour());
                    if (times != null && !times.isEmpty()) {
                        // The dot takes the day's text colour, so it stays visible over a strong
                        // fill.
                        fillPaint.setColor(textPaint.getColor());
                        canvas.drawCircle(left + cellWidth / 2f, top + cellHeight * 0.82f, cellHeight * 0.05f, fillPaint);
                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (start == null) {
                return false;
            }
            // Down is accepted so the up arrives here; a move returns true, while other events and
            // an up on the title return false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getAction() != MotionEvent.ACTION_UP || event.getY() < titleHeight) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
            int column = (int) (event.getX() / (getWidth() / 7f));
            int row = (int) ((event.getY() - titleHeight) / cellHeight);
            int cell = row * 7 + Math.max(0, Math.min(6, column));
            if (cell < leadingBlanks || cell >= leadingBlanks + dayCount) {
                return true;
            }
            Calendar day = dayAt(cell);
            int y = day.get(Calendar.YEAR);
            int m = day.get(Calendar.MONTH);
            int d = day.get(Calendar.DAY_OF_MONTH);
            DayTouchListener listener = model.getDayTouchListener();
            // Only selectable days reach the listener, and without a listener a touch does
            // nothing.
            if (listener != null && model.isSelectable(y, m, d)) {
                if (listener.onDayTouched(y, m, d) != -1) {
                    // -1 means the touch was ignored; any other result redraws every row, since
                    // the change can reach days in other rows.
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    }
}
