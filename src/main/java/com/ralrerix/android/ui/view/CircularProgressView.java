package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate progress view that draws an animated ring centered in the view
 *
 */
public class CircularProgressView extends View {
	
	private SpinnerDrawable indicator;
	
	
	
	public CircularProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CircularProgressView(Context context, AttributeSet attributeSet, int defStyle) { 
		super(context, attributeSet, defStyle); 
		
		// Set the default color
		int color = context.getResources().getColor(R.color.DEFAULT_COLOR);
		
		// Set a line width of 3dp by default
		float strokeWidthPixels = app.data.StyleUtils.dpToPixels(3, getContext());

		// Check to see if a text color is set in the xml
		if (attributeSet != null) {
			// Only android:textColor is read, so index 0 in the returned array is that attribute;
			// the array must be recycled once read.
			TypedArray textColorAttribute = context.obtainStyledAttributes(attributeSet, new int[] { android.R.attr.textColor });
			color = textColorAttribute.getColor(0, color);
			textColorAttribute.recycle();
		}
		
		// Create the spinner drawable
		indicator = new SpinnerDrawable(color, strokeWidthPixels); 
		// The callback lets the drawable schedule its animation frames and invalidations on this
		// view; verifyDrawable must accept it too.
		indicator.setCallback(this);
	} 
	
	// Starts or stops the animation based on the visibility
	private void updateAnimationState() { 
		// Only the view's own visibility is checked, so a visible view inside a hidden parent
		// keeps animating.
		if (getVisibility() == View.VISIBLE)  {
			indicator.start(); 
		} else { 
			indicator.stop(); 
		} 
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The ring is drawn after the background, so it sits on top of it.
		super.draw(canvas);
		
		// Take padding into account when positioning the ring
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The ring is square, so the smaller content side sets its size and the longer side is
		// centred below.
		int size = Math.min(width, height);
		
		// Set the bounds of the ring to be centered in the view
		if (width > height) {
			// Example: a content area 100 wide by 60 high moves the ring 20 px right, giving
			// bounds 20..80.
			left += (width - height) / 2;
		}else if (height > width) {
			top += (height - width) / 2;
		}
		
		// Bounds are reset on every draw so padding or size changes never need a separate update.
		this.indicator.setBounds(left, top, left+size, top+size);
		this.indicator.draw(canvas);
	}

	public int getCircleColor() {
		return this.indicator != null ? this.indicator.getColor() : 0;
	}

	public float getCircleWidth() {
		return this.indicator != null ? this.indicator.getStrokeWidth() : 0f;
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow(); 
		updateAnimationState(); 
	}

	@Override protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility); 
		updateAnimationState();
	}
	
	public void setCircleColor(int color) {
		// Equal values skip the redraw; the null check guards calls made before the constructor
		// has set the drawable.
		if (this.indicator != null && this.indicator.getColor() != color) {
			this.indicator.setColor(color);
			this.invalidate();
		}
	}
	
	public void setCircleWidth(int width) {
		// The int width is compared to the float stroke width, so only whole pixel widths can
		// match.
		if (this.indicator != null && this.indicator.getStrokeWidth() != width) {
			this.indicator.setStrokeWidth(width);
			this.invalidate();
		}
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Drawables other than the ring still go to the superclass, so the background keeps
		// animating.
		return (who == this.indicator || super.verifyDrawable(who));
	}
}
