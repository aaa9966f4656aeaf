package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The type parameter T is never used; values are always Double.
 */
public class VerticalRangeSeekBar<T extends Number> extends RangeSeekBar<Double> {

	/**
	 * Creates a new VerticalRangeSeekBar with the given bounds
	 */
	public VerticalRangeSeekBar(Double minValue, Double maxValue, Context context) throws IllegalArgumentException {	
		super(minValue, maxValue, context);
		
		// The vertical bar shows a single value, not a range.
		setIsTwoThumbSlider(false);

	}

	/* (non-Javadoc)
	 * Draws the seek bar rotated 90 degrees, so it is vertical
	 * 
	 * @see com.ralrerix.android.ui.view.RangeSeekBar#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas){
		
		//sort of a hack :( but this rotates using the top left
		canvas.rotate(90);
		// After rotating 90 degrees the content would lie left of the view, so it is shifted back
		// by the view width.
		canvas.translate(0, -getWidth());
		
		super.onDraw(canvas);
	}
	

	  @Override
	    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // The specs are swapped so the parent measures as if horizontal; the results are
	        // swapped back below.
	        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
	        //invert results
	        int tempWidth = getMeasuredWidth();
	        // The new width is at least the width the parent offered.
	        setMeasuredDimension(Math.max(getMeasuredHeight(), MeasureSpec.getSize(widthMeasureSpec)), tempWidth);
	    }

	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	        // Width and height are swapped so the parent lays out along the rotated axis.
	        super.onSizeChanged(h, w, oldh, oldw);
	    }
}
