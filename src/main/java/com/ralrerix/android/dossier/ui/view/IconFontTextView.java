/*
 * Text view that, when inflated from XML, reads the fontName styled attribute and, if it is set,
 * applies the typeface that TypefaceCache returns for that asset name.
 */
package com.ralrerix.android.dossier.ui.view;

import com.ralrerix.android.R;

import app.data.TypefaceCache;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconFontTextView extends TextView {
    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypefaceFromAttrs(context, attrs);
    }

    private void applyTypefaceFromAttrs(Context context, AttributeSet attrs) {
        TypedArray array = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.IconFontTextView, 0, 0);

        String assetName;
        try {
            assetName = array.getString(R.styleable.IconFontTextView_fontName);
        } finally {
            // Recycled in finally so the array is released even if reading throws; the name has
            // already been copied out by then.
            array.recycle();
        }

        if (assetName != null) {
            setTypeface(TypefaceCache.getCachedTypeface(context, assetName));
        }
    }
}
