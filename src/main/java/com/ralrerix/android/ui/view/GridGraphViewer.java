/*
 * A RelativeLayout tied to a GridGraphViewerController whose graph or panel mode changes how
 * visibility requests are applied.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.GridGraphViewerController;

public class GridGraphViewer extends RelativeLayout implements Highlightable {
    GridGraphViewerController controller;

    public GridGraphViewer(Context context, GridGraphViewerController controller) {
        super(context);

        this.controller = controller;

        this.setContentDescription("GridGraphViewer");
    }

    public GridGraphViewerController getGridGraphViewerController() {
        return controller;
    }

    @Override
    public void clearHighlight() {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setGridGraphViewerController(GridGraphViewerController controller) {
        this.controller = controller;
    }

    /**
     * In graph or panel mode, VISIBLE and INVISIBLE both keep the view VISIBLE so it stays laid
     * out; INVISIBLE sets alpha 0.005 on this view and on the graph panel overlay, and VISIBLE
     * restores alpha 1. GONE, or any request outside those modes, goes straight to the superclass.
     * controller must be non-null when this is called.
     */
    @Override
    public void setVisibility(int visibility) {

        if ((controller.isGraphMode() ||
                controller.isPanelMode()) && (visibility == INVISIBLE || visibility == VISIBLE)) {
            // Stay laid out and fade instead of hiding
            super.setVisibility(View.VISIBLE);
            if (visibility == INVISIBLE) {
                setAlpha(0.005f);
                if (controller.getGraphPanel() != null)
                    controller.getGraphPanel().setOverlayAlpha(0.005f);
            } else if (visibility == View.VISIBLE) {
                setAlpha(1f);
                if (controller.getGraphPanel() != null)
                    controller.getGraphPanel().setOverlayAlpha(1f);
            }
        } else {
            super.setVisibility(visibility);
        }
    }

}
