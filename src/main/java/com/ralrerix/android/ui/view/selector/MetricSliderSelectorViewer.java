/*
 * Shows a slider selector that filters a metric by value, by rank or by percent rank, and turns
 * the user's thumb positions into a command for the manipulation delegate. Setup runs
 * loadSettings, which reads the mode, bounds and digits from the widget, then inflates the layout
 * and calls applyRanges to turn stored range values into normalized thumb positions between 0 and
 * 1. normalizedMin and normalizedMax mirror the bar's thumbs and feed computeValueText, which
 * fills labelText, lowerText and upperText for the title and the range popup. When a drag ends,
 * onRangeChanged builds a command and notifyWithAnchor passes it on with optional popup anchor
 * data. An include/exclude popup menu flips the bar's include state and asks the bar to report a
 * final change, so that switch is sent as well.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.core.ChildNodeInfo;
import app.core.InfoWindowSettings;
import app.data.StyleUtils;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.StandAloneSelectorController;
import com.ralrerix.android.ui.view.RangeSeekBar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MetricSliderSelectorViewer extends SelectorView {
    /**
     * Maximum fraction digits for formatted values, read from the selector definition's child
     * count; loadSettings sets it to 0 in the rank and percent modes, and valuesEqual derives its
     * tolerance from it.
     */
    private int decimalDigits;
    /**
     * Optional DecimalFormat pattern used in VALUE mode; null falls back to a default
     * DecimalFormat.
     */
    private String valueFormat;
    /**
     * Upper end of the slider scale: the widget weight in VALUE mode, the item count in the rank
     * modes and 1 in the percent modes.
     */
    private double maxBound;
    /**
     * Lower end of the slider scale: the widget ratio in VALUE mode, 1 in the rank modes and 0 in
     * the percent modes.
     */
    private double minBound;
    /**
     * Group derived from the span: 1 for value, 2 for rank, 3 for percent rank, 0 for any other
     * span; it picks the branch in computeValueText, applyRanges and onRangeChanged and is the
     * first field of every command.
     */
    int functionType = 0;

    ImageView anchorView;
    LinearLayout menuLayout;
    CheckedTextView includeOption;
    CheckedTextView excludeOption;

    RangeSeekBar<Double> rangeSeekBar;
    TextView startLabel;
    TextView endLabel;
    TextView titleView;
    LinearLayout rangeLayout;

    PopupWindow menuPopup;
    PopupWindow rangePopup;
    TextView rangeLabel;

    /**
     * Set when the menu flips include/exclude; hasPendingChange reads and clears it, so the next
     * final notification can send a command even though the thumbs did not move.
     */
    boolean includeChanged = false;

    /**
     * Cached copies of the bar's normalized thumb positions, refreshed in onRangeChanged and
     * applyRanges; the label and command code compare them with exact equality against 0 and 1.
     */
    double normalizedMin = 0;
    double normalizedMax = 1;

    /**
     * Title text plus the formatted lower and upper values, all rebuilt by computeValueText;
     * lowerText and upperText are also what the range popup shows and what rank and percent
     * commands send.
     */
    String labelText;
    String lowerText;
    String upperText;

    /**
     * Current mode, taken from the enum by indexing with the widget span, so span 0 is VALUE and
     * spans 1 to 4 follow the declared order.
     */
    private SelectorMode mode;
    /**
     * Order matters: loadSettings selects the constant with values()[span], so reordering the
     * constants changes which mode each span gets.
     */
    static enum SelectorMode {
        VALUE,
        RANK_HIGHEST,
        RANK_LOWEST,
        RANK_PERCENT_HIGHEST,
        RANK_PERCENT_LOWEST
    }

    /**
     * Treats two values as equal when identical or closer than one unit in the last shown decimal
     * place; the tolerance is 10 to the power of minus places. With decimalDigits 2, 3.141 and
     * 3.145 differ by 0.004, below 0.01, so they count as one value. In the percent modes places
     * is fixed at 2 because the inputs are normalized fractions, which makes the tolerance one
     * percent.
     */
    private boolean valuesEqual(double a, double b) {
        int places = decimalDigits;

        if (mode == SelectorMode.RANK_PERCENT_HIGHEST || mode == SelectorMode.RANK_PERCENT_LOWEST) {
            places = 2;
        }

        double factor = 1;
        for (int i = 0; i < places; i++) {
            factor = factor / 10;
        }

        if (a == b) {
            return true;
        }

        if (Math.abs(a - b) < factor) {
            return true;
        }

        return false;
    }

    /**
     * Formats a scale value for the current mode and returns an empty string for NaN. VALUE uses
     * the configured pattern, the percent modes format a fraction as a percentage, and the rank
     * modes print a whole number.
     */
    private String formatValue(double d) {
        String value = "";

        if (!Double.isNaN(d)) {
            switch (this.mode) {
            case VALUE:
                NumberFormat formatter;

                String pattern = valueFormat;

                // A pattern containing a dollar sign has its double quotes removed before
                // DecimalFormat parses it.
                if(pattern!=null && pattern.contains("$")) {
                    pattern = pattern.replace("\"", "");
                }

                formatter = pattern != null ? new DecimalFormat(pattern) : new DecimalFormat();
                formatter.setMaximumFractionDigits(decimalDigits);

                value = formatter.format(d);
                break;
            case RANK_PERCENT_LOWEST:
            case RANK_PERCENT_HIGHEST:
                // Three integer digits leave room for 100%, and rounding DOWN keeps a partial
                // value from showing as the next one: with decimalDigits 0, 0.257 shows as 25%
                // rather than 26%.
                NumberFormat percentFormatter = NumberFormat.getPercentInstance();
                percentFormatter.setMaximumIntegerDigits(3);
                percentFormatter.setMaximumFractionDigits(decimalDigits);
                percentFormatter.setRoundingMode(RoundingMode.DOWN);
                value = percentFormatter.format(d);
                break;
            case RANK_HIGHEST:
            case RANK_LOWEST:
                // The cast truncates toward zero, so 4.9 shows as 4.
                int rank = (int) d;
                value = "" + rank;
                break;
            default:
                break;
            }
        }

        return value;
    }

    /**
     * functionType is assigned after super returns; createView computes it too, so it is set
     * whichever of the two runs first.
     */
    public MetricSliderSelectorViewer(Context context, StandAloneSelectorController controller) {
        super(context, controller);

        functionType = getFunctionType();
    }

    /**
     * Prefixes text with a comparison sign for the state where both thumbs sit together at one
     * end, the only state in which callers use it. normalizedMin 0 means both are at the low end,
     * where include shows "< " and exclude the greater-or-equal sign; otherwise both are at the
     * high end, where include shows "> " and exclude the less-or-equal sign.
     */
    private String withInequality(String text) {
        String output = "";

        if (normalizedMin == 0) {
            if (selectorDef.isTextSelected()) {
                output += ("< ");
            } else {
                output += ("" + '\u2265');
            }
        } else {
            if (selectorDef.isTextSelected()) {
                output += ("> ");
            } else {
                output += ("" + '\u2264');
            }// ≤
        }

        return output + text;
    }

    /**
     * Converts the stored BigDecimal range to doubles, returning null for null or empty input so
     * applyRanges treats both the same way.
     */
    private double[] toDoubleArray(BigDecimal[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        double[] doubles = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            doubles[i] = data[i].doubleValue();
        }

        return doubles;
    }

    /**
     * Maps a normalized position to a 1-based rank: with 10 items, 0.35 gives index 3 and rank 4,
     * and 1.0 gives index 9 and rank 10.
     */
    private int rankFromNormalized(double normalizedValue) {

        int ret = indexFromNormalized(normalizedValue) + 1;

        // Clamp the rank to 1..count
        return Math.max(1, Math.min(ret, widget.getCount()));
    }

    /**
     * Scales a position to a 0-based item index by truncation, capped at count minus one so
     * position 1.0 does not run past the last item. With a count of 0 the cap yields -1, which
     * rankFromNormalized then raises to rank 1.
     */
    private int indexFromNormalized(double normalizedValue) {
        int index = Math.min((int) (normalizedValue * widget.getCount()), widget.getCount() - 1);
        return index;
    }

    /**
     * Passes the command to the manipulation delegate, adding popup anchor data only when popups
     * are enabled; otherwise the data map is null. The anchor is a rectangle in the bar's
     * coordinates around the reported thumb: 0 is the centre image, 1 the minimum thumb, 2 the
     * maximum thumb, and any other value anchors at the start of the bar. Nothing is sent when
     * there is no delegate.
     */
    private void notifyWithAnchor(int thumb, String command) {
        HashMap<String, Object> anchorInfo = null;

        if (popupsEnabled) {

            anchorInfo = new HashMap<String, Object>();

            anchorInfo.put("POPUP_ANCHOR_VIEW", rangeSeekBar);

            int anchorWidth;
            int anchorHeight;
            int x0, y0;

            anchorWidth = (int) rangeSeekBar.getHalfThumbWidth();
            anchorHeight = (int) rangeSeekBar.getHalfThumbHeight();
            // When isTextMarked is true the bar position maps onto x and the popup prefers the
            // top; otherwise it maps onto y and prefers the right.
            boolean isVerticalArrangement = selectorDef.isTextMarked();

            switch (thumb) {
                case 0:
                    if (isVerticalArrangement) {
                        y0 = 0;
                        x0 = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedCenterImageValue());

                        anchorWidth = (int) rangeSeekBar.getHalfCenterImageWidth();
                        anchorHeight = (int) rangeSeekBar.gethalfCenterImageHeight();
                    } else {
                        x0 = 0;
                        y0 = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedCenterImageValue());

                        // On the y axis the centre image's half sizes are already swapped here,
                        // which is why the later swap skips thumb 0.
                        anchorWidth = (int) rangeSeekBar.gethalfCenterImageHeight();
                        anchorHeight = (int) rangeSeekBar.getHalfCenterImageWidth();
                    }

                    break;
                case 1:
                    if (isVerticalArrangement) {
                        x0 = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedMinValue());
                        y0 = 0;
                    } else {
                        x0 = 0;
                        y0 = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedMinValue());
                    }

                    break;
                case 2:
                    if (isVerticalArrangement) {
                        x0 = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedMaxValue());
                        y0 = 0;
                    } else {
                        x0 = 0;
                        y0 = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedMaxValue());
                    }

                    break;
                default:
                    x0 = 0;
                    y0 = 0;

                    break;
            }

            // Center the anchor across the bar; thumbs on the other axis swap their half sizes
            if (isVerticalArrangement) {
                y0 = (int) (rangeSeekBar.getHeight() * 0.5f);
            } else {
                x0 = (int) (rangeSeekBar.getWidth() * 0.5f);

                if (thumb != 0) {
                    int swap = anchorHeight;
                    anchorHeight = anchorWidth;
                    anchorWidth = swap;
                }
            }

            // Example: x0 100, y0 30, half width 12 and half height 15 give the rectangle (88, 15,
            // 112, 45).
            anchorInfo.put("POPUP_ANCHOR_RECT", new Rect(x0 - anchorWidth, y0 - anchorHeight, x0 + anchorWidth, y0 + anchorHeight));
            ArrayList<InfoWindowSettings.PlacementType> placements = new ArrayList<InfoWindowSettings.PlacementType>();
            if(selectorDef.isTextMarked()) {
                placements.add(InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementTop);
            }else {
                placements.add(InfoWindowSettings.PlacementType.EnumRWInfoWindowPlacementRight);
            }
            anchorInfo.put("POPUP_PREFERRED_PLACEMENTS", placements);
        }

        if (manipulationDelegate != null) {
            Commander.ItemReadyListener listener = manipulationDelegate;
            listener.onItemReadyWithData(widget, command, anchorInfo);
        }
    }

    /**
     * Shows the formatted scale ends under the bar; loadSettings must have run first so the bounds
     * and mode are set.
     */
    private void updateLabels() {
        startLabel.setText(formatValue(minBound));
        endLabel.setText(formatValue(maxBound));

        StyleUtils.applyFont(controller, selectorDef.getElementParent(), startLabel, 0);
        StyleUtils.applyFont(controller, selectorDef.getElementParent(), endLabel, 0);

        startLabel.getPaint().setAntiAlias(true);
        endLabel.getPaint().setAntiAlias(true);

        startLabel.setGravity(Gravity.LEFT);
        endLabel.setGravity(Gravity.RIGHT);
    }

    /**
     * Reads digits, pattern, bounds and mode, then replaces the bounds in the rank and percent
     * modes. A span outside 0 to 4 makes the values() lookup throw ArrayIndexOutOfBoundsException.
     * It has to run before anything that reads the bounds or mode, such as setRangeValues,
     * updateLabels and applyRanges.
     */
    private void loadSettings() {
        decimalDigits = ((ChildNodeInfo) selectorDef).getChildCount();
        valueFormat = ((ChildNodeInfo) selectorDef).getChildType();

        maxBound = widget.getWeight();
        minBound = widget.getRatio();

        int qType = widget.getSpan();
        mode = SelectorMode.values()[qType];

        switch (mode) {
            case RANK_HIGHEST:
            case RANK_LOWEST:
                decimalDigits = 0;

                // The rank scale runs from 1 to the item count in whole numbers.
                minBound = 1;
                maxBound = widget.getCount();
                break;
            case RANK_PERCENT_HIGHEST:
            case RANK_PERCENT_LOWEST:
                decimalDigits = 0;

                // The percent scale is the fraction 0 to 1, which formatValue renders as 0% to
                // 100%.
                minBound = 0;
                maxBound = 1;

                break;
            default:
                break;
        }
    }

    /**
     * Translates the stored thumb code into which thumb a single stored value belongs to, as
     * applyRanges uses it: 1 sets only the maximum thumb, 2 only the minimum thumb, and 3 or 0
     * place both thumbs on that value. Value mode uses one table, while the rank and percent modes
     * choose a table by span group, 1 and 3 versus 2 and 4. Codes not listed and spans outside
     * these groups return 0.
     */
    private int resolveHandleType(int function, int dossierThumb) {
        int controllerThumb = 0;

        switch (function) {
        case 1:

            if (dossierThumb == 9 || dossierThumb == 11) {
                controllerThumb = 1;
            } else if (dossierThumb == 8 || dossierThumb == 10) {
                controllerThumb = 2;
            } else if (dossierThumb == 6 || dossierThumb == 7) {
                controllerThumb = 3;
            }

            break;
        case 2:
        case 3:
            switch (widget.getSpan()) {
            case 1:
            case 3:
                if (dossierThumb == 1)
                    controllerThumb = 1;
                else if (dossierThumb == 4 || dossierThumb == 18)
                    controllerThumb = 2;
                else if (dossierThumb == 20) {
                    controllerThumb = 1;
                } else if(dossierThumb == 15 || dossierThumb == 16) {
                    controllerThumb = 3;
                }
                break;
            case 2:
            case 4:
                if (dossierThumb == 2) {
                    controllerThumb = 1;
                } else if (dossierThumb == 5 || dossierThumb == 17) {
                    controllerThumb = 2;
                } else if(dossierThumb == 19) {
                    controllerThumb = 1;
                } else if(dossierThumb == 7 || dossierThumb == 8) {
                    controllerThumb = 3;
                }
            }
            break;
        default:
            break;
        }

        return controllerThumb;
    }

    /**
     * Builds the value popup shown during drags; showRangePopup creates it on first use. The fully
     * transparent background leaves only the inflated layout visible, and outside touches are
     * reported to the popup.
     */
    private void createRangePopup() {
        rangePopup = new PopupWindow(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rangeLayout = (LinearLayout) inflater.inflate(R.layout.range_popup, this, false);

        rangeLabel = (TextView) rangeLayout.findViewById(R.id.range_popup_text);

        rangePopup.setContentView(rangeLayout);
        rangePopup.setBackgroundDrawable(new ColorDrawable(0x00000000));

        rangePopup.setOutsideTouchable(true);
    }

    /**
     * Opens the include/exclude menu beside the anchor icon, creating the popup and wiring both
     * options to onMenuOptionClicked on the first call only. The highlight colour of the current
     * option is set at creation, while the checked state is reapplied on every show. measure(0, 0)
     * asks for the layout's natural size before it is shown, so the popup can be sized and centred
     * on the anchor.
     */
    private void showMenu() {
        if (menuPopup == null) {
            menuPopup = new PopupWindow(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            menuLayout = (LinearLayout) inflater.inflate(R.layout.include_exclude_menu, this, false);

            menuPopup.setOutsideTouchable(true);

            menuPopup.setContentView(menuLayout);
            menuPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));

            includeOption = (CheckedTextView) menuPopup.getContentView().findViewById(R.id.include_exclude_options).findViewById(R.id.include_option);

            includeOption.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onMenuOptionClicked(v);
                }
            });

            excludeOption = (CheckedTextView) menuPopup.getContentView().findViewById(R.id.include_exclude_options).findViewById(R.id.exclude_option);

            excludeOption.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onMenuOptionClicked(v);
                }
            });

            if (selectorDef.isTextSelected()) {
                includeOption.setTextColor(style);
            } else {
                excludeOption.setTextColor(style);
            }

        }

        int[] anchorLocation = new int[2];

        anchorView.getLocationInWindow(anchorLocation);

        // x is the anchor's right edge, so the menu opens next to it.
        int x = anchorLocation[0] + anchorView.getWidth();

        menuLayout.measure(0, 0);
        // Centres the menu vertically on the anchor: anchor at y 200 and 30 high with a menu 80
        // high gives y = 200 + 15 - 40 = 175.
        int y = (int) (anchorLocation[1] + anchorView.getHeight() * 0.5f - menuLayout.getMeasuredHeight() * 0.5f);

        menuPopup.setWidth(menuLayout.getMeasuredWidth());
        menuPopup.setHeight(menuLayout.getMeasuredHeight());

        menuPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);

        if (selectorDef.isTextSelected()) {
            includeOption.setChecked(true);
        } else {
            excludeOption.setChecked(true);
        }
    }

    /**
     * Handles every bar callback. The cached positions and the title are refreshed first, so
     * lowerText and upperText are current before the popup or the command reads them. During a
     * drag the popup follows the thumb and is hidden when the bar asks for that; on the final
     * callback the popup closes and a command is sent only if hasPendingChange reports a change.
     */
    private void onRangeChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue, int thumb, boolean finalNotification) {
        normalizedMin = bar.getNormalizedMinValue();
        normalizedMax = bar.getNormalizedMaxValue();

        refreshTitle();

        if (!finalNotification) {
            showRangePopup(bar, 0, normalizedMin, normalizedMax, thumb, true);
            if (bar.getDismissPopUpWindowFlag()) {
                dismissRangePopup();
            }
        } else if (finalNotification) {
            dismissRangePopup();

            if (hasPendingChange()) {
                String command = "";
                String lowValue = "", highValue = "";

                // The command is functionType, a semicolon, the function code, a semicolon, then
                // low and high joined by the 0x1E separator character; functionType 2 with
                // function 13 and ranks 3 to 7 gives 2;13;3, the separator, then 7.
                command = command + functionType;
                command = command + ";";
                command = command + getFunction();
                command = command + ";";

                // With both thumbs together at one end, value mode sends the raw bounds widened by
                // one on each side, so bounds 0 and 100 give -1.0 and 101.0; the other modes send
                // the formatted bounds.
                if (isFullRange()) {
                    lowValue = formatValue(minBound);
                    highValue = formatValue(maxBound);

                    if (functionType == 1) {
                        lowValue = "" + (minBound - 1);
                        highValue = "" + (maxBound + 1);
                    }
                } else {
                    lowValue = lowerText;
                    highValue = upperText;

                    // Value mode sends raw scaled doubles instead of the display text: bounds 0 to
                    // 200 with thumbs at 0.25 and 0.5 send 50.0 and 100.0, whatever the pattern or
                    // digit limit.
                    if (functionType == 1) {
                        double min = minBound + normalizedMin * (maxBound - minBound);
                        double max = minBound + normalizedMax * (maxBound - minBound);
                        lowValue = "" + min;
                        highValue = "" + max;
                    }
                }

                command = command + lowValue;
                command = command + (char) 0x1E;
                command = command + highValue;

                notifyWithAnchor(thumb, command);
            }
        }
    }

    /**
     * Turns each "@" into a numbered argument so the text can go to String.format; for example "%@
     * to %@" becomes "%1$s to %2$s". The replacement escapes the dollar sign so replaceFirst
     * inserts it literally, and text without "@" comes back unchanged.
     */
    private String numberArgs(String s) {
        int i = 1;

        while (s.contains("@")) {
            s = s.replaceFirst("@", i + "\\$s");
            i++;
        }

        return s;
    }

    /**
     * Resets lowerText and upperText to the formatted scale ends; used when the bar reports a full
     * range.
     */
    private void updateTexts() {
        lowerText = formatValue(minBound);
        upperText = formatValue(maxBound);
    }

    /**
     * computeValueText has to run first because it produces labelText.
     */
    private void refreshTitle() {
        computeValueText();
        titleView.setText(labelText);
    }

    /**
     * Shows or moves the value popup centred above the bar. Thumb 0 shows the between text, or the
     * all text when the bar reports a full range; thumbs 1 and 2 show their own value, or the all
     * text when that thumb sits at either end. lowerText and upperText must already be current,
     * which onRangeChanged ensures.
     */
    private void showRangePopup(RangeSeekBar<?> bar, int cornerX, double min, double max, int thumb, boolean animate) {
        if (rangePopup == null) {
            createRangePopup();
        }

        String text = "";

        switch (thumb) {
        case 0:
            if (bar.isFullRange()) {
                text = context.getString(R.string.range_seek_bar_popup_all);
            } else {
                text = String.format(numberArgs(context.getString(R.string.range_seek_bar_popup_between)), lowerText, upperText);
            }

            break;
        case 1:
            if (min == 0.0 || min == 1.0) {
                text = context.getString(R.string.range_seek_bar_popup_all);
            } else {
                text = lowerText;
            }

            break;
        case 2:
            if (max == 1.0 || max == 0.0) {
                text = context.getString(R.string.range_seek_bar_popup_all);
            } else {
                text = upperText;
            }

            break;
        }

        rangeLabel.setText(text);

        rangeLayout.measure(0, 0);

        int height = rangeLayout.getMeasuredHeight();
        int width = rangeLayout.getMeasuredWidth();

        rangePopup.setHeight(height);
        rangePopup.setWidth(width);

        int[] anchorLocation = new int[2];

        bar.getLocationInWindow(anchorLocation);

        // Example: a bar at x 50 and 300 wide with a popup 100 wide gives x = 50 + 150 - 50 = 150;
        // y puts the popup's bottom edge the configured offset above the thumb's top.
        int x = (int) (anchorLocation[0] + (bar.getWidth() * 0.5f - width * 0.5f));
        int y = (int) (anchorLocation[1] + bar.getHeight() * 0.5f - (int) bar.getHalfThumbHeight() - context.getResources().getDimension(R.dimen.range_popup_offset) - height);

        // An open popup is moved in place; -1 as the height keeps its current height.
        if (!rangePopup.isShowing()) {
            rangePopup.showAtLocation(bar, Gravity.NO_GRAVITY, x, y);
        } else {
            rangePopup.update(x, y, width, -1, true);
        }
    }

    /**
     * Returns the function code for the command, chosen from a pair per span group: 44 or 17 for
     * span 0, 14 or 13 for spans 1 and 3, 6 or 3 for spans 2 and 4, and -1 for other spans. With
     * both thumbs together at one end, include picks the first code of the pair and exclude the
     * second; otherwise include, or a bar reporting a full range, picks the second and anything
     * else the first.
     */
    private int getFunction() {
        int result = -1;
        int type = widget.getSpan();

        switch (type) {
        case 0:
            if (isFullRange()) {
                result = selectorDef.isTextSelected() ? 44 : 17;
            } else {
                result = (selectorDef.isTextSelected() || rangeSeekBar.isFullRange()) ? 17 : 44;
            }

            break;
        case 1:
        case 3:
            if (isFullRange()) {
                result = selectorDef.isTextSelected() ? 14 : 13;
            } else {
                result = (selectorDef.isTextSelected() || rangeSeekBar.isFullRange()) ? 13 : 14;
            }

            break;
        case 2:
        case 4:
            if (isFullRange()) {
                result = selectorDef.isTextSelected() ? 6 : 3;
            } else {
                result = (selectorDef.isTextSelected() || rangeSeekBar.isFullRange()) ? 3 : 6;
            }

            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Groups the span into 1 for value (span 0), 2 for rank (spans 1 and 2) and 3 for percent rank
     * (spans 3 and 4); any other span gives 0.
     */
    private int getFunctionType() {
        int result = 0;
        int type = widget.getSpan();

        switch (type) {
        case 1:
        case 2:
            result = 2;
            break;
        case 3:
        case 4:
            result = 3;
            break;
        case 0:
            result = 1;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * True only when both thumbs sit together at 0 or together at 1, compared exactly; the bar's
     * own isFullRange is a separate check.
     */
    boolean isFullRange() {
        return (normalizedMin == 0 && normalizedMax == 0) || (normalizedMin == 1 && normalizedMax == 1);
    }

    /**
     * Applies the include or exclude option named by the view's tag. The selector definition's
     * flag and the colours change on every click, but the bar is switched, includeChanged set and
     * a final change on thumb 1 requested only when the choice differs from the bar's current
     * mode, so picking the current option requests nothing. The menu is dismissed in every case,
     * including an untagged view.
     */
    public void onMenuOptionClicked(View option) {
        String tag = (String) option.getTag();

        if (tag != null) {
            if (tag.equals("include")) {
                includeOption.setTextColor(style);
                // The unselected option goes back to black while the selected one takes the style
                // colour.
                excludeOption.setTextColor(Color.BLACK);

                selectorDef.setTextFlag(true);

                if (!rangeSeekBar.isInclude()) {
                    includeOption.setChecked(true);
                    excludeOption.setChecked(false);

                    rangeSeekBar.setInclude(true);

                    includeChanged = true;

                    rangeSeekBar.notifyRangeChanged(1, true);
                }

            } else if (tag.equals("exclude")) {
                includeOption.setTextColor(Color.BLACK);
                excludeOption.setTextColor(style);

                selectorDef.setTextFlag(false);

                if (rangeSeekBar.isInclude()) {
                    includeOption.setChecked(false);
                    excludeOption.setChecked(true);

                    rangeSeekBar.setInclude(false);

                    includeChanged = true;

                    rangeSeekBar.notifyRangeChanged(1, true);
                }
            }
        }

        menuPopup.dismiss();

        return;
    }

    /**
     * True when the bar reports a changed selection, or when include/exclude was switched while
     * the bar is not at full range. It clears includeChanged as a side effect, so it must be
     * called once per final notification; a second call would miss the switch.
     */
    boolean hasPendingChange() {
        boolean pending = rangeSeekBar.hasSelectionChanged() || (includeChanged && !rangeSeekBar.isFullRange());

        if (includeChanged) {
            includeChanged = false;
        }

        return pending;
    }

    /**
     * Does nothing when the popup was never created or is already hidden.
     */
    void dismissRangePopup() {
        if (rangePopup != null && rangePopup.isShowing()) {
            rangePopup.dismiss();
        }
    }

    /**
     * Builds labelText, lowerText and upperText from the cached positions; a bar at full range
     * gets an empty title. Otherwise the branch follows functionType, and inside it the checks run
     * in a fixed order: both thumbs together at one end, then a single value, then minimum at 0,
     * then maximum at 1, then a range between. isTextSelected chooses include wording, and its
     * absence the exclusion wording.
     */
    public void computeValueText() {
        if (rangeSeekBar.isFullRange()) {
            labelText = "";
            updateTexts();

        } else {
            switch (functionType) {
            case 1:
                // Maps positions back onto the scale: bounds 0 to 200 with positions 0.25 and 0.5
                // give 50 and 100.
                double min = minBound + normalizedMin * (maxBound - minBound);
                double max = minBound + normalizedMax * (maxBound - minBound);

                lowerText = formatValue(min);
                upperText = formatValue(max);

                if (isFullRange()) {
                    labelText = withInequality(lowerText);
                } else if (valuesEqual(min, max)) {
                    if (selectorDef.isTextSelected()) {
                        labelText = "= " + lowerText;
                    } else {
                        labelText = "" + '\u2260' + lowerText;
                    }
                } else if (normalizedMin == 0) {
                    lowerText = formatValue(minBound);

                    if (selectorDef.isTextSelected()) {
                        labelText = "" + '\u2264' + upperText;
                    } else {
                        labelText = ">" + upperText;
                    }

                } else if (normalizedMax == 1) {
                    // With the maximum thumb at the end only the lower value limits the range, so
                    // upperText falls back to the upper bound.
                    upperText = formatValue(maxBound);

                    if (selectorDef.isTextSelected()) {
                        labelText = "" + '\u2265' + lowerText;
                    } else {
                        labelText = "< " + lowerText;
                    }
                } else {
                    if (selectorDef.isTextSelected()) {
                        labelText = String.format(numberArgs(context.getString(R.string.range_seek_bar_between_mode_in)), lowerText, upperText);
                    } else {
                        labelText = String.format(numberArgs(context.getString(R.string.range_seek_bar_between_mode_ex)), lowerText, upperText);
                    }
                }

                break;
            case 2:
                // Ranks come from the positions: with 10 items, 0.35 and 0.75 give ranks 4 and 8.
                int lowerRank = rankFromNormalized(normalizedMin);
                int upperRank = rankFromNormalized(normalizedMax);

                lowerText = formatValue(lowerRank);
                upperText = formatValue(upperRank);

                if (isFullRange()) {
                    labelText = withInequality(lowerText);
                } else if (normalizedMin != 0 && normalizedMax != 1) {
                    // Ranks are compared by their text, so two positions in the same rank bucket
                    // show as a single rank.
                    if (lowerText.equals(upperText)) {
                        if (selectorDef.isTextSelected()) {
                            labelText = context.getString(R.string.range_seek_bar_rank) + " = " + lowerText;
                        } else {
                            labelText = context.getString(R.string.range_seek_bar_rank) + "" + '\u2260' + lowerText;
                        }
                    } else {
                        if (selectorDef.isTextSelected()) {
                            labelText = context.getString(R.string.range_seek_bar_rank) + " " + String
                                    .format(numberArgs(context.getString(R.string.range_seek_bar_between_mode_in)), lowerText,
                                            upperText);
                        } else {
                            labelText = context.getString(R.string.range_seek_bar_rank) + " " + String
                                    .format(numberArgs(context.getString(R.string.range_seek_bar_between_mode_ex)), lowerText,
                                            upperText);
                        }
                    }
                } else if (normalizedMin == 0) {
                    lowerText = formatValue(minBound);
                    int upperRankDisplay = rankFromNormalized(normalizedMax);

                    if (selectorDef.isTextSelected()) {
                        if (widget.getSpan() == 1) {
                            labelText = context.getString(R.string.range_seek_bar_rank) + " " + context.getString(R.string.range_seek_bar_at_most_in) + " "
                                    + upperText;
                        } else {
                            labelText = context.getString(R.string.range_seek_bar_rank) + " " + context.getString(R.string.range_seek_bar_at_most_less) + " "
                                    + upperText;
                        }
                    } else {
                        // An upper rank below the item count gives the all-except wording; at the
                        // last rank the exclusion title switches to the plain all text.
                        if (upperRankDisplay < widget.getCount()) {
                            if (widget.getSpan() == 1) {
                                labelText = context.getString(R.string.range_seek_bar_rank) + " " + context.getString(R.string.range_seek_bar_all_except) + " "
                                        + context.getString(R.string.range_seek_bar_at_most_in) + " " + upperText;
                            } else {
                                labelText = context.getString(R.string.range_seek_bar_rank) + " " + context.getString(R.string.range_seek_bar_all_except) + " "
                                        + context.getString(R.string.range_seek_bar_at_most_less) + " " + upperText;
                            }

                        } else {
                            labelText = context.getString(R.string.range_seek_bar_all);
                        }
                    }
                } else if (normalizedMax == 1) {
                    upperText = formatValue(maxBound);
                    int lowerRank2 = rankFromNormalized(normalizedMin);

                    if (selectorDef.isTextSelected()) {
                        // With the minimum thumb past the first rank, the title names the rank
                        // just before it: a lower rank of 4 shows 3.
                        if (lowerRank2 > 1) {
                            if (widget.getSpan() == 1) {
                                labelText = context.getString(R.string.range_seek_bar_rank) + " " + context.getString(R.string.range_seek_bar_all_except) + " "
                                        + context.getString(R.string.range_seek_bar_at_most_in) + " " + (lowerRank2 - 1);

                            } else {
                                labelText = context.getString(R.string.range_seek_bar_rank) + " " + context.getString(R.string.range_seek_bar_all_except) + " "
                                        + context.getString(R.string.range_seek_bar_at_most_less) + " " + (lowerRank2 - 1);
                            }

                        } else {
                            labelText = context.getString(R.string.range_seek_bar_rank) + " " + String
                                    .format(numberArgs(context.getString(R.string.range_seek_bar_between_mode_in)), lowerText,
                                            upperText);
                        }
                    } else {
                        if (lowerRank2 > 1) {
                            if (widget.getSpan() == 1) {
                                labelText = context.getString(R.string.range_seek_bar_rank) + " " + context.getString(R.string.range_seek_bar_at_most_in) + " "
                                        + (lowerRank2 - 1);
                            } else {
                                labelText = context.getString(R.string.range_seek_bar_rank) + " " + context.getString(R.string.range_seek_bar_at_most_less) + " "
                                        + (lowerRank2 - 1);
                            }
                        } else {
                            labelText = context.getString(R.string.range_seek_bar_all);
                        }
                    }
                }
                break;
            case 3:
                // Percent mode formats the positions themselves, so 0.25 shows as 25%.
                lowerText = formatValue(normalizedMin);
                upperText = formatValue(normalizedMax);

                if (isFullRange()) {
                    labelText = withInequality(lowerText);
                } else if (normalizedMin != 0 && normalizedMax != 1) {
                    // valuesEqual uses two places here, so positions within 0.01, one percent,
                    // show as a single value.
                    if (valuesEqual(normalizedMin, normalizedMax)) {
                        if (selectorDef.isTextSelected()) {
                            labelText = "=" + lowerText;
                        } else {
                            labelText = "" + '\u2260' + lowerText;
                        }
                    } else {
                        if (selectorDef.isTextSelected()) {
                            labelText = String
                                    .format(numberArgs(numberArgs(context.getString(R.string.range_seek_bar_between_mode_in))), lowerText, upperText);
                        } else {
                            labelText = String
                                    .format(numberArgs(numberArgs(context.getString(R.string.range_seek_bar_between_mode_ex))), lowerText, upperText);
                        }
                    }
                } else if (normalizedMin == 0) {
                    lowerText = formatValue(minBound);

                    if (selectorDef.isTextSelected()) {
                        // Spans 3 and 4 swap the two at-most strings, and the exclusion branch
                        // swaps them back.
                        if (widget.getSpan() == 3) {
                            labelText = context.getString(R.string.range_seek_bar_at_most_in) + " " + upperText;
                        } else {
                            labelText = context.getString(R.string.range_seek_bar_at_most_less) + " " + upperText;
                        }
                    } else {
                        if (widget.getSpan() == 3) {
                            labelText = context.getString(R.string.range_seek_bar_at_most_less) + " " + upperText;
                        } else {
                            labelText = context.getString(R.string.range_seek_bar_at_most_in) + " " + upperText;
                        }
                    }
                } else if (normalizedMax == 1) {
                    upperText = formatValue(maxBound);

                    if (selectorDef.isTextSelected()) {
                        if (widget.getSpan() == 3) {
                            labelText = context.getString(R.string.range_seek_bar_all_except) + " " + context.getString(R.string.range_seek_bar_at_most_in) + " "
                                    + lowerText;
                        } else {
                            labelText = context.getString(R.string.range_seek_bar_all_except) + " " + context.getString(R.string.range_seek_bar_at_most_less)
                                    + " " + lowerText;
                        }
                    } else {
                        if (widget.getSpan() == 3) {
                            labelText = context.getString(R.string.range_seek_bar_at_most_in) + " " + lowerText;
                        } else {
                            labelText = context.getString(R.string.range_seek_bar_at_most_less) + " " + lowerText;
                        }
                    }
                }
            default:
                break;
            }
        }
    }

    /**
     * Places the thumbs from the stored range values. Both thumbs reset to 0 and 1 first, so no
     * stored values leaves the whole scale selected. Two or more values set the minimum from the
     * first and the maximum from the second; a single value sets one thumb, or both, as
     * resolveHandleType decides. The cached positions are then read back from the bar so they
     * match what it holds, and the title is rebuilt.
     */
    void applyRanges(View view) {
        double[] ranges = toDoubleArray(getRangesForMetricSelector());

        rangeSeekBar.setNormalizedMinValue(0);
        rangeSeekBar.setNormalizedMaxValue(1);

        if (ranges == null || ranges.length == 0) {
            return;
        }

        int length = ranges.length;

        int dossierThumb = widget.getIndexValue();
        int controllerThumb = resolveHandleType(functionType, dossierThumb);

        switch (functionType) {
        case 1:
            // Value mode normalizes linearly: bounds 0 to 200 and a stored 50 give 0.25.
            double min = minBound;
            double max = maxBound;

            if (length == 1) {
                switch (controllerThumb) {
                case 1:
                    rangeSeekBar.setNormalizedMaxValue((ranges[0] - min) / (max - min));

                    break;
                case 2:
                    rangeSeekBar.setNormalizedMinValue((ranges[0] - min) / (max - min));
                    break;
                default:
                    rangeSeekBar.setNormalizedMinValue((ranges[0] - min) / (max - min));
                    rangeSeekBar.setNormalizedMaxValue((ranges[0] - minBound) / (max - min));
                    break;
                }
            } else {
                rangeSeekBar.setNormalizedMinValue((ranges[0] - min) / (max - min));
                rangeSeekBar.setNormalizedMaxValue((ranges[1] - minBound) / (max - min));
            }

            break;
        case 2:
            // Rank r maps to (r - 1) / count: rank 4 of 10 gives 0.3, which rankFromNormalized
            // turns back into rank 4.
            if (length == 1) {
                switch (controllerThumb) {
                case 1:
                    rangeSeekBar.setNormalizedMaxValue((ranges[0] - 1) * 1.0 / widget.getCount());

                    break;
                case 2:
                    rangeSeekBar.setNormalizedMinValue((ranges[0] - 1) * 1.0 / widget.getCount());
                    break;
                default:
                    rangeSeekBar.setNormalizedMinValue((ranges[0] - 1) * 1.0 / widget.getCount());
                    rangeSeekBar.setNormalizedMaxValue((ranges[0] - 1) * 1.0 / widget.getCount());
                    break;
                }
            } else {
                rangeSeekBar.setNormalizedMinValue((ranges[0] - 1) * 1.0 / widget.getCount());
                rangeSeekBar.setNormalizedMaxValue((ranges[1] - 1) * 1.0 / widget.getCount());
            }

            break;
        case 3:
            // Percent values are stored out of 100, so 25 becomes 0.25.
            if (length == 1) {
                switch (controllerThumb) {
                case 1:
                    rangeSeekBar.setNormalizedMaxValue((ranges[0]) * 1.0 / 100);

                    break;
                case 2:
                    rangeSeekBar.setNormalizedMinValue(ranges[0] * 1.0 / 100);
                    break;
                default:
                    rangeSeekBar.setNormalizedMinValue(ranges[0] * 1.0 / 100);
                    rangeSeekBar.setNormalizedMaxValue(ranges[0] * 1.0 / 100);
                    break;
                }
            } else {
                rangeSeekBar.setNormalizedMinValue(ranges[0] * 1.0 / 100);
                rangeSeekBar.setNormalizedMaxValue(ranges[1] * 1.0 / 100);
            }

            break;
        default:
            break;
        }

        normalizedMin = rangeSeekBar.getNormalizedMinValue();
        normalizedMax = rangeSeekBar.getNormalizedMaxValue();

        refreshTitle();
    }

    /**
     * Closes both popups and cancels any drag in progress on the bar.
     */
    @Override
    public void onSelectionChanged() {
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }

        if (rangePopup != null && rangePopup.isShowing()) {
            rangePopup.dismiss();
        }

        rangeSeekBar.cancelDrag();
    }

    /**
     * Reapplies settings after the superclass restores state, in the same order as createView:
     * settings and functionType first, then the bar's scale and mode, the end labels, and last the
     * thumb positions, which depend on all of them.
     */
    @Override
    public void restoreState(HashMap<String, Object> state) {
        super.restoreState(state);

        loadSettings();
        functionType = getFunctionType();

        rangeSeekBar.setRangeValues(minBound, maxBound);
        rangeSeekBar.setInclude(selectorDef.isTextSelected());
        rangeSeekBar.setQualifyTpye(widget.getSpan());
        rangeSeekBar.setQualifyOnValueOrRankOrPercent(functionType);
        updateLabels();
        applyRanges(rangeSeekBar);
    }

    /**
     * Reports the bar's full-range state once the bar exists, and the superclass answer before
     * createView has built it.
     */
    @Override
    public boolean isSelectionEnabled() {
        if (rangeSeekBar != null) {
            return rangeSeekBar.isFullRange();
        }

        return super.isSelectionEnabled();
    }

    /**
     * Builds the selector layout and wires the bar. loadSettings runs first because the bar's
     * scale, the labels and applyRanges all read its results, and the listener routes every bar
     * callback to onRangeChanged. Without display values the bar is disabled, the labels hidden
     * and the menu anchor gets no touch listener, so the menu cannot open.
     */
    @Override
    protected View createView() {
        loadSettings();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.metric_slider_selector, this, false);

        titleView = (TextView) layout.findViewById(R.id.selector_title);
        StyleUtils.applyFont(controller, selectorDef.getElementParent(), titleView, 0);
        titleView.setGravity(Gravity.TOP | Gravity.LEFT);

        startLabel = (TextView) layout.findViewById(R.id.range_start_label);
        endLabel = (TextView) layout.findViewById(R.id.range_end_label);
        anchorView = (ImageView) layout.findViewById(R.id.include_exclude_anchor);

        rangeSeekBar = (RangeSeekBar) layout.findViewById(R.id.range_seek_bar);
        rangeSeekBar.setRangeValues(minBound, maxBound);
        rangeSeekBar.setSelectorTag("MetricSliderSelector");
        rangeSeekBar.setInclude(selectorDef.isTextSelected());
        rangeSeekBar.setQualifyTpye(widget.getSpan());
        // Recomputed here because createView may run while the constructor is still
        // executing.
        functionType = getFunctionType();
        rangeSeekBar.setQualifyOnValueOrRankOrPercent(functionType);

        RangeSeekBar.OnRangeSeekBarChangeListener rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {

            @Override
            public void onValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue, int thumb, boolean finalNotification) {
                onRangeChanged(bar, minValue, maxValue, thumb, finalNotification);
            }
        };

        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);

        updateLabels();
        applyRanges(rangeSeekBar);

        if (!hasDisplayValues()) {
            rangeSeekBar.setEnabled(false);
            startLabel.setVisibility(View.INVISIBLE);
            endLabel.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setOnTouchListener(new OnTouchListener() {

                // Opens the menu for every touch event delivered, not only the press, and consumes
                // the event.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showMenu();

                    return true;
                }

            });
        }

        return layout;
    }

    //arrow-shaped tip view
    public static class AnchorTipView extends View{
        /**
         * Draws a filled triangle in a box of fixed size, 12 by 20 density-independent pixels.
         */
        public int tipWidth = (int)StyleUtils.dpToPixels(12f,null);
        public int tipHeight = (int)StyleUtils.dpToPixels(20f,null);
        /**
         * ARGB colour whose alpha 0x80 makes the default fill about half transparent.
         */
        public int tipColor = 0x80CCCCCC;

        private Path tipPath;
        private Paint tipPaint;

        public AnchorTipView(Context context, AttributeSet attrs) {
            super(context,attrs);

            initPaint();
        }

        /**
         * Corners at (0, 10), (12, 0) and (12, 20) in dp, so the tip points left at the middle of
         * the 20 dp height.
         */
        private void buildTipPath(){
            tipPath = new Path();
            tipPath.moveTo( 0, StyleUtils.dpToPixels(10, getContext()) );
            tipPath.lineTo( StyleUtils.dpToPixels(12, getContext()), 0);
            tipPath.lineTo( StyleUtils.dpToPixels(12, getContext()), StyleUtils.dpToPixels(20, getContext()) );
            tipPath.close();
        }

        /**
         * The path is built once here from fixed sizes, so it does not follow later size changes.
         */
        private void initPaint(){
            buildTipPath();

            tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tipPaint.setColor(tipColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawPath(tipPath, tipPaint);
        }

        /**
         * Ignores the parent's measure specs and always asks for 12 by 20 dp.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(
                    (int)StyleUtils.dpToPixels(12f, getContext()),
                    (int)StyleUtils.dpToPixels(20f, getContext())
            );
        }

        /**
         * Changes only the paint; the new colour appears the next time the view draws.
         */
        public void setTipColor(int color) {
            tipPaint.setColor(color);
        }
    }
}
