/*
 * A view whose size is its frame and whose drawing is one GradientDrawable: a clear fill with a
 * light gray stroke one dp wide, converted by StyleUtils.dpToPixelsRounded. The drawable's bounds
 * are in whole-grid coordinates. onDraw therefore shifts the canvas by the frame's origin, and for
 * the column bar also by the data view's horizontal scroll, so the border lines up with the cells.
 */
package app.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import app.data.StyleUtils;

/**
 * The bar drawn along the row headers or the column headers of the grid: the border that the
 * grid gives it bounds for, drawn under the cells inside this view's frame.
 */
public class CellBorderView extends View
{
    private final GradientDrawable border = new GradientDrawable();
    private final CellFactory factory;
    private final boolean columnBar;
    private Rect frame = new Rect();

    public CellBorderView(Context context, ViewGroup popoverContainer, CellFactory factory, boolean columnBar)
    {
        super(context);
        this.factory = factory;
        this.columnBar = columnBar;
        border.setColor(Color.TRANSPARENT);
        border.setStroke(StyleUtils.dpToPixelsRounded(1, context), Color.LTGRAY);
    }

    public Drawable getBorder()
    {
        return border;
    }

    public Rect getFrame()
    {
        return frame;
    }

    public void setFrame(Rect frame)
    {
        // Copied so that later changes to the caller's Rect don't move the view. Measurement reads
        // the frame, so a new one needs both a new layout and a redraw.
        this.frame = new Rect(frame);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(frame.width(), frame.height());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        // the border bounds are in grid coordinates; the column bar follows the horizontal scroll
        int scrollX = columnBar && factory.dataView != null ? factory.dataView.getScrollX() : 0;
        canvas.translate(-frame.left - scrollX, -frame.top);
        border.draw(canvas);
        canvas.restore();
    }
}
