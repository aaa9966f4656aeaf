package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.widget.AppListener.PageSwitchDelegate;

/**
 * A Spinner that also reports selections to a page switch delegate, and reports reselecting the
 * current position.
 */
public class PageSwitchSpinner extends Spinner {

	private PageSwitchDelegate delegate;
	
    public PageSwitchSpinner(Context context) {
        super(context);
    }

    /**
     * Wraps the listener so that the page switch delegate is also told about selections.
     */
    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // Both the caller's listener and the delegate are called from a single wrapper, so setting
        // a listener never drops the delegate notification. Passing null still installs the
        // wrapper.
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
                if (listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
                if (delegate != null) {
                	delegate.onLayoutSelected(position);
                }
			}
			
			// The delegate is not told when nothing is selected.
			public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
			}
		});
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // This must be read before super.setSelection changes the current position.
        final boolean sameSelected = (position == getSelectedItemPosition());
        super.setSelection(position, animate);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same position is selected, so
            // do it manually now
            final OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                // When a listener is set it is always the wrapper, so the delegate also hears the
                // repeated selection.
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    @Override
    public void setSelection(int position) {
        final boolean sameSelected = (position == getSelectedItemPosition());
        super.setSelection(position);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same position is selected, so
            // do it manually now
            final OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    public PageSwitchSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null stops delegate notifications. This takes effect for later selections without
     * reinstalling the listener.
     */
    public void setUpdateDelegateForPageSwitch(PageSwitchDelegate delegate) {
    	this.delegate = delegate;
    }
}
