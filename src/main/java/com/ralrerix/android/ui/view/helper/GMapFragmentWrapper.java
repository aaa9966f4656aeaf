/*
 * A frame layout that checks each touch event sent to it and sets a flag when a gesture begins, so
 * outside code can poll the flag and clear it by hand; the event itself always goes on to the
 * children unchanged.
 */
package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GMapFragmentWrapper extends FrameLayout {

    private boolean mapTouched;

    public GMapFragmentWrapper(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    public boolean isMapTouched(){
        return mapTouched;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // getAction() returns the full action with its pointer index, so only the first finger's
        // down event matches here; moves, ups and extra fingers leave the flag as it is.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mapTouched = true;
                break;
        }
        // The flag is set before the event is dispatched, so the map children still receive the
        // down event.
        return super.dispatchTouchEvent(ev);
    }

    public void setMapIsTouched(boolean isMapTouched){
        this.mapTouched=isMapTouched;
    }
}
