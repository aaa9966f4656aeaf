/*
 * Image view that draws a shared placeholder bitmap over its own image, offset by the overlay
 * inset dimension. The placeholder shows while the view is pressed or selected if showWhenActive
 * is set, and at other times if showWhenIdle is set. Clearing its highlight does nothing.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.ralrerix.android.R;

public class PressableImageView extends ImageView implements Highlightable {
	private float inset;
	public boolean showWhenIdle = false;
	public boolean showWhenActive = false;

	public PressableImageView(Context context) {
		super(context);
		
		Resources res = context.getResources();
		inset = res.getDimension(R.dimen.overlayInset);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isPressed() || isSelected()) {
			if (showWhenActive) {
				canvas.drawBitmap(PlaceholderBitmap.getPlaceholder(), inset, inset, null);	
			}
		} else {
			if (showWhenIdle) {
				canvas.drawBitmap(PlaceholderBitmap.getPlaceholder(), inset, inset, null);	
			}
		}
	}

	@Override
	public void clearHighlight() {
	}	
}
