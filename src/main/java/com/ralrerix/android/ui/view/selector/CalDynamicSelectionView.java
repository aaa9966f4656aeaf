/*
 * Builds a date-range filter panel in which the user picks a start and an end day, either through
 * preset buttons (today, yesterday, month, quarter or year to date, or a configurable last or next
 * N days, weeks, months, quarters or years) or through a custom mode with a switch, stepper,
 * direction menu and unit menu for each end. Each end keeps two matching pieces of state: a
 * Calendar holding the concrete date that is shown, and a DateRangeSelector.DateOffset describing
 * that date relative to today. Every handler rewrites both of them and then calls updateRangeText
 * and notifySelectionChanged. init must run first because it binds all child views and listeners.
 * setDynamicInfos then restores a saved pair of offsets by classifying them and choosing the
 * matching button. The settings popup and the date popup commit their values in dismiss listeners,
 * which is why dismissPopups detaches those listeners before closing.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrerix.android.ui.view.MenuButton;
import com.ralrerix.android.ui.view.PageProvider;
import com.ralrerix.android.ui.view.PickerView;
import com.ralrerix.android.ui.view.Stepper;
import com.ralrerix.android.ui.view.ThreeColumnDatePicker;
import app.routing.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalDynamicSelectionView extends BaseSelectorLayout implements
		View.OnClickListener {
	/**
	 * These seven buttons act as one radio group through modeButtons, so at most one of them shows
	 * as chosen.
	 */
	private CalModeButton todayButton, previousDayButton, startOfMonthButton,
			startOfQuarterButton, startOfYearButton, dynamicModeButton;
	private CalModeButton customModeButton;

	/**
	 * This is the arrow inside the dynamic button; clicking it opens the settings popup, and
	 * nothing is applied until that popup is dismissed.
	 */
	private View arrowView;

	/**
	 * The capacity matches the seven buttons that init adds; the list is only iterated and
	 * searched with contains.
	 */
	private List<CalModeButton> modeButtons = new ArrayList<CalModeButton>(7);

	private TextView startDateText, endDateText, startTimeText, endTimeText;
	private TextView titleText;

	/**
	 * init replaces these with clones of the caller's calendars. After that, the getters and the
	 * date popup work on these live instances directly.
	 */
	private Calendar startCal = Calendar.getInstance(), endCal = Calendar
			.getInstance();

	/**
	 * The steppers hold only the magnitude of a custom offset. Its sign comes from the direction
	 * menu and its unit from the unit menu.
	 */
	private Stepper startStepper, endStepper;

	private View startDateRow, endDateRow, startTimeRow, endTimeRow;
	/**
	 * When this is false, the time texts are hidden and get no click listener, offsets keep no
	 * hour or minute, and the title shows dates only.
	 */
	private boolean timeEnabled;

	/**
	 * Direction menus: index 0 carries the backward label and makes the offset negative; index 1
	 * makes it positive.
	 */
	private MenuButton startUnitButton, endUnitButton;

	/**
	 * Unit menus: index 0 puts the stepper value into diffDay and index 1 puts it into diffMonth.
	 */
	private MenuButton startUnitSelector, endUnitSelector;

	private View startSwitchRow, endSwitchRow;
	/**
	 * refreshControls treats a checked switch as dateOT 0, meaning that end uses its calendar date
	 * rather than an offset from today.
	 */
	private Switch startSwitch, endSwitch;

	// popup dialogs
	PopupWindow startPopup;
	/**
	 * This one popup field serves both date texts, so opening the date picker for one end first
	 * dismisses any picker open for the other end.
	 */
	private PopupWindow endPopup;
	private TimePickerDialog timePickerDialog;

	/**
	 * colorSelected marks dates the user picked and the dynamic spinner text; colorNormal is used
	 * for the title and for date text that is not picked.
	 */
	private int colorSelected, colorNormal;

	private String beforeLabel, afterLabel, dayLabel, weekLabel, monthLabel,
			quarterLabel, yearLabel;

	/**
	 * updateRangeText sets this on every call and isRangeInvalid reports it.
	 */
	private boolean rangeInvalid;

	/**
	 * draw fills the whole view with this paint while visible is set.
	 */
	private Paint dividerPaint;

	public CalDynamicSelectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalDynamicSelectionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// A ViewGroup skips its own drawing by default; clearing this flag makes the overlay in
		// draw appear.
		setWillNotDraw(false);

		Resources res = getResources();
		colorSelected = res.getColor(R.color.dark_blue_text);
		colorNormal = res.getColor(R.color.fntClrBlack);

		beforeLabel = res.getString(R.string.lblFilterPageBefore);
		afterLabel = res.getString(R.string.lblFilterPageAfter);
		dayLabel = res.getString(R.string.dateBtnDay);
		weekLabel = res.getString(R.string.dateBtnWeek);
		monthLabel = res.getString(R.string.month);
		quarterLabel = res.getString(R.string.quarter);
		yearLabel = res.getString(R.string.year);

		dividerPaint = new Paint();
		dividerPaint.setColor(res.getColor(R.color.mstr_white_smoke));
	}

	void init(Calendar initStartCal, Calendar initEndCal, boolean timeEnable,
			boolean hasExtraFilterControls) {
		// Working on clones keeps the edits made by steppers, pickers and presets away from the
		// calendars the caller passed in.
		startCal = (Calendar) initStartCal.clone();
		endCal = (Calendar) initEndCal.clone();

		todayButton = (CalModeButton) findViewById(R.id.cal_btn_today);
		previousDayButton = (CalModeButton) findViewById(R.id.cal_btn_previous);
		startOfMonthButton = (CalModeButton) findViewById(R.id.cal_btn_month);
		startOfQuarterButton = (CalModeButton) findViewById(R.id.cal_btn_quarter);
		startOfYearButton = (CalModeButton) findViewById(R.id.cal_btn_year);
		dynamicModeButton = (CalModeButton) findViewById(R.id.cal_btn_dynamic);
		// The arrow is looked up inside the dynamic button, so it is a child of that button rather
		// than of this layout.
		arrowView = dynamicModeButton.findViewById(R.id.arrowView);
		customModeButton = (CalModeButton) findViewById(R.id.cal_btn_custom);

		// All seven must be in the list: setModeButtonChosen deselects through it, and onClick
		// uses contains on it to recognise mode buttons.
		modeButtons.add(todayButton);
		modeButtons.add(previousDayButton);
		modeButtons.add(startOfMonthButton);
		modeButtons.add(startOfQuarterButton);
		modeButtons.add(startOfYearButton);
		modeButtons.add(dynamicModeButton);
		modeButtons.add(customModeButton);

		for (CalModeButton btn : modeButtons) {
			btn.setOnClickListener(this);
		}
		// The arrow shares this listener, and onClick tells it apart by comparing identity with
		// arrowView.
		dynamicModeButton.setOnArrowClickListener(this);

		startStepper = (Stepper) findViewById(R.id.cal_dynamic_start_stepper);
		endStepper = (Stepper) findViewById(R.id.cal_dynamic_end_stepper);
		startStepper.setOnNewValueListener(stepperListener);
		endStepper.setOnNewValueListener(stepperListener);

		startDateText = (TextView) findViewById(R.id.cal_dynamic_start_date_text);
		endDateText = (TextView) findViewById(R.id.cal_dynamic_end_date_text);
		startDateText.setOnClickListener(this);
		endDateText.setOnClickListener(this);

		startTimeText = (TextView) findViewById(R.id.cal_dynamic_start_time_text);
		endTimeText = (TextView) findViewById(R.id.cal_dynamic_end_time_text);
		timeEnabled = timeEnable;
		if (timeEnabled) {
			startTimeText.setOnClickListener(this);
			startTimeText.setText(DateRangeSelector.getClientTimeFormat()
					.format(startCal.getTime()));
			endTimeText.setOnClickListener(this);
			endTimeText.setText(DateRangeSelector.getClientTimeFormat().format(
					endCal.getTime()));
		} else {
			startTimeText.setVisibility(View.GONE);
			endTimeText.setVisibility(View.GONE);
		}
		if (hasExtraFilterControls) {
			findViewById(R.id.cal_dynamic_filter_footer_separator)
					.setVisibility(View.VISIBLE);
		}
		startDateRow = findViewById(R.id.cal_dynamic_start_date_row);
		endDateRow = findViewById(R.id.cal_dynamic_end_date_row);
		startTimeRow = findViewById(R.id.cal_dynamic_start_time_row);
		endTimeRow = findViewById(R.id.cal_dynamic_end_time_row);

		startUnitSelector = (MenuButton) findViewById(R.id.cal_dynamic_start_unit_selector);
		// The order day, month must match the indices read by the listeners and written by
		// updateUnitRow.
		startUnitSelector.setMenuText(new String[] { dayLabel, monthLabel });
		startUnitSelector.setOnSelectionListener(unitSelectionListener);
		startUnitButton = (MenuButton) findViewById(R.id.cal_dynamic_start_unit_button);
		// Both direction menus share this array, with index 0 as the backward label.
		String[] unitTexts = new String[] {
				getResources().getString(R.string.lblOffsetBackward),
				getResources().getString(R.string.lblOffsetForward) };
		startUnitButton.setMenuText(unitTexts);
		startUnitButton.setOnSelectionListener(unitSelectionListener);

		endUnitSelector = (MenuButton) findViewById(R.id.cal_dynamic_end_unit_selector);
		endUnitSelector.setMenuText(new String[] { dayLabel, monthLabel });
		endUnitSelector.setOnSelectionListener(unitSelectionListener);
		endUnitButton = (MenuButton) findViewById(R.id.cal_dynamic_end_unit_button);
		endUnitButton.setMenuText(unitTexts);
		endUnitButton.setOnSelectionListener(unitSelectionListener);

		titleText = (TextView) findViewById(R.id.cal_dynamic_range_text);

		startSwitchRow = findViewById(R.id.cal_dynamic_start_switch_row);
		startSwitch = (Switch) findViewById(R.id.cal_dynamic_start_switch);
		endSwitchRow = findViewById(R.id.cal_dynamic_end_switch_row);
		endSwitch = (Switch) findViewById(R.id.cal_dynamic_end_switch);
		startSwitch.setOnCheckedChangeListener(switchListener);
		endSwitch.setOnCheckedChangeListener(switchListener);

		// This must come after dynamicModeButton is bound. With the default fields it uses the
		// plural last-days string with a count of 7.
		updateDynamicLabelText();

		applyLayoutMode();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// it swallow other touch events when one picker is visible
		if (visible && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			return false;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void draw(Canvas c) {
		// The overlay is painted after super.draw, so it lies on top of the children.
		super.draw(c);
		if (visible) {
			c.drawRect(0, 0, getWidth(), getBottom(), dividerPaint);
		}
	}

	/**
	 * Does nothing if the button is already chosen. Otherwise it chooses that button and clears
	 * the other six.
	 */
	private void setModeButtonChosen(CalModeButton buttonChosen) {
		if (buttonChosen.isChosen() == false) {
			buttonChosen.setChosen(true);
			for (CalModeButton btn : modeButtons) {
				if (btn != buttonChosen) {
					btn.setChosen(false);
				}
			}
		}
	}

	///////////////// Date Control Logic /////////////////

	private void updateDisplay() {
		// Shared final step of every preset: both dates appear as disabled text, and every
		// custom-mode row and switch is hidden.
		startDateText.setText(DateRangeSelector.getClientDateFormat().format(
				startCal.getTime()));
		startDateText.setTextColor(Color.BLACK);// normal is not enabled
		startDateText.setEnabled(false);

		endDateText.setText(DateRangeSelector.getClientDateFormat().format(
				endCal.getTime()));

		endDateText.setTextColor(Color.BLACK);// normal is not enabled
		endDateText.setEnabled(false);

		startDateRow.setVisibility(View.GONE);
		endDateRow.setVisibility(View.GONE);
		startTimeRow.setVisibility(View.GONE);
		endTimeRow.setVisibility(View.GONE);
		setSwitchVisible(false);
	}

	/**
	 * Acts only when the end offset has dateOT 3, meaning relative to today. It moves endCal to
	 * today's date, keeping its hour and minute, then adds diffDay or, if that is 0, diffMonth;
	 * the two are never both applied. A lenient Calendar normalises overflow, so day 3 plus -5
	 * lands near the end of the previous month.
	 */
	private void updateEndCal() {
		if (endDynamicInfo.dateOT == 3) {
			Calendar todayCal = Calendar.getInstance();
			endCal.set(todayCal.get(Calendar.YEAR),
					todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DATE));
			if (endDynamicInfo.diffDay != 0) {
				endCal.set(Calendar.DATE,
						endCal.get(Calendar.DATE) + endDynamicInfo.diffDay);
			} else if (endDynamicInfo.diffMonth != 0) {
				endCal.set(Calendar.MONTH,
						endCal.get(Calendar.MONTH) + endDynamicInfo.diffMonth);
			}
		}
	}

	/**
	 * Does the same as updateEndCal, but for startCal and startDynamicInfo.
	 */
	private void updateStartCal() {
		if (startDynamicInfo.dateOT == 3) {
			Calendar todayCal = Calendar.getInstance();
			startCal.set(todayCal.get(Calendar.YEAR),
					todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DATE));
			if (startDynamicInfo.diffDay != 0) {
				startCal.set(Calendar.DATE, startCal.get(Calendar.DATE)
						+ startDynamicInfo.diffDay);
			} else if (startDynamicInfo.diffMonth != 0) {
				startCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH)
						+ startDynamicInfo.diffMonth);
			}
		}
	}

	/**
	 * Switching to custom mode keeps the current dates but turns both ends into day offsets from
	 * today. If an offset's size exceeds the stepper maximum M, it is clamped to M or -M by sign,
	 * and the calendar is recomputed from the clamped offset so the dates and the controls agree.
	 */
	private void applyCustomRange() {
		refreshDynamicInfo();
		startDynamicInfo.dateOT = 3;
		endDynamicInfo.dateOT = 3;
		Calendar todayCal = Calendar.getInstance();
		startDynamicInfo.diffDay = CalendarUtils.daysBetween(startCal, todayCal);
		boolean updated = false;
		if (Math.abs(startDynamicInfo.diffDay) > startStepper.getMaxVal()) {
			startDynamicInfo.diffDay = startDynamicInfo.diffDay > 0 ? startStepper
					.getMaxVal() : -startStepper.getMaxVal();
			updateStartCal();
			updated = true;
		}
		endDynamicInfo.diffDay = CalendarUtils.daysBetween(endCal, todayCal);
		if (Math.abs(endDynamicInfo.diffDay) > endStepper.getMaxVal()) {
			endDynamicInfo.diffDay = endDynamicInfo.diffDay > 0 ? endStepper
					.getMaxVal() : -endStepper.getMaxVal();
			updateEndCal();
			updated = true;
		}
		// Only a clamp notifies here. Otherwise the trailing block in onClick notifies, because
		// the custom button was not yet chosen.
		if (updated) {
			updateRangeText();
			notifySelectionChanged();
		}
	}

	private void showCustomRange() {
		// setChecked(false) fires switchListener only if the switch was checked; in that case the
		// listener rebuilds the offset from the calendar before the unit row is filled.
		setSwitchVisible(true);
		startSwitch.setChecked(false);
		updateRowVisibility(false, startDateRow, startTimeRow, startDateText,
				startCal);
		updateUnitRow(startUnitButton, startStepper, startUnitSelector,
				startDynamicInfo.diffDay, startDynamicInfo.diffMonth);
		endSwitch.setChecked(false);
		updateRowVisibility(false, endDateRow, endTimeRow, endDateText, endCal);
		updateUnitRow(endUnitButton, endStepper, endUnitSelector,
				endDynamicInfo.diffDay, endDynamicInfo.diffMonth);
	}

	private void applyDynamicMode() {
		// The case order follows the pv3 entries. Day example with count 7: a backward range gives
		// offsets -7 to -1, the seven days before today; a forward range gives +1 to +7, starting
		// tomorrow.
		switch (dynamicUnitIndex) {
		case 0:// day
			if (isForward) {
				setDynamicRange(-dynamicCount, 0, -1, 0);
			} else {
				setDynamicRange(1, 0, dynamicCount, 0);
			}
			break;
		case 1:// week
			applyDynamicWeeks();
			break;
		case 2:// month
			// Despite the method names, case 2 builds month ranges and case 3 builds quarter
			// ranges; the two methods differ only in dateOT and in the argument passed to
			// applyMonthRange.
			applyOffsetRangeForward();
			break;
		case 3:// quarter
			applyOffsetRangeBackward();
			break;
		case 4:// year
			applyDynamicYears();
			break;
		}
	}

	/**
	 * True selects past ranges, matching pv1 index 0 and the last-N labels; false selects future
	 * ones. Together with the next two fields, the default is the last seven days.
	 */
	private boolean isForward = true;
	private int dynamicCount = 7;
	/**
	 * Valid values are 0 to 4, meaning day, week, month, quarter and year in the order of the pv3
	 * picker.
	 */
	private int dynamicUnitIndex = 0;

	/**
	 * Builds whole weeks counted from the locale's first day of the week. Past example with Sunday
	 * as the first day and today a Wednesday: the shift is (4-1+7)%7+1 = 4, so the end is last
	 * Saturday; with count 2 the start is that Saturday minus 13 days, a Sunday.
	 */
	private void applyDynamicWeeks() {
		refreshDynamicInfo();
		startDynamicInfo.dateOT = 4;
		endDynamicInfo.dateOT = 4;
		endDynamicInfo.dayOfWeek = 6;
		Calendar todayCal = Calendar.getInstance();

		if (isForward) {
			startDynamicInfo.diffDay = 7 * -dynamicCount;
			endDynamicInfo.diffDay = -7;
			int dayOfWeek = todayCal.get(Calendar.DAY_OF_WEEK);
			int fd = todayCal.getFirstDayOfWeek();
			// Adding 1 moves from the start of the current week back to the last day of the
			// previous week.
			int saturdayShift = ((dayOfWeek - fd + 7) % 7) + 1;
			endCal.set(todayCal.get(Calendar.YEAR),
					todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DATE));
			endCal.set(Calendar.DATE, endCal.get(Calendar.DATE) - saturdayShift);
			startCal.set(endCal.get(Calendar.YEAR),
					endCal.get(Calendar.MONTH), endCal.get(Calendar.DATE));
			startCal.set(Calendar.DATE, startCal.get(Calendar.DATE) - 7
					* dynamicCount + 1);
		} else {
			startDynamicInfo.diffDay = 7;
			endDynamicInfo.diffDay = 7 * dynamicCount;
			int dayOfWeek = todayCal.get(Calendar.DAY_OF_WEEK);
			int fd = todayCal.getFirstDayOfWeek();
			// Future example with Sunday as the first day and today a Wednesday: the shift is
			// (1-4+7)%7 = 4, giving the coming Sunday. If today is Sunday the shift is 0 and the
			// range starts today. The end is the start plus 7N-1 days.
			int sundayShift = (fd - dayOfWeek + 7) % 7;
			startCal.set(todayCal.get(Calendar.YEAR),
					todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DATE));
			startCal.set(Calendar.DATE, startCal.get(Calendar.DATE)
					+ sundayShift);
			endCal.set(startCal.get(Calendar.YEAR),
					startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE));
			endCal.set(Calendar.DATE, endCal.get(Calendar.DATE) + 7
					* dynamicCount - 1);
		}

		updateDisplay();
	}

	/**
	 * Does not reset the offsets itself, so callers must call refreshDynamicInfo before it and
	 * before setting their own dateOT and actualDay. Past example, months, count 3, today in month
	 * index 5: the end first goes to day 1 of month 5, the start to day 1 of month 2, and then the
	 * end goes back to the last day of month 4.
	 */
	private void applyMonthRange(boolean isMonth) {
		int unitCount = isMonth ? 1 : 3;
		Calendar todayCal = Calendar.getInstance();
		if (isForward) {
			startDynamicInfo.diffMonth = -dynamicCount * unitCount;
			endDynamicInfo.diffMonth = -unitCount;
			endCal.set(
					todayCal.get(Calendar.YEAR),
					isMonth ? todayCal.get(Calendar.MONTH)
							: getQuarterStartMonth(todayCal
									.get(Calendar.MONTH)), 1);
			startCal.set(endCal.get(Calendar.YEAR),
					endCal.get(Calendar.MONTH), endCal.get(Calendar.DATE));
			startCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH)
					- dynamicCount * unitCount);
			// On a lenient Calendar, day 0 means the last day of the previous month, so the range
			// stops just before the current month or quarter.
			endCal.set(Calendar.DATE, 0);// end of month
		} else {
			startDynamicInfo.diffMonth = unitCount;
			endDynamicInfo.diffMonth = dynamicCount * unitCount;
			startCal.set(todayCal.get(Calendar.YEAR),
					isMonth ? todayCal.get(Calendar.MONTH)
							: getQuarterStartMonth(todayCal
									.get(Calendar.MONTH)), 1);
			// Future example, months, count 2, today in month index 5: the start becomes day 1 of
			// month 6, and the end becomes day 0 of month 8, which is the last day of month 7.
			startCal.set(Calendar.MONTH,
					startCal.get(Calendar.MONTH) + unitCount);
			endCal.set(startCal.get(Calendar.YEAR),
					startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE));
			endCal.set(Calendar.MONTH, endCal.get(Calendar.MONTH) + dynamicCount
					* unitCount);
			endCal.set(Calendar.DATE, 0);
		}
	}

	/**
	 * Maps months 0 to 11 onto 0, 3, 6 or 9. Any other value throws.
	 */
	static int getQuarterStartMonth(int month) {
		switch (month) {
		case Calendar.JANUARY:
		case Calendar.FEBRUARY:
		case Calendar.MARCH:
			return Calendar.JANUARY;
		case Calendar.APRIL:
		case Calendar.MAY:
		case Calendar.JUNE:
			return Calendar.APRIL;
		case Calendar.JULY:
		case Calendar.AUGUST:
		case Calendar.SEPTEMBER:
			return Calendar.JULY;
		case Calendar.OCTOBER:
		case Calendar.NOVEMBER:
		case Calendar.DECEMBER:
			return Calendar.OCTOBER;
		}
		throw new RuntimeException("invalid month value!");
	}

	/**
	 * Each end must be a pure day offset or a pure month offset. A pair with both parts nonzero is
	 * rejected and leaves all state unchanged. For example, (0,0,0,0) gives today to today and
	 * (-1,0,-1,0) gives yesterday only.
	 */
	private void setDynamicRange(int startDiffDay, int startDiffMonth,
			int endDiffDay, int endDiffMonth) {
		// double zero is alright
		if (startDiffDay != 0 && startDiffMonth != 0) {
			return;
		}
		if (endDiffDay != 0 && endDiffMonth != 0) {
			return;
		}
		refreshDynamicInfo();
		startDynamicInfo.dateOT = 3;
		startDynamicInfo.diffDay = startDiffDay;
		startDynamicInfo.diffMonth = startDiffMonth;
		endDynamicInfo.dateOT = 3;
		endDynamicInfo.diffDay = endDiffDay;
		endDynamicInfo.diffMonth = endDiffMonth;
		Calendar todayCal = Calendar.getInstance();
		startCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH),
				todayCal.get(Calendar.DATE));
		if (startDiffMonth != 0) {
			startCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH)
					+ startDiffMonth);
		}
		if (startDiffDay != 0) {
			startCal.set(Calendar.DATE,
					startCal.get(Calendar.DATE) + startDiffDay);
		}
		endCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH),
				todayCal.get(Calendar.DATE));
		if (endDiffMonth != 0) {
			endCal.set(Calendar.MONTH, endCal.get(Calendar.MONTH)
					+ endDiffMonth);
		}
		if (endDiffDay != 0) {
			endCal.set(Calendar.DATE, endCal.get(Calendar.DATE) + endDiffDay);
		}
		updateDisplay();
	}

	/**
	 * Range from the start of the current month or quarter until today.
	 */
	private void applyPeriodToDate(boolean isMonth) {
		// The start uses dateOT 5 for a month or 14 for a quarter, with actualDay 1. The end uses
		// dateOT 3 with zero offsets, which means today. Example: today in month index 4 starts
		// the quarter at day 1 of month 3.
		refreshDynamicInfo();
		startDynamicInfo.actualDay = 1;
		startDynamicInfo.dateOT = isMonth ? 5 : 14;
		endDynamicInfo.dateOT = 3;
		Calendar todayCal = Calendar.getInstance();
		startCal.set(todayCal.get(Calendar.YEAR),
				isMonth ? todayCal.get(Calendar.MONTH)
						: getQuarterStartMonth(todayCal.get(Calendar.MONTH)), 1);
		endCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH),
				todayCal.get(Calendar.DATE));
		updateDisplay();
	}

	private void applyStartOfYear() {
		// Year to date: the start is pinned to day 1 of month 1 through the actual fields, and the
		// end is today.
		refreshDynamicInfo();
		startDynamicInfo.actualDay = 1;
		startDynamicInfo.actualMonth = 1;
		startDynamicInfo.dateOT = 6;
		endDynamicInfo.dateOT = 3;
		Calendar todayCal = Calendar.getInstance();
		startCal.set(todayCal.get(Calendar.YEAR), Calendar.JANUARY, 1);
		endCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH),
				todayCal.get(Calendar.DATE));
		updateDisplay();
	}

	private void applyOffsetRangeForward() {
		// Sets the month-range markers (dateOT 5 and actualDay 1 or -1) before applyMonthRange
		// adds the month offsets; this order matters because that method does not reset anything.
		refreshDynamicInfo();
		startDynamicInfo.dateOT = 5;
		endDynamicInfo.dateOT = 5;
		startDynamicInfo.actualDay = 1;
		endDynamicInfo.actualDay = -1;
		applyMonthRange(true);
		updateDisplay();
	}

	private void applyOffsetRangeBackward() {
		// Works like the month variant but uses dateOT 14 and quarter steps of 3 months.
		refreshDynamicInfo();
		startDynamicInfo.dateOT = 14;
		endDynamicInfo.dateOT = 14;
		startDynamicInfo.actualDay = 1;
		endDynamicInfo.actualDay = -1;
		applyMonthRange(false);
		updateDisplay();
	}

	/** dynamicYear **/
	private void applyDynamicYears() {
		// The actual fields pin January 1 and December 31, and diffMonth moves in multiples of 12.
		// Past example with count 2: the start is January 1 two years back and the end is December
		// 31 of last year. Future example with count 2: the start is January 1 next year and the
		// end is December 31 of the year after that.
		refreshDynamicInfo();
		startDynamicInfo.dateOT = 6;
		endDynamicInfo.dateOT = 6;
		startDynamicInfo.actualDay = 1;
		startDynamicInfo.actualMonth = 1;
		endDynamicInfo.actualDay = 31;
		endDynamicInfo.actualMonth = 12;
		Calendar todayCal = Calendar.getInstance();
		if (isForward) {
			startDynamicInfo.diffMonth = -12 * dynamicCount;
			endDynamicInfo.diffMonth = -12;
			endCal.set(todayCal.get(Calendar.YEAR), Calendar.JANUARY, 1);
			startCal.set(endCal.get(Calendar.YEAR),
					endCal.get(Calendar.MONTH), endCal.get(Calendar.DATE));
			startCal.set(Calendar.YEAR,
					startCal.get(Calendar.YEAR) - dynamicCount);
			endCal.set(Calendar.DATE, 0);// end of month
		} else {
			startDynamicInfo.diffMonth = 12;
			endDynamicInfo.diffMonth = 12 * dynamicCount;
			startCal.set(todayCal.get(Calendar.YEAR) + 1,
					Calendar.JANUARY, 1);
			endCal.set(startCal.get(Calendar.YEAR),
					startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE));
			endCal.set(Calendar.YEAR, endCal.get(Calendar.YEAR) + dynamicCount);
			endCal.set(Calendar.DATE, 0);// end of month
		}
		updateDisplay();
	}

	private void setDynamicState(boolean isForward, int diffUnit,
			int dynamicUnitIndex) {
		// Only stores the values. Callers refresh the label and the calendars themselves.
		this.isForward = isForward;
		this.dynamicCount = diffUnit;
		this.dynamicUnitIndex = dynamicUnitIndex;
	}

	/**
	 * Resets both offsets, keeping the current times when time is enabled.
	 */
	private void refreshDynamicInfo() {
		// Every caller then writes dateOT and its offsets after this call, so fields set earlier
		// would be lost.
		refreshStartDynamicState();
		refreshEndDynamicState();
	}

	private void refreshEndDynamicState() {
		// The reset is followed by copying the hour and minute back from the calendar, so a
		// relative end keeps the chosen time.
		endDynamicInfo.reset();
		if (timeEnabled) {
			endDynamicInfo.hour = endCal.get(Calendar.HOUR_OF_DAY);
			endDynamicInfo.minute = endCal.get(Calendar.MINUTE);
		}
	}

	private void refreshStartDynamicState() {
		startDynamicInfo.reset();
		if (timeEnabled) {
			startDynamicInfo.hour = startCal.get(Calendar.HOUR_OF_DAY);
			startDynamicInfo.minute = startCal.get(Calendar.MINUTE);
		}
	}

	private void refreshControls() {
		// Rebuilds custom mode from the stored offsets, checking each switch when that end's
		// dateOT is 0. If setChecked changes a switch, switchListener first rebuilds that end from
		// its calendar, and the unit row is then filled only for relative ends.
		setSwitchVisible(true);
		setModeButtonChosen(customModeButton);
		boolean set = startDynamicInfo.dateOT == 0;
		startSwitch.setChecked(set);
		updateRowVisibility(set, startDateRow, startTimeRow, startDateText,
				startCal);
		if (!set) {
			updateUnitRow(startUnitButton, startStepper, startUnitSelector,
					startDynamicInfo.diffDay, startDynamicInfo.diffMonth);
		}
		set = endDynamicInfo.dateOT == 0;
		endSwitch.setChecked(set);
		updateRowVisibility(set, endDateRow, endTimeRow, endDateText, endCal);
		if (!set) {
			updateUnitRow(endUnitButton, endStepper, endUnitSelector,
					endDynamicInfo.diffDay, endDynamicInfo.diffMonth);
		}
	}

	//////////// customized Controls View ////////////
	private void updateRangeText() {
		// A comparison result greater than 0 is treated as start after end. A single date label is
		// used only when time is off and both ends compare equal.
		int comp = DateRangeDialog.compareToCalendar(startCal, endCal);
		String text;
		if (!timeEnabled && comp == 0) {
			text = DateRangeSelector.formatDateLabel(getContext(), startCal,
					false);
		} else {
			text = DateRangeSelector.formatDateLabel(getContext(), startCal,
					timeEnabled)
					+ " - "
					+ DateRangeSelector.formatDateLabel(getContext(), endCal,
							timeEnabled);
		}
		titleText.setText(text);
		titleText.setTextColor(colorNormal);
		rangeInvalid = false;
		if (comp > 0) {
			titleText.setTextColor(Color.RED);
			rangeInvalid = true;
		}
		// On the same day with time enabled, the hour and then the minute decide, and equal times
		// are valid; 10:30 to 10:15 is flagged, 10:15 to 10:15 is not.
		if (timeEnabled && comp == 0) {
			int timeComp = startCal.get(Calendar.HOUR_OF_DAY)
					- endCal.get(Calendar.HOUR_OF_DAY);
			if (timeComp > 0) {
				titleText.setTextColor(Color.RED);
				rangeInvalid = true;
			} else if (timeComp == 0) {
				if (startCal.get(Calendar.MINUTE) > endCal
						.get(Calendar.MINUTE)) {
					titleText.setTextColor(Color.RED);
					rangeInvalid = true;
				}
			}
		}
	}

	protected void dismissPopups() {
		// The dismiss listeners commit picker values and notify, so detaching them first makes a
		// dismissal from here discard the popup's selection.
		if (startPopup != null) {
			startPopup.setOnDismissListener(null);
			startPopup.dismiss();
		}
		if (endPopup != null) {
			endPopup.setOnDismissListener(null);
			endPopup.dismiss();
		}
		if (timePickerDialog != null && timePickerDialog.isShowing()) {
			timePickerDialog.dismiss();
		}
	}

	/////////// Listeners ////////////////////
	private MenuButton.OnSelectionListener unitSelectionListener = new MenuButton.OnSelectionListener() {

		@Override
		public void onSelectionChanged(MenuButton button, int sel) {
			// The direction menus keep the magnitude and only set the sign of whichever offset the
			// unit menu points at. The unit menus take the stepper value, apply the direction's
			// sign, and store it in diffDay or diffMonth while zeroing the other. Example: stepper
			// 5 and backward, switched to month, gives diffMonth -5 and diffDay 0.
			if (button == startUnitButton) {
				int displayUnit = startUnitSelector.getSelectedIndex();
				if (displayUnit == 0) {
					startDynamicInfo.diffDay = sel == 0 ? -Math
							.abs(startDynamicInfo.diffDay) : Math
							.abs(startDynamicInfo.diffDay);
				} else if (displayUnit == 1) {
					startDynamicInfo.diffMonth = sel == 0 ? -Math
							.abs(startDynamicInfo.diffMonth) : Math
							.abs(startDynamicInfo.diffMonth);
				}
				// The recompute only changes the calendar when this end has dateOT 3.
				updateStartCal();
			} else if (button == endUnitButton) {
				int displayUnit = endUnitSelector.getSelectedIndex();
				if (displayUnit == 0) {
					endDynamicInfo.diffDay = sel == 0 ? -Math
							.abs(endDynamicInfo.diffDay) : Math
							.abs(endDynamicInfo.diffDay);
				} else if (displayUnit == 1) {
					endDynamicInfo.diffMonth = sel == 0 ? -Math
							.abs(endDynamicInfo.diffMonth) : Math
							.abs(endDynamicInfo.diffMonth);
				}
				updateEndCal();
			} else if (button == startUnitSelector) {
				int realUnit = startUnitButton.getSelectedIndex();
				int diff = realUnit == 0 ? -startStepper.getValue()
						: startStepper.getValue();
				if (sel == 0) {
					startDynamicInfo.diffDay = diff;
					startDynamicInfo.diffMonth = 0;
				} else if (sel == 1) {
					startDynamicInfo.diffDay = 0;
					startDynamicInfo.diffMonth = diff;
				}
				updateStartCal();
			} else if (button == endUnitSelector) {
				int realUnit = endUnitButton.getSelectedIndex();
				int diff = realUnit == 0 ? -endStepper.getValue() : endStepper
						.getValue();
				if (sel == 0) {
					endDynamicInfo.diffDay = diff;
					endDynamicInfo.diffMonth = 0;
				} else if (sel == 1) {
					endDynamicInfo.diffDay = 0;
					endDynamicInfo.diffMonth = diff;
				}
				updateEndCal();
			}

			// All four paths end the same way: the title is refreshed and listeners are notified.
			updateRangeText();
			notifySelectionChanged();
		}
	};

	private Stepper.OnNewValueListener stepperListener = new Stepper.OnNewValueListener() {
		@Override
		public void onNewValue(Stepper stepper, int newVal) {
			// The sign comes from direction index 0, which gives a negative value. Example:
			// backward, day, value 3 gives diffDay -3, three days before today, once
			// updateStartCal runs.
			if (stepper == startStepper) {
				int realUnit = startUnitButton.getSelectedIndex();
				int displayUnit = startUnitSelector.getSelectedIndex();
				if (displayUnit == 0) {
					startDynamicInfo.diffDay = realUnit == 0 ? -newVal : newVal;
				} else if (displayUnit == 1) {
					startDynamicInfo.diffMonth = realUnit == 0 ? -newVal
							: newVal;
				}
				updateStartCal();
			} else if (stepper == endStepper) {
				int realUnit = endUnitButton.getSelectedIndex();
				int displayUnit = endUnitSelector.getSelectedIndex();
				if (displayUnit == 0) {
					endDynamicInfo.diffDay = realUnit == 0 ? -newVal : newVal;
				} else if (displayUnit == 1) {
					endDynamicInfo.diffMonth = realUnit == 0 ? -newVal : newVal;
				}
				updateEndCal();
			}
			updateRangeText();
			notifySelectionChanged();
		}
	};

	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The switches are told apart by view id. Unchecking makes the end a day offset
			// (dateOT 3) from its current calendar date via daysBetween. Checking only resets the
			// offset, keeping the time, and leaves the calendar as it is.
			if (buttonView.getId() == startSwitch.getId()) {
				refreshStartDynamicState();
				Calendar todayCal = Calendar.getInstance();
				if (!isChecked) {
					startDynamicInfo.dateOT = 3;
					startDynamicInfo.diffDay = CalendarUtils.daysBetween(
							startCal, todayCal);
				}
				updateRowVisibility(isChecked, startDateRow, startTimeRow,
						startDateText, startCal);
				if (!isChecked) {
					updateUnitRow(startUnitButton, startStepper,
							startUnitSelector, startDynamicInfo.diffDay,
							startDynamicInfo.diffMonth);
				}
				notifySelectionChanged();// must after state change
			} else if (buttonView.getId() == endSwitch.getId()) {
				refreshEndDynamicState();
				Calendar todayCal = Calendar.getInstance();
				if (!isChecked) {
					endDynamicInfo.dateOT = 3;
					endDynamicInfo.diffDay = CalendarUtils.daysBetween(endCal,
							todayCal);
				}
				updateRowVisibility(isChecked, endDateRow, endTimeRow,
						endDateText, endCal);
				if (!isChecked) {
					updateUnitRow(endUnitButton, endStepper, endUnitSelector,
							endDynamicInfo.diffDay, endDynamicInfo.diffMonth);
				}
				notifySelectionChanged();
			}
		}
	};

	/**
	 * Fills the controls from a signed offset, and the day offset wins if both parts are nonzero.
	 * Example: diffMonth -2 gives direction 0, stepper 2 and unit month; zero offsets give
	 * backward, 0 and day.
	 */
	private void updateUnitRow(MenuButton unitBtn, Stepper stepperView,
			MenuButton unitSelector, int realDiffDay, int realDiffMonth) {
		if (realDiffDay == 0 && realDiffMonth == 0) {
			unitBtn.setSelected(0);
			stepperView.setValue(0);
			unitSelector.setSelected(0);// saved as day
		} else if (realDiffDay != 0) {
			unitBtn.setSelected(realDiffDay > 0 ? 1 : 0);
			stepperView.setValue(Math.abs(realDiffDay));
			unitSelector.setSelected(0);// day
		} else {
			unitBtn.setSelected(realDiffMonth > 0 ? 1 : 0);
			stepperView.setValue(Math.abs(realDiffMonth));
			unitSelector.setSelected(1);// month
		}
	}

	private void updateRowVisibility(boolean checked, View dateRow,
			View timeRow, TextView dateText, Calendar cal) {
		// Checked hides the date and time rows and enables the date text showing the calendar
		// date. Unchecked shows the rows, disables the text and shows today's date in the normal
		// colour.
		dateRow.setVisibility(checked ? View.GONE : View.VISIBLE);
		timeRow.setVisibility(checked ? View.GONE : View.VISIBLE);
		dateText.setEnabled(checked);
		if (checked) {
			setDateText(dateText, cal);
		} else {
			dateText.setTextColor(colorNormal);// manually set to same as title.
			Calendar todayCal = Calendar.getInstance();
			dateText.setText(DateRangeSelector.getClientDateFormat().format(
					todayCal.getTime()));
		}
	}

	private void setSwitchVisible(boolean visible) {
		// Presets hide the switch and its row for both ends, and custom mode shows them.
		int visibility = visible ? View.VISIBLE : View.GONE;
		startSwitch.setVisibility(visibility);
		startSwitchRow.setVisibility(visibility);
		endSwitch.setVisibility(visibility);
		endSwitchRow.setVisibility(visibility);
	}

	private void setDateText(TextView dateText, Calendar cal) {
		// Null input leaves the text unchanged. Otherwise the date is shown in the selected
		// colour, marking it as chosen by the user.
		if (dateText == null || cal == null) {
			return;
		}
		String dateString = DateRangeSelector.getClientDateFormat().format(
				cal.getTime());
		dateText.setTextColor(colorSelected);
		dateText.setText(dateString);
	}

	private void setupPickers(final PickerView pv1, final PickerView pv2,
			final PickerView pv3) {
		// The pickers are index-based. In pv1, index 0 is the before label and maps to isForward
		// true on dismiss. pv2 shows positions 0 to 998 as 1 to 999, so index i means a count of
		// i+1. pv3 follows the dynamicUnitIndex order, and any other position throws.
		pv1.setAdapter(new PageProvider() {
			@Override
			public int getPageCount() {
				return 2;
			}

			@Override
			public String getPageTitle(int pos) {
				if (pos == 0) {
					return beforeLabel;
				} else if (pos == 1) {
					return afterLabel;
				} else {
					throw new RuntimeException("pos should be 0 or 1");
				}
			}

			@Override
			public int getStartIndex() {
				return R.layout.picker_item;
			}
		});
		pv2.setAdapter(new PageProvider() {
			@Override
			public int getPageCount() {
				return 999;
			}

			@Override
			public String getPageTitle(int pos) {
				return Integer.toString(pos + 1);
			}

			@Override
			public int getStartIndex() {
				return R.layout.picker_item;
			}
		});
		pv3.setAdapter(new PageProvider() {
			@Override
			public int getPageCount() {
				return 5;
			}

			@Override
			public String getPageTitle(int pos) {
				if (pos == 0) {
					return dayLabel;
				} else if (pos == 1) {
					return weekLabel;
				} else if (pos == 2) {
					return monthLabel;
				} else if (pos == 3) {
					return quarterLabel;
				} else if (pos == 4) {
					return yearLabel;
				}
				throw new RuntimeException("pos out of bounds");
			}

			@Override
			public int getStartIndex() {
				return R.layout.picker_item;
			}
		});
	}

	//////////////////// View Logic ///////////////////
	@Override
	public void onClick(View v) {
		// The contains check ignores CalModeButton instances outside the group. Each preset runs
		// only when its button is not already chosen, so a repeated tap does nothing, and the
		// trailing block then chooses the button, refreshes the title and notifies.
		if (v instanceof CalModeButton && modeButtons.contains(v)) {
			CalModeButton btn = (CalModeButton) v;
			if (btn == todayButton && !btn.isChosen()) {
				setDynamicRange(0, 0, 0, 0);
			} else if (btn == previousDayButton && !btn.isChosen()) {
				setDynamicRange(-1, 0, -1, 0);
			} else if (btn == startOfMonthButton && !btn.isChosen()) {
				applyPeriodToDate(true);
			} else if (btn == startOfQuarterButton && !btn.isChosen()) {
				applyPeriodToDate(false);
			} else if (btn == startOfYearButton && !btn.isChosen()) {
				applyStartOfYear();
			} else if (btn == dynamicModeButton) {
				// A chosen dynamic button reopens the popup instead of reapplying. An unchosen one
				// applies the stored settings immediately.
				if (dynamicModeButton.isChosen()) {
					dynamicModeButton.collapse();
					showDynamicPopup();
				} else {
					applyDynamicMode();
				}
			} else if (btn == customModeButton && !btn.isChosen()) {
				applyCustomRange();
				showCustomRange();// must after applyCustom
			}
			if (!btn.isChosen()) {
				setModeButtonChosen(btn);
				updateRangeText();
				notifySelectionChanged();
			}
		} else if (v == startDateText) {
			showDatePopup(startDateText, startCal);
			startDateText.setTextColor(Color.BLACK);
		} else if (v == endDateText) {
			showDatePopup(endDateText, endCal);
			endDateText.setTextColor(Color.BLACK);
		} else if (v == startTimeText) {
			showTimePicker(startTimeText, startCal, startDynamicInfo);
		} else if (v == endTimeText) {
			showTimePicker(endTimeText, endCal, endDynamicInfo);

		} else if (v == arrowView) {
			// The arrow always opens the popup. When the dynamic button is not chosen, its text
			// colour is switched first, and choosing the button happens only on dismiss.
			if (dynamicModeButton.isChosen()) {
				dynamicModeButton.collapse();
				showDynamicPopup();
			} else {
				dynamicModeButton.setSpinTextColor(colorSelected);
				dynamicModeButton.collapse();
				showDynamicPopup();
			}
		}
	}

	private void showDynamicPopup() {
		// The previous popup's dismiss listener is still attached here, so dismissing it commits
		// its selection before the new popup replaces it.
		if (startPopup != null) {
			startPopup.dismiss();
		}
		startPopup = new PopupWindow();

		View transView = LayoutInflater.from(getContext()).inflate(
				R.layout.popup_container1, null);
		final PickerView pv1 = (PickerView) transView.findViewById(R.id.pv1);
		final PickerView pv2 = (PickerView) transView.findViewById(R.id.pv2);
		final PickerView pv3 = (PickerView) transView.findViewById(R.id.pv3);

		setupPickers(pv1, pv2, pv3);
		// The pickers start from the stored state; pv2 is zero-based, so a count of 7 selects
		// index 6.
		pv1.setSelection(isForward ? 0 : 1);
		pv2.setSelection(dynamicCount - 1);
		pv3.setSelection(dynamicUnitIndex);

		startPopup.setContentView(transView);
		startPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		startPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		startPopup.setOutsideTouchable(true);
		startPopup.setFocusable(true);
		startPopup.setBackgroundDrawable(getContext().getResources()
				.getDrawable(R.drawable.transparent));
		startPopup.setElevation(30);

		CalendarUtils.showPopupBelow(startPopup, dynamicModeButton);

		// Any dismissal, including a touch outside, commits the pickers. The listener clears
		// itself at the end so it runs only once per popup.
		startPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				isForward = pv1.getSelectedPosition() == 0 ? true : false;
				dynamicCount = pv2.getSelectedPosition() + 1;
				dynamicUnitIndex = pv3.getSelectedPosition();
				updateDynamicLabelText();
				setModeButtonChosen(dynamicModeButton);

				dynamicModeButton.setSpinTextColor(Color.WHITE);
				dynamicModeButton.expand();
				applyDynamicMode();
				updateRangeText();
				notifySelectionChanged();

				startPopup.setOnDismissListener(null);
			}
		});

	}

	private void showDatePopup(final TextView dateText, final Calendar cal) {
		// Opening a date popup closes the previous one, and its still-attached listener commits
		// that earlier date first.
		if (endPopup != null) {
			endPopup.dismiss();
		}
		endPopup = new PopupWindow();

		final View transView = LayoutInflater.from(getContext()).inflate(
				R.layout.filter_date_picker_popup_container, null);
		final ThreeColumnDatePicker datePicker = (ThreeColumnDatePicker) transView
				.findViewById(R.id.date_picker);
		datePicker.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE));

		endPopup.setContentView(transView);
		endPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		endPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		endPopup.setOutsideTouchable(true);
		endPopup.setFocusable(true);
		endPopup.setBackgroundDrawable(getContext().getResources().getDrawable(
				R.drawable.transparent));
		endPopup.setElevation(30);

		CalendarUtils.showPopupBelow(endPopup, dateText);

		endPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Only the year, month and day change, so the hour and minute chosen through the
				// time picker survive.
				cal.set(datePicker.getSelectedYear(),
						datePicker.getSelectedMonth(),
						datePicker.getSelectedDay());
				setDateText(dateText, cal);
				updateRangeText();
				notifySelectionChanged();
				endPopup.setOnDismissListener(null);
			}
		});

	}

	/**
	 * Uses the singular string when the count is 1 and otherwise formats the count into the plural
	 * string. A unit index outside 0 to 4 leaves the label null.
	 */
	private void updateDynamicLabelText() {
		String dynamicLabel = null;
		Resources res = getResources();
		switch (dynamicUnitIndex) {
		case 0:
			if (isForward) {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageLast_P1)
						: res.getString(R.string.lblFilterPageLast, dynamicCount);
			} else {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageNext_P1Day)
						: res.getString(R.string.lblFilterPageNext_nDays,
								dynamicCount);
			}
			break;
		case 1:
			if (isForward) {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageLast_Week)
						: res.getString(R.string.lblFilterPageLast_nWeeks,
								dynamicCount);
			} else {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageNext_Week)
						: res.getString(R.string.lblFilterPageNext_nWeeks,
								dynamicCount);
			}
			break;
		case 2:
			if (isForward) {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageLast_Month)
						: res.getString(R.string.lblFilterPageLast_nMonths,
								dynamicCount);
			} else {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageNext_Month)
						: res.getString(R.string.lblFilterPageNext_nMonths,
								dynamicCount);
			}
			break;
		case 3:
			if (isForward) {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageLast_Quarter)
						: res.getString(R.string.lblFilterPageLast_nQuarters,
								dynamicCount);
			} else {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageNext_Quarter)
						: res.getString(R.string.lblFilterPageNext_nQuarters,
								dynamicCount);
			}
			break;
		case 4:
			if (isForward) {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageLast_Year)
						: res.getString(R.string.lblFilterPageLast_nYears,
								dynamicCount);
			} else {
				dynamicLabel = dynamicCount == 1 ? res
						.getString(R.string.lblFilterPageNext_Year)
						: res.getString(R.string.lblFilterPageNext_nYears,
								dynamicCount);
			}
			break;
		}
		dynamicModeButton.setText(dynamicLabel);
	}

	private void showTimePicker(final TextView timeText,
			final Calendar targetCal,
			final DateRangeSelector.DateOffset targetDynamicInfo) {
		// The dialog is built at 0:00 and then moved to the calendar's time by updateTime.
		if (timeText == null || targetCal == null) {
			return;
		}
		timePickerDialog = new TimePickerDialog(getContext(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// The time goes into both the calendar and the offset, so an end that is
						// relative to today still carries the chosen hour and minute.
						targetCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						targetCal.set(Calendar.MINUTE, minute);
						targetDynamicInfo.hour = hourOfDay;
						targetDynamicInfo.minute = minute;

						timeText.setText(DateRangeSelector
								.getClientTimeFormat().format(
										targetCal.getTime()));
						updateRangeText();
						notifySelectionChanged();
					}
				}, 0, 0, DateFormat.is24HourFormat(getContext()));

		timePickerDialog.updateTime(targetCal.get(Calendar.HOUR_OF_DAY),
				targetCal.get(Calendar.MINUTE));
		timePickerDialog.show();
	}

	void setDynamicInfos(DateRangeSelector.DateOffset startDynamic,
			DateRangeSelector.DateOffset endDynamic) {
		// The fields receive copies. The actualDay, actualMonth and dayOfWeek assignments in the
		// branches below write to the caller's startDynamic and endDynamic objects, not to these
		// copies.
		startDynamicInfo = new DateRangeSelector.DateOffset(startDynamic);
		endDynamicInfo = new DateRangeSelector.DateOffset(endDynamic);
		// Two absolute ends go straight to custom mode with both switches checked.
		if (startDynamic.dateOT == 0 && endDynamic.dateOT == 0) {
			refreshControls();
		} else {
			// Codes 1 to 5 are the fixed presets. Codes 6 to 10 are past ranges and 11 to 15
			// future ranges, in day, week, month, quarter, year order. The count is recovered from
			// the offsets: code 7 with start diffDay -14 gives 2 weeks, and code 14 with end
			// diffMonth 6 gives 2 quarters.
			int ret = DateRangeSelector.classifyOffsets(startDynamic,
					endDynamic);
			if (ret == 0) {
				refreshControls();
			} else if (ret == 1) {
				setModeButtonChosen(todayButton);
				updateDisplay();
			} else if (ret == 2) {
				setModeButtonChosen(previousDayButton);
				updateDisplay();
			} else if (ret == 3) {
				setModeButtonChosen(startOfMonthButton);
				updateDisplay();
				startDynamic.actualDay = 1;
			} else if (ret == 4) {
				setModeButtonChosen(startOfQuarterButton);
				updateDisplay();
				startDynamic.actualDay = 1;
			} else if (ret == 5) {
				setModeButtonChosen(startOfYearButton);
				updateDisplay();
				startDynamic.actualDay = 1;
				startDynamic.actualMonth = 1;
			} else if (ret == 6) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(true, -startDynamic.diffDay, 0);
				updateDynamicLabelText();
			} else if (ret == 11) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(false, endDynamic.diffDay, 0);
				updateDynamicLabelText();
			} else if (ret == 7) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(true, -startDynamic.diffDay / 7, 1);
				updateDynamicLabelText();
				endDynamic.dayOfWeek = 6;
			} else if (ret == 12) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(false, endDynamic.diffDay / 7, 1);
				updateDynamicLabelText();
				endDynamic.dayOfWeek = 6;
			} else if (ret == 8) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(true, -startDynamic.diffMonth, 2);
				updateDynamicLabelText();
				startDynamic.actualDay = 1;
				endDynamic.actualDay = -1;
			} else if (ret == 13) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(false, endDynamic.diffMonth, 2);
				updateDynamicLabelText();
				startDynamic.actualDay = 1;
				endDynamic.actualDay = -1;
			} else if (ret == 9) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(true, -startDynamic.diffMonth / 3, 3);
				updateDynamicLabelText();
				startDynamic.actualDay = 1;
				endDynamic.actualDay = -1;
			} else if (ret == 14) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(false, endDynamic.diffMonth / 3, 3);
				updateDynamicLabelText();
				startDynamic.actualDay = 1;
				endDynamic.actualDay = -1;
			} else if (ret == 10) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(true, -startDynamic.diffMonth / 12, 4);
				updateDynamicLabelText();
				startDynamic.actualDay = 1;
				startDynamic.actualMonth = 1;
				endDynamic.actualDay = 31;
				endDynamic.actualMonth = 12;
			} else if (ret == 15) {
				setModeButtonChosen(dynamicModeButton);
				updateDisplay();
				setDynamicState(false, endDynamic.diffMonth / 12, 4);
				updateDynamicLabelText();
				startDynamic.actualDay = 1;
				startDynamic.actualMonth = 1;
				endDynamic.actualDay = 31;
				endDynamic.actualMonth = 12;
			} else {
				refreshControls();
			}
		}
		// The title is always refreshed, but no notification is sent from here.
		updateRangeText();
	}

	public Calendar getEndCal() {
		// Returns the live calendar, so later edits in this view show through the returned object.
		return endCal;
	}

	public Calendar getStartCal() {
		return startCal;
	}

	int getDynamicPatternBits() {
		// Bit 0 is set when the start is relative (dateOT not 0), and bit 1 when the end is.
		return packBits(startDynamicInfo.dateOT != 0,
				endDynamicInfo.dateOT != 0);
	}

	static int packBits(boolean startSetting, boolean endSetting) {
		// For example, (true,false) gives 1, (false,true) gives 2, both true give 3 and neither
		// gives 0.
		return (startSetting ? 0x01 : 0) | (endSetting ? 0x02 : 0);
	}

	CharSequence getTitleRangeText() {
		return titleText.getText();
	}

	void applyLayoutMode() {
		// A tablet uses the v2 header and footer with the padding meant for a titled layout. A
		// phone uses the v1 pair and the untitled padding.
		boolean isTablet = DeviceUtils.isTablet(getContext());
		int padding = (int) getResources().getDimension(
				isTablet ? R.dimen.custom_filter_padding_with_title
						: R.dimen.custom_filter_padding_no_title);
		setPadding(padding, 0, padding, 0);
		findViewById(R.id.cal_dynamic_filter_header_v1).setVisibility(
				isTablet ? View.GONE : View.VISIBLE);
		findViewById(R.id.cal_dynamic_filter_footer_v1).setVisibility(
				isTablet ? View.GONE : View.VISIBLE);
		findViewById(R.id.cal_dynamic_filter_header_v2).setVisibility(
				isTablet ? View.VISIBLE : View.GONE);
		findViewById(R.id.cal_dynamic_filter_footer_v2).setVisibility(
				isTablet ? View.VISIBLE : View.GONE);
		// On a tablet, both date rows and both time texts get a left indent; on a phone the indent
		// is 0.
		int[] itemIds = new int[] { R.id.cal_dynamic_start_date_row,
				R.id.cal_dynamic_start_time_text, R.id.cal_dynamic_end_date_row,
				R.id.cal_dynamic_end_time_text };
		setRowPadding(itemIds, isTablet);
	}

	private void setRowPadding(int[] itemIds, boolean isTablet) {
		int padding = isTablet ? (int) getResources().getDimension(
				R.dimen.sub_panel_left_padding) : 0;
		for (int id : itemIds) {
			findViewById(id).setPadding(padding, 0, 0, 0);
		}
	}

	public boolean isRangeInvalid() {
		// Reflects the most recent call to updateRangeText.
		return rangeInvalid;
	}

	// state-------------
	private DateRangeSelector.DateOffset startDynamicInfo = new DateRangeSelector.DateOffset();
	/**
	 * Both offsets are replaced only by setDynamicInfos and are mutated in place everywhere else.
	 * The getters return these live objects.
	 */
	private DateRangeSelector.DateOffset endDynamicInfo = new DateRangeSelector.DateOffset();

	public DateRangeSelector.DateOffset getStartDynamicDateInfo() {
		return startDynamicInfo;
	}

	public DateRangeSelector.DateOffset getEndDynamicDateInfo() {
		return endDynamicInfo;
	}
}
