/*
 * A RelativeLayout holding one centered CheckBox that reports each check change to a
 * SizeChangeListener as the row index plus 1 for checked or 0 for unchecked. Only the
 * four-argument constructor creates the box and stores the index and delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import app.editor.SizeChangeListener;

public class CheckItemView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener 
{
    private SizeChangeListener    delegate;
    /**
     * Uses 1 for checked and 0 for unchecked; any other value passed in starts the box unchecked.
     */
    private int                checkedState;
    private int                itemIndex;
    private CheckBox        checkBox;
    
    public CheckItemView(Context context)
    {
        super(context);
    }
    
    public CheckItemView(Context context, int cState, int idx,SizeChangeListener listener)
    {
        this(context);
        this.checkedState = cState;
        this.itemIndex = idx;
        this.delegate = listener;
        
        checkBox = new CheckBox(context);
        checkBox.setChecked(checkedState == 1);
        // The listener is attached after the initial setChecked, so building the view does not
        // notify the delegate.
        checkBox.setOnCheckedChangeListener(this);
        
        LayoutParams ll = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        ll.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        this.addView(checkBox,ll);
        
    }

    public SizeChangeListener getDelegate() 
    {
        return delegate;
    }

    public void setDelegate(SizeChangeListener delegate) 
    {
        this.delegate = delegate;
    }
    
    /**
     * Runs for user taps and also for setMarked calls that change the state, so both reach the
     * delegate, which must be non-null by then.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
    {
        checkedState=isChecked ? 1:0;
        this.delegate.onRowChecked(this.itemIndex, this.checkedState);
    }
    
    /**
     * Delegates to the CheckBox, so an actual state change goes through onCheckedChanged and is
     * reported.
     */
    public void setMarked(boolean isMarked)
    {
    	this.checkBox.setChecked(isMarked);
    }
}
