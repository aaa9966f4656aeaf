/*
 * Lays out one section of the document. It keeps the ViewController that drives it and marks
 * itself as a layout viewer when that controller is a CachedPanelController. Highlights are handed
 * to DeviceUtils together with that controller.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;

import com.ralrerix.android.ui.controller.CachedPanelController;
import com.ralrerix.android.ui.controller.GroupController;
import com.ralrerix.android.ui.controller.ViewController;

import app.routing.DeviceUtils;

public class SectionViewer extends SimpleRelativeLayout implements HighlightContainer {

    boolean layoutViewer;
    ViewController viewerController;

    public SectionViewer(Context context, ViewController viewerController) {
        super(context);
        this.viewerController = viewerController;
        // isAssignableFrom also matches subclasses; a null controller leaves the flag false.
        if ((viewerController != null)
                && CachedPanelController.class.isAssignableFrom(viewerController.getClass())) {
            this.setLayoutViewer(true);
        }
        // Gives "SectionViewer(LayoutViewer)" for layout viewers and "SectionViewer" otherwise.
        this.setContentDescription(String.format("SectionViewer%s", this.isLayoutViewer() ? "(LayoutViewer)" : ""));
    }

    public void clearHighlight() {
    }

    public void addHighlight(Highlightable highlightable) {
        // The controller must be a GroupController or null, or the cast throws ClassCastException.
        DeviceUtils.addHighlightTo(highlightable, this, (GroupController) this.getViewerController());
    }

    public CachedPanelController getLayoutViewerControllerIfItIs() {
        // Returns null for sections that are not layout viewers.
        if (isLayoutViewer()) {
            return (CachedPanelController) getViewerController();
        }
        return null;
    }

    public ViewController getViewerController() {
        return viewerController;
    }

    public boolean isLayoutViewer() {
        return layoutViewer;
    }

    public void setLayoutViewer(boolean layoutViewer) {
        this.layoutViewer = layoutViewer;
    }

    public void setViewerController(ViewController viewerController) {
        this.viewerController = viewerController;
    }
}
