/*
 * Runs callbacks around width changes. A one-time runnable is posted on the first width change
 * after it is set. If a size change was marked pending, a follow-up runnable that clears the mark
 * is posted after the next layout. getAnotherSize alternates between two span pairs.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;

public class SizeAwareView extends View {
    
    /** Size states, toggled by getAnotherSize() */
    private final int minSpanA = 1;
    private final int minSpanB = 2;
    
    private final int maxSpanA = 2;
    private final int maxSpanB = 1;
    
    private int sizeStateA = 0;
    private int sizeStateB = 0;
    
    private Runnable oneTimeRunnable;
    private Runnable pendingRunnable;

    private boolean sizeChangePending = false;
    
    public SizeAwareView(Context context) {
        super(context);
    }
    
    public boolean isSizeChangePending() {
        return sizeChangePending;
    }
    
    public void markSizeChangePending() {
        sizeChangePending = true;
    }

    /**
     * Each call flips both states and returns the new pair. From the initial 0,0 neither matches
     * its min, so the first call gives {1,2}, the next {2,1}, then {1,2} again.
     */
    public int[] getAnotherSize() {
        int[] anotherSize = new int[2];
        if (sizeStateA == minSpanA) {
            anotherSize[0] = maxSpanA;
        } else {
            anotherSize[0] = minSpanA;
        }
        
        if (sizeStateB == minSpanB) {
            anotherSize[1] = maxSpanB;
        } else {
            anotherSize[1] = minSpanB;
        }
        
        sizeStateA = anotherSize[0];
        sizeStateB = anotherSize[1];
        
        return anotherSize;
    }
    
    public void setOneTimeRunnableAfterSizeChanged(Runnable r) {
        oneTimeRunnable = r;
    }
    
    public Runnable getOneTimeRunnableAfterSizeChanged() {
        return oneTimeRunnable;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Posted rather than run, so the pending mark is cleared only after the current layout
        // pass has finished.
        if (pendingRunnable != null) {
            post(pendingRunnable);
            pendingRunnable = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change fires the one-time runnable; height-only changes leave it set for a
        // later width change.
        if (w != oldw && getOneTimeRunnableAfterSizeChanged() != null) {
            post(getOneTimeRunnableAfterSizeChanged());
            setOneTimeRunnableAfterSizeChanged(null);
            if (sizeChangePending) {
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setSizeChangePending(SizeAwareView.this, false);
                    }
                };
            }
        }
    }

    static void setSizeChangePending(SizeAwareView sizeAwareView, boolean sizeChangeing) {
        sizeAwareView.sizeChangePending = sizeChangeing;
    }

}
