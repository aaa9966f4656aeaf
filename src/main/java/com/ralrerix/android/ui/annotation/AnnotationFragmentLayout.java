/*
 * A ScrollView that sends touches to the annotation fragment's active tool. On each ACTION_DOWN
 * the tool decides whether it takes the gesture, and that choice holds until the next down. A
 * taken gesture goes entirely to the tool. Otherwise the view scrolls only while the select tool
 * is active. setFragment must be called before the first touch arrives.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import annotation.drawing.AnnotationFragment;

public class AnnotationFragmentLayout extends ScrollView {

    private AnnotationFragment fragment;
    private boolean touchHandled = false;

    public AnnotationFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent msg) {
        if (msg.getAction() == MotionEvent.ACTION_DOWN) {
            touchHandled = fragment.getActiveTool().onTouchDown(msg);
        }

        if (touchHandled) {
            // Intercepting keeps the events from the children, so onTouchEvent receives the rest
            // of the gesture and forwards it to the tool.
            return true;
        } else if (fragment.getActiveTool() == fragment.getSelectTool()) {
            return super.onInterceptTouchEvent(msg);
        } else {
            // Any tool other than the select tool that declined the gesture leaves it uncaptured
            // here, so the view does not scroll and the children receive the events.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent msg) {
        if (touchHandled) {
            fragment.getActiveTool().onTouchEvent(msg);
            return true;
        } else {
            return super.onTouchEvent(msg);
        }
    }

    public void setFragment(AnnotationFragment fragment) {
        this.fragment = fragment;
    }
}
