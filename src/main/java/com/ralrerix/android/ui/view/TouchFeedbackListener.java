/*
 * Reproduces the framework's press, tap, long-press and click handling for a clickable view as an
 * OnTouchListener, and moves a RippleDrawable's hotspot to the touch point. On ACTION_DOWN it
 * either presses the view at once and schedules the long-press check, or, when an ancestor delays
 * child pressed state, first waits the tap timeout in TapRunnable. ACTION_UP requests focus if
 * needed, posts a click unless a long press fired or focus was just taken, and posts the release
 * of the pressed state. Moving beyond the touch slop, or a cancel, drops pending callbacks. The
 * runnables are created lazily, once per listener, and bound to the view they were first made for,
 * so one listener should serve one view.
 */
package com.ralrerix.android.ui.view;

import android.annotation.TargetApi;
import android.graphics.drawable.RippleDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class TouchFeedbackListener implements View.OnTouchListener {

    /**
     * Recomputed from hasDelayingParent on every touch event of a clickable view.
     */
    boolean delayChildPressed;

    TapRunnable tapRunnable;
    /**
     * True from a delayed down, or once TapRunnable fires, until removeTapCallback runs on up,
     * cancel or leaving the bounds.
     */
    boolean tapped;

    /**
     * Set when performLongClick returns true; it suppresses the click on the following up.
     */
    boolean longPressTriggered;
    LongPressRunnable longPressRunnable;

    PressedStateRunnable pressedStateRunnable;
    ClickRunnable clickRunnable;

    RippleDrawable rippleDrawable;

    /**
     * -1 means the slop has not been read yet; it is fetched on the first move, from the view's
     * context.
     */
    int touchSlop;

    public TouchFeedbackListener(RippleDrawable rippleDrawable) {
        this.rippleDrawable = rippleDrawable;
        touchSlop = -1;
    }

    private void postLongPressCheck(View v, int pressTimeout) {
        if (v.isLongClickable()) {
            longPressTriggered = false;
            if (longPressRunnable == null) {
                longPressRunnable = new LongPressRunnable(v);
            }
            // pressTimeout is time already spent waiting. Example: with a long-press timeout of
            // 500 ms and a tap timeout of 100 ms, the delayed path waits 400 ms more, so both
            // paths trigger 500 ms after the down.
            int longPressCheckDelay = ViewConfiguration.getLongPressTimeout() - pressTimeout;
            v.postDelayed(longPressRunnable, longPressCheckDelay);
        }
    }

    private void setDelayChildPressed(boolean delayChildPressed) {
        this.delayChildPressed = delayChildPressed;
    }

    /**
     * Walks up while parents are ViewGroups and stops at the first that delays child pressed
     * state; a parent that is not a ViewGroup ends the walk with false.
     */
    public boolean hasDelayingParent(View v) {
        boolean delayChildrenPressedState = false;
        ViewParent parent = v.getParent();
        while (parent != null && (parent instanceof ViewGroup)) {
            if (((ViewGroup) parent).shouldDelayChildPressedState()) {
                delayChildrenPressedState = true;
                break;
            }
            parent = parent.getParent();
        }

        return delayChildrenPressedState;
    }

    /**
     * x and y are view-local coordinates, and the slop widens each side. Example: for a 100 px
     * wide view with a slop of 8, x from -8 inclusive to 108 exclusive is inside.
     */
    public boolean isWithinBounds(View v, float x, float y, float slop) {
        return x >= -slop
                && y >= -slop
                && x < ((float) (v.getRight() - v.getLeft()) + slop)
                && y < ((float) (v.getBottom() - v.getTop()) + slop);
    }

    void removeLongPressCallback(View v) {
        if (longPressRunnable != null) {
            v.removeCallbacks(longPressRunnable);
        }
    }

    void removeTapCallback(View v) {
        // Clears tapped even when no tap runnable was ever created.
        tapped = false;
        if (tapRunnable != null) {
            v.removeCallbacks(tapRunnable);
        }
    }

    void setPressedAt(View v, boolean pressed, float x, float y) {
        v.setPressed(pressed);
        if (rippleDrawable != null) {
            // Moves the ripple to the touch point so the feedback starts where the finger is.
            rippleDrawable.setHotspot(x, y);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();

        boolean focusTaken = false;
        float x = event.getX();
        float y = event.getY();

        // Views that are neither clickable nor long-clickable get false, so the view's own
        // onTouchEvent still runs.
        if ((v.isClickable() || v.isLongClickable())) {

            final boolean handled;
            setDelayChildPressed(hasDelayingParent(v));
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    longPressTriggered = false;
                    // An ancestor delays pressed state, so pressing waits for the tap timeout in
                    // case the gesture turns into a scroll.
                    if (delayChildPressed) {
                        tapped = true;
                        if (tapRunnable == null) {
                            tapRunnable = new TapRunnable(v);
                        }
                        // The down position is kept so the delayed press puts the hotspot where
                        // the finger first landed.
                        tapRunnable.downX = event.getX();
                        tapRunnable.downY = event.getY();
                        v.postDelayed(tapRunnable, ViewConfiguration.getTapTimeout());
                    } else {
                        // no parent with tap/click support
                        setPressedAt(v, true, x, y);
                        postLongPressCheck(v, 0);
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel undoes the press and drops both pending checks.
                    v.setPressed(false);
                    removeTapCallback(v);
                    removeLongPressCallback(v);
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // tapped covers an up that arrives before the tap timeout has pressed the
                    // view.
                    if (tapped || v.isPressed()) {
                        // This is a tap, so remove the longpress check
                        if (v.isFocusable() && v.isFocusableInTouchMode() && !v.isFocused()) {
                            focusTaken = v.requestFocus();
                        }

                        if (tapped) {
                            // Presses the view now so a quick tap still shows feedback before the
                            // release is posted.
                            setPressedAt(v, true, x, y);
                        }

                        if (!longPressTriggered) {
                            removeLongPressCallback(v);
                            if (!focusTaken) {
                                if (clickRunnable == null) {
                                    clickRunnable = new ClickRunnable(v);
                                }
                                // The click is posted 100 ms later; if postDelayed fails, for
                                // example on a detached view, the click runs right away.
                                if (!v.postDelayed(clickRunnable, 100)) {
                                    v.performClick();
                                }
                            }
                        }

                        if (pressedStateRunnable == null) {
                            pressedStateRunnable = new PressedStateRunnable(v);
                        }
                        // A quick tap keeps the press visible for the pressed-state duration;
                        // otherwise the press is released on the next pass of the message queue,
                        // or at once if posting fails.
                        if (tapped) {
                            v.postDelayed(pressedStateRunnable, ViewConfiguration.getPressedStateDuration());
                        } else if (!v.post(pressedStateRunnable)) {
                            pressedStateRunnable.run();
                        }
                        removeTapCallback(v);
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (rippleDrawable != null) {
                        rippleDrawable.setHotspot(x, y);
                    }

                    // Reading the slop here needs the view's context, which the constructor
                    // doesn't have.
                    if (touchSlop == -1) {
                        touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    }
                    // Be lenient about moving outside of buttons
                    if (!isWithinBounds(v, x, y, touchSlop)) {
                        // Outside button
                        removeTapCallback(v);
                        // Only a pressed view can have a long-press check pending that still needs
                        // removing.
                        if (v.isPressed()) {
                            // Remove any future long press/tap checks
                            removeLongPressCallback(v);
                            v.setPressed(false);
                        }
                    }
                    handled = true;
                    break;
                // Other actions are consumed without effect, including secondary-pointer events,
                // whose unmasked action carries a pointer index.
                default:
                    handled = true;
                    break;
            }
            return handled;
        }

        return false;
    }

    /**
     * Fires after the tap timeout when no up or move out of bounds cancelled it first.
     */
    final class TapRunnable implements Runnable {

        float downX;
        float downY;
        View view;

        TapRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            tapped = true;
            setPressedAt(view, true, downX, downY);
            // Passing the tap timeout shortens the long-press delay by the time already spent
            // waiting.
            startLongPress(TouchFeedbackListener.this, view, ViewConfiguration.getTapTimeout());
        }
    }

    static void startLongPress(TouchFeedbackListener listener, View v, int pressTimeout) {
        listener.postLongPressCheck(v, pressTimeout);
    }

    private final class LongPressRunnable implements Runnable {

        View view;

        private LongPressRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Fires only if the view is still pressed and attached; if performLongClick returns
            // false, the click on up still goes ahead.
            if (view.isPressed() && (view.getParent() != null)
                    && view.performLongClick()) {
                longPressTriggered = true;
            }
        }
    }

    private final class PressedStateRunnable implements Runnable {

        View view;

        private PressedStateRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Ends the pressed state that ACTION_UP scheduled.
            view.setPressed(false);
        }
    }

    /**
     * Static, with a weak reference, so a queued click holds neither the listener nor a strong
     * reference to the view.
     */
    private static final class ClickRunnable implements Runnable {

        WeakReference<View> viewRef;

        private ClickRunnable(View view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            if (viewRef.get() != null) {
                viewRef.get().performClick();
            }
        }
    }
}
