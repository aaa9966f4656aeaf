package com.ralrerix.android.ui.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.R;

/**
 * Keeps a child view centered in the action bar.
 */
public class ActionBarCustomView extends RelativeLayout {
	/**
	 * The primary view to center.
	 */
	private View centerView;
	
	
	/**
	 * Initializes a new instance of this view for inclusion in the application's View hierarchy.
	 * @param context
	 * @param attrs
	 */
	public ActionBarCustomView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Shifts the center view so that it is centered in the parent rather than in this view.
	 */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        if (centerView == null) {
        	// The center view is looked up once and cached after the first layout that finds it.
        	centerView = findViewById(R.id.centerView);
        }
        if (centerView != null) {
        	// This assumes the parent is a ViewGroup, which holds for any attached view.
        	int parentWidth = ((ViewGroup) getParent()).getWidth();
            // The offset is half the space not used by this view; a 1080 wide parent with left 100
            // and right 900 shifts by 40.
            int offset = (parentWidth - getRight() - getLeft()) / 2;
            centerView.layout(centerView.getLeft() + offset, centerView.getTop(), centerView.getRight() + offset, centerView.getBottom());
        }
    }

    /**
     * Initializes a new instance of this view for inclusion in the application's View hierarchy.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
    public ActionBarCustomView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }

}
