/*
 * Draws a gray filled shape under its first child, shifted right and down by offset pixels, sized
 * from that child's current width and height. onDraw picks one of three forms: with no corner
 * radius, a square-cornered L-shaped band or full rectangle; otherwise a rectangle with only its
 * top corners rounded, or with all four rounded. A child at index 0 is needed, since its size is
 * read on every draw. The public fields are read on each draw, so changes show at the next redraw.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class CornerShapeLayout extends RelativeLayout implements Highlightable
{
    public int offset;
    public int cornerRadius;
    public boolean roundedBottom;

    public CornerShapeLayout(Context context)
    {
        super(context);
        cornerRadius = 0;
        roundedBottom = false;
        // A transparent colour still gives this layout a background drawable, which lets the
        // framework call onDraw for a ViewGroup.
        setBackgroundColor(0);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setStrokeWidth(0.0F);
        paint.setColor(Color.GRAY);
        Path path = new Path();
        int childWidth = getChildAt(0).getWidth();
        int childHeight = getChildAt(0).getHeight();
        // shorterSide is the child's shorter side. For example, a 120x80 child gives shorterSide = 80.
        int shorterSide = childWidth >= childHeight ? childHeight : childWidth;
        if(cornerRadius == 0)
        {
            // An L-shaped band traced only along the right and bottom edges works while the offset
            // is within the child's shorter side. Past that, the full shifted rectangle is filled.
            // Example: a 120x80 child with offset 10 gets a 10-pixel band along its right and
            // bottom edges; with offset 90 (> 80) it gets a whole 120x80 rectangle at (90,90).
            if(offset > shorterSide)
            {
                path.moveTo(offset, offset);
                path.lineTo(childWidth + offset, offset);
                path.lineTo(childWidth + offset, childHeight + offset);
                path.lineTo(offset, childHeight + offset);
            } else
            {
                // Points go (w,off), (w+off,off), (w+off,h+off), (off,h+off), (off,h), (w,h), and
                // close back to the start, outlining only the strip that sticks out past the
                // child.
                path.moveTo(childWidth, offset);
                path.lineTo(childWidth + offset, offset);
                path.lineTo(childWidth + offset, childHeight + offset);
                path.lineTo(offset, childHeight + offset);
                path.lineTo(offset, childHeight);
                path.lineTo(childWidth, childHeight);
            }
            path.close();
        } else
        {
            // The rounded forms ignore the offset-versus-shorterSide test and always fill the
            // whole shifted rectangle.
            int left = offset;
            int top = offset;
            int right = left + childWidth;
            int bottom = top + childHeight;
            // only the top corners are rounded in this mode
            if(roundedBottom)
            {
                // Arc angles run clockwise from the positive X axis, as Y grows downward. 180°
                // starts at the oval's left middle and a 90° sweep ends at its top middle. arcTo
                // joins the current point to the arc start with a line. Example: r=10, left=top=5
                // gives oval (5,5,25,25), arc from (5,15) to (15,5).
                path.moveTo(0 + left, (top + cornerRadius) - 1);
                path.arcTo(new RectF(left, top, 0 + left + cornerRadius * 2, top + cornerRadius * 2), 180F, 90F);
                path.lineTo(right - cornerRadius, top);
                path.arcTo(new RectF(right - cornerRadius * 2, top, right, top + cornerRadius * 2), 270F, 90F);
                path.lineTo(right, bottom);
                path.lineTo(0 + left, bottom);
                path.lineTo(0 + left, top + cornerRadius);
            } else
            {
                path.moveTo(0 + left, (top + cornerRadius) - 1);
                path.arcTo(new RectF(left, top, 0 + left + cornerRadius * 2, top + cornerRadius * 2), 180F, 90F);
                path.lineTo(right - cornerRadius, top);
                path.arcTo(new RectF(right - cornerRadius * 2, top, right, top + cornerRadius * 2), 270F, 90F);
                path.lineTo(right, bottom - cornerRadius);
                // 0° to 90° runs from the right middle to the bottom middle of the lower-right
                // oval; the next arc, 90° to 180°, turns the lower-left corner.
                path.arcTo(new RectF(right - cornerRadius * 2, bottom - cornerRadius * 2, right, bottom), 0.0F, 90F);
                path.lineTo(cornerRadius + 0 + left, bottom);
                path.arcTo(new RectF(0 + left, bottom - cornerRadius * 2, 0 + left + cornerRadius * 2, bottom), 90F, 90F);
                path.lineTo(0 + left, top + cornerRadius);
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void clearHighlight()
    {
    }
}
