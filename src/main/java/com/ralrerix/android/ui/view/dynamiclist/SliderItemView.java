/*
 * Drives a numeric prompt with a single-thumb seek bar, mapping the prompt's minimum, maximum and
 * interval onto at most 1000 integer steps. bind reads the format, bounds and interval from the
 * data item, computes the step count and step size, and shows the controller's current value.
 * valueAtStep and stepForValue convert between seek-bar progress and values. Dragging only updates
 * the label, and releasing the thumb commits the value through commitValue.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import app.report.TextPrompt;
import com.ralrerix.android.R;

import app.prompt.AttributeDataItem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class SliderItemView extends TextInputItemView {
  private double minValue;
  private double maxValue;
  private double currentValue;
  private int steps;
  private TextView valueText;
  private SeekBar seekBar;
  private NumberFormat numberFormat;
  private String formatPattern;
  private double stepSize;
  private View inflatedView;

  public SliderItemView(Context context) {
    super(context);

    // Bounds stay at the extremes of double when the prompt gives no minimum or maximum text.
    minValue = -Double.MAX_VALUE;
    maxValue = Double.MAX_VALUE;
    stepSize = 0;

    numberFormat = null;
    formatPattern = null;

    // Caps the seek bar at 1000 positions; bind recomputes this from the range.
    steps = 1000;
  }

  private double clampToRange(double value) {
    double result = value;
    if (result < minValue) {
      result = minValue;
    } else if (result > maxValue) {
      result = maxValue;
    }

    return result;
  }

  private double valueAtStep(int step) {
    // The last step returns the maximum exactly, even when the range is not a whole number of
    // steps.
    if (step == steps) {
      return maxValue;
    }
    double x = (double)step * stepSize;
    // When step times stepSize overflows to infinity, the offset is added in chunks of at most
    // floor(Double.MAX_VALUE / stepSize) steps so that each partial product stays finite.
    if (isInvalidNumber(x)) {
      // add the steps in chunks so the product does not overflow
      double val = minValue;
      int stepSize1 = (int)(Double.MAX_VALUE / stepSize);
      for (; step > 0; step -= stepSize1) {
        stepSize1 = step > stepSize1 ? stepSize1 : step;
        val += stepSize1 * stepSize;
      }
      return val;
    }

    return x + minValue;
  }

  private int stepForValue(double value) {
    double result = value / stepSize;
    // Dividing each term by stepSize before subtracting avoids computing value minus minValue,
    // which can overflow when the range spans most of the double range.
    result -= minValue / stepSize;
    // Rounds up to the next step: with min 0 and step 5, a value of 12 gives 2.4 and then step 3.
    return (int)Math.ceil(result);
  }

  private boolean isBlank(String value) {
    return value == null || value.isEmpty();
  }

  private boolean isInvalidNumber (double num) {
    return num == Double.POSITIVE_INFINITY || num == Double.NEGATIVE_INFINITY || Double.isNaN(num);
  }

  private void updateValue(final TextPrompt dataItem, final String controllerValue) {
    currentValue = dataItem.parseValue(controllerValue);
    // The value is clamped before it positions the thumb, so out-of-range text maps to an end of
    // the bar.
    currentValue = clampToRange(currentValue);

    seekBar.setProgress(stepForValue(currentValue));
    valueText.setText(dataItem.formatWithPattern(currentValue, formatPattern));
  }

  @Override
  protected View inflateHeader() {
    if (inflatedView == null) {
      inflatedView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.sliderHeader, this, false);
    }

    return inflatedView;
  }

  @Override
  public void bind() {
    super.bind();

    final TextPrompt dataItem = (TextPrompt)getDataItem();
    formatPattern = dataItem.getProperty("Format");
    // A blank pattern or "General" means no pattern, and formatting falls back to the item's
    // default.
    if (!isBlank(formatPattern) && !formatPattern.equals("General")) {

        if (formatPattern.contains("$")) {
          // strip quotes from currency formats
          formatPattern = formatPattern.replace("\"", "");
       }

    } else {
      formatPattern = null;
    }

    if (!isBlank(dataItem.getMinValueText())) {
      minValue = dataItem.parseValue(dataItem.getMinValueText());
    }
    if (!isBlank(dataItem.getMaxValueText())) {
      maxValue = dataItem.parseValue(dataItem.getMaxValueText());
    }
    if (!isBlank(dataItem.getProperty("Interval"))) {
      stepSize = dataItem.parseValue(dataItem.getProperty("Interval"));
    }

    // Example: min 0, max 10, interval 2 gives 5 steps of 2; min 0, max 50, interval 0.01 gives
    // 5000, which is capped to 1000 steps of 0.05.
    double realSteps = Math.ceil((maxValue - minValue) / stepSize);
    steps = realSteps > 1000 ? 1000 : (int)realSteps;
    // When capped, the step size becomes range divided by steps, with each bound divided first to
    // avoid overflow.
    stepSize = realSteps > 1000 ? (maxValue / steps - minValue / steps) : stepSize;

    valueText = (TextView) findViewById(R.id.valueLabel);
    TextView minValueLabel = (TextView) findViewById(R.id.minValueLabel);
    TextView maxValueLabel = (TextView) findViewById(R.id.maxValueLabel);
    seekBar = (SeekBar) findViewById(R.id.seekBar);

    String minValueText = dataItem.formatWithPattern(minValue, formatPattern);
    String maxValueText = dataItem.formatWithPattern(maxValue, formatPattern);

    minValueLabel.setText(minValueText);
    maxValueLabel.setText(maxValueText);
    seekBar.setMax(steps);

    if (!isBlank(dataItem.getController().getValue())) {
      // An existing controller value positions the thumb and label; otherwise the label shows a
      // single space.
      updateValue(dataItem, dataItem.getController().getValue());
    } else {
      valueText.setText(" ");
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label follows the thumb, but nothing is committed until the touch ends.
        currentValue = valueAtStep(progress);
        AttributeDataItem dataItem = (AttributeDataItem)getDataItem();
        valueText.setText(dataItem.formatWithPattern(currentValue, formatPattern));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        AttributeDataItem dataItem = (AttributeDataItem)getDataItem();
        // Commits once per drag, using the input format of the last value reached.
        commitValue(dataItem.formatInput(currentValue));
      }
    });
  }

  @Override
  public boolean isAvailable() {
    return false;
  }

  @Override
  protected String getSummaryString() {
    return " ";
  }

  @Override
  protected void onValueRestored(String value) {
    // A restored value is parsed and clamped like a bound value.
    updateValue((TextPrompt)getDataItem(), value);
  }
}
