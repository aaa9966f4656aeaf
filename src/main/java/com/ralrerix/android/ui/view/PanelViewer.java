/*
 * Hosts the content of a single panel. addHighlight passes the panel, this view and the section
 * controller to DeviceUtils to attach it. A touch-down asks the controller to redraw before normal
 * touch handling runs.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralrerix.android.ui.controller.SectionLayoutController;
import app.routing.DeviceUtils;

public class PanelViewer
    extends ContainerBaseView
    implements HighlightContainer {
  SectionLayoutController controller;

  public PanelViewer(Context context, SectionLayoutController controller) {
    super(context);
    this.controller = controller;
    this.setContentDescription("PanelViewer");
  }

  public SectionLayoutController getPanelViewerController() {
    return controller;
  }

  public void setPanelViewerController(SectionLayoutController pvController) {
    this.controller = pvController;
  }

  // -------------------- HighlightContainer interface methods -----------------------------

  @Override
  public void addHighlight(Highlightable panel) {
    DeviceUtils.addToPanelViewer(panel, this, getPanelViewerController());
  }

  @Override
  public void clearHighlight() {
    // no-op
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // Only ACTION_DOWN triggers a redraw; every event still goes to the superclass, whose
        // result is returned.
        controller.redrawSelf();
        break;
      }


    }

    return super.onTouchEvent(event);
  }
}
