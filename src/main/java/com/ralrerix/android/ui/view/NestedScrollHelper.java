package com.ralrerix.android.ui.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import app.data.TaggedLog;

/**
 * <p/>
 * Helper class to handle scroll gestures on nested views.
 * <p/>
 * In order to handle scrolls on a parent view even if a child is scrollable,
 * use onInterceptTouchEvent of the parent to intercept a scroll that breached
 * the parents scrollable area and disallow interception later on.
 *
 */
public class NestedScrollHelper {

    private View scrollView;

    private int touchSlop;
    private int lastX;
    private int lastY;
    private int activePointerId = -1;
    private boolean horizontalLocked = false;
    private boolean verticalLocked = false;

    /**
     * Direction on the screen.
     */
    public enum ScrollDirection {
        Left, Right, Up, Down
    }

    /**
     * Creates a new scroll helper for the view provided.
     * @param scrollView The parent scroll view.
     */
    public NestedScrollHelper(View scrollView) {
        this.scrollView = scrollView;
        this.touchSlop = ViewConfiguration.get(scrollView.getContext()).getScaledTouchSlop();
    }

    /**
     * Can the view indicated by {@code target} scroll in the {@code direction}
     * provided. Do the same for parents and return true if at least one of the view
     * or one of its parents can scroll in the specified direction.
     * @param scrollView The scroll view.
     * @param target The target view.
     * @param direction The direction of a possible scroll.
     * @return True if the target view or one of its parents can be scrolled in the specified
     * direction, false otherwise.
     */
    private boolean canScrollInDirection(View scrollView, View target, ScrollDirection direction) {
        // Walking stops at the scroll view itself, so only views nested inside it are consulted,
        // never the scroll view.
        if (target == null || target == scrollView) {
            return false;
        }

        boolean result = false;
        switch (direction) {
            // Direction names the finger's motion: moving up scrolls content toward the end, so Up
            // checks canScrollVertically(1).
            case Up:
                result = target.canScrollVertically(1);
                break;
            case Down:
                result = target.canScrollVertically(-1);
                break;
            case Left:
                result = target.canScrollHorizontally(1);
                break;
            case Right:
                result = target.canScrollHorizontally(-1);
                break;
        }

        if (result) {
            return true;
        }
        // Recurses up the parents until one can scroll, or until the scroll view or a null parent
        // is reached.
        return canScrollInDirection(scrollView, (View)target.getParent(), direction);
    }

    /**
     * Queries the view hierarchy special field mFirstTouchTarget to find the deepest view that received
     * a touch as initial view for a touch sequence.
     * @param scrollview The scroll view container for user touches.
     * @return The first touched view that is deeper or equal to scrollview in the current view hierarchy,
     * or null if the touch target field cannot be read.
     */
    private View findDeepestTouchTarget(View scrollview) {
        View firstTouchTarget = scrollview;
        // avoid an endless loop on a circular view hierarchy when casting to view group
        int counter = 0;
        // Each pass follows ViewGroup's private mFirstTouchTarget to its child; the 100-step cap
        // ends the loop even if the chain forms a cycle.
        while (counter < 100 && firstTouchTarget instanceof ViewGroup) {
            try {
                Field field = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
                field.setAccessible(true);

                Object fieldValue = field.get((ViewGroup) firstTouchTarget);
                if (fieldValue == null) {
                    return firstTouchTarget;
                }

                field = fieldValue.getClass().getDeclaredField("child");
                field.setAccessible(true);
                fieldValue = field.get(fieldValue);

                if (fieldValue instanceof View) {
                    firstTouchTarget = (View) fieldValue;
                } else {
                    return firstTouchTarget;
                }
            } catch (Exception e) {
                TaggedLog.ignore(e);
                return null;
            }
            counter++;
        }
        return firstTouchTarget;
    }

    /**
     * Shift the points used for calculation to take a pointer shift into account.
     * @param ev The current touch event.
     */
    private void updateTouchPoint(MotionEvent ev) {
        // Gets the index of the pointer that went up from the action bits.
        int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // If the active pointer left, tracking moves to another pointer: index 1 if pointer 0
            // went up, else index 0.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastX = (int)ev.getX(newPointerIndex);
            lastY = (int)ev.getY(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Returns true only on a move that first passes the touch slop in a direction no view under
     * the touch can scroll in.
     */
    public boolean interceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // nobreak
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;

            case MotionEvent.ACTION_DOWN: {
                int x = (int) ev.getX();
                int y = (int) ev.getY();

                lastX = x;
                lastY = y;

                horizontalLocked = false;
                verticalLocked = false;
                // A new gesture clears both locks, so each gesture makes one intercept decision.
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // if the last configured active point was removed (from double touch for example) skip the update
                if (activePointerId == -1) {
                    return false;
                }
                // update the touch point in case of a shift caused by shifting pointers
                int index = ev.findPointerIndex(activePointerId);
                // The active pointer may be missing from this event, in which case the move is
                // skipped.
                if (index == -1) {
                    Log.e("NestedScrollHelper", "Invalid pointerId=" + activePointerId + " in onInterceptTouchEvent");
                    return false;
                }

                int x = (int) ev.getX(index);
                int y = (int) ev.getY(index);

                View firstTouchTarget = findDeepestTouchTarget(scrollView);
                if (firstTouchTarget == null) {
                    return false;
                }

                // After the first move past the slop the decision is fixed; later moves never
                // intercept.
                if (horizontalLocked || verticalLocked) {
                    return false;
                }

                // Scroll to follow the motion event
                boolean mayScrollRight = false;
                boolean mayScrollLeft = false;
                // With a slop of 8 px, a move of 9 px along x locks horizontally even if no view
                // can scroll that way.
                if (Math.abs(x - lastX) > this.touchSlop) {

                    if (x > lastX) {
                        mayScrollRight = canScrollInDirection(scrollView, firstTouchTarget, ScrollDirection.Right);
                    } else if (x < lastX) {
                        mayScrollLeft = canScrollInDirection(scrollView, firstTouchTarget, ScrollDirection.Left);
                    }
                    horizontalLocked = true;
                }

                boolean mayScrollDown = false;
                boolean mayScrollUp = false;
                if (Math.abs(y - lastY) > this.touchSlop) {
                    if (y > lastY) {
                        mayScrollDown = canScrollInDirection(scrollView, firstTouchTarget, ScrollDirection.Down);
                    } else {
                        mayScrollUp = canScrollInDirection(scrollView, firstTouchTarget, ScrollDirection.Up);
                    }
                    verticalLocked = true;
                }

                // Intercept only when the motion is past the slop and no view under the touch can
                // follow it.
                if ((Math.abs(x - lastX) > this.touchSlop || Math.abs(y - lastY) > this.touchSlop)
                        && !(mayScrollLeft || mayScrollRight || mayScrollUp || mayScrollDown)) {
                    result = true;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                lastX = (int) ev.getX(index);
                lastY = (int) ev.getY(index);
                activePointerId = ev.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                updateTouchPoint(ev);
                // reset x and y to the new values to avoid an artificial jump when the next move will take place.
                try {
                    // findPointerIndex can return -1 here, making getX throw; the old position is
                    // then kept.
                    int activePointerIndex = ev.findPointerIndex(activePointerId);
                    lastX = (int) ev.getX(activePointerIndex);
                    lastY = (int) ev.getY(activePointerIndex);
                } catch (IllegalArgumentException e) {
                    TaggedLog.ignore(e);
                }
                break;
        }

        return result;
    }

}
