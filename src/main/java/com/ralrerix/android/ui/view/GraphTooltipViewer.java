/*
 * A RelativeLayout that strokes the outline of the rectangle in bounds using the color field and
 * carries three boolean flags. The constructor calls reset, which clears the flags, makes the view
 * visible and turns drawing on so that onDraw runs.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

public class GraphTooltipViewer extends RelativeLayout {
    /**
     * onDraw passes this to Path.addRect without a null check, so it must be assigned before the
     * view is first drawn.
     */
    public RectF bounds;
    public PointF anchor;
    public int color;
    public boolean dragging;

    public boolean highlighted;

    public boolean selected;

    public GraphTooltipViewer(Context context) {
        super(context);
        this.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();
        Paint paint = new Paint();
        path.addRect(this.bounds, Path.Direction.CCW);
        // Only the red, green and blue parts of color are used and alpha is forced to 255, so
        // 0x80FF0000 is drawn as fully opaque red.
        paint.setARGB(255, Color.red(this.color), Color.green(this.color), Color.blue(this.color));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    public void reset() {
        this.dragging = false;
        this.highlighted = false;
        this.selected = false;
        this.setVisibility(View.VISIBLE);
        // ViewGroups skip onDraw by default, so without this the outline would never be painted.
        this.setWillNotDraw(false);
        setContentDescription("GraphTooltipViewer");
    }
}
