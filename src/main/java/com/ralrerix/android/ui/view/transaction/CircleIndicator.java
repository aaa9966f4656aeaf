/*
 * Draws a filled circle touching the view's top and right edges. Its radius is a dp-based base
 * size times a scale ratio, and setScaleRatio can change that ratio later.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.data.StyleUtils;

/**
 * CircleIndicator draws a small filled circle in the top-right corner, scaled according
 * to the current zoom level.
 */
public class CircleIndicator extends View {
    /**
     * Both radii are static, so all indicators share them and each new instance overwrites them
     * from its own scale.
     */
    private static float baseRadius;
    private static float indicatorRadius;
    private Paint paint;
    private float scaleRatio = 1;

    public CircleIndicator(Context context, float scaleRatio) {
        super(context);
        // If dpToPixels returned 7.6, the base would be 7, and at scale 2 the radius would be 14.
        baseRadius = (float) Math.floor(StyleUtils.dpToPixels(3.0F, getContext()));
        this.scaleRatio = scaleRatio;
        indicatorRadius = baseRadius * scaleRatio;
        paint = new Paint();
        paint.setColor(0xFF2BACFE);
        paint.setStyle(Paint.Style.FILL);
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A center of (width - r, r) with radius r puts the circle flush against the top-right
        // corner.
        canvas.drawCircle(getWidth() - indicatorRadius, indicatorRadius, indicatorRadius, paint);
    }

    public void setScaleRatio(float scaleRatio) {
        // Recomputes the radius and redraws only when the ratio actually changes.
        if (scaleRatio != this.scaleRatio) {
            this.scaleRatio = scaleRatio;
            indicatorRadius = baseRadius * scaleRatio;
            invalidate();
        }
    }
}
