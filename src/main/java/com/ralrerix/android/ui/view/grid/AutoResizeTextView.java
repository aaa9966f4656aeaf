/*
 * Changes a TextView's text size so the wrapped text fills the view's inner height. Attributes
 * give the minimum and maximum sizes, a step (precision) and an on/off flag. onMeasure records
 * whether both dimensions were exact, and only then, with the flag set, do onSizeChanged and
 * setText run resizeText. resizeText binary-searches the size steps with measureFit, which counts
 * wrapped lines with countLines and multiplies that count by the line height.
 */
package com.ralrerix.android.ui.view.grid;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {
    /**
     * In pixels. It is read from attributes with -1 as the default, and a non-positive maximum
     * makes resizeText skip resizing.
     */
    private float maxTextSizeLimit;
    private float minTextSize;
    private float autoResizePrecision;
    private boolean autoResizeEnabled;
    private boolean measuredExactly = true;
    /**
     * Lower bound for the step, one pixel, applied by clampPrecision so the number of steps stays
     * finite.
     */
    private float minPrecision = 1.0F;
    private float defaultPrecision;

    public float getAutoResizePrecision() {
        return this.autoResizePrecision;
    }

    public float getMaxTextSize() {
        // Rounds the limit down to a whole step: with limit 20.5 and step 2, floor(10.25) is 10,
        // giving 20.
        return (int)((float)Math.floor(this.maxTextSizeLimit / this.autoResizePrecision)) * autoResizePrecision;
    }

    public float getMinTextSize() {
        // Rounds up instead, so the minimum is a whole step at or above the attribute: minimum 9
        // with step 2 gives ceil(4.5) = 5, so 10.
        return (int)((float)Math.ceil(this.minTextSize / this.autoResizePrecision)) * autoResizePrecision;
    }

    // Searches the text sizes between min and max, in precision steps, for one that fits the view.
    private void resizeText(CharSequence text) {
        if (text != null && text.length() != 0) {
            // A copy, so the trial sizes measureFit sets never change the view's own paint.
            Paint paint = new Paint(this.getPaint());
            float targetWidth = this.getWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
            float targetHeight = this.getHeight() - this.getCompoundPaddingTop() - this.getCompoundPaddingBottom();
            // Before layout the view has no size, so nothing is resized.
            if (!(targetWidth <= 0.0F) && !(targetHeight <= 0.0F)) {
                float initMin = this.getMinTextSize();
                float initMax = this.getMaxTextSize();
                if (!(initMin > initMax) && !(initMax <= 0.0F)) {
                    // Counts the steps from minimum to maximum inclusive. With min 10, max 20 and
                    // step 1, endIndex is 11, covering sizes 10 through 20. The search range runs
                    // from startIndex inclusive to endIndex exclusive.
                    int endIndex = (int)((initMax - initMin) / this.autoResizePrecision) + 1;
                    int bestIndex = 0;
                    int startIndex = 0;

                    while (true) {
                        if (startIndex < endIndex) {
                            int dx = endIndex - startIndex;
                            // When one step remains, startIndex is the result: the largest step
                            // found to underfill, or the minimum if every size tried overflowed.
                            if (dx == 1) {
                                break;
                            }
                            if (dx == 2) {
                                bestIndex = endIndex - 1;
                                if (this.measureFit(paint, text, bestIndex * this.autoResizePrecision + initMin, targetWidth, targetHeight) == AutoResizeTextView.FitResult.OVER_SIZE) {
                                    bestIndex = startIndex;
                                }
                            }

                            int middle = (startIndex + endIndex) / 2;
                            boolean found;
                            // Tries the middle step. With range 0 to 11 it is 5, so 15 px; an
                            // overflow narrows the range to 0..5, an underfill to 5..11, and an
                            // exact fit ends the search at that step.
                            switch(this.measureFit(paint, text, middle * this.autoResizePrecision + initMin, targetWidth, targetHeight)) {
                                case RIGHT_SIZE:
                                    found = true;
                                    bestIndex = middle;
                                    break;
                                case OVER_SIZE:
                                    found = false;
                                    endIndex = middle;
                                    break;
                                case UNDER_SIZE:
                                    found = false;
                                    startIndex = middle;
                                    break;
                                default:
                                    found = false;
                                    break;
                            }

                            if (!found) {
                                continue;
                            }
                        }
                        startIndex = bestIndex;
                        break;
                    }

                    float newTextSize = startIndex * this.autoResizePrecision + initMin;
                    // The size is set only on change, which avoids a relayout when the best size
                    // is already in use.
                    if (this.getTextSize() != newTextSize) {
                        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                    }

                }
            }
        }
    }

    private void clampPrecision() {
        if (this.autoResizePrecision < this.minPrecision) {
            this.autoResizePrecision = this.minPrecision;
        }

    }

    private float getLineHeight(Paint paint) {
        // Rounded line spacing of the paint's font, scaled by the view's line spacing multiplier,
        // plus its extra spacing.
        return Math.round(this.getLineSpacingMultiplier() * paint.getFontMetricsInt(null) + this.getLineSpacingExtra());
    }

    private float toPixels(int unit, float size) {
        Context context = this.getContext();
        Resources resources;
        // With no context, the system display metrics are used.
        if (context == null) {
            resources = Resources.getSystem();
        } else {
            resources = context.getResources();
        }

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(unit, size, displayMetrics);
    }

    private AutoResizeTextView.FitResult measureFit(Paint paint, CharSequence text, float textSize, float width, float height) {
        paint.setTextSize(textSize);
        int lineNumber = this.countLines(paint, text, width);
        float layoutHeight = lineNumber * this.getLineHeight(paint);
        // RIGHT_SIZE needs an exact height match, with lines counted at the given width.
        if (layoutHeight > height) {
            return AutoResizeTextView.FitResult.OVER_SIZE;
        } else {
            return layoutHeight < height ? AutoResizeTextView.FitResult.UNDER_SIZE : AutoResizeTextView.FitResult.RIGHT_SIZE;
        }
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.autoResizeTextView, defStyle, 0);
        this.maxTextSizeLimit = array.getDimension(R.styleable.autoResizeTextView_maxTextSize, -1.0F);
        this.minTextSize = array.getDimension(R.styleable.autoResizeTextView_minTextSize, -1.0F);
        this.autoResizeEnabled = array.getBoolean(R.styleable.autoResizeTextView_enableAutoResize, false);
        // The default precision is one scaled pixel.
        this.defaultPrecision = this.toPixels(TypedValue.COMPLEX_UNIT_SP, 1.0F);
        this.autoResizePrecision = array.getDimension(R.styleable.autoResizeTextView_precision, this.defaultPrecision);
        this.clampPrecision();
        array.recycle();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int countLines(Paint paint, CharSequence text, float targetWidth) {
        int lineStart = 0;
        int lineCount;
        if (targetWidth <= 0.0F) {
            // Without a usable width, any non-empty text counts as one line.
            lineCount = text != null && text.length() > 0 ? 1 : 0;
            return lineCount;
        } else {
            lineCount = 0;

            for(int textLength = text.length(); lineStart < textLength; ++lineCount) {
                int lineEnd = TextUtils.indexOf(text, '\n', lineStart);
                if (lineEnd < 0) {
                    lineEnd = textLength;
                }
                int fittingChars = paint.breakText(text, lineStart, lineEnd, true, targetWidth, null);
                // If not even one character fits, it is skipped so the loop still advances; each
                // iteration counts one line, broken at a line break or the last word boundary.
                if (fittingChars == 0) {
                    ++lineStart;
                } else {
                    int end = lineStart + fittingChars;
                    // When the break falls inside a word, it moves back to the last space after
                    // the line start. For "ab cd" with room for four characters, end 4 lands on
                    // 'd', so the space at 2 becomes the end. The space is then skipped and "cd"
                    // starts the next line.
                    if (end < lineEnd && text.charAt(end) != ' ') {
                        int space = TextUtils.lastIndexOf(text, ' ', end - 1);
                        if (space > lineStart) {
                            end = space;
                        }
                    }
                    // The space or line break that ends a line is not carried into the next one.
                    if (end < textLength && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) {
                        ++end;
                    }
                    lineStart = end;
                }
            }

            return lineCount;
        }
    }

    private boolean isAutoResizeActive() {
        return this.measuredExactly && this.autoResizeEnabled;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Resizing runs only when both dimensions are fixed.
        this.measuredExactly = widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.isAutoResizeActive()) {
            this.resizeText(this.getText());
        }

    }

    public void setEnableAutoResize(boolean enable) {
        this.autoResizeEnabled = enable;
    }

    /**
     * Resizes using the new text before it is handed to TextView.
     */
    public void setText(CharSequence text, TextView.BufferType type) {
        if (this.isAutoResizeActive()) {
            this.resizeText(text);
        }

        super.setText(text, type);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readAttributes(attrs, defStyle);
    }

    private static enum FitResult {
        OVER_SIZE,
        UNDER_SIZE,
        RIGHT_SIZE;

        private FitResult() {
        }
    }
}
