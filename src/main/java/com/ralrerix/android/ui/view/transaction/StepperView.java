/*
 * Hosts a stepper bar configured from the delegate's min, max, step, font size and a starting
 * value parsed from the delegate's label. updateBounds sets the bar width to two scaled button
 * drawables plus a scaled input field, and takes the height from the delegate's bounds. scale
 * holds the last applied scale. onMeasure and onScaleChanged rescale the bar by the ratio of the
 * new scale to the old one. bindStepper sets stepperDelegate, so initViews must run before
 * measuring.
 */
package com.ralrerix.android.ui.view.transaction;

import com.ralrerix.android.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StepperView extends BaseTransactionView {

	private RangeDelegate stepperDelegate;

	private StepperViewBar stepper;

	private Rect bounds;
	private float scale = 1;

	public StepperView(Context context, CellDelegate delegate) {
		super(context, delegate);
	}

	/**
	 * Keeps only digits, '.', ',' and '-' and parses the rest with a default-locale DecimalFormat.
	 * Under a US locale "$1,250.50" becomes 1250.5. Text that cannot be parsed returns def.
	 */
	private double parseNumber(String str, double def) {
		str = str.replaceAll("[^0-9.,-]+", "");
		NumberFormat format = new DecimalFormat();
		try {
			return format.parse(str).doubleValue();
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Returns early when the scale is unchanged and bounds exist. Example: 48px buttons and a 96px
	 * input at scale 1 give a width of 192.
	 */
	private void updateBounds(float newScale) {
		if (bounds != null && newScale == scale) {
			return;
		}
		// get delegate's bounds data
		Rect rect = getDelegate().getBounds();
		if (!getDelegate().isLayoutFixed()) {
			bounds = rect;
		}

		this.scale = newScale;
		Resources res = getResources();
		int btnWidth = Math.round(res
				.getDrawable(R.drawable.stepper_button)
				.getIntrinsicWidth() * scale);

		int inputSize = res.getDimensionPixelOffset(R.dimen.stepper_input_width);
		inputSize = Math.round(inputSize * scale);

		int width = 2 * btnWidth + inputSize;
		int height = rect.height();

		bounds = new Rect(0, 0, width, height);

	}
	

	private void bindStepper() {

		stepperDelegate = (RangeDelegate) getDelegate();
		double min = stepperDelegate.getMinValue();
		double max = stepperDelegate.getMaxValue();
		double step = stepperDelegate.getStep();
		// A label that cannot be parsed starts the stepper at min.
		double value = parseNumber(getDelegate().getLabel(), min);

		float fontSize = stepperDelegate.getFontSize();
		stepper.setup(min, max, step, value, fontSize, stepperDelegate);

	}

	@Override
	public void initViews() {
		if (stepper == null) {
			stepper = StepperViewBar.createBar(this.getContext());

			addView(stepper);
		}

		bindStepper();
		stepper.refresh();
	}

	@Override
	public void onScaleChanged(float oldScale, float newScale) {
		// A zero oldScale would make the ratio divide by zero, so the bar is left unscaled.
		if (oldScale != 0) {
			stepper.scale(newScale / oldScale, stepperDelegate.getFontSize());
			updateBounds(newScale);
		}

		if (indicator != null) {
			indicator.setScaleRatio(newScale);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int b, int r) {
		// The delegate places the bar inside the cell from the bar's measured size.
		Rect cellBounds = getDelegate().getCellRect(
				stepper.getMeasuredWidth(), stepper.getMeasuredHeight());

		stepper.layout(cellBounds.left, cellBounds.top, cellBounds.right,
				cellBounds.bottom);

		if (indicator != null) {
			indicator.layout(0, 0, indicator.getMeasuredWidth(),
					indicator.getMeasuredHeight());
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect cellBounds = getDelegate().getBounds();
		setMeasuredDimension(cellBounds.width(), cellBounds.height());

		// sc holds the scale before updateBounds. If the delegate's scale is unchanged, the ratio
		// is 1 and the bar keeps its size.
		float sc = scale;
		updateBounds(getDelegate().getScaleRatio());
		stepper.scale(scale / sc, stepperDelegate.getFontSize());

		final int controlWidthSpec = MeasureSpec.makeMeasureSpec(
				bounds.width(), MeasureSpec.EXACTLY);
		// AT_MOST lets the bar be shorter than the cell height.
		final int controlHeightSpec = MeasureSpec.makeMeasureSpec(
				bounds.height(), MeasureSpec.AT_MOST);

		stepper.measure(controlWidthSpec, controlHeightSpec);

		if (indicator != null) {
			final int indWidthSpec = MeasureSpec.makeMeasureSpec(
					cellBounds.width(), MeasureSpec.EXACTLY);
			final int indHeightSpec = MeasureSpec.makeMeasureSpec(
					cellBounds.height(), MeasureSpec.EXACTLY);
			indicator.measure(indWidthSpec, indHeightSpec);
		}
	}

}
