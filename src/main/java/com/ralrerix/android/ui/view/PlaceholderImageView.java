/*
 * Image view that satisfies Highlightable with a clearHighlight that does nothing, so it can be
 * used wherever highlightable views are expected.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.widget.ImageView;

public class PlaceholderImageView extends ImageView implements Highlightable {
    public PlaceholderImageView(Context context) {
        super(context);
    }

    /**
     * @see com.ralrerix.android.ui.view.Highlightable#clearHighlight()
     */
    @Override
    public void clearHighlight() {
        // Do nothing for normal views.
    }
}
