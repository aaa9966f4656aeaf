/*
 * Maps a two-state control onto the delegate's first two tick labels: index 0 is off and index 1
 * is on. A CheckBox is used when the delegate allows multiple selection, otherwise a Switch. On
 * its first call initViews reads the tick labels and creates the control. Every call then sets the
 * checked state from the delegate's label and installs a listener that writes the matching value
 * back. Measuring leaves the children unconstrained, and each visible child is placed in the cell
 * rect that the delegate computes from the control's size.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;

public class ToggleView extends BaseTransactionView {

	private View control;
	private String onValue;
	private String offValue;
	private boolean useCheckBox;

	public ToggleView(Context context, CellDelegate delegate) {
		super(context, delegate);
	}

	@Override
	public void initViews() {
		boolean shouldAddViews = control == null;

		if (shouldAddViews) {
			ArrayList<String> choices = ((ChoiceDelegate)getDelegate()).getTickLabels();
			// Needs at least two tick labels; any beyond the second are ignored.
			offValue = choices.get(0);
			onValue = choices.get(1);
			useCheckBox = ((ChoiceDelegate)getDelegate()).isMultiSelect();
		}

		if (useCheckBox) {
			CheckBox cb;
			if (shouldAddViews) {
				cb = new CheckBox(this.getContext());
			} else {
				cb = (CheckBox) control;
				// Removing the old listener first keeps setChecked below, which only syncs from
				// the model, from writing a value back.
				cb.setOnCheckedChangeListener(null);
			}
			// Checked only when the label equals onValue exactly. Any other text, offValue
			// included, leaves it unchecked.
			if (getDelegate().getLabel().equals(onValue))
				cb.setChecked(true);
			else
				cb.setChecked(false);

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The same string is sent as the display value and the raw value.
					String value = isChecked ? onValue : offValue;
					getDelegate().setSelectedValue(value, value);
				}
			});
			control = cb;
		} else {
			Switch sb = new Switch(this.getContext());
			if (shouldAddViews) {
				sb = new Switch(this.getContext());
			} else {
				// The Switch from the first call is reused and its old listener removed before
				// resyncing.
				sb = (Switch) control;
				sb.setOnCheckedChangeListener(null);
			}
			if (getDelegate().getLabel().equals(onValue))
				sb.setChecked(true);
			else
				sb.setChecked(false);
			
			sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					String value = isChecked ? onValue : offValue;
					getDelegate().setSelectedValue(value, value);
				}
			});
			control = sb;
		}
		if (shouldAddViews) {
			addView(control);
		}

	}

	/**
	 * Scales the control's current size and text size by newScale / oldScale, so going from 1 to 2
	 * turns a 100x40 control into 200x80. The indicator is resized the same way and then given the
	 * absolute newScale.
	 */
	@Override
	public void onScaleChanged(float oldScale, float newScale) {
		if (oldScale == 0)
			return;
		float ratio = newScale / oldScale;
		ViewGroup.LayoutParams lp = control.getLayoutParams();
		lp.width = Math.round(control.getWidth() * ratio);
		lp.height = Math.round(control.getHeight() * ratio);
		updateViewLayout(control, lp);
		if (control instanceof CheckBox) {
			CheckBox cb = (CheckBox) control;
			cb.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					cb.getTextSize() * ratio);
		} else if (control instanceof Switch) {
			Switch sb = (Switch) control;
			sb.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					sb.getTextSize() * ratio);
		}
		if (indicator != null) {

			ViewGroup.LayoutParams indLp = indicator.getLayoutParams();
			indLp.width = Math.round(indicator.getWidth() * ratio);
			indLp.height = Math.round(indicator.getHeight() * ratio);
			updateViewLayout(indicator, indLp);

			indicator.setScaleRatio(newScale);
		}
	}

	public String getOffValue() {
		return offValue;
	}

	public String getOnValue() {
		return onValue;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int b, int r) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Every visible child, the indicator included, gets the rect computed from the
				// control's measured size.
				Rect parentCell = getDelegate().getCellRect(
						control.getMeasuredWidth(),
						control.getMeasuredHeight());
				child.layout(parentCell.left, parentCell.top,
						parentCell.right, parentCell.bottom);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view takes the spec sizes. For a fixed layout it grows to fit its largest child.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);

		final int childWidthSpec = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			if (getDelegate().isLayoutFixed()) {
				setMeasuredDimension(
						Math.max(this.getMeasuredWidth(),
								child.getMeasuredWidth()),
						Math.max(this.getMeasuredHeight(),
								child.getMeasuredHeight()));
			}
		}
	}

	/**
	 * initViews reads the tick labels only on its first call, so a value set here after that call
	 * is what the listener writes on the next toggle.
	 */
	public void setOffValue(String offValue) {
		this.offValue = offValue;
	}

	public void setOnValue(String onValue) {
		this.onValue = onValue;
	}

}
