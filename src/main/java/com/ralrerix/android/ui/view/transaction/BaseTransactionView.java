/*
 * Base class for cell views. A subclass builds its children in initViews, which the delegate
 * constructor calls right after storing the delegate, and reads all cell data through that
 * delegate. The delegate also decides whether the shared circle indicator exists, and each
 * subclass measures and lays out that indicator itself.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;

public abstract class BaseTransactionView extends ViewGroup {
    private CellDelegate delegate;
    protected CircleIndicator indicator;

    public BaseTransactionView(Context context) {
        super(context);
    }

    public BaseTransactionView(Context context,CellDelegate delegate) {
        super(context);
        this.delegate = delegate;
        // initViews runs here, inside this constructor, so in a subclass any field with an
        // initializer is not yet assigned while it runs.
        initViews();
        setTag("88000");
    }

    public abstract void initViews();

    public void onLayoutChanged(Rect boundingRect, float scaleRatio) {

    }

    public void onRefresh() {

    }

    /**
     * Keeps at most one indicator child. It is added when the delegate asks to show it and removed
     * and dropped when it does not, so repeated calls with the same answer change nothing.
     */
    public void updateIndicator() {
        if (!delegate.hasIndicator()) return;

        boolean visible = delegate.showsIndicator();
        if (visible && indicator == null) {
            indicator = new CircleIndicator(getContext(), delegate.getScaleRatio());
            addView(indicator);
        } else if (!visible && indicator != null) {
            removeView(indicator);
            indicator = null;
        }
    }

    public void onScaleChanged(float oldScale, float newScale) {

    }

    public CellDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(CellDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Called when the control detaches the view: the view lets go of its delegate.
     */
    public void release() {
        this.delegate = null;
    }
}
