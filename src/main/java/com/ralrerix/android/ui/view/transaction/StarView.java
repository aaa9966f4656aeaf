/*
 * An ImageView for one rating mark whose image is chosen by its StarStyle from the starred flag.
 * The image is recomputed whenever either value changes. Both styles share the filled image and
 * differ only in the empty one.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrerix.android.R;

public class StarView extends ImageView {

	private StarStyle style = StarStyle.STAR;
	private boolean starred;
	
	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Builds LinearLayout params from the inflated attributes, because inflating with a null
		// root does not assign layout params itself.
		setLayoutParams(new LinearLayout.LayoutParams(context, attrs));
	}
	
	public static StarView createView(Context context) {
		LayoutInflater lui = LayoutInflater.from(context);
		return (StarView) lui.inflate(R.layout.starView, null);
	}
	
	/**
	 * Until the first setStarred or setStyle call, the image is whatever the layout set.
	 */
	private void updateImage() {
		setImageResource(style.getImageRes(starred));
	}
	
	public void setStarred(boolean starred) {
		this.starred = starred;
		updateImage();
	}
	
	public void setStyle(StarStyle style) {
		this.style = style;
		updateImage();
	}
	
	public enum StarStyle {
		STAR {
			@Override
			public int getImageRes(boolean selected) {
				if (selected) {
					return R.drawable.ratingFilled;
				} else {
					return R.drawable.starEmpty;
				}
			}
		},
		DOT {
			@Override
			public int getImageRes(boolean selected) {
				if (selected) {
					return R.drawable.ratingFilled;
				} else {
					return R.drawable.dotEmpty;
				}
			}
		};
		
		/**
		 * Returns the drawable for the selected or unselected state.
		 */
		public abstract int getImageRes(boolean selected);
	}
}
