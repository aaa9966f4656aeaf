/*
 * A RelativeLayout base for widget views that keeps its creating context and the
 * WidgetViewController it was built for. It implements Highlightable, and its highlight, refresh,
 * show and hide methods are empty hooks for subclasses to override. Touch dispatch is passed
 * straight to RelativeLayout.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.WidgetViewController;
import com.ralrerix.android.ui.view.Highlightable;

public class BaseWidgetLayout extends RelativeLayout  implements Highlightable {
	protected Context context;
	protected WidgetViewController host;
	protected RectF bounds;

	public BaseWidgetLayout(Context context, WidgetViewController widgetController) {
		super(context);
		this.context = context;
		this.host = widgetController;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	public void setHighlighted(boolean highlight) {
	}

	@Override
	public void clearHighlight() {
	}

	public WidgetViewController getWidgetViewerController() {
		return host;
	}

	public void onRefresh() {
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
