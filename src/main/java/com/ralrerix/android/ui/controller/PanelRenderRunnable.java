/*
 * Carries the stack controller, activity, document layout and visitor for a cached panel that must
 * be re-rendered; running it posts a PanelRenderStepRunnable to the activity's UI thread, which
 * does the actual rebuild.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;

class PanelRenderRunnable implements Runnable {

	final PanelStackViewerController controller;
	final DocumentViewerActivity activity;
	final DocumentLayoutController panel;
	final ViewController.ControllerVisitor callback;
	
	PanelRenderRunnable(PanelStackViewerController controller, DocumentViewerActivity activity,
			DocumentLayoutController panel, ViewController.ControllerVisitor callback) {
		this.controller = controller;
		this.activity = activity;
		this.panel = panel;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		activity.runOnUiThread(new PanelRenderStepRunnable(this));
	}

}
