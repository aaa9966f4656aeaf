/*
 * Repaints every shape the overlay controller currently supplies. Each draw turns on anti-aliasing
 * and bitmap filtering, asks the controller for its list and lets each shape paint itself.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;

import com.ralrerix.android.ui.controller.OverlayController;

import java.util.ArrayList;

public class HighLightView extends View {
    protected OverlayController controller = null;

	public HighLightView(Context context, OverlayController controller) {
		super(context);
		this.controller = controller;
		setAlpha(255);
        setContentDescription("HighLightViewer");
	}

	@Override
	protected void onDraw(Canvas canvas){
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG));
		ArrayList<Shape> items = controller.getItems();
		// A null list from the controller leaves the view empty.
		if(items != null){
			int count = items.size();
			for (int i = 0; i < count; i++) {
				Shape shape = items.get(i);
				shape.draw(canvas);			
			}
		}
	}
}
