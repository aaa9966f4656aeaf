package com.ralrerix.android.ui.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Helper class for hit boundary implementation.
 * <p/>
 * A touch hit boundary is a view border a scrollable view cannot scroll further towards.
 */
public class HitBoundUtils {

    /**
     * Determine the touch hit boundary of the view implementing the interface HitBoundable
     * and, if a boundary was hit, raise it on the view and its HitBoundAware parents.
     *
     * @param view the view implementing HitBoundable interface
     * @param l the horizontal scroll amount
     * @param t the vertical scroll amount
     * @param oldl the remaining horizontal scroll range
     * @param oldt the remaining vertical scroll range
     *
     */
    public static void handleScrollBoundary(HitBoundable view, int l, int t,
                                            int oldl, int oldt) {
        // Bit flags: 1 left, 2 right, 4 top, 8 bottom; 15 means all four.
        int hitBoundType = 0;
        View contentView = (View) view;

        // boundary detection if scroll to left or right boundary reached
        if (l < 0 && contentView.getScrollX() <= 0 && Math.abs(l) > Math.abs(t)) {
            hitBoundType |= 1;
        } else if (l > 0 && oldl <= 0 && Math.abs(l) > Math.abs(t)) {
            hitBoundType |= 2;
        }

        // boundary detection if scroll to upper or lower boundary reached
        if (t < 0 && contentView.getScrollY() <= 0 && Math.abs(t) > Math.abs(l)) {
            hitBoundType |= 4;
        } else if (t > 0 && oldt <= 0 && Math.abs(t) > Math.abs(l)) {
            hitBoundType |= 8;
        }

        // raise hit boundable interface if we hit a boundary
        if (hitBoundType != 0) {
            view.setHitBoundType(hitBoundType);
            propagateHitBoundToParent(view, hitBoundType);

            // The view hit a scroll boundary; now the view parent is responsible
            // for touch events
            ((View) view).getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Propagates the hit bound info to parent that is HitBoundAware, i.e. implements the
     * HitBoundAware interface.
     *
     * @param view the view implementing HitBoundable interface
     *
     */
    public static void propagateHitBoundToParent(HitBoundable view, int hitBoundType) {
        ViewParent parent = ((View) view).getParent();
        // Climbs to the nearest HitBoundAware ancestor, skipping others; if none is found nothing
        // is propagated.
        while (parent != null && !(parent instanceof HitBoundAware)) {
            parent = parent.getParent();
        }

        if (parent != null && parent instanceof HitBoundAware) {
            propagateHitBound((HitBoundAware) parent, hitBoundType);
        }
    }

    /**
     * Handle hit boundary and propagate it to the parent recursively. A cleared boundary
     * is always passed on; a hit boundary only while the parent reports a hit bound itself.
     *
     * @param viewParent a view that implements HitBoundAware Interface
     *
     */
    public static void propagateHitBound(HitBoundAware viewParent,
                                         int childHitBoundType) {
        viewParent.setChildHitBoundType(childHitBoundType);

        // A clear (0) always goes up the chain; a hit goes further only while this parent also
        // reports a hit bound.
        if (childHitBoundType == 0 || viewParent.hasHitBound()) {
            propagateHitBoundToParent(viewParent, childHitBoundType);
        }
    }

    /**
     * Set the boundary to the boundary value.
     * @param view the view implementing HitBoundable interface
     *
     */
    public static void
    setTouchInterceptBoundary(HitBoundable view,
                              boolean isViewTouchable) {
        int boundType = 0;

        // A touchable view marks all boundaries and lets parents intercept; otherwise all bounds
        // are cleared and parents may not intercept.
        if (isViewTouchable) {
            // all four boundaries
            boundType = 15;

            ((View) view).getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            ((View) view).getParent().requestDisallowInterceptTouchEvent(true);
        }

        view.setHitBoundType(boundType);
        propagateHitBoundToParent(view, boundType);
    }
}
