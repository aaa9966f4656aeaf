package com.ralrerix.android.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import animation.AnimatorUtils;

import com.ralrerix.android.MstrApplication;

import java.text.DateFormatSymbols;

import mirko.android.datetimepicker.time.RadialPickerLayout;

import com.ralrerix.android.R;

/**
 * The widget responsible for the core UI of the time picker, except for buttons
 * The widget may optionally set how it's displayed, from a portrait and
 * landscape standpoint. By default, it will determine these based on the
 * orientation. These are controlled by setting a display mode for vertical and
 * horizontal orientations.
 */
public class CalendarTimePickerView extends RelativeLayout implements RadialPickerLayout.OnValueSelectedListener {
	
	/**
	 * Receives the hour as 0 to 23 and the minute as set by the picker.
	 */
	public interface OnTimeChangeListener{
		public abstract void onTimeChanged(CalendarTimePickerView timePickerView, int hour, int minute);
	}
	
	// These settings are designed to give good defaults out of the box.
	private int horizontalDisplayMode = 1; // Centered time
	private int verticalDisplayMode = 2; // Horizontal layout

	private int selectedColor;
	private int unselectedColor;
	
	// this property control the appearance change when rotate the device.
	private boolean appearanceChangeOnRotate = true;

	private OnTimeChangeListener onTimeChangeListener;

	// Hour and Minute and AM/PM displays
	private TextView hourView;
	private TextView minuteView;
	private TextView amPmView;

	private RadialPickerLayout pickerLayout;

	// Strings for "AM" and "PM".
	private String amLabel;
	private String pmLabel;

	private int hour;
	private int minute;
	private int amPm;
	
	private int verticalMargin;

	private RelativeLayout pickerContainer;
	private LinearLayout amPmContainer;
	boolean is24Hour = false;

	public CalendarTimePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hour = 12;
		minute = 0;
		amPm = 0;
		init();
	}
	
	private void applyLayoutForOrientation(int orientation) {
		MstrApplication.getInstance().isLargeScreen();
        // Landscape (2) follows verticalDisplayMode and portrait (1) follows
        // horizontalDisplayMode. A mode other than 2 falls back to centered, and any other
        // orientation value leaves the layout unchanged.
        if (orientation == 2) {
            if (verticalDisplayMode == 2) {
                layoutHorizontal();
            } else {
                layoutCentered();
            }
        }
        if (orientation == 1) {
            if (horizontalDisplayMode == 2) {
                layoutHorizontal();
            } else {
                layoutCentered();
            }
        }
    }
	
	private static void selectTab(CalendarTimePickerView newTP, int index, boolean animateCircle, boolean delayLabelAnimate){
		newTP.highlightPicker(index, animateCircle, delayLabelAnimate);
	}

	/**
	 * Index 0 selects the hour and 1 the minute. Any other index colours both labels as unselected
	 * and pulses the minute label.
	 */
	private void highlightPicker(int index, boolean animateCircle, boolean delayLabelAnimate) {
        pickerLayout.setCurrentItemShowing(index, animateCircle);
        TextView picker = index == 0 ? hourView : minuteView;
        int hourColor = index == 0 ? selectedColor : unselectedColor;
        int minuteColor = index == 1 ? selectedColor : unselectedColor;
        hourView.setTextColor(hourColor);
        minuteView.setTextColor(minuteColor);

        // The label pulses between 0.85 and 1.1 scale. Tap selection delays the pulse by 300 ms,
        // while the first highlight in init starts it at once.
        ObjectAnimator pulseAnimator = AnimatorUtils.getPulseAnimator(picker, .85f, 1.1f);
        if (delayLabelAnimate) {
        	pulseAnimator.setStartDelay(300);
        }
        pulseAnimator.start();
    }
	

	private void layoutHorizontal() {
		// Layout the overall view as horizontal
		// Set the AM PM area
		LayoutParams amPmParams = (LayoutParams) amPmContainer.getLayoutParams();
		// Zeroing the rules array removes the rules set by layoutCentered. Both layouts can run in
		// turn on rotation, and leftover rules would conflict.
		amPmParams.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;
		amPmParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		amPmContainer.setLayoutParams(amPmParams);
		
		// Set the picker container to be inline with the AM PM - align left of
		// ampm and align right of picker layout
		LayoutParams pickerParams = (LayoutParams) pickerContainer.getLayoutParams();
		pickerParams.width = LayoutParams.WRAP_CONTENT;
		pickerParams.height = LayoutParams.WRAP_CONTENT;
		int[] pickerRules = pickerParams.getRules();
		pickerRules[RelativeLayout.ALIGN_PARENT_TOP] = 0;
		pickerRules[RelativeLayout.CENTER_HORIZONTAL] = 0;
		pickerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		pickerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		pickerContainer.setLayoutParams(pickerParams);
		
		// Align the picker to the right of the container and center it,
		// independent of American / Arabic numbers
		LayoutParams radialParams = (LayoutParams) pickerLayout.getLayoutParams();
		radialParams.topMargin = 0;
		int[] pickerViewRules = radialParams.getRules();
		// Clearing BELOW detaches the picker from the header, where layoutCentered had placed it.
		pickerViewRules[RelativeLayout.BELOW] = 0;
		pickerViewRules[RelativeLayout.CENTER_HORIZONTAL] = 0;
		radialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		radialParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		pickerLayout.setLayoutParams(radialParams);
        
        // Set the overall gravity - vertically centered.
		setGravity(Gravity.CENTER_VERTICAL);
	}
    
	private void layoutCentered() {
		// Center the AM PM header
		LayoutParams amPmParams = (LayoutParams) amPmContainer.getLayoutParams();
		// Removes the rules left by layoutHorizontal before adding the centered ones.
		amPmParams.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
		amPmParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		amPmContainer.setLayoutParams(amPmParams);
		
		// Expand the picker to span the entire width
		LayoutParams pickerParams = (LayoutParams) pickerContainer.getLayoutParams();
		pickerParams.width = LayoutParams.MATCH_PARENT;
		pickerParams.height = LayoutParams.WRAP_CONTENT;
		int[] pickerRules = pickerParams.getRules();
		pickerRules[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
		pickerRules[RelativeLayout.CENTER_VERTICAL] = 0;
		pickerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pickerContainer.setLayoutParams(pickerParams);

		// Set the radial picker to be centered horizontally and just below the
		// header
		LayoutParams radialParams = (LayoutParams) pickerLayout.getLayoutParams();
		radialParams.topMargin = verticalMargin;
		int[] pickerViewRules = radialParams.getRules();
		pickerViewRules[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
		pickerViewRules[RelativeLayout.CENTER_VERTICAL] = 0;
		// Places the radial picker below the header container, offset by verticalMargin.
		radialParams.addRule(RelativeLayout.BELOW, R.id.pickerContainerId);
		radialParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pickerLayout.setLayoutParams(radialParams);
		
        // Set the overall gravity - Horizontally Centered.
		setGravity(Gravity.CENTER_HORIZONTAL);
	}
    
    /**
     * Shows the AM or PM label for the given value (0 for AM, 1 for PM).
     */
    private void updateAmPmText(int amOrPm) {
        if (amOrPm == 0) {
            amPmView.setText(amLabel);
        } else if (amOrPm == 1) {
            amPmView.setText(pmLabel);
        }
    }
    
    private void updateHourText(int hour) {
    	// Hours are stored from 0 to 11 and 0 displays as 12. For example, 0 shows "12" and 7
    	// shows "07".
    	hour = (hour == 0) ? 12 : hour;
        String hourString = String.format("%02d", hour);
        hourView.setText(hourString);
    }
 
    private void updateMinuteText(int minute) {
    	String minutesString = String.format("%02d", minute);
        minuteView.setText(minutesString);
    }

	public void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		// Attaches the inflated layout to this view, so the findViewById calls below find its
		// children.
		inflater.inflate(R.layout.timePickerLayout, this, true);
		
		Resources resources = getResources();
		verticalMargin = resources.getDimensionPixelOffset(R.dimen.verticalMarginDimen);
		pickerContainer = (RelativeLayout) findViewById(R.id.pickerContainerId);
		amPmContainer = (LinearLayout) findViewById(R.id.amPmContainerId);
		hourView = (TextView) findViewById(R.id.hourViewId);
		hourView.setIncludeFontPadding(false);
		hourView.setGravity(Gravity.BOTTOM);
		minuteView = (TextView) findViewById(R.id.minuteViewId);
		amPmView = (TextView) findViewById(R.id.amPmViewId);
		pickerLayout = (RadialPickerLayout) findViewById(R.id.pickerLayoutId);
		
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.setLayoutParams(viewParams);

		// When init runs from the constructor, this flag still has its default value of true.
		if (appearanceChangeOnRotate) {
			applyLayoutForOrientation(getContext().getResources().getConfiguration().orientation);
		} else {
			layoutCentered();
		}

        // AM and PM labels come from the default locale: index 0 is AM and index 1 is PM.
        String[] amPmTexts = new DateFormatSymbols().getAmPmStrings();
        amLabel = amPmTexts[0];
        pmLabel = amPmTexts[1];

        selectedColor = getContext().getResources().getColor(R.color.selectedColorRes);
        unselectedColor = getContext().getResources().getColor(R.color.unselectedColorRes);

        hourView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTab(CalendarTimePickerView.this, 0, true, true);
            }
            
        });

        minuteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTab(CalendarTimePickerView.this, 1, true, true);
            }
            
        });
        
        pickerLayout.setOnValueSelectedListener(this);
        // From the constructor, the picker starts at hour 12, minute 0, in 12-hour mode.
        pickerLayout.initialize(getContext(),
        		hour,
        		minute, 
        		is24Hour);
		
		highlightPicker(0, false, false);
		pickerLayout.invalidate();

        // The AM/PM label is taken from the picker, not from the amPm field.
        updateAmPmText(pickerLayout.getIsCurrentlyAmOrPm());
	}
	
    /**
     * Set the display mode (1 or 2) for each orientation to determine how to
     * display the picker. By default, the CalendarTimePicker determines this
     * based on the orientation
     * 
     * @param horizontalMode
     *            how to display the time when in horizontal mode
     * @param verticalMode
     *            how to display the time when in vertical mode
     */
    public void setDisplayModes(int horizontalMode, int verticalMode) {
        if (horizontalMode != 1 && horizontalMode != 2 &&
                verticalMode != 2 && verticalMode != 1) {
        	throw new IllegalArgumentException("Only SHOW_AS_VERTICAL and SHOW_AS_HORIZONTAL Are Valid Input");
        }

        this.horizontalDisplayMode = horizontalMode;
        this.verticalDisplayMode = verticalMode;

        applyLayoutForOrientation(getResources().getConfiguration().orientation);
    }
	
	/**
	 * Set the current time for the picker layout and update the texts, etc accordingly.
	 * 
	 * @param hour the hour to set
	 * @param minute the minute to set
	 */
	public void setTime(int hour, int minute){
		// Splits a 0 to 23 hour into 0 to 11 plus AM/PM. For example, 15 becomes hour 3 PM and 12
		// becomes hour 0 PM, shown as "12".
		this.hour =  hour % 12;
		this.minute = minute;
		this.amPm = (hour < 12) ? 0 : 1;
		
		updateHourText(this.hour);
		updateMinuteText(this.minute);
		updateAmPmText(this.amPm);
		
		// The picker receives the original 24-hour value, not the reduced one.
		pickerLayout.setTime(hour, minute);
		pickerLayout.setAmOrPm(this.amPm);
	}
	
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	
    	if (appearanceChangeOnRotate) {
    		// Handle the new configuration. Rebuild the picker display
    		applyLayoutForOrientation(newConfig.orientation);
    	}
    }

	@Override
	public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {

		if (pickerIndex == 0) {
			// A picker hour of 12 is stored as 0. For example, 12 becomes 0 and 7 stays 7.
			hour = (newValue == 12) ? 0 : newValue % 12;
			updateHourText(hour);
		} else if (pickerIndex == 1) {
			minute = newValue;
			updateMinuteText(newValue);
		} else if (pickerIndex == 2) {
			amPm = newValue;
			updateAmPmText(amPm);
		}

		if (onTimeChangeListener != null) {
			// Converts back to 24 hours: hour 0 in PM reports 12, hour 3 in PM reports 15, and 12
			// in AM reports 0. Only picker selections notify the listener; setTime does not.
			onTimeChangeListener.onTimeChanged(this, amPm == 0 ? hour : hour + 12, minute);
		}
	}
	

	/**
	 * Set the flag whether the appearance changes when rotating the device.
	 * The default value is true;
	 * 
	 * @param enable true if enable the appearance change.
	 */
	public void setEnableAppearanceChangeWhenRotate(boolean enable){
		appearanceChangeOnRotate = enable;
	}
	
	/**
	 * Set the listener that will be invoked when the time is changed within the picker view.
	 * 
	 * @param listener the listener to notify, or null for none
	 */
	public void setOnTimeChangeListener(OnTimeChangeListener listener){
		onTimeChangeListener = listener;
	}
}
