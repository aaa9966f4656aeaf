/*
 * A horizontal row of StarView children, created by setStarCount, where a rating of n fills the
 * first n children and empties the rest. A tap on a star rates it at its position plus one. Drag
 * moves seen while intercepting touch select the star under the finger. Both paths notify the
 * RatingListener.
 */
package com.ralrerix.android.ui.view.transaction;

import com.ralrerix.android.R;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;


public class StarRatingBar extends LinearLayout {

	private RatingListener listener;
	private int starCount = 5;
	private StarView.StarStyle starStyle = StarView.StarStyle.STAR;
	
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {	
			
			// Tapping the third star gives index 2 and rating 3.
			int index = indexOfChild(v);
			
			final int rating = index + 1;
			
			setRating(rating, true);
		}
	};
	
	public StarRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static StarRatingBar createBar(Context context) {
		LayoutInflater lui = LayoutInflater.from(context);
		return (StarRatingBar) lui.inflate(R.layout.starRatingBar, null);
	}
	
	private View createStar() {
		return StarView.createView(getContext());
	}
	
	private void notifyRating(int rating) {
		if (listener != null) {
			listener.onRatingChanged(rating);
		}
	}
	
    /**
     * Reused for every move event to avoid allocating a Rect each time.
     */
    private Rect hitRect = new Rect();
	
	/**
	 * The child hit rectangles are in this layout's coordinates, matching the event's x and y.
	 * Each move over a star reports again, even when the rating has not changed.
	 */
	private void selectAtPoint(float x, float y) {
		
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			
			v.getHitRect(hitRect);
			
			if (hitRect.contains((int)x, (int)y)) {
				setRating(i + 1, true);
			}
		}
	}
	
	/**
	 * rating must lie between 0 and the child count, and every child must be a StarView. A rating
	 * of 0 empties all stars.
	 */
	public void setRating(int rating, boolean notify) {
		for (int i = 0; i < rating; i++) {
			StarView sv = (StarView)getChildAt(i);
			sv.setStarred(true);
		}
		
		for (int i = rating; i < getChildCount(); i++) {
			StarView sv = (StarView)getChildAt(i);
			sv.setStarred(false);
		}
		
		if (notify) {
			notifyRating(rating);
		}
	}
	
	public int getStarCount() {
		return starCount;
	}
	
	public StarView.StarStyle getStarStyle() {
		return starStyle;
	}
	
	/**
	 * Only move events select a star; taps are left to each star's click listener.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			selectAtPoint(ev.getX(), ev.getY());
		}
		
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Event handler to notify the user about the value change
	 */
	public static interface RatingListener {
		void onRatingChanged(int rating);
	}
	
	/**
	 * Set event listener for value change
	 */
	public void setOnRatingChangedListener(RatingListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Set max number of stars/dots
	 */
	public void setStarCount(int starCount) {
		// Any old rating is dropped. New stars keep StarView's own default style, so call
		// setStarStyle afterwards to apply another style.
		removeAllViews();
		this.starCount = starCount;
		
		for (int i = 0; i < this.starCount; i++) {
			View v = createStar();
			addView(v);
			
			v.setOnClickListener(itemClickListener);
		}
		
		requestLayout();
	}
	
	/**
	 * Set style of the control
	 */
	public void setStarStyle(StarView.StarStyle starStyle) {
		this.starStyle = starStyle;
		
		for (int i = 0; i < getChildCount(); i++) {
			StarView sv = (StarView)getChildAt(i);
			sv.setStyle(this.starStyle);
		}
	}
}
