/*
 * Draws a panel's backdrop from data supplied by a PanelStackViewerController. It first draws an
 * optional border drawable sized to the controller's panel rectangle, then the controller's panel
 * background sized to its content rectangle, then a gray shadow when the controller reports a
 * positive shadow offset. The shadow Paint and Path are kept in fields and reset on each draw
 * instead of being allocated per frame. Without a controller, only the border drawable is drawn,
 * at whatever bounds it already has.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralrerix.android.ui.controller.PanelStackViewerController;

public class PanelStackBackgroundView extends View {

    Paint shadowPaint;
    Path shadowPath;
    PanelStackViewerController panelController;
    Drawable borderDrawable;


    public PanelStackBackgroundView(Context context, PanelStackViewerController controller) {
        super(context);
        this.panelController = controller;
        this.borderDrawable = null;
        this.setBackgroundColor(Color.TRANSPARENT);
        // Makes sure onDraw runs even though the view's own background is transparent.
        this.setWillNotDraw(false);
        this.setContentDescription("PanelStackBackgroundView");
    }

    /**
     * The first call returns a fresh Paint, and later calls clear the previous shadow layer and
     * settings. onDraw then sets fill style and gray color itself, so both paths produce the same
     * paint.
     */
    private Paint getShadowPaint() {
        if (shadowPaint == null){
            shadowPaint = new Paint();
        }else{
            shadowPaint.clearShadowLayer();
            shadowPaint.reset();
            shadowPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setStrokeWidth(0f);
            shadowPaint.setColor(Color.GRAY);
        }
        return this.shadowPaint;
    }


    private Path getShadowPath() {
        if(shadowPath == null){
            shadowPath = new Path();
        }else{
            shadowPath.reset();
        }
        return this.shadowPath;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.borderDrawable != null) {
            if (this.panelController != null) {
                this.borderDrawable.setBounds(this.panelController
                        .getPanelRect());
            }
            this.borderDrawable.draw(canvas);
        }

        Drawable bitmapDrawable = this.panelController != null ? this.panelController
                .getPanelBackground() : null;
        if (bitmapDrawable != null) {
            if (this.panelController != null) {
                bitmapDrawable.setBounds(this.panelController.getContentRect());
            }
            bitmapDrawable.draw(canvas);
        }
        int shadowSize = this.panelController != null ? this.panelController
                .getShadowOffsetPx() : 0;
        if (shadowSize > 0) {
            Paint paint = getShadowPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0f);
            paint.setColor(Color.GRAY);

            Path shadowPath = getShadowPath();

            // Example: width 100, height 80, no padding and shadowSize 10 give left 90 and top 70.
            // The path then runs (90,10), (100,10), (100,80), (10,80), (10,70), (90,70), an
            // L-shaped band along the right and bottom edges shifted by the shadow size.
            float left = this.getWidth() - this.getPaddingRight() - shadowSize;
            float top = this.getHeight() - this.getPaddingBottom() - shadowSize;
            if (shadowSize <= Math.min(left, top)) {
                shadowPath.moveTo(left, shadowSize);
                shadowPath.lineTo(left + shadowSize, shadowSize);
                shadowPath.lineTo(left + shadowSize, top + shadowSize);
                shadowPath.lineTo(shadowSize, top + shadowSize);
                shadowPath.lineTo(shadowSize, top);
                shadowPath.lineTo(left, top);
            }else{
                // When the view is too small for that band, a single rectangle starting at
                // (shadowSize, shadowSize) is filled instead.
                shadowPath.moveTo(shadowSize, shadowSize);
                shadowPath.lineTo(shadowSize + left, shadowSize);
                shadowPath.lineTo(shadowSize + left, left + shadowSize);
                shadowPath.lineTo(shadowSize,left + shadowSize);
            }
            shadowPath.close();

            canvas.drawPath(shadowPath, paint);
        }
        canvas.save();
        canvas.restore();

    }

    public void setBorderDrawable(Drawable borderDrawable) {
        this.borderDrawable = borderDrawable;
    }
}
