/*
 * Builds and caches one shared placeholder bitmap: a black frame with a red cross, sized from
 * application dimension resources that are read once at class load.
 */
package com.ralrerix.android.ui.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.ralrerix.android.MstrApplication;

import com.ralrerix.android.R;

public class PlaceholderBitmap {
    public static final float width;
    public static final float height;
    private static float inset;
    private static float strokeWidth;
    private static Bitmap placeholder;
    
    static {
    	// Loading this class needs the application instance, because every size comes from its
    	// resources.
    	Resources res = MstrApplication.getInstance().getResources();
        width = res.getDimension(R.dimen.placeholderSize);
        height = res.getDimension(R.dimen.placeholderSize);
        inset = res.getDimension(R.dimen.placeholderInset);
        strokeWidth = res.getDimension(R.dimen.placeholderStroke);
    }
    
    public static Bitmap getPlaceholder() {
    	// The main-thread check keeps the creation and the cached field on one thread, so the lazy
    	// null check needs no lock.
    	if (Looper.myLooper() != Looper.getMainLooper()) {
    		throw new RuntimeException("Only called in UI thread");
    	}
        if (placeholder == null) {
        	final float w = width;
        	final float h = height;
            // Float sizes are truncated to whole pixels, and ARGB_4444 uses two bytes per pixel.
            placeholder = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_4444);
            Canvas visCanvas = new Canvas(placeholder);
            Paint visPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            visPaint.setStyle(Paint.Style.STROKE);
            visPaint.setStrokeWidth(2 * strokeWidth);
            visPaint.setColor(Color.BLACK);
            // The stroke is centred on the bitmap edge, so only half of its doubled width, one
            // strokeWidth, falls inside the bitmap.
            visCanvas.drawRect(0, 0, w, h, visPaint);
            visPaint.setStrokeWidth(2 * strokeWidth);
            visPaint.setColor(Color.RED);
            visCanvas.drawLine(inset, inset, w - inset, h - inset, visPaint);
            visCanvas.drawLine(inset, h - inset, w - inset, inset, visPaint);
        }
        return placeholder;
    }
}
