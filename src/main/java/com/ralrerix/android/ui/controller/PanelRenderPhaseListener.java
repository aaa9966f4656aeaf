/*
 * Forwards each render phase to the visitor held by the step's render runnable, passing the phase
 * and the stack controller, and does nothing when that visitor is null.
 */
package com.ralrerix.android.ui.controller;

class PanelRenderPhaseListener implements DocumentViewerController.RenderPhaseListener {

	final PanelRenderStepRunnable stepRunnable;
	
	PanelRenderPhaseListener(PanelRenderStepRunnable stepRunnable) {
		this.stepRunnable = stepRunnable;
	}

	@Override
	public void onDocumentRenderPhase(int phase) {
		PanelRenderRunnable renderRunnable = stepRunnable.renderRunnable;
		ViewController.ControllerVisitor callback = renderRunnable.callback;
		if (callback != null) {
			callback.applyAt(phase, renderRunnable.controller);
		}
	}

}
