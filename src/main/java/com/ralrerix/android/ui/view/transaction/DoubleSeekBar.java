/*
 * Maps a SeekBar with integer progress 0 to 10000 onto a double range between a minimum and a
 * maximum. The value is always derived from the progress, so changing a bound keeps the thumb's
 * relative position and rescales the value. The bar also recenters its thumb vertically when
 * resized and keeps a parent from taking over a drag.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class DoubleSeekBar extends SeekBar {

    private final double initialValue = 0;
    private final int maxProgress = 10000;

    private double maximumValue;
    private double minimumValue;

    public DoubleSeekBar(Context context) {
        super(context);
        initDefaults();
    }

    /**
     * A view height of 40 and a thumb height of 20 give a top of 10, which centers the thumb.
     */
    private void centerThumb(int height) {
        Drawable thumb = getThumb();
        if (thumb != null) {
            Rect bounds = thumb.getBounds();
            if (bounds != null) {
                int top = height / 2 - bounds.height() / 2;
                thumb.setBounds(bounds.left, top, bounds.right, top + bounds.height());
            }

            // Setting the progress to 0 and back changes it twice, so the bar repositions the
            // thumb at its new bounds while the final progress stays the same.
            int progress = getProgress();
            setProgress(0);
            setProgress(progress);
        }
    }

    private double getFraction() {
        // A progress of 2500 gives a fraction of 0.25.
        return getProgress() / (double) maxProgress;
    }

    private double getRange() {
        return maximumValue - minimumValue;
    }

    private void initDefaults() {
        setMax(maxProgress);
        // Both bounds start at 0, so the range is zero. The division then yields NaN, and the int
        // cast turns that into a progress of 0.
        setDoubleValue(initialValue);
    }

    public double getDoubleValue() {
        // With min 10, max 30 and progress 2500, the value is 10 + 0.25 * 20 = 15.
        return minimumValue + getFraction() * getRange();
    }

    public double getMaximumValue() {
        return maximumValue;
    }

    public double getMinimumValue() {
        return minimumValue;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        centerThumb(h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Once the finger moves, the parent is asked not to intercept, so a scrolling container
        // cannot take the drag away.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }

    public void setDoubleValue(double newValue) {
        // Values outside the bounds are clamped first. With min 10 and max 30, the value 15 maps
        // to progress 2500 and 40 maps to 10000; the int cast truncates any fraction.
        if (newValue < minimumValue) {
            newValue = minimumValue;
        }
        if (newValue > maximumValue) {
            newValue = maximumValue;
        }
        setProgress((int) ((newValue - minimumValue) / getRange() * maxProgress));
    }

    public void setMaximumValue(double maximumValue) {
        this.maximumValue = maximumValue;
        // This keeps the progress fraction. With min 0, max 10 and progress 5000 the value is 5;
        // raising max to 20 gives a value of 10 with the progress still at 5000.
        setDoubleValue(getDoubleValue());
    }

    public void setMinimumValue(double minimumValue) {
        this.minimumValue = minimumValue;
        setDoubleValue(getDoubleValue());
    }
}
