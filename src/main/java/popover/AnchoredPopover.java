/*
 * Places every visible child beside the anchor rectangle given to setAnchorArea, and uses plain
 * FrameLayout layout when none is set. animateOutView shrinks a child into an anchor and removes
 * it once the animation ends.
 */
package popover;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A container that covers its parent and places each child next to an anchor area: centred on
 * the anchor horizontally, below it when the child fits there and above it otherwise, and always
 * kept inside the container. The anchor is given in this container's coordinates.
 */
public class AnchoredPopover extends FrameLayout {

    private Rect anchorArea;

    public AnchoredPopover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnchorArea(Rect anchor) {
        this.anchorArea = anchor;
        // The new anchor only takes effect in the next onLayout pass, which this requests.
        requestLayout();
    }

    public Rect getAnchorArea() {
        return anchorArea;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (anchorArea == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space and are not placed.
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = anchorArea.centerX() - w / 2;
            // Below when the child's bottom stays inside; e.g. height 800, anchor bottom 760,
            // child 100 high: 860 > 800, so y is the anchor top minus 100.
            int y = anchorArea.bottom + h <= height ? anchorArea.bottom : anchorArea.top - h;
            // Clamping keeps the child inside; e.g. width 400, child 200 wide, anchor centre 340:
            // x = 240, clamped to 200. A child wider than the container lands at 0.
            x = Math.max(0, Math.min(x, width - w));
            y = Math.max(0, Math.min(y, height - h));
            child.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Shrinks and fades the view into the anchor rectangle, then removes it from this container.
     */
    protected void animateOutView(Rect anchor, final View view) {
        if (view == null || view.getParent() != this) {
            return;
        }
        // A zero width or height would divide by zero in the scale, so such views are removed at
        // once without animation.
        if (anchor == null || view.getWidth() == 0 || view.getHeight() == 0) {
            removeView(view);
            return;
        }
        float scaleX = (float) anchor.width() / view.getWidth();
        float scaleY = (float) anchor.height() / view.getHeight();
        // Moves the view's centre onto the anchor's centre, since scaling pivots on the view's
        // centre by default.
        float dx = anchor.centerX() - (view.getLeft() + view.getWidth() / 2f);
        float dy = anchor.centerY() - (view.getTop() + view.getHeight() / 2f);
        view.animate()
            .alpha(0)
            .scaleX(scaleX)
            .scaleY(scaleY)
            .translationX(dx)
            .translationY(dy)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                }
            });
    }
}
