/*
 * Draws a filled circle, sized by the view's height and touching its left edge, with short text
 * centered in it. setText stores the text and invalidates the view so the next draw shows it.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ralrerix.android.R;

public class BarcodeNumberView extends View
{
	private String text = "";
	private Paint paint = new Paint(); 
	private Rect textBounds = new Rect();
	
	public BarcodeNumberView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The radius is half the height and the center is (r, r), so the circle fills the height
		// and starts at the left edge whatever the width.
		int r = getMeasuredHeight()/2;
		
		paint.setColor(getResources().getColor(R.color.indicatorFill));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(r, r, r, paint);
		
		//draw the text
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0f,
		        getResources().getDisplayMetrics());
		paint.setTextSize(size);
		paint.setColor(getResources().getColor(R.color.indicatorText));
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		int textHeight = textBounds.height();
		// The baseline is lowered by half of the glyph part above it; for bounds with top -10 and
		// bottom 2, the height is 12, (12 - 2) / 2 = 5, and the baseline at r + 5 spans that part
		// from r - 5 to r + 5.
		canvas.drawText(text, r, r + (textHeight - textBounds.bottom)/2, paint);
	}
	
	public void setText(String text) {
		this.text = text;
		this.invalidate();
	}
}
