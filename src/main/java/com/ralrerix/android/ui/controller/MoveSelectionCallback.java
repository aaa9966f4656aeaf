/*
 * Completes a request started by moveSelection. It clears the pending id and the manipulating
 * flag, runs the render action only if the panel is still showing, and hides the overlay. It
 * leaves currentItems and the history lists as they are.
 */
package com.ralrerix.android.ui.controller;

import android.util.Log;

import executor.UiExecutor;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;

class MoveSelectionCallback extends GroupbySelectionController.EmptyResponseListener {

	final GroupbySelectionController controller;
	final Runnable runnable;
	final DocumentViewerActivity activity;

	MoveSelectionCallback(GroupbySelectionController controller, Runnable runnable, DocumentViewerActivity activity) {
		controller.super();
		this.controller = controller;
		this.runnable = runnable;
		this.activity = activity;
	}

	@Override
	public void returnResponse(String response, boolean success) {
        controller.pendingRequestId = null;
        GroupbySelectionController.accessSetManipulating(controller, false);

		if (this.runnable != null && controller.isOverlayShowing()) {
			UiExecutor.execute(runnable);
		}
		Commander.hideOverlay(this.activity);
		Log.d("GroupbySelectionDialog", "response return ");
	}
}
