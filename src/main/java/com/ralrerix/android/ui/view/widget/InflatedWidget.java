/*
 * Widget for a MapViewController whose content is the inflatedWidget layout, inflated into the
 * widget itself when shown; clearHighlight drops the controller and inflater.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.ralrerix.android.R;

import com.ralrerix.android.ui.controller.MapViewController;

public class InflatedWidget extends BaseWidgetLayout {
    private MapViewController controller;
    private RelativeLayout rootLayout;
    private LayoutInflater inflater;
    private final int layoutId = R.layout.inflatedWidget;

    public InflatedWidget(Context context, MapViewController controller) {
        super(context, controller);
        this.controller = controller;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onShow() {
        // Passing this as the root attaches the inflated views to the widget, and inflate then
        // returns that root.
        rootLayout = (RelativeLayout)inflater.inflate(layoutId, this);
    }

    @Override
    public void clearHighlight() {
        controller = null;
        inflater = null;
    }
}
