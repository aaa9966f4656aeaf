/*
 * Resumes the application's lifecycle tracking from its draw pass. The application field is public
 * and set by the owner; every later redraw repeats the same call with false.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.MstrApplication;

/**
 * A transparent 1x1 view that the startup screen adds over its content: once it is drawn, the
 * startup screen is on the display, and the application's lifecycle tracking is resumed (it is
 * suspended while the startup screen hands over to the main screen).
 */
public class StartupOverlayView extends View {
    public MstrApplication application;

    public StartupOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no application set, drawing has no effect.
        if (application != null) {
            application.setSuspendLifecycle(false);
        }
    }
}
