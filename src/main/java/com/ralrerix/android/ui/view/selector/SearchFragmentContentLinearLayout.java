/*
 * A LinearLayout that swallows every touch while its fragment's host reports the document as not
 * visible. When no fragment or no host listener is set, touches pass normally. It also reads and
 * writes its position as fractions of the display width and height. The context must be an
 * Activity for those display lookups.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ralrerix.android.ui.controller.Commander;

public class SearchFragmentContentLinearLayout extends LinearLayout {
        Context context;
        SearchDialogFragment containerFragment;

        public SearchFragmentContentLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            Commander.OverlayHost listener = null;
            if (containerFragment != null) {
                listener = containerFragment.getHostListener();
            }

            if (listener == null || listener.isDocumentVisible()) {
                return super.dispatchTouchEvent(ev);
            } else {
                // Returning true consumes the event, so no child receives it.
                return true;
            }
        }

        public float getXFraction() {
            final int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
            // A zero display width yields 0 instead of dividing by zero. An x of 540 on a 1080 px
            // display gives 0.5.
            return (width == 0) ? 0 : getX() / width;
        }
        
        public float getYFraction() {
            final int height = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
            return (height == 0) ? 0 : getY() / height;
        }
        
        public void setContainerFragment(SearchDialogFragment containerFragment) {
            this.containerFragment = containerFragment;
        }
        
        public void setXFraction(float xFraction) {
            final int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
            // This is the inverse of getXFraction: 0.5 on a 1080 px display places the view at x
            // 540. A non-positive width pins the view to 0.
            setX((width > 0) ? (xFraction * width) : 0);
        }
        
        public void setYFraction(float yFraction) {
            final int height = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
            setY((height > 0) ? (yFraction * height) : 0);
        }
    }
