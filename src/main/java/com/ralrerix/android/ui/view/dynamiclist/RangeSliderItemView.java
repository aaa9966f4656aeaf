/*
 * Shows a model's ordered items as a two-thumb range slider whose thumb positions are indexes into
 * that list. getRangeSeekBar builds the bar lazily, and only when the model has at least one item.
 * bind places the bar in its container once and labels the ends with the display text of the first
 * and last items. Moving a thumb replaces the model's item list with the chosen span, signals the
 * selection listener and refreshes the header.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import com.ralrerix.android.R;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.BaseSearchModel;
import com.ralrerix.android.ui.view.RangeSeekBar;

import java.util.List;

public class RangeSliderItemView extends ListSummaryView {
  private RangeSeekBar<Integer> rangeSeekBar;
  private BaseSearchModel.Listener<?> selectionListener;
  private View inflatedView;
  public RangeSliderItemView(Context context) {
    super(context);
  }

  @Override
  protected View inflateHeader() {
    if (inflatedView == null) {
      // Inflated once and reused on later calls.
      inflatedView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.rangeSliderHeader, this, false);
    }

    return inflatedView;
  }

  @Override
  public void bind() {
    super.bind();

    RangeSeekBar<Integer> seekBar = getRangeSeekBar();
    if (seekBar != null) {
      ViewGroup slider = (FrameLayout) findViewById(R.id.sliderContainer);
      // The indexOfChild check keeps a rebind from adding the same bar to the container twice.
      if ((slider != null) && (slider.indexOfChild(seekBar) < 0)) {
        slider.addView(seekBar);
      }
      TextView tv = (TextView) findViewById(R.id.minValueLabel);
      // The end labels are set only when a bar exists, which means the model is non-empty, so
      // getMaxString never asks for index -1 here.
      tv.setText(this.getMinString());

      tv = (TextView) findViewById(R.id.maxValueLabel);
      tv.setText(this.getMaxString());
    }
  }

  @Override
  public boolean isAvailable() {
    return false;
  }

  protected String getMaxString() {
    final BaseSearchModel model = getDataItem().getController();
    return model.getDisplayText(model.getItem(model.getCount() - 1), getContext());
  }

  protected String getMinString() {
    final BaseSearchModel model = getDataItem().getController();
    return model.getDisplayText(model.getItem(0), getContext());
  }

  public BaseSearchModel.Listener<?> getOnSelectionChangeListener() {
    return selectionListener;
  }

  protected RangeSeekBar<Integer> getRangeSeekBar() {
    if (rangeSeekBar == null) {
      final BaseSearchModel model = getDataItem().getController();
      if (model.getCount() > 0) {
        // Thumb values are item indexes, for example 0 to 4 for a model of five items.
        rangeSeekBar = new RangeSeekBar<>(0, model.getCount() - 1, getContext());
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins of 8dp above and 4dp below, converted to pixels for the current display density.
        lp.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        rangeSeekBar.setLayoutParams(lp);
        // Values are reported during the drag as well, so the model's list is rewritten
        // continuously.
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
          @Override
          public void onValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue, int direction, boolean fromUser) {
            final List items = model.getItems();
            items.clear();
            // The range is inclusive: thumbs at 1 and 3 put items 1, 2 and 3 into the list.
            for (int i = minValue; i <= maxValue; i++) {
              items.add(model.getItem(i));
            }

            if (selectionListener != null) {
              // The listener gets null and 0, only a signal that the selection changed.
              selectionListener.onItemSelected(null, 0, false);
            }

            // Rebinds the header so the summary reflects the new span.
            bindHeaderViews();
          }
        });
      }
    }

    return rangeSeekBar;
  }

  @Override
  protected String getSummaryString() {
    final String s = super.getSummaryString();
    // Falls back to the slider summary resource when the inherited summary is null or empty.
    return s == null || s.length() == 0 ? getResources().getString(R.string.rangeSliderSummary) : s;
  }

  public void setOnSelectionChangeListener(BaseSearchModel.Listener<?> listener) {
    selectionListener = listener;
  }
}
