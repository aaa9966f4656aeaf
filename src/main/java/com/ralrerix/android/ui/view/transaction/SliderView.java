/*
 * Shows a label and a DoubleSeekBar side by side in one cell, moves the slider to the delegate's
 * raw value, and writes the chosen value back when a drag ends. In continuous mode the slider uses
 * the delegate's min, max and step. Otherwise slider positions are indices into the tick labels.
 * initViews builds the children on its first call only, but every call resyncs the position and
 * label and installs a new listener. onMeasure must run before onLayout: it measures the slider,
 * sets verticalOffset, then calls layoutBounds to split the width into labelBounds and
 * sliderBounds, which onLayout reads. onScaleChanged stores fixedWidth and fixedHeight, and these
 * replace the measure-spec sizes.
 */
package com.ralrerix.android.ui.view.transaction;

import app.data.StyleUtils;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class SliderView extends BaseTransactionView {

	private DoubleSeekBar slider;
	private TextView label;
	private Rect labelBounds, sliderBounds;
	private int verticalOffset;
	private Rect lastBounds;
	private boolean isRange, fullSize;
	/**
	 * In discrete mode these are 0, choices.size() - 1 and 1, so a slider position is an index
	 * into choices.
	 */
	private double minValue, maxValue, stepSize;
	private ArrayList<String> choices;
	/**
	 * Set only while the user drags, so it stays null until the first drag. onStopTrackingTouch
	 * writes nothing back before then.
	 */
	private String currentValue;

	/**
	 * Zero means onMeasure takes its width from the measure spec.
	 */
	private int fixedWidth = 0;

	private int fixedHeight = 0;

	public SliderView(Context context, CellDelegate delegate) {
		super(context, delegate);
	}

	/**
	 * i is the full measured width. The row height is the taller of the slider, measured earlier
	 * in onMeasure, and the label, measured here unconstrained.
	 */
	private void layoutBounds(int i) {

		final int childWidthSpec = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);

		label.measure(childWidthSpec, childHeightSpec);

		final Rect newBounds = new Rect(0, 0,
				i,
				Math.max(slider.getMeasuredHeight(), label.getMeasuredHeight()));

		// Same width and height as the previous pass, so labelBounds and sliderBounds are kept.
		if (newBounds.equals(lastBounds))
			return;

		lastBounds = newBounds;
		// the delegate's value is the label's share of the width, in percent
		int newWidth = (int)(((SliderDelegate)getDelegate()).getValue()
				/ 100d * newBounds.width());

		// The 7px insets match setPadding. Example: width 400 and a delegate value of 25 give
		// newWidth 100, so the label spans x 7..100 and the slider x 100..393, both shifted down
		// by verticalOffset.
		labelBounds = new Rect(7, verticalOffset + newBounds.top,
				newWidth, verticalOffset + newBounds.bottom);

		sliderBounds = new Rect(newWidth, verticalOffset + newBounds.top,
				newBounds.right - 7, verticalOffset + newBounds.bottom);
	}

	/**
	 * A null or non-numeric string makes the slider start at minValue.
	 */
	private double parseValue(String str) {
		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			return minValue;
		}
	}

	/**
	 * Reads n as a US-style number and reformats it for the app locale, so "1234.5" shows as
	 * "1.234,5" under a German locale. Null or empty input is returned as is, and so is text that
	 * does not begin with a number.
	 */
	private String formatNumber(String n) {
		if (n == null || n.length() == 0)
			return n;

		try {
			Number num = NumberFormat.getInstance(Locale.US).parse(n);
			n = NumberFormat.getInstance(StyleUtils.getAppLocale())
					.format(num);
			return n;
		} catch (ParseException e) {
			return n;
		}

	}

	@Override
	public void initViews() {
		// Only the first call creates and adds the children. Later calls only rebind the value and
		// the listener.
		boolean shouldAddViews = slider == null;

		if (shouldAddViews) {
			slider = new DoubleSeekBar(getContext());

			label = new TextView(this.getContext());

			fullSize = ((SliderDelegate)getDelegate()).isInteger();

			isRange = ((SliderDelegate)getDelegate()).isContinuous();

			if (isRange) {

				maxValue = ((SliderDelegate)getDelegate()).getMaxValue();
				minValue = ((SliderDelegate)getDelegate()).getMinValue();
				stepSize = ((SliderDelegate)getDelegate()).getStep();
				slider.setMaximumValue(maxValue);
				slider.setMinimumValue(minValue);
			} else {
				choices = ((SliderDelegate)getDelegate()).getTickLabels();
				maxValue = choices.size() - 1d;
				minValue = 0;
				stepSize = 1;
				slider.setMaximumValue(maxValue);
				slider.setMinimumValue(minValue);

			}
			// 0 aligns left, 1 centres, and any other value aligns right.
			int alignment = getDelegate().getHorizontalAlignment();
			switch (alignment) {
			case 0:
				label.setGravity((Gravity.LEFT | Gravity.CENTER_VERTICAL));
				break;
			case 1:
				label.setGravity(Gravity.CENTER);
				break;
			default:
				label.setGravity((Gravity.RIGHT | Gravity.CENTER_VERTICAL));
			}
			label.setLines(1);
		}
		String cellValue = getDelegate().getRawValue();

		// The slider goes to the index of the tick label equal to the raw value. If none matches,
		// the last pass sets position 0. With no tick labels the slider keeps its current
		// position.
		if (!isRange) {
			final int len = choices.size();
			for (int i = 0; i < len; i++) {
				if (cellValue.equals(choices.get(i))) {
					slider.setDoubleValue(i);
					break;
				}
				if (i == len - 1) {
					slider.setDoubleValue(0);
				}
			}
		} else {
			slider.setDoubleValue(parseValue(cellValue));
		}

		// The label shows the delegate's label text until the first drag replaces it with the
		// slider value.
		label.setText(getDelegate().getLabel());

		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Stops ancestors from taking over the touch while the thumb is dragged.
					requestDisallowInterceptTouchEvent(true);

					double val = ((DoubleSeekBar)seekBar).getDoubleValue();
					if (isRange) {
						// Snaps to the nearest multiple of stepSize counted from zero. BigDecimal
						// keeps the text free of binary float noise: val 0.74 with step 0.25 gives
						// 3 steps and "0.75".
						int steps = (int)Math.round(val / stepSize);
						BigDecimal bd = BigDecimal.valueOf(stepSize).multiply(
								BigDecimal.valueOf(steps));
						currentValue = bd.toString();
					} else {
						// The position is cut down to an int index, so 1.9 selects choices[1].
						currentValue = choices.get((int)val);
					}

					//set text to label
					label.setText(formatNumber(currentValue));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// assign value to shared model
				if (currentValue != null) {
					// Sends the locale-formatted text as the display value and the unformatted
					// currentValue as the raw value.
					getDelegate().setSelectedValue(formatNumber(currentValue),
							currentValue);
				}
			}
		});

		// view don't have to re-add
		if (!shouldAddViews) {
			return;
		}

		// spacing for left-most and right-most
		setPadding(7, 0, 7, 0);

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(label, llp);
		label.setId(1);

		RelativeLayout.LayoutParams srp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// When isInteger() is false the slider gets the same 64dp height that onMeasure gives the
		// whole view.
		if(!((SliderDelegate)getDelegate()).isInteger()){
			srp.height = 	StyleUtils.dpToPixelsRounded(64, getContext());
			srp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		srp.addRule(RelativeLayout.RIGHT_OF, label.getId());
		srp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(slider, srp);
	}

	/**
	 * Works only when isInteger() is true. A zero oldScale is skipped so the ratio cannot divide
	 * by zero. Example: scale 1 to 1.5 on a 200px-wide view multiplies the label text size by 1.5
	 * and fixes the width at 300.
	 */
	@Override
	public void onScaleChanged(float oldScale, float newScale) {
		if (!((SliderDelegate)getDelegate()).isInteger()) {
			return;
		}else if(oldScale == 0){
			return;
		}
		float ratio = newScale / oldScale;
		float size = label.getTextSize();
		size = size * ratio;
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				size);
		if (indicator != null) {
			float r = indicator.getScaleRatio();
			indicator.setScaleRatio(r * ratio);
		}
		fixedWidth = Math.round(getWidth() * ratio);
		fixedHeight = Math.round(getHeight() * ratio);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Labels go into labelBounds. The slider and any other child, such as the
				// indicator, go into sliderBounds.
				if (child instanceof TextView) {
					child.layout(labelBounds.left, labelBounds.top,
							labelBounds.right, labelBounds.bottom);
				} else if (child instanceof DoubleSeekBar) {
					child.layout(sliderBounds.left, sliderBounds.top,
							sliderBounds.right, sliderBounds.bottom);
				} else {
					child.layout(sliderBounds.left, sliderBounds.top,
							sliderBounds.right, sliderBounds.bottom);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = fixedWidth == 0 ? MeasureSpec.getSize(widthMeasureSpec)
				: fixedWidth;
		int height = fixedHeight == 0 ? MeasureSpec.getSize(heightMeasureSpec)
				: fixedHeight;

		SliderDelegate delegate = (SliderDelegate)getDelegate();

		// scale
		if (delegate.getFontSize() > 0
				&& delegate.getFontSize() != label.getTextSize()) {
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					delegate.getFontSize());
		}
		if (indicator != null
				&& indicator.getScaleRatio() != delegate
						.getScaleRatio()) {
			indicator.setScaleRatio(delegate
					.getScaleRatio());
		}

		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);

		slider.measure(childWidthSpec, childHeightSpec);

		// With isInteger() false the height is 64dp and the slider is centred: a height of 168px
		// and a slider 48px tall give verticalOffset 60. This must come before layoutBounds, which
		// reads verticalOffset.
		if (((SliderDelegate)getDelegate()).isInteger()) {
			setMeasuredDimension(width, slider.getMeasuredHeight());
		} else {
			int h = StyleUtils.dpToPixelsRounded(64, getContext());
			setMeasuredDimension(width, h);
			verticalOffset = (h - slider.getMeasuredHeight()) / 2;
		}
		layoutBounds(width);

		final int labelWidthSpec = MeasureSpec.makeMeasureSpec(
				labelBounds.width(), MeasureSpec.EXACTLY);
		final int labelHeightSpec = MeasureSpec.makeMeasureSpec(
				labelBounds.height(), MeasureSpec.EXACTLY);

		label.measure(labelWidthSpec, labelHeightSpec);

		if (indicator != null) {
			final int indWidthSpec = MeasureSpec.makeMeasureSpec(sliderBounds.width(),
					MeasureSpec.EXACTLY);
			final int indHeightSpec = MeasureSpec.makeMeasureSpec(sliderBounds.height(),
					MeasureSpec.EXACTLY);
			indicator.measure(indWidthSpec, indHeightSpec);
		}

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// For a fixed layout, the view grows to fit its largest child.
			if (getDelegate().isLayoutFixed()) {
				setMeasuredDimension(
						Math.max(this.getMeasuredWidth(),
								child.getMeasuredWidth()),
						Math.max(this.getMeasuredHeight(),
								child.getMeasuredHeight()));
			}
		}
	}
}
