/*
 * Abstract LinearLayout base for selector views. It holds a shared visibility flag, an optional
 * content view and one selection listener. Subclasses assign contentView, show or hide it through
 * setHidden, and call notifySelectionChanged to reach whichever listener was registered last.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class BaseSelectorLayout extends LinearLayout {
    protected View contentView;
    protected boolean visible;
    private OnNewSelectionListener selectionListener;

    public BaseSelectorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSelectorLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    protected void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onNewSelection();
        }
    }

    /**
     * The flag is updated even while contentView is still null, so it stays accurate before
     * content is attached. GONE also removes the content from layout, not just from drawing.
     */
    protected final void setHidden(boolean hidden) {
        visible = !hidden;
        if (contentView != null) {
            contentView.setVisibility(hidden ? GONE : VISIBLE);
        }
        invalidate();
    }

    public void setOnCalNewSelectionListener(OnNewSelectionListener listener) {
        this.selectionListener = listener;
    }

    interface OnNewSelectionListener {
        void onNewSelection();
    }
}
