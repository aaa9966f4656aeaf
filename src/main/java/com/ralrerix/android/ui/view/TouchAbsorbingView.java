/*
 * A plain highlightable view whose touch listener consumes each ACTION_DOWN, which makes it the
 * target for the rest of that gesture so views beneath it never receive the gesture. The listener
 * returns false for every later action.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class TouchAbsorbingView extends View implements Highlightable {

    public TouchAbsorbingView(Context context) {
        super(context);
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                return (action == MotionEvent.ACTION_DOWN);
            }
        });
    }

    @Override
    public void clearHighlight() {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
