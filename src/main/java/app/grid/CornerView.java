/*
 * A ViewGroup that takes its size from a frame Rect and places its GridCellView children where the
 * cells say, with no scrolling of its own. EdgeScrollView shares the static helpers cellAt,
 * measureCells and layoutCells, and passes scroll-adjusted coordinates to the hit test.
 */
package app.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the corner cells, those in both the frozen rows and the frozen columns, which never
 * scroll.
 */
public class CornerView extends ViewGroup
{
    private Rect frame = new Rect();

    public CornerView(Context context)
    {
        super(context);
    }

    public Rect getFrame()
    {
        return frame;
    }

    public void setFrame(Rect frame)
    {
        // Copied so the caller's Rect can change freely; onMeasure reads the frame, hence the new
        // layout request.
        this.frame = new Rect(frame);
        requestLayout();
    }

    /**
     * @return the cell under the given point of this view, or null.
     */
    public GridCellView findCellAt(float x, float y)
    {
        return cellAt(this, x, y);
    }

    /**
     * @return the visible cell of the group whose bounds hold the given point, or null.
     */
    static GridCellView cellAt(ViewGroup group, float x, float y)
    {
        // Walks from the last child to the first, so where cells overlap, the one drawn on top
        // wins. Bounds are half-open: for a cell from left 0 to right 100, x 100 falls to the next
        // cell.
        for (int i = group.getChildCount() - 1; i >= 0; i--)
        {
            View child = group.getChildAt(i);
            if (child instanceof GridCellView && child.getVisibility() == View.VISIBLE
                    && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom())
            {
                return (GridCellView) child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored; the size comes only from the frame.
        setMeasuredDimension(frame.width(), frame.height());
        measureCells(this);
    }

    /**
     * Measures each child of the group at its own size.
     */
    static void measureCells(ViewGroup group)
    {
        // UNSPECIFIED lets each child report its own size rather than one limited by this view.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < group.getChildCount(); i++)
        {
            group.getChildAt(i).measure(unspecified, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        layoutCells(this);
    }

    /**
     * Places the cells of the group at their own bounds, any other child at the origin.
     */
    static void layoutCells(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            if (child instanceof GridCellView)
            {
                ((GridCellView) child).relayout();
            }
            else
            {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }
}
