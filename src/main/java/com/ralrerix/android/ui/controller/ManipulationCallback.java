/*
 * Completes a request started by applyManipulation. It clears the pending id and the manipulating
 * flag, rebuilds currentItems from workingModel and syncs the history lists. It then runs the
 * render action only if the panel is still visible, and hides the blocking overlay.
 */
package com.ralrerix.android.ui.controller;

import executor.UiExecutor;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;

class ManipulationCallback extends GroupbySelectionController.EmptyResponseListener {

	final GroupbySelectionController controller;
	final Runnable runnable;
	final DocumentViewerActivity activity;

	ManipulationCallback(GroupbySelectionController controller, Runnable runnable, DocumentViewerActivity activity) {
		// controller.super() binds the inner base class to this controller.
		controller.super();
		this.controller = controller;
		this.runnable = runnable;
		this.activity = activity;
	}

	@Override
	public void returnResponse(String response, boolean success) {
        controller.pendingRequestId = null;
        GroupbySelectionController.accessSetManipulating(controller, false);

		controller.currentItems = GroupbySelectionController.buildItems(
				GroupbySelectionController.accessWorkingModel(controller));
		GroupbySelectionController.accessSyncSelections(controller);
		if (this.runnable != null && controller.isOverlayShowing()) {
			UiExecutor.execute(runnable);
		}
		Commander.hideOverlay(this.activity);
	}
}
