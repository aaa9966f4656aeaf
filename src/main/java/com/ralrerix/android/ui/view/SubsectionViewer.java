/*
 * A container view that holds a PanelController. It attaches highlights through DeviceUtils,
 * passing itself and the controller, and asks the controller to refresh layout at each touch-down.
 * The setter swaps the controller, and later highlights and touches use the new one.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;

import app.routing.DeviceUtils;

public class SubsectionViewer extends ContainerBaseView implements HighlightContainer {

    com.ralrerix.android.ui.controller.PanelController subsectionViewerController;

    public SubsectionViewer(Context context, com.ralrerix.android.ui.controller.PanelController documentControllerIn) {
        super(context);
        subsectionViewerController = documentControllerIn;
        setContentDescription("SubsectionViewer");
    }

    @Override
    public void addHighlight(Highlightable view) {
        DeviceUtils.attachHighlight(view, this, getSubsectionViewerController());
    }

    @Override
    public void clearHighlight() {
    }

    public com.ralrerix.android.ui.controller.PanelController getSubsectionViewerController() {
        return subsectionViewerController;
    }

    @Override
    public boolean onTouchEvent(MotionEvent t)
    {
    	// Refreshes once at the start of a gesture. The event still goes on to the superclass, and
    	// that result is returned.
    	if ( t.getAction() == MotionEvent.ACTION_DOWN ) {
    		subsectionViewerController.refreshLayout();	
    	}
    	
        return super.onTouchEvent(t);
    }

    public void setSubsectionViewerController(com.ralrerix.android.ui.controller.PanelController docController) {
        subsectionViewerController = docController;
    }

}
