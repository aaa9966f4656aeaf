/*
 * Shows a date range as a summary line and a detail label, and opens a DateRangeDialog to change
 * it. createView inflates the layout and calls bindData, which reads flag bits and cells from the
 * widget, parses the stored range and optional offsets, and fills both labels through
 * updateLabels. The dialog reports a chosen range through applyRange, which relabels the view and
 * passes a joined string to showPopup. The static DateFormat fields are shared by every instance
 * and by static callers, and applyStyle replaces them.
 */
package com.ralrerix.android.ui.view.selector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ElementInfo;
import app.data.StyleUtils;
import app.report.CellData;
import com.ralrerix.android.R;
import app.data.DateFormatter;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ViewConstructor")
public class DateRangeSelector extends SelectorView {

	/**
	 * Shared by all instances and rebuilt in applyStyle, so callers of the static getters should
	 * fetch them again instead of caching them.
	 */
	private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * Fixed pattern for the dates stored in the cells and sent out by applyRange, independent of
	 * the display formats above.
	 */
	private static final DateFormatter formatter = DateFormatter.getInstance("MM/dd/yyyy HH:mm:ss");

	/**
	 * Set only by flag bit 1 or 2 in bindData; if neither bit is set the previous value stays, and
	 * it starts false.
	 */
	private boolean compact;

	/**
	 * Taken from the first cell's scale; when it is 8 the labels leave out the time and parseRange
	 * does not copy times into the offsets.
	 */
	private int rangeType;

	private Date startDate;

	private Date endDate;

	/**
	 * Bounds handed to the picker through setDateBounds, kept apart from startDate and endDate,
	 * which are the current range.
	 */
	private Date selectedStart;

	private Date selectedEnd;

	private DateOffset startOffset;

	private DateOffset endOffset;

	/**
	 * Kept so configuration changes and detaching can reach the open dialog; it stays set after
	 * the dialog closes.
	 */
	private DateRangeDialog picker;

	private View rootView;

	private View frameView;

	private TextView summaryText;

	private TextView detailText;

	private IconFontTextView startIcon;

	private IconFontTextView endIcon;

	private Activity activity;

	/**
	 * Last orientation seen, so onConfigurationChanged reacts only to real rotations.
	 */
	private int orientation;

	public DateRangeSelector(Activity activity, StandAloneSelectorController controller) {
		super(activity, controller);
		this.activity = activity;
	}

	public static DateFormat getClientDateFormat() {
		return dateFormat;
	}

	public static DateFormat getClientDateTimeFormat() {
		return dateTimeFormat;
	}

	public static DateFormat getClientTimeFormat() {
		return timeFormat;
	}

	/**
	 * Neither Calendar may be null. The fields get zeroed offsets in place of null, but serialize
	 * gets the arguments as passed, so a null offset goes out as an empty field. The fields are
	 * set before updateLabels because it reads all four of them.
	 */
	void applyRange(Calendar start, Calendar end, DateOffset sOffset, DateOffset tOffset) {
		startDate = start.getTime();
		endDate = end.getTime();
		startOffset = sOffset != null ? sOffset : new DateOffset();
		endOffset = tOffset != null ? tOffset : new DateOffset();

		String rs = formatter.format(startDate);
		String re = formatter.format(endDate);

		updateLabels();

		String val = rs + "\u001e" + re + "\u001e" + rangeType
				+ "\u001e" + serialize(sOffset) + "\u001e" + serialize(tOffset);

		showPopup(selectorDef, val, null);
	}

	/**
	 * Needs the views from createView. It styles the summary first because the icons, the faded
	 * detail color and the border all derive from its final color and size.
	 */
	private void applyTheme() {
		ElementInfo info = selectorDef.getElementParent();

		StyleUtils.applyFontStyleCompact(controller, info, summaryText, 7);
		int textColor = summaryText.getCurrentTextColor();
		float size = summaryText.getTextSize();
		startIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		startIcon.setTextColor(textColor);
		StyleUtils.applyFontStyleCompact(controller, info, detailText, 0);
		StyleUtils.applyFontStyleCompact(controller, info, endIcon, 0);
		// Keeps the RGB and masks alpha to at most 0x7F, so an opaque text color becomes about
		// half transparent.
		int secondaryTextColor = textColor & 0x7FFFFFFF;
		detailText.setTextColor(secondaryTextColor);
		endIcon.setTextColor(secondaryTextColor);

		float padding = getResources().getDimension(R.dimen.corner_radius);
		int lineWidth = (int) getResources().getDimension(R.dimen.stroke_width);

		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(padding);
		shape.setShape(GradientDrawable.RECTANGLE);
		// Same idea with mask 0x4C, so an opaque color gives a border at roughly 30 percent alpha.
		shape.setStroke(lineWidth, textColor & 0x4CFFFFFF);

		frameView.setBackground(shape);

		// Height mode 2: the frame is sized from the summary text size
		long heightMode = info.getLongAttr("HeightMode");
		if (heightMode == 2) {
			ViewGroup.LayoutParams params = frameView.getLayoutParams();
			if (params != null) {
				// With 14px summary text the frame becomes 70px high; without layout params the
				// height is left alone.
				params.height = (int) (summaryText.getTextSize() * 5);
			}
		}
	}

	private void bindData() {
		applyTheme();

		// Flag bits 1 and 2 switch the compact layout on or off
		int flags = widget.getRowSpan();
		if ((flags & 1) != 0) {
			compact = true;
		} else if ((flags & 2) != 0) {
			compact = false;
		}
		// Bit 4 still shows the labels but installs no click listener, and bit 8 returns before
		// any cell is read.
		boolean readonly = (flags & 4) != 0;
		if ((flags & 8) != 0) {
			return;
		}

		List<CellData> cellList = widget.getColumns();
		// With fewer than two cells nothing is parsed and the labels keep their earlier text.
		if (cellList != null && cellList.size() >= 2) {
			CellData element = cellList.get(0);
			CellData targetElement = cellList.get(1);

			rangeType = element.getScale();
			// Offsets are parsed before parseRange, because parseRange overwrites their time
			// fields from the parsed dates.
			startOffset = parseOffset(element.getRawValue());
			endOffset = parseOffset(targetElement.getRawValue());
			// On a parse failure the previous startDate and endDate stay in place (the current date
			// when none was set yet) and the offsets keep their parsed time fields.
			parseRange(element, targetElement);
			updateLabels();

			// When the bounds in cells 2 and 3 do not parse, the view stays unclickable.
			if (normalizeSelection(cellList)) {
				if (readonly) {
					return;
				}

				// Bit 1 both turns compact on and decides the dialog's flag, which is passed
				// inverted.
				final boolean isPicker = (flags & 1) != 0;
				rootView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						picker = new DateRangeDialog(activity, startDate, endDate, DateRangeSelector.this,
								rangeType != 8, !isPicker, summaryText.getText());
						picker.setDateBounds(selectedStart, selectedEnd);
						picker.setDynamicInfos(startOffset, endOffset);
						picker.show();
					}
				});
			}
		}
	}

	/**
	 * Compares only year, month and day with now and with exactly 24 hours ago. A match adds the
	 * right_now or yesterday suffix after the date and before any time; other dates use the plain
	 * date or date-time format.
	 */
	static String formatDateLabel(Context context, Calendar calendar, boolean withTime) {
		Calendar cToday = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTimeInMillis(yesterday.getTimeInMillis() - 24 * 60 * 60 * 1000);

		if (cToday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && cToday.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
				&& cToday.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
			return withTime ? dateFormat.format(calendar.getTime()) + context.getString(R.string.right_now_parenthesis) + " "
					+ timeFormat.format(calendar.getTime()) : dateFormat.format(calendar.getTime())
					+ context.getString(R.string.right_now_parenthesis);
		}

		if (yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& yesterday.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
				&& yesterday.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
			if (withTime) {
				return dateFormat.format(calendar.getTime()) + context.getString(R.string.yesterday_parenthesis) + " "
						+ timeFormat.format(calendar.getTime());
			} else {
				return dateFormat.format(calendar.getTime()) + context.getString(R.string.yesterday_parenthesis);
			}
		}
		
		return withTime ? dateTimeFormat.format(calendar.getTime()) : dateFormat.format(calendar.getTime());
	}

	// Returns true if everything is normalized, false if failed
	private boolean normalizeSelection(List<CellData> cellList) {
		if (cellList.size() >= 4){
			CellData startCell = cellList.get(2);
			CellData endCell = cellList.get(3);
			try {
				selectedStart = formatter.parse(startCell.getName());
				selectedEnd = formatter.parse(endCell.getName());
			} catch (ParseException e) {
				return false;
			}
		} else {
			selectedStart = (Date) this.startDate.clone();
			selectedEnd = (Date) this.endDate.clone();
		}

		if (selectedStart.after(selectedEnd)) {
			Date tmpDate = selectedStart;
			selectedStart = selectedEnd;
			selectedEnd = tmpDate;
		}

		return true;
	}

	/**
	 * Both names must parse, or neither field changes. On failure with no earlier range, both ends
	 * become the same current instant.
	 */
	private void parseRange(CellData start, CellData end) {
		// Parse the dates
		try {
			Date parsedStart = formatter.parse(start.getName());
			Date parsedEnd = formatter.parse(end.getName());
			startDate = parsedStart;
			endDate = parsedEnd;
		} catch (ParseException e) {
			if (startDate == null || endDate == null) {
				startDate = new Date();
				endDate = (Date) startDate.clone();
			}
			return;
		}

		// Copies the parsed times into the offsets; when rangeType is 8 they keep the values from
		// parseOffset.
		if (rangeType != 8) {
			// Get the hours/minutes/seconds
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startDate);
			startOffset.hour = calendar.get(Calendar.HOUR_OF_DAY);
			startOffset.minute = calendar.get(Calendar.MINUTE);
			startOffset.seconds = calendar.get(Calendar.SECOND);
			// time part of endDate
			calendar.setTime(endDate);
			endOffset.hour = calendar.get(Calendar.HOUR_OF_DAY);
			endOffset.minute = calendar.get(Calendar.MINUTE);
			endOffset.seconds = calendar.get(Calendar.SECOND);
		}
		// Swapping happens after the time copy, so the offsets keep the times as parsed even when
		// the dates were reversed.
		if (startDate.after(endDate)) {
			Date tmpDate = startDate;
			startDate = endDate;
			endDate = tmpDate;
		}
	}

	// Parses ten colon-separated integers; returns an empty offset when the value does not fit
	static DateOffset parseOffset(String s) {
		DateOffset offset = new DateOffset();
		// The first field must be unsigned and the other nine may be negative. Too many digits
		// still pass the regex but overflow parseInt, which lands in reset.
		if (s == null || !s.matches("\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+")) {
			return offset;
		}

		String[] pieces = s.split(":");
		if (pieces.length != 10) {
			return offset;
		}

		try {
			offset.dateOT = Integer.parseInt(pieces[0]);
			offset.diffDay = Integer.parseInt(pieces[1]);
			offset.diffMonth = Integer.parseInt(pieces[2]);
			offset.actualDay = Integer.parseInt(pieces[3]);
			offset.actualMonth = Integer.parseInt(pieces[4]);
			offset.dayOfWeek = Integer.parseInt(pieces[5]);
			offset.millis = Integer.parseInt(pieces[6]);
			offset.hour = Integer.parseInt(pieces[7]);
			offset.minute = Integer.parseInt(pieces[8]);
			offset.seconds = Integer.parseInt(pieces[9]);
			// For example "3:-7:0:0:0:0:0:0:0:0" gives dateOT 3 and diffDay -7, and normalize
			// changes nothing because diffMonth is 0.
			offset.normalize();
		} catch (NumberFormatException e) {
			offset.reset();
		}
		return offset;
	}

	// Maps a pair of offsets to the label kind used by getOffsetLabel; 0 when no preset label fits
	static int classifyOffsets(DateOffset sOffset, DateOffset tOffset) {
		if (sOffset == null || tOffset == null) {
			return 0;
		}
		
		if (sOffset.dateOT == 0 || tOffset.dateOT == 0) {
			return 0;
		}

		if (sOffset.dateOT == tOffset.dateOT) {
			if (sOffset.dateOT == 3) {
				if (sOffset.diffDay == 0 && sOffset.diffMonth == 0 && tOffset.diffDay == 0 && tOffset.diffMonth == 0) {
					return 1;
				} else if (sOffset.diffDay == -1 && sOffset.diffMonth == 0 && tOffset.diffDay == -1 && tOffset.diffMonth == 0) {
					return 2;
				} else if (sOffset.diffDay < tOffset.diffDay && tOffset.diffDay == -1 && sOffset.diffMonth == 0
						&& tOffset.diffMonth == 0) {
					return 6;
				} else if (sOffset.diffDay < tOffset.diffDay && sOffset.diffDay == 1 && sOffset.diffMonth == 0
						&& tOffset.diffMonth == 0) {
					return 11;
				}
			} else if (sOffset.dateOT == 4) {
				// Only the start's diffDay is tested for 7, so any start at or below -7 wins over
				// a large end value.
				if (sOffset.diffDay <= -7) {
					return 7;
				} else if (tOffset.diffDay >= 7) {
					return 12;
				}
			} else if (sOffset.dateOT == 5) {
				if (sOffset.diffMonth <= -1) {
					return 8;
				} else if (tOffset.diffMonth >= 1) {
					return 13;
				}
			} else if (sOffset.dateOT == 14) {
				if (sOffset.diffMonth <= -3) {
					return 9;
				} else if (tOffset.diffMonth >= 3) {
					return 14;
				}
			} else if (sOffset.dateOT == 6) {
				if (sOffset.diffMonth <= -12) {
					return 10;
				} else if (tOffset.diffMonth >= 12) {
					return 15;
				}
			}
		} else {
			if (sOffset.dateOT == 5 && tOffset.dateOT == 3) {
				return 3;
			} else if (sOffset.dateOT == 14 && tOffset.dateOT == 3) {
				return 4;
			} else if (sOffset.dateOT == 6 && tOffset.dateOT == 3) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Counts come from startOffset for the kinds 6 to 10 and from endOffset for 11 to 15, using
	 * integer division. A start diffDay of -14 under kind 7 gives 2 weeks, while -10 gives 1 and
	 * picks the singular string. Outside compact mode every preset label gets the offset_prefix
	 * string in front.
	 */
	private String getOffsetLabel(int offsetType) {
		String result = "";
		if (offsetType == 0) {
			result = getResources().getString(compact ? R.string.range_label_compact : R.string.range_label);
		} else {
			switch (offsetType) {
			case 1:
				result = getResources().getString(R.string.offset_today);
				break;
			case 2:
				result = getResources().getString(R.string.offset_yesterday);
				break;
			case 3:
				result = getResources().getString(R.string.offset_month_to_date);
				break;
			case 4:
				result = getResources().getString(R.string.offset_quarter_to_date);
				break;
			case 5:
				result = getResources().getString(R.string.offset_year_to_date);
				break;
			case 6:
				if (-startOffset.diffDay == 1) {
					result = getResources().getString(R.string.offset_last_day);
				} else {
					result = getResources().getString(R.string.offset_last_days, -startOffset.diffDay);
				}
				break;
			case 11:
				if (endOffset.diffDay == 1) {
					result = getResources().getString(R.string.offset_next_day);
				} else {
					result = getResources().getString(R.string.offset_next_days, endOffset.diffDay);
				}
				break;
			case 7:
				if (-startOffset.diffDay / 7 == 1) {
					result = getResources().getString(R.string.offset_last_week);
				} else {
					result = getResources().getString(R.string.offset_last_weeks, -startOffset.diffDay / 7);
				}
				break;
			case 12:
				if (endOffset.diffDay / 7 == 1) {
					result = getResources().getString(R.string.offset_next_week);
				} else {
					result = getResources().getString(R.string.offset_next_weeks, endOffset.diffDay / 7);
				}
				break;
			case 8:
				if (-startOffset.diffMonth == 1) {
					result = getResources().getString(R.string.offset_last_month);
				} else {
					result = getResources().getString(R.string.offset_last_months, -startOffset.diffMonth);
				}
				break;
			case 13:
				if (endOffset.diffMonth == 1) {
					result = getResources().getString(R.string.offset_next_month);
				} else {
					result = getResources().getString(R.string.offset_next_months, endOffset.diffMonth);
				}
				break;
			case 9:
				if (-startOffset.diffMonth / 3 == 1) {
					result = getResources().getString(R.string.offset_last_quarter);
				} else {
					result = getResources().getString(R.string.offset_last_quarters, -startOffset.diffMonth / 3);
				}
				break;
			case 14:
				if (endOffset.diffMonth / 3 == 1) {
					result = getResources().getString(R.string.offset_next_quarter);
				} else {
					result = getResources().getString(R.string.offset_next_quarters, endOffset.diffMonth / 3);
				}
				break;
			case 10:
				if (-startOffset.diffMonth / 12 == 1) {
					result = getResources().getString(R.string.offset_last_year);
				} else {
					result = getResources().getString(R.string.offset_last_years, -startOffset.diffMonth / 12);
				}
				break;
			case 15:
				if (endOffset.diffMonth / 12 == 1) {
					result = getResources().getString(R.string.offset_next_year);
				} else {
					result = getResources().getString(R.string.offset_next_years, endOffset.diffMonth / 12);
				}
				break;
			}
			if (!compact) {
				result = getResources().getString(R.string.offset_prefix) + " " + result;
			}
		}
		return result;
	}

	private void updateLabels() {
		String sText;
		CharSequence lText;
		Calendar leftDate = Calendar.getInstance();
		Calendar rightDate = Calendar.getInstance();
		leftDate.setTime(startDate);
		rightDate.setTime(endDate);

		// Both dateOT values zero means a fixed range, so the end icon is hidden and the labels
		// use the plain range captions.
		if (startOffset.dateOT == 0 && endOffset.dateOT == 0) {
			endIcon.setVisibility(View.GONE);

			// The single-day caption needs all three conditions; a same-day range outside compact
			// mode still shows both ends.
			if (rangeType == 8
					&& DateRangeDialog.compareToCalendar(leftDate, rightDate) == 0 && compact) {
				sText = formatDateLabel(getContext(), leftDate, false);
				lText = getResources().getText(R.string.single_day_label);
			} else {
				sText = formatDateLabel(getContext(), leftDate, rangeType != 8) + " - "
						+ formatDateLabel(getContext(), rightDate, rangeType != 8);
				lText = getResources().getText(compact ? R.string.range_label_compact : R.string.range_label);
			}

		} else {
			endIcon.setVisibility(View.VISIBLE);
			int Class = classifyOffsets(startOffset, endOffset);
			// A preset offset on a single date-only day shows the date once, with the offset label
			// below.
			if (Class != 0 && rangeType == 8
					&& DateRangeDialog.compareToCalendar(leftDate, rightDate) == 0) {
				sText = formatDateLabel(getContext(), leftDate, false);
			} else {
				sText = formatDateLabel(getContext(), leftDate, rangeType != 8) + " - "
						+ formatDateLabel(getContext(), rightDate, rangeType != 8);
			}
			lText = getOffsetLabel(Class);
		}

		summaryText.setText(sText);
		detailText.setText(lText);
	}

	@Override
	public void restoreState(HashMap<String, Object> properties) {
		super.restoreState(properties);
		// Rebinding after the base restores its state refreshes the labels and the click listener
		// from the restored widget.
		bindData();
	}

	@Override
	protected void applyStyle() {

		// The new instances use the current default locale; they are built before super.applyStyle
		// so any relabeling there already uses them.
		dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

		super.applyStyle();
	}

	@Override
	protected void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (orientation != config.orientation) {
			if (picker != null) {
				// Only an open dialog gets a new layout listener, and only when the orientation
				// value differs from the stored one.
				picker.installLayoutListener();
			}
			orientation = config.orientation;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (picker != null) {
			// Closes the dialog so it does not stay on screen after this view leaves the window.
			picker.dismiss();
		}
	}

	@Override
	protected View createView() {
		// The root is inflated without attaching, since createView returns it for the base class
		// to place.
		rootView = LayoutInflater.from(context).inflate(R.layout.date_range_selector, this, false);
		detailText = (TextView) rootView.findViewById(R.id.detail_text);
		frameView = rootView.findViewById(R.id.frame);
		startIcon = (IconFontTextView) rootView.findViewById(R.id.start_icon);
		endIcon = (IconFontTextView) rootView.findViewById(R.id.end_icon);
		summaryText = (TextView) rootView.findViewById(R.id.summary_text);

		// Every view field must be assigned before this call, because applyTheme and updateLabels
		// write to them.
		bindData();
		orientation = getResources().getConfiguration().orientation;

		return rootView;
	}

	/**
	 * The ten fields follow the index order that parseOffset reads, so the output parses back;
	 * null gives an empty string.
	 */
	private String serialize(DateOffset offset) {
		if (offset != null) {
			return offset.dateOT + ":"
					+ offset.diffDay + ":"
					+ offset.diffMonth + ":"
					+ offset.actualDay + ":"
					+ offset.actualMonth + ":"
					+ offset.dayOfWeek + ":"
					+ offset.millis + ":"
					+ offset.hour + ":"
					+ offset.minute + ":"
					+ offset.seconds;
		}
		
		return "";
	}

	/**
	 * Ten integers describing a range end relative to now; all are zero when no offset is set,
	 * which classifyOffsets and updateLabels read as a fixed date.
	 */
	static class DateOffset {
		int dateOT;
		int diffDay;
		int diffMonth;
		int actualDay;
		int actualMonth;
		int dayOfWeek;
		int millis;
		int hour;
		int minute;
		int seconds;

		DateOffset() {
			dateOT = 0;
			diffDay = diffMonth = actualDay = actualMonth = dayOfWeek = millis = hour = minute = seconds = 0;
		}

		/**
		 * A null source leaves every field at zero, the same as the default constructor.
		 */
		DateOffset(DateOffset other) {
			if (other != null) {
				dateOT = other.dateOT;
				diffDay = other.diffDay;
				diffMonth = other.diffMonth;
				actualDay = other.actualDay;
				actualMonth = other.actualMonth;
				dayOfWeek = other.dayOfWeek;
				millis = other.millis;
				hour = other.hour;
				minute = other.minute;
				seconds = other.seconds;
			}
		}

		// Folds a combined month and day offset into a plain day count
		void normalize() {
			// Only offsets with both a day and a month part are folded; either one alone is kept
			// as is.
			if (diffDay == 0 || diffMonth == 0) {
				return;
			}
			Calendar today = Calendar.getInstance();
			Calendar calendar = Calendar.getInstance();
			// Calendar is lenient by default, so a month or day past its range rolls over into the
			// next year or month.
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + diffMonth);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + diffDay);
			// The fold uses today's date, so the same stored text gives different day counts on
			// different days.
			diffDay = CalendarUtils.daysBetween(calendar, today);
			diffMonth = 0;
		}

		void reset() {
			dateOT = 0;
			diffDay = diffMonth = actualDay = actualMonth = dayOfWeek = millis = hour = minute = seconds = 0;
		}

		/**
		 * All ten fields must match, times included; null never matches.
		 */
		boolean isSame(DateOffset other) {
			if (other == null) {
				return false;
			}
			return dateOT == other.dateOT
					&& diffDay == other.diffDay
					&& diffMonth == other.diffMonth
					&& actualDay == other.actualDay
					&& actualMonth == other.actualMonth
					&& dayOfWeek == other.dayOfWeek
					&& millis == other.millis
					&& hour == other.hour
					&& minute == other.minute
					&& seconds == other.seconds;
		}
	}
}
