/*
 * Supplies a photo gallery widget as this controller's view: createWebView turns the host margins
 * into scaled pixel bounds and builds the gallery, and hideLoading refreshes the gallery's
 * adapter, so it expects createWebView to have run first.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;

import app.data.StyleUtils;

import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.widget.PhotoGalleryWidget;

public class WidgetController extends WidgetViewController {

	public WidgetController(VisualizationController controller) {
		super(controller);
	}

	@Override
	public void hideLoading() {
		((PhotoGalleryWidget)loadingView).refreshAdapter();
	}
	

	@Override
	public Highlightable createWebView() {
		bounds = StyleUtils.toScaledPxRect(new RectF(host.getMargins()), getHost());
		this.loadingView = new PhotoGalleryWidget(context, this);
		
		return (this.loadingView);
		
	}
}
