// Stand-in for the ZXing fork's viewfinder overlay (drawn over the camera preview): a plain view.
package com.google.zxing.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    /**
     * Draws nothing, while ZXing's ViewfinderView paints the scanning frame, laser line and result
     * points over the preview.
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
