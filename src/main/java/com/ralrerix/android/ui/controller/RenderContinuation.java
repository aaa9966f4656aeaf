package com.ralrerix.android.ui.controller;

/**
 * Runs on the UI thread after each animated pass and repeats passes until no elements are still
 * pending.
 */
class RenderContinuation implements Runnable
{
    final RenderTask task;
    
    RenderContinuation(RenderTask task)
    {
        this.task = task;
    }

    public void run()
    {
        if (BaseViewerController.checkCancelled(task.controller, task.listener)) return;
        
        // Mark all elements as visible before showing
        if (!task.controller.isSelectedFlag())
        {
            task.controller.getState().setVisibleFlag(task.controller.isLocked());
        }
        
        task.controller.refreshLayout();
                    
        if (task.listener != null)
        {
            task.listener.onDocumentRenderPhase(3);
        }
        
        // Reapply the layout to the visible area
        task.controller.updateVisibleRect(task.controller.getVisibleRect());
        
        // Checked again because the layout work above may run while loading starts.
        if (BaseViewerController.checkCancelled(task.controller, task.listener)) return;
        
        if (task.pending == null || task.pending.size() <= 0)
        {
            // All done, notify the listener then render children
            if (task.listener != null)
            {
                task.listener.onDocumentRenderPhase(4);
            }
            if (BaseViewerController.checkCancelled(task.controller, task.listener)) return;
            BaseViewerController.renderPendingOf(task.controller, task.fade, task.listener, task.done);
        }
        else
        {
            // Move the pending elements to the done list and run another pass
            task.done.addAll(task.pending);
            task.pending.clear();
            task.controller.runAnimated(this, task.controller.isSelectedFlag(), task.controller.isLocked(), task.pending);
        }
    }
}
