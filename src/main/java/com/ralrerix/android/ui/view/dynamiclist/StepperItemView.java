/*
 * A numeric stepper: minus and plus buttons move a value by a fixed interval between a minimum and
 * a maximum. bind reads the bounds and interval from the data item, loads the controller's value,
 * and wires the buttons. Each press shifts currentValue by stepSize, clamps it to the bound,
 * refreshes the buttons' enabled states, then shows the value and commits it. The button icons are
 * state lists that switch images with the enabled state.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import com.ralrerix.android.R;

import app.prompt.AttributeDataItem;
import app.prompt.CalendarItem;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.TextInputController;

public class StepperItemView extends TextInputItemView {

  private ImageView decreaseButton;
  private ImageView increaseButton;
  private TextView titleText;
  private TextView valueText;
  private double minValue;
  private double maxValue;
  private double currentValue;
  private double stepSize;
  private StateListDrawable decreaseIcon;
  private StateListDrawable increaseIcon;
  private View inflatedView;

  public StepperItemView(Context context) {
    super(context);

    // Bounds stay at the extremes of double unless the item gives minimum or maximum text.
    minValue = -Double.MAX_VALUE;
    maxValue = Double.MAX_VALUE;
    currentValue = 0;
    // Default interval of 1, replaced in bind by the item's "Interval" property when present.
    stepSize = 1;
  }

  private void updateValueTextSize() {
    if (valueText != null) {
      int textLength = String.valueOf(valueText.getText()).length();
      // Use the smaller size only for long values
      int sizeId = textLength > 6 ? R.dimen.stepperValueTextSmall : R.dimen.stepperValueText;
      // The dimension is already in pixels, hence COMPLEX_UNIT_PX.
      valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(sizeId));
    }
  }

  private boolean canIncrease() {
    return currentValue < maxValue;
  }

  private boolean canDecrease() {
    return currentValue > minValue;
  }

  private void loadValue(CalendarItem<String> dataItem, final String controllerValue) {
    if (controllerValue == null || "".equals(controllerValue)) {
      // The product of signs is negative only when the range crosses zero, e.g. -5 to 5 starts at
      // 0; with no bounds set the defaults also cross zero.
      if ((Math.signum(minValue) * Math.signum(maxValue)) < 0) {
        // may or may not be a multiple of stepSize
        currentValue = 0;
      } else if (dataItem.getMinValueText() != null) {
        // For a range on one side of zero, an empty value starts at the minimum if one was given,
        // otherwise at the maximum.
        currentValue = minValue;
      } else {
        currentValue = maxValue;
      }
    } else {
      currentValue = dataItem.parseValue(controllerValue);
    }

    // Only sets the display; unlike a button press, loading commits nothing.
    String displayed = dataItem.formatWithPattern(currentValue, null);
    if (valueText != null) {
      valueText.setText(displayed);
      updateValueTextSize();
    }
  }

  /**
   * Each direction's drawable is built once and cached for later binds.
   */
  private StateListDrawable getStepperIcon(boolean decrease) {
    if (decrease) {
      if (decreaseIcon == null) {
        decreaseIcon = new StateListDrawable();
        Drawable normal = getContext().getResources().getDrawable(R.drawable.stepperDecrease);
        Drawable disabled = getContext().getResources().getDrawable(R.drawable.stepperDecreaseDisabled);
        decreaseIcon.addState(new int[] { android.R.attr.state_enabled }, normal);
        // The negated attribute matches the disabled state, so disabling a button swaps in the
        // disabled image.
        decreaseIcon.addState(new int[] { -android.R.attr.state_enabled }, disabled);
      }
      return decreaseIcon;

    } else {
      if (increaseIcon == null) {
        increaseIcon = new StateListDrawable();
        Drawable normal = getContext().getResources().getDrawable(R.drawable.stepperIncrease);
        Drawable disabled = getContext().getResources().getDrawable(R.drawable.stepperIncreaseDisabled);
        increaseIcon.addState(new int[] { android.R.attr.state_enabled }, normal);
        increaseIcon.addState(new int[] { -android.R.attr.state_enabled }, disabled);
      }
      return increaseIcon;
    }
  }

  private boolean isInvalidNumber (double num) {
    return num == Double.POSITIVE_INFINITY || num == Double.NEGATIVE_INFINITY || Double.isNaN(num);
  }

  private void updateDisplayedValue() {
    // The label uses the display format while the committed value uses the input format.
    String displayed = ((AttributeDataItem)getDataItem()).formatDisplay(currentValue);
    if (valueText != null) {
      valueText.setText(displayed);
    }

    AttributeDataItem attrItem = (AttributeDataItem)getDataItem();
    String commitThisValue = attrItem.formatInput(currentValue);
    commitValue(commitThisValue);
    updateValueTextSize();
  }

  private void updateButtonsEnabled() {
    if (decreaseButton == null || increaseButton == null) {
      return;
    }

    // A button is disabled once the value reaches its bound, e.g. decrease at the minimum.
    if (canDecrease()) {
      decreaseButton.setEnabled(true);
    } else {
      decreaseButton.setEnabled(false);
    }

    if (canIncrease()) {
      increaseButton.setEnabled(true);
    } else {
      increaseButton.setEnabled(false);
    }
  }

  @Override
  protected View inflateHeader() {
    if (inflatedView == null) {
      inflatedView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.stepperHeader, this, false);
    }

    return inflatedView;
  }

  @Override
  public void bind() {
    super.bind();

    titleText = (TextView) findViewById(R.id.stepperTitle);
    valueText = (TextView) findViewById(R.id.stepperValue);

    decreaseButton = (ImageView) findViewById(R.id.stepperDecrease);
    increaseButton = (ImageView) findViewById(R.id.stepperIncrease);

    decreaseButton.setImageDrawable(getStepperIcon(true));
    increaseButton.setImageDrawable(getStepperIcon(false));
    final int hsize = getResources().getDimensionPixelSize(R.dimen.stepperTouchPadding);
    // Enlarges each button's touch target by the touch-padding dimension.
    expandTouchArea(decreaseButton, hsize, false);
    expandTouchArea(increaseButton, hsize, false);

    CalendarItem dataItem = (CalendarItem) getDataItem();

    if (dataItem.getMinValueText() != null) {
      minValue = dataItem.parseValue((String) dataItem.getMinValueText());
    }
    if (dataItem.getMaxValueText() != null) {
      maxValue = dataItem.parseValue((String) dataItem.getMaxValueText());
    }

    // The value is loaded before the interval is read; loading does not use stepSize.
    loadValue(dataItem, ((TextInputController) getDataItem().getController()).getValue());

    if (getDataItem().getProperty("Interval") != null) {
      stepSize = dataItem.parseValue(getDataItem().getProperty("Interval"));
    }

    if (titleText != null) {
      titleText.setText(getDataItem().getTitle());
    }

    if ((stepSize == 0 || !isInvalidNumber(stepSize))) {
      if (decreaseButton != null) {
        decreaseButton.setEnabled(false);
      }
      if (increaseButton != null) {
        increaseButton.setEnabled(false);
      }
    }

    if (decreaseButton != null) {
      decreaseButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          currentValue -= stepSize;
          if (currentValue < minValue) {
            // to make sure value does not go beyond min
            currentValue = minValue;
          }
          // Enabled states are refreshed before the new value is shown and committed.
          updateButtonsEnabled();
          updateDisplayedValue();
        }
      });
    }

    if (increaseButton != null) {
      increaseButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          currentValue += stepSize;
          if (currentValue > maxValue) {
            // to make sure value does not go beyond max
            currentValue = maxValue;
          }
          updateButtonsEnabled();
          updateDisplayedValue();
        }
      });
    }

    // Sets each button's enabled state by comparing the loaded value with the bounds.
    updateButtonsEnabled();
  }

  @Override
  protected void bindHeaderViews() {
    // Intentionally empty
  }

  @Override
  public boolean isAvailable() {
    return false;
  }

  @Override
  protected void onValueRestored(String value) {
    loadValue((CalendarItem)getDataItem(), value);
    // Restoring updates the display and button states without committing.
    updateButtonsEnabled();
  }
}
