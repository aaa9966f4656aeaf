package com.ralrerix.android.ui.view;

/**
 * A hit-boundable view whose children's hit boundary type can be set.
 */
public interface HitBoundAware extends HitBoundable {

	/**
	 * Sets the hit boundary type applied to this view's children.
	 */
	public void setChildHitBoundType(int type);
	
}
