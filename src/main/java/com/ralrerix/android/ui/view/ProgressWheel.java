/*
 * Draws a circle centred in the padded area: a full rim, then one arc. The arc shows the clamped
 * progress or, while spinning, a fixed segment whose angle advances with elapsed wall-clock time.
 * Spinning keeps itself going by requesting a new animation frame from each draw, and it stops
 * only when setProgress clears the flag.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.data.StyleUtils;

/**
 * Round progress indicator. It spins while no progress is known (startSpinning) and shows a
 * sweep of progress * 360 degrees once setProgress gives a fraction from 0 to 1.
 */
public class ProgressWheel extends View {

    // One turn every 1.2 s while spinning.
    private static final float SPIN_DEGREES_PER_MS = 0.3f;
    /**
     * Length in degrees of the moving arc while spinning; progress does not affect it.
     */
    private static final float SPIN_SWEEP = 90f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF wheelBounds = new RectF();

    private float progress;
    private boolean spinning;
    /**
     * Kept in the range 0 to 360 by the modulo in onDraw; it carries over between spins.
     */
    private float spinAngle;
    /**
     * Zero means no earlier spinning frame, so the next draw only records the time and does not
     * advance the angle.
     */
    private long lastFrameTime;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = StyleUtils.dpToPixels(4, context);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(strokeWidth);
        rimPaint.setColor(0x33000000);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(strokeWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF2E7DD2);
    }

    /**
     * Switches to the indeterminate spin; the next setProgress stops it.
     */
    public void startSpinning() {
        spinning = true;
        // Resetting the timestamp stops the first frame of a new spin from adding all the time
        // since the last spin.
        lastFrameTime = 0;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * @param progress fraction done, 0 to 1; values outside are clamped
     */
    public void setProgress(float progress) {
        spinning = false;
        // Clamped so the sweep stays between 0 and 360: 1.4 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc, so the bounds are inset by half its width to keep the
        // rim inside the view.
        float inset = rimPaint.getStrokeWidth() / 2f;
        // Uses the shorter padded side so the wheel is always round: a 200 x 120 content area
        // gives size 120 and a left offset of 40.
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        wheelBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        canvas.drawArc(wheelBounds, 0, 360, false, rimPaint);

        if (spinning) {
            long now = System.currentTimeMillis();
            if (lastFrameTime != 0) {
                // Advances in proportion to elapsed time, so the turning speed does not depend on
                // frame rate: a 16 ms frame adds 4.8 degrees.
                spinAngle = (spinAngle + (now - lastFrameTime) * SPIN_DEGREES_PER_MS) % 360f;
            }
            lastFrameTime = now;
            // The 90-degree shift puts angle 0 at twelve o'clock, matching where progress starts.
            canvas.drawArc(wheelBounds, spinAngle - 90f, SPIN_SWEEP, false, barPaint);
            // Each spinning draw requests the next one, so the loop lasts as long as spinning is
            // true and the view keeps drawing.
            postInvalidateOnAnimation();
        } else {
            // Progress starts at twelve o'clock and runs clockwise.
            canvas.drawArc(wheelBounds, -90f, progress * 360f, false, barPaint);
        }
    }
}
