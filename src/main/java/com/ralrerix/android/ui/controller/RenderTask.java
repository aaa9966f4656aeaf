/*
 * Bundles what one animated render pass needs: the controller, listener, shared pending and done
 * lists, and the fade flag. When run, it stops if the controller is loading; otherwise it posts a
 * `RenderContinuation` to the UI thread to do the layout work.
 */
package com.ralrerix.android.ui.controller;

import executor.UiExecutor;

import java.util.List;

class RenderTask implements Runnable
{
    final BaseViewerController controller;
    final DocumentViewerController.RenderPhaseListener listener;
    final List pending;
    final List done;
    final boolean fade;
    
    RenderTask(BaseViewerController target, DocumentViewerController.RenderPhaseListener listener, List pending, List done, boolean fade)
    {
        this.controller = target;
        this.listener = listener;
        this.pending = pending;
        this.done = done;
        this.fade = fade;
    }
    
    public void run()
    {
        if (BaseViewerController.checkCancelled(this.controller, this.listener)) return;
        
        Runnable continuation = new RenderContinuation(this);
        UiExecutor.runOnUi(continuation);
    }
}
