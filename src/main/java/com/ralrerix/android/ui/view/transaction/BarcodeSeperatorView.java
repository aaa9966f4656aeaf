/*
 * Draws a single 1 px vertical line, using the separator color, inset from the left by the
 * separatorOffset dimension. The line is inset from the top and bottom by twice that offset; for
 * example, an offset of 4 and a height of 50 draw the line at x = 4 from y = 8 to y = 42.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.R;

public class BarcodeSeperatorView extends View
{
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public BarcodeSeperatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int h = getMeasuredHeight();
		int offset = getResources().getDimensionPixelOffset(R.dimen.separatorOffset);
		int doubleOffset = 2 * offset;
		
		paint.setColor(getResources().getColor(R.color.separatorLine));
		paint.setStrokeWidth(1.0f);
		
		//draw a line
        canvas.drawLine(1f * offset, doubleOffset, 1f * offset, h - doubleOffset, paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
