/*
 * On the UI thread, rebuilds the layout's views and then installs a phase listener, so later
 * render phases reach the visitor.
 */
package com.ralrerix.android.ui.controller;

class PanelRenderStepRunnable implements Runnable {

	final PanelRenderRunnable renderRunnable;
	
	PanelRenderStepRunnable(PanelRenderRunnable renderRunnable) {
		this.renderRunnable = renderRunnable;
	}
	@Override
	public void run() {
		renderRunnable.panel.rebuildViews();
		renderRunnable.controller.setRenderListener(new PanelRenderPhaseListener(this));
		
	}

}
