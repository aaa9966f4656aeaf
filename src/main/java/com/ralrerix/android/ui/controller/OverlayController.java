/*
 * Holds a highlight overlay view and a list of shapes for a graph viewer controller, taking its
 * commander from that owner at construction. createOverlay builds the overlay; removeOverlay
 * detaches it from the owner and drops the reference.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.ui.view.HighLightView;
import com.ralrerix.android.ui.view.Shape;

import java.util.ArrayList;

public class OverlayController {
	private ArrayList<Shape> items;
	private HighLightView overlay;
	protected GraphViewerController owner;
	protected Commander commander;

	public OverlayController(GraphViewerController view) {
		owner = view;
		commander = owner.getCommander();
		items = null;
	}

	public void removeOverlay() {
		if (overlay != null) {
			owner.removeInfoView(overlay);
			overlay = null;
		}
	}

	public HighLightView createOverlay() {
		overlay = new HighLightView(getCommander().getActivity(), this);
		return overlay;
	}

	public Commander getCommander() {
		return commander;
	}

	public HighLightView getOverlay() {
		return overlay;
	}

	public ArrayList<Shape> getItems() {
		return items;
	}

	/**
	 * A null argument clears the current list in place instead of replacing it, so items stays
	 * null only if it was never set.
	 */
	public void setItems(ArrayList<Shape> items) {
		if (items == null) {
			if (this.items != null)
				this.items.clear();
		} else
			this.items = items;
	}
}
