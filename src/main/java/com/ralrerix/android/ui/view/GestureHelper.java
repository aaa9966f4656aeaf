/*
 * Makes the decision once, at the first move that leaves the touch-slop distance around the down
 * point, and returns that verdict for every later event. The down point and the verdict are reset
 * only on ACTION_DOWN, so one instance must see each gesture's events in order from its start.
 */
package com.ralrerix.android.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells whether a touch sequence on the host view is a horizontal drag. From each ACTION_DOWN
 * it follows the pointer; the gesture counts as horizontal once it has moved past the touch slop
 * and more across than up or down, and stays so until the next ACTION_DOWN.
 */
public class GestureHelper {

    /**
     * System touch slop in pixels; moves within it leave the gesture undecided and report false.
     */
    private final int touchSlop;
    private float downX, downY;
    private boolean horizontal;
    private boolean decided;

    public GestureHelper(View host) {
        touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
    }

    /**
     * Returns true while the current gesture is a horizontal drag.
     */
    public boolean interceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                horizontal = false;
                // Clearing both flags starts each gesture undecided and not horizontal.
                decided = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!decided) {
                    float dx = Math.abs(event.getX() - downX);
                    float dy = Math.abs(event.getY() - downY);
                    // With slop 8, dx 10 and dy 4 decide horizontal; dx 5 and dy 9 decide vertical
                    // and keep returning false; equal dx and dy count as vertical.
                    if (dx > touchSlop || dy > touchSlop) {
                        horizontal = dx > dy;
                        decided = true;
                    }
                }
                break;
            default:
                break;
        }
        // ACTION_UP and ACTION_CANCEL keep the last verdict, so the final event of a horizontal
        // drag also returns true.
        return horizontal;
    }
}
