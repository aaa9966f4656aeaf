/*
 * One ValueAnimator runs from 0 to 1 linearly without end. Each update stores the value and calls
 * invalidateSelf, and draw turns that value into both the start angle and the sweep of a single
 * arc with round caps. start and stop only drive the animator, so a stopped drawable keeps showing
 * the arc at the last fraction. Colour, stroke width, alpha and colour filter all live in the one
 * Paint, and each setter asks for a redraw.
 */
package com.ralrerix.android.ui.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate ring: an arc that turns once a second while its sweep grows and shrinks. Frames
 * are requested through invalidateSelf, so the host view must accept it in verifyDrawable.
 */
public class SpinnerDrawable extends Drawable implements Animatable {

    private static final long TURN_DURATION = 1000L;
    private static final float MIN_SWEEP = 30f;
    /**
     * The sweep moves between these bounds, in degrees, once per turn.
     */
    private static final float MAX_SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final ValueAnimator animator;
    /**
     * Last animated value, from 0 to 1; it starts at 0, so before start the arc is drawn at angle
     * 0 with the minimum sweep.
     */
    private float fraction;

    public SpinnerDrawable(int color, float strokeWidth) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(TURN_DURATION);
        // Each repeat jumps from 1 back to 0. At both ends the start angle is 0 or 360 and the
        // sweep is at its minimum, so the jump is invisible.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // A linear interpolator keeps the turning speed constant over the whole turn.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                // Reaches the host only through the drawable's callback; without one, the updates
                // repaint nothing.
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke is centred on the arc, so the arc is inset by half of it to stay inside.
        float inset = paint.getStrokeWidth() / 2f;
        arcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);

        float startAngle = fraction * 360f;
        // The sweep rises for the first half turn and falls back for the second.
        float phase = fraction < 0.5f ? fraction * 2f : (1f - fraction) * 2f;
        // Fraction 0.25 gives phase 0.5 and a sweep of 150 degrees; 0.5 gives 270; 0.75 gives 150
        // again.
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * phase;
        canvas.drawArc(arcBounds, startAngle, sweep, false, paint);
    }

    @Override
    public void start() {
        // The check stops a second start from resetting a running animator back to 0.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // Cancelling leaves fraction unchanged, so the arc stays where it stopped.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the arc covers only part of the bounds and the alpha can be changed.
        return PixelFormat.TRANSLUCENT;
    }
}
