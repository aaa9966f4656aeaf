/*
 * A TextView that chooses a software or hardware layer after every layout change. The choice uses
 * the drawing cache size for its new bounds and two limits read from the application singleton's
 * retryCount and errorCount fields. onSizeChanged records the size, which getActualWidth and
 * getActualHeight prefer over measured values, and asks the controller to reapply the text style.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.TextBoxController;

public class LayerAwareTextView extends TextView implements Highlightable {
    private int width = 0;
    private int height = 0;
    /**
     * onSizeChanged calls this without a null check, so it must be set before the view first gets
     * a size.
     */
    public TextBoxController controller;


    public LayerAwareTextView(Context context) {
        super(context);


        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {


                // use a hardware layer only when the view is too big for the drawing cache but within the configured limits //
                int width = right - left;
                int height = bottom - top;

                MstrApplication inst = MstrApplication.getInstance();
                int MAX_MEMO_WIDTH_IN_HARDWARE_ACCL = inst.retryCount;
                int MAX_MEMO_HEIGHT_IN_HARDWARE_ACCL = inst.errorCount;

                int maxSize = ViewConfiguration.get(getContext())
                        .getScaledMaximumDrawingCacheSize();
                // 4 here means 4 bytes are needed to draw a pixel //
                long cacheSize = width * height * 4L;
                // A hardware layer is chosen only when the cache would be too big and both
                // dimensions are strictly below positive limits. With limits of 2048 x 2048, an
                // oversized 1500 x 1200 view goes hardware, while a 2100-wide view, or any view
                // when a limit is 0, stays software.
                if (cacheSize <= maxSize ||
                        !(MAX_MEMO_WIDTH_IN_HARDWARE_ACCL > 0 &&
                                width < MAX_MEMO_WIDTH_IN_HARDWARE_ACCL &&
                                MAX_MEMO_HEIGHT_IN_HARDWARE_ACCL > 0 &&
                                height < MAX_MEMO_HEIGHT_IN_HARDWARE_ACCL)) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        controller.applyTextStyle();
    }

    /**
     * Returns the height from the last onSizeChanged, falling back to the measured height while
     * that is still 0.
     */
    public int getActualHeight() {
        return height == 0 ? getMeasuredHeight() : height;
    }

    public int getActualWidth() {
        return width == 0 ? getMeasuredWidth() : width;
    }

    @Override
    public void clearHighlight() {
        // no highlight
    }
}
