/*
 * A non-clickable, non-focusable grid that scrolls its own content when it is larger than the view
 * and otherwise lets the parent take the gesture. onInterceptTouchEvent claims a drag once it
 * passes the touch slop and keeps the parent from intercepting while a finger is down;
 * onTouchEvent then detects a drag pushing against an edge and reports that edge as a hit-bound
 * code to the parent through HitBoundUtils. setContentSize and setItemCount must be kept current,
 * since the bounds and bottom-edge checks read them.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralrerix.android.ui.view.HitBoundUtils;
import com.ralrerix.android.ui.view.HitBoundable;

public class SwipeGridView extends GridView implements HitBoundable {
	private float m_lastTouchX;

	private float m_lastTouchY;

	private int m_hitBoundType = 0;

	private int m_contentWidth;
	private int m_contentHeight;

	private int m_touchSlop;
	private int maxFlingDistance;

	private int itemCount;

	public SwipeGridView(Context context, int padding, int numColumn) {
		super(context);
		setNumColumns(numColumn);
		setHorizontalSpacing(padding);
		setVerticalSpacing(padding);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setPadding(padding, padding, padding, padding);
		setClipToPadding(false);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setGravity(Gravity.CENTER);

		setClickable(false);
		setOnItemClickListener(null);
		setOnItemLongClickListener(null);
		setOnItemSelectedListener(null);
		setOnTouchListener(null);
		setFocusable(false);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// Eleven spacings, e.g. 110 pixels for a padding of 10; the touch slop is the platform
		// distance a finger may move before it counts as a drag.
		maxFlingDistance = 11 * padding;
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * True when content exceeds the view on either axis; only then does this view handle touches
	 * itself.
	 */
	private boolean isOutOfBounds() {
		return m_contentHeight > getHeight() || m_contentWidth > getWidth();
	}

	/**
	 * A zero code is ignored; otherwise the code is stored, passed up the hierarchy, and the
	 * parent may intercept again so it can take over the gesture.
	 */
	private void applyHitBound(int hitBound) {
		if (hitBound != 0) {
			setHitBoundType(hitBound);
			HitBoundUtils.propagateHitBoundToParent(this, hitBound);
			getParent().requestDisallowInterceptTouchEvent(false);
		}
	}

	public void setContentSize(int contentWidth, int contentHeight) {
		m_contentWidth = contentWidth;
		m_contentHeight = contentHeight;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		float y = ev.getY();
		float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			m_lastTouchY = y;
			m_lastTouchX = x;
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement past the slop on either axis makes this view consume the rest of the
			// gesture; the reference point is reset so later deltas start here.
			int deltaY = (int) Math.abs(y - m_lastTouchY);
			int deltaX = (int) Math.abs(x - m_lastTouchX);
			if ((deltaY > m_touchSlop) || (deltaX > m_touchSlop)) {
				m_lastTouchX = x;
				m_lastTouchY = y;
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When content fits, or a down event starts at a screen edge, the boundary is marked and
		// false is returned so the gesture falls to the parent.
		HitBoundUtils.setTouchInterceptBoundary(this, false);

		if (!isOutOfBounds() || (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0)) {
			HitBoundUtils.setTouchInterceptBoundary(this, true);
			return false;
		}

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			m_lastTouchX = x;
			m_lastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Deltas are previous minus current, so a drag from x 100 to x 80 gives dx 20 and code
			// 2, and the opposite drag gives code 1.
			int dx = (int) (m_lastTouchX - x);
			int dy = (int) (m_lastTouchY - y);
			m_lastTouchX = x;
			m_lastTouchY = y;
			final int firstVisiblePosition = this.getFirstVisiblePosition();
			final int lastVisiblePosition = this.getLastVisiblePosition();
			final int visibleCount = lastVisiblePosition - firstVisiblePosition;
			if (Math.abs(dx) > Math.abs(dy)) {
				if (dx > 0) {
					applyHitBound(2);
				} else {
					applyHitBound(1);
				}
			} else {
				// Vertical drags report 4 at the top when the first child sits below the top edge,
				// and 8 at the bottom when the last item shows with its bottom inside the view.
				if (firstVisiblePosition == 0) {
					final View firstVisibleChild = this.getChildAt(0);
					if (firstVisibleChild != null && firstVisibleChild.getTop() > 0) {
						applyHitBound(4);
					}
				} else if (lastVisiblePosition == itemCount - 1) {
					// Child indexes count from the first visible position, so last minus first
					// picks the last visible child.
					final View lastVisibleChild = this.getChildAt(visibleCount);
					if (lastVisibleChild != null && lastVisibleChild.getBottom() <= getHeight()) {
						applyHitBound(8);
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Do nothing
			break;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public boolean hasHitBound() {
		return m_hitBoundType != 0;
	}

	@Override
	public void setHitBoundType(int hitBoundType) {
		m_hitBoundType = hitBoundType;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
}
