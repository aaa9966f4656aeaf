/*
 * Builds and caches the title bar view for a report node from the node's style, where the parent
 * element info's parent info supplies font size, height, alignment, border background and title
 * content. getTitleView creates the view on first use through createTitleView, which also applies
 * any stored title text. refreshTitle reloads the title from that same info later.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.TitleBarViewer;

import app.core.ElementInfo;
import app.core.ElementNode;
import app.core.ReportNode;
import app.data.StyleUtils;

import org.json.JSONObject;

public class TitleBuilder {

String title;
ReportNode model;
ViewController controller;
TitleBarViewer titleView;

public TitleBuilder(ReportNode model, ViewController delegate) {
        this.model = model;
		this.controller = delegate;
	}
	
	/**
	 * Reads the font size as the width value of the style's grandparent info, falling back to 19
	 * when the node or either level is missing.
	 */
	public static int getFontSize(ReportNode node) {

		if (node != null) {
			ElementNode element = node.getStyle();
			if (element.getElementParent() != null) {
				ElementInfo info = element.getElementParent();
				if (info.getParentInfo() != null) {
					return info.getParentInfo().getWidthValue();
				}
			}
		}
		
		return 19;
		
    	}

	/**
	 * Alignment 1, 2 and 3 map to start, center and end on the chosen axis; any other value,
	 * including 0, gives Gravity.LEFT on both axes.
	 */
	private int gravityFor(int valueForKey, boolean vertical ) {
		
		switch ((int) valueForKey) {
		case 2: // center
			return vertical ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
		case 3: // right or bottom
			return vertical ? Gravity.BOTTOM : Gravity.RIGHT;
		case 1: // left or top
			return vertical ? Gravity.TOP : Gravity.LEFT;
		default:
			return Gravity.LEFT;
		}

	}

	public String getTitle() {
		return title;
	}
	
	public ViewController getController() {
		return controller;
	}
	
	public ReportNode getModel() {
		return model;
	}
	
	public TitleBarViewer getTitleView() {
		// Created on the first request and reused afterwards.
		if (titleView == null)
			titleView = createTitleView();
		return titleView;
	}
	
	public int getFontSizeValue() {
		return getFontSize(this.getModel());
	}
	
	/**
	 * Height of the title bar in dp, read as the height value of the style's grandparent info; 0
	 * when the node or either parent is missing.
	 */
	public int getTitleHeight() {
		if (model != null) {
			ElementNode element = model.getStyle();
			if (element.getElementParent() != null) {
				ElementInfo info = element.getElementParent();
				if (info.getParentInfo() != null) {
					return info.getParentInfo().getHeightValue();
				}
			}
		}
		return 0;
	}

	/**
	 * Scales the font size to pixels, e.g. the default 19 at ratio 1.5 gives 28.5, rounded to 29.
	 */
	public int getScaledFontSize() {
        return Math.round(getFontSizeValue() * controller.getScaleRatio());
	}
	
	public TitleBarViewer createTitleView() {
		
		DocumentViewerActivity activity = getController().getCommander().getActivity();
		TitleBarViewer titleView = new TitleBarViewer(activity, this);
		// The view is stored before styling, so later getTitleView calls return this same
		// instance.
		this.setTitleView(titleView);

		if (getTitle() != null)
			titleView.setTitle(getTitle());
		
		ElementNode element = this.model.getStyle();
		// Like getFontSize, a missing parent or grandparent info leaves the view at its defaults.
		ElementInfo parent = element.getElementParent();
		ElementInfo info = parent != null ? parent.getParentInfo() : null;
		if (info == null)
			return titleView;
		titleView.loadTitle(info);
		JSONObject json = info.toJson();
		// optInt yields 0 for a missing key, which gravityFor maps to left.
		int hAlignment = json.optInt("Horizontal");
		int vAlignment = json.optInt("Vertical");

		int hGravity = gravityFor(hAlignment, false);
		int vGravity = gravityFor(vAlignment, true);
		
		titleView.setTitleGravity(hGravity | vGravity);
		
		Drawable bg = StyleUtils.create3DBorderDrawable(info, activity);
		titleView.setBackgroundDrawable(bg);
		
		return titleView;
		
	}
	
	public void refreshTitle () {
		ElementNode element = this.model.getStyle();
		if (element.getElementParent() == null)
			return;
		ElementInfo info = element.getElementParent().getParentInfo();
		this.getTitleView().loadTitle(info);		
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setTitleView(TitleBarViewer titleView) {
		this.titleView = titleView;
	}
}
