/*
 * Presents a selector's options as equal bands along a RangeSeekBar, with one thumb for single
 * select or two for a range, and reports the chosen option indices to a manipulation delegate.
 * createView builds the bar, wires its change listener through dispatchChange into
 * handleRangeChange, and seeds the bar from the current selections via resetSliderState. While a
 * thumb moves, updatePopup shows the option text in a lazily created PopupWindow. On the final
 * value the popup is hidden, and the delegate is notified when the index changed or popups are
 * enabled. The last reported indices are kept in fields so repeated values can be skipped.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.core.InfoWindowSettings;

import com.ralrerix.android.ui.controller.StandAloneSelectorController;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.ui.view.VerticalRangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

public class RangeSliderSelector extends SelectorView {

    /**
     * Set in createView from the definition's orientation flag; when true, the plain RangeSeekBar
     * is built.
     */
    boolean vertical;

    /**
     * Taken from selectorDef.isTextVisible() in createView; chooses two thumbs, the
     * separator-joined index string and the per-thumb popup text.
     */
    boolean multiSelect;

    TextView popupText;

    LinearLayout popupLayout;

    /**
     * in a multi select, when the init static is received there can be no selection to return then
     * if so do not do the dirty check.
     */
    boolean emptySelection = false;

    /**
     * Created on the first updatePopup call and null until then, which hidePopup tolerates.
     */
    PopupWindow popupWindow;

    /**
     * The bar built by the latest createView; a VerticalRangeSeekBar when the orientation flag is
     * false.
     */
    RangeSeekBar<Double> slider;

    /**
     * Last option index reported in single select, compared on each final value to skip unchanged
     * reports.
     */
    private int lastSingleIndex;

    /**
     * Range reported last in multi select; selectionChanged compares new indices against these
     * two.
     */
    private int lastMinIndex;

    private int lastMaxIndex;

    public RangeSliderSelector(Context context, StandAloneSelectorController scdCont) {
        super(context, scdCont);
    }

    /**
     * Static bridge used by the listener created in createView; the listener's last argument
     * arrives here and is treated as the final-value flag.
     */
    static void dispatchChange(RangeSliderSelector selector, RangeSeekBar bar, Double minValue,
                               Double maxValue, int selectedThumb, boolean isNormalizedMinValue) {
        selector.handleRangeChange(bar, minValue, maxValue, selectedThumb, isNormalizedMinValue);
    }

    /**
     * Maps a normalized slider position to an option index, clamped to the last option.
     */
    private int indexForPosition(double pos) {
        // Truncation maps each option to an equal band. With 4 options, 0.6 gives 2.4 and so index
        // 2, while 1.0 gives 4, which the clamp turns into 3. With no options the result is -1.
        int index = (int) (pos * getOptions().length);

        if (index > getOptions().length - 1)
            index = getOptions().length - 1;

        return index;
    }

    private void notifyMultiSelect(int thumb, String value) {
        // Stays null when popups are disabled, so the delegate then receives no anchor data.
        HashMap<String, Object> data = null;

        if (popupsEnabled) {
            data = new HashMap<>();
            data.put("POPUP_ANCHOR_VIEW", slider);

            int popupWidth = (int) slider.getHalfThumbWidth();
            int popupHeight = (int) slider.getHalfThumbHeight();

            int x = 0;
            int y = 0;

            boolean vertical = selectorDef.getOrientation();
            // Thumb 0 anchors at the center image position, 1 at the min thumb and 2 at the max
            // thumb.
            switch (thumb) {
                case 0:
                    if (vertical) {
                        x = (int) slider.normalizedToPixel(slider.getNormalizedCenterImageValue());
                        y = 0;
                        popupWidth = (int) slider.getHalfCenterImageWidth();
                        popupHeight = (int) slider.gethalfCenterImageHeight();
                    } else {
                        y = (int) slider.normalizedToPixel(slider.getNormalizedCenterImageValue());
                        x = 0;
                        popupWidth = (int) slider.gethalfCenterImageHeight();
                        popupHeight = (int) slider.getHalfCenterImageWidth();
                    }
                    break;
                case 1:
                    if (vertical) {
                        x = (int) slider.normalizedToPixel(slider.getNormalizedMinValue());
                        y = 0;
                    } else {
                        y = (int) slider.normalizedToPixel(slider.getNormalizedMinValue());
                        x = 0;
                    }
                    break;
                case 2:
                    if (vertical) {
                        x = (int) slider.normalizedToPixel(slider.getNormalizedMaxValue());
                        y = 0;
                    } else {
                        y = (int) slider.normalizedToPixel(slider.getNormalizedMaxValue());
                        x = 0;
                    }
                    break;
            }

            // The cross-axis coordinate is the middle of the slider. For thumbs 1 and 2 in the
            // y-axis layout, the half thumb sizes are swapped, as the center image's were above.
            if (vertical) {
                y = (int) (slider.getHeight() * 0.5f);
            } else {
                x = (int) (slider.getWidth() * 0.5f);

                if (thumb != 0) {
                    int temp = popupWidth;
                    popupWidth = popupHeight;
                    popupHeight = temp;
                }
            }

            // The anchor rectangle is centered on (x, y) and spans twice the half sizes, e.g. x
            // 100 with half width 12 gives left 88 and right 112.
            int xCoord = x - popupWidth;
            int yCoord = y - popupHeight;

            data.put("POPUP_ANCHOR_RECT", new Rect(xCoord, yCoord, xCoord + popupWidth * 2, yCoord + popupHeight * 2));

            // Preferred placement is above the anchor when the orientation flag is true and to its
            // right otherwise.
            ArrayList<InfoWindowSettings.PlacementType> placements = new ArrayList<>();
            if (selectorDef.getOrientation()) {
                placements.add(InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementTop);
            } else {
                placements.add(InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementRight);
            }
            data.put("POPUP_PREFERRED_PLACEMENTS", placements);
        }

        if (manipulationDelegate != null) {
            manipulationDelegate.onItemReadyWithData(widget, value, data);
        }
    }

    private void notifySingleSelect(int index) {
        HashMap<String, Object> data = null;

        if (popupsEnabled) {
            data = new HashMap<>();
            data.put("POPUP_ANCHOR_VIEW", slider);

            // Here height is the thumb's full width and width the center image's full height. The
            // rectangle is centered on the thumb, with height along x when the orientation flag is
            // true and along y otherwise.
            int height = (int) (slider.getHalfThumbWidth() * 2);
            int width = (int) (slider.gethalfCenterImageHeight() * 2);
            Rect anchor;
            if (selectorDef.getOrientation()) {
                int x = (int) (slider.normalizedToPixel(slider.getNormalizedMinValue()));
                int y = (int) (slider.getHeight() * 0.5f);
                anchor = new Rect((int) (x - height * 0.5f), (int) (y - width * 0.5f), height + (int) (x - height * 0.5f), width + (int) (y - width * 0.5f));
            } else {
                int x = (int) (slider.getWidth() * 0.5f);
                int y = (int) (slider.normalizedToPixel(slider.getNormalizedMinValue()));
                anchor = new Rect((int) (x - width * 0.5f), (int) (y - height * 0.5f), width + (int) (x - width * 0.5f), height + (int) (y - height * 0.5f));
            }

            data.put("POPUP_ANCHOR_RECT", anchor);

            ArrayList<InfoWindowSettings.PlacementType> placements = new ArrayList<>();
            if (selectorDef.getOrientation()) {
                placements.add(InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementTop);
            } else {
                placements.add(InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementRight);
            }
            data.put("POPUP_PREFERRED_PLACEMENTS", placements);
        }

        if (manipulationDelegate != null) {
            // Single select reports the bare index as text, without the record separator used for
            // ranges.
            manipulationDelegate.onItemReadyWithData(widget, String.valueOf(index), data);
        }
    }

    private void createPopup() {
        // Called lazily from updatePopup; the inflated layout is not attached to this view and
        // serves only as the popup content.
        popupWindow = new PopupWindow(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupLayout = (LinearLayout) inflater.inflate(R.layout.slider_popup, this, false);
        popupText = (TextView) popupLayout.findViewById(R.id.popup_text);

        popupWindow.setContentView(popupLayout);
        // Zero is a fully transparent color, so only the inflated layout is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
    }

    private void handleRangeChange(RangeSeekBar<?> seekBar, Double minValue, Double maxValue,
                                   int thumb, boolean finalValue) {

        // Intermediate moves only refresh the popup; thumb is passed as the popup's index, which
        // selects the text shown.
        if (!finalValue) {
            updatePopup(seekBar, 0, seekBar.getNormalizedMinValue(),
                    seekBar.getNormalizedMaxValue(), thumb, true);
        }

        if (finalValue) {
            hidePopup();

            // On the final value, multi select notifies when the range moved, on the first release
            // after an empty init, and on every release while popups are enabled.
            if (multiSelect) {
                int minIndex = indexForPosition(seekBar.getNormalizedMinValue());
                int maxIndex = indexForPosition(seekBar.getNormalizedMaxValue());

                if (selectionChanged(minIndex, maxIndex) || emptySelection || popupsEnabled) {
                    if (emptySelection) {
                        emptySelection = false;
                    }

                    lastMinIndex = minIndex;
                    lastMaxIndex = maxIndex;

                    // each selected index is preceded by a record separator
                    StringBuffer selections = new StringBuffer();
                    String prefix;
                    // For a range of 2 to 4 this yields three entries: separator then 2, separator
                    // then 3, separator then 4.
                    for (int i = minIndex; i <= maxIndex; ++i) {
                        prefix = "\u001e";
                        selections.append(prefix).append(i);
                    }

                    notifyMultiSelect(thumb, selections.toString());
                }
            } else {
                // Single select reads only the min thumb, the one thumb in use.
                int currIndex = indexForPosition(seekBar.getNormalizedMinValue());
                if (currIndex != lastSingleIndex || popupsEnabled) {
                    lastSingleIndex = currIndex;
                    notifySingleSelect(currIndex);
                }
            }
        }

        // mark all flag...
        if (seekBar.getNormalizedMinValue() == 0d && seekBar.getNormalizedMaxValue() == 1) {
            // Runs on every change, final or not. The flag is only set here; within this class it
            // is cleared only by initSliderState for an empty selection.
            seekBar.setAllFlag(true);
        }
    }

    @SuppressLint("NewApi")
    private void updatePopup(View seekBar, int offsetX, double minValue, double maxValue,
                             int index, boolean finalValue) {
        // The popup is created on first use and reused afterwards.
        if (popupWindow == null)
            createPopup();

        String text;
        if (multiSelect) {
            int minIndex;
            int maxIndex;
            // Thumb 0 shows the whole range, or a single option when both ends fall in the same
            // band. Thumbs 1 and 2 show the min or max option alone.
            switch (index) {
                case 0:
                    minIndex = indexForPosition(minValue);
                    String minText = getOptions()[minIndex];
                    maxIndex = indexForPosition(maxValue);
                    String maxText = getOptions()[maxIndex];
                    if (minIndex == maxIndex)
                        text = "" + minText;
                    else
                        text = minText + " - " + maxText;
                    break;
                case 1:
                    minIndex = indexForPosition(minValue);
                    text = getOptions()[minIndex];
                    break;
                case 2:
                    maxIndex = indexForPosition(maxValue);
                    text = getOptions()[maxIndex];
                    break;
                default:
                    text = "";
                    break;
            }
        } else {
            int minIndex = indexForPosition(minValue);
            text = getOptions()[minIndex];
        }

        CharSequence currentText = popupText.getText();
        // Measuring with zero specs (UNSPECIFIED) gives the content's natural size. The window is
        // resized only when the text changes, so its size stays fixed while dragging within one
        // band.
        if (!text.equals(currentText)) {
            popupText.setText(text);
            popupText.setTextColor(Color.BLACK);
            popupText.setFocusable(false);
            popupText.measure(0, 0);
            popupLayout.measure(0, 0);

            int popupHeight = popupLayout.getMeasuredHeight();
            int popupWidth = popupLayout.getMeasuredWidth();

            popupWindow.setHeight(popupHeight);
            popupWindow.setWidth(popupWidth);
        }

        // The position depends on the popup size set above, so it is computed after resizing.
        int[] points = getToolTipWindowLocation();
        int left = points[0];
        int top = points[1];

        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(seekBar, Gravity.NO_GRAVITY, left, top);
        } else {
            // A height of -1 keeps the current height; the final argument forces the update.
            popupWindow.update(left, top, popupWindow.getWidth(), -1, true);
        }
    }

    private int getMax() {
        // The bar spans at least one million units, more if there are more options; this class
        // still reads positions as normalized values.
        int max = 1000000;
        max = Math.max(getOptions().length, max);
        return max;
    }

    private int[] getToolTipWindowLocation() {
        int[] points = new int[2];

        // The slider's window coordinates are the base, and the popup is offset from them by its
        // own size and the tooltip margin dimension.
        slider.getLocationInWindow(points);

        int top; // popupLocation
        int left; // popupLocation

        if (selectorDef.getOrientation()) {
            // Above the slider: the popup's bottom sits one margin above the slider's top,
            // centered horizontally. For example, slider top 500, popup height 60 and margin 8
            // give top 432.
            top = (int) (points[1] - popupWindow.getHeight()
                    - context.getResources().getDimension(R.dimen.tooltip_margin));
            left = (int) (points[0] + (slider.getWidth() * 0.5 - popupWindow.getWidth() * 0.5));
        } else {
            // Beside the slider: left starts half a full thumb height past the slider's horizontal
            // center, plus the margin, and the popup is centered vertically on the slider.
            int height = (int) (slider.getHalfThumbHeight() * 2);

            left = (int) (points[0] + slider.getWidth() * 0.5 + height * 0.5
                    + context.getResources().getDimension(R.dimen.tooltip_margin));
            top = (int) (points[1] + slider.getHeight() * 0.5 - popupWindow.getHeight() * 0.5);
        }

        return new int[]{left, top};
    }

    boolean selectionChanged(int minIndex, int maxIndex) {
        return minIndex != lastMinIndex || maxIndex != lastMaxIndex;
    }

    private void resetSliderState() {
        // Re-seeding the last indices from the new thumb positions means the next release notifies
        // only if it lands on an index different from the restored selection.
        initSliderState(slider);
        if (!multiSelect) {
            lastSingleIndex = indexForPosition(slider.getNormalizedMinValue());
        } else {
            lastMinIndex = indexForPosition(slider.getNormalizedMinValue());
            lastMaxIndex = indexForPosition(slider.getNormalizedMaxValue());
        }
    }

    void hidePopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Sets the initial state of the slider from the selector's current selections.
     */
    void initSliderState(View view) {
        // The view must be a RangeSeekBar; restoreState passes contentView here.
        RangeSeekBar seekBar = (RangeSeekBar) view;

        if (multiSelect) {
            int[] selections = getSelections();

            seekBar.setOrientation(selectorDef.getOrientation());

            if (selections == null || selections.length == 0) {
                // no selection: cover the whole range but leave the all flag unset
                seekBar.setNormalizedMinValue(0);
                seekBar.setNormalizedMaxValue(1);
                seekBar.setAllFlag(false);
                emptySelection = true;
            } else {
                int currMin = selections[0];
                int currMax = selections[0];
                // Finds the lowest and highest selected index; indices in between are not checked,
                // so a gapped selection is shown as its full span.
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i] < currMin) {
                        currMin = selections[i];
                    } else if (selections[i] > currMax) {
                        currMax = selections[i];
                    }
                }

                String[] options = getOptions();
                // The max thumb sits 0.01 of a band short of the next band so it maps back to
                // currMax. With 4 options and selections 1 to 2, min is 0.25 and max is (3 - 0.01)
                // / 4 = 0.7475, which indexForPosition turns into 2.
                seekBar.setNormalizedMinValue(currMin * 1.0 / options.length);
                seekBar.setNormalizedMaxValue(Math.min(((currMax + 1) * 1.0 - .01) / options.length, 1));

                if (currMin == 0 && currMax == options.length - 1) {
                    seekBar.setAllFlag(true);
                }
            }
        } else {
            int selectedIndex = getSingleSelectionIndex();
            // An index equal to the option count marks no selection: the thumb goes to the first
            // band and the bar is flagged as unset.
            if (selectedIndex == getOptions().length) {
                selectedIndex = 0;
                seekBar.setSingelSelectorUnset(true);
            }

            if (getOptions() != null && getOptions().length > 0) {
                seekBar.setNormalizedMinValue(selectedIndex * 1.0 / getOptions().length);
            }
        }
        // With no options the bar is disabled.
        seekBar.setEnabled(getOptions() != null && getOptions().length > 0);
    }

    @Override
    public void onSelectionChanged() {
        // Any drag in progress is cancelled before the bar is reset or replaced.
        slider.cancelDrag();

        // The bar is rebuilt when its class no longer matches the orientation flag (a RangeSeekBar
        // when true, a VerticalRangeSeekBar when false); otherwise it is re-seeded in place.
        if (selectorDef.getOrientation()) {
            if (contentView instanceof VerticalRangeSeekBar) {
                replaceContentView(createView());
            } else {
                resetSliderState();
                invalidate();
            }
        } else {
            if (!(contentView instanceof VerticalRangeSeekBar)) {
                replaceContentView(createView());
            } else {
                resetSliderState();
                invalidate();
            }
        }
    }

    @Override
    public void restoreState(HashMap<String, Object> state) {
        super.restoreState(state);

        // Unlike resetSliderState, this leaves the last reported indices unchanged.
        initSliderState(contentView);

        invalidate();
    }

    @Override
    protected View createView() {
        // The definition's text-visible flag selects multi select here.
        multiSelect = selectorDef.isTextVisible();

        vertical = selectorDef.getOrientation();
        if (vertical) {

            // Both bar types span 0 to getMax().
            slider = new RangeSeekBar<>(0d, getMax() * 1.0, context);
        } else {
            slider = new VerticalRangeSeekBar<>(0d, getMax() * 1.0, context);
        }

        // a single select uses only one thumb
        if (!multiSelect) {
            slider.setIsTwoThumbSlider(false);
        }

        slider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {

            @Override
            public void onValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue, int selectedThumb, boolean isNormalizedMinValue) {
                dispatchChange(RangeSliderSelector.this, bar, minValue, maxValue,
                        selectedThumb, isNormalizedMinValue);
            }
        });

        slider.setSelectorTag("SliderSelector");

        // Seeds the thumbs and the last reported indices before the view is returned, so the first
        // release compares against the current selection.
        resetSliderState();
        return slider;
    }

}
