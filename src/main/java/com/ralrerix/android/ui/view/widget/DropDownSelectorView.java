/*
 * Rebuilds its row from scratch on every change. Each setter and each adapter notification calls
 * fillRow, which clears the row and asks the adapter for new views without passing any to reuse.
 * At most itemCount items are shown, so the row stays empty until setItemCount gets a positive
 * value. The empty view is only shown or hidden, never added to this layout.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A single horizontal row of adapter views that scrolls sideways, with a gap between items and an
 * empty view shown while the adapter has no items.
 */
public class DropDownSelectorView extends HorizontalScrollView {
	private final LinearLayout row;
	private ListAdapter adapter;
	private View emptyView;
	private int dividerWidth;
	/**
	 * Upper limit on the number of items shown, whatever the adapter count.
	 */
	private int itemCount;

	/**
	 * A change and an invalidation both trigger the same full rebuild.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}

		@Override
		public void onInvalidated() {
			fillRow();
		}
	};

	public DropDownSelectorView(Context context, AttributeSet attrs, int padding) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(padding, padding, padding, padding);
		addView(row);
	}

	public void setSize(int contentWidth, int contentHeight) {
		row.setMinimumWidth(contentWidth);
		row.setMinimumHeight(contentHeight);
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
		fillRow();
	}

	public void setDividerWidth(int dividerWidth) {
		this.dividerWidth = dividerWidth;
		fillRow();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			// The observer is moved off the old adapter so its changes no longer rebuild this row.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillRow();
	}

	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
		fillRow();
	}

	private void fillRow() {
		row.removeAllViews();
		// An adapter with 10 items and itemCount 4 shows 4; a null adapter shows none.
		int count = adapter == null ? 0 : Math.min(adapter.getCount(), itemCount);
		for (int i = 0; i < count; i++) {
			// convertView is always null, so any reuse of views is up to the adapter.
			View child = adapter.getView(i, null, row);
			// A view that still has a parent cannot be added to another ViewGroup, so it is
			// detached first.
			if (child.getParent() != null) {
				((ViewGroup) child.getParent()).removeView(child);
			}
			// Keeps the width the adapter's view asked for but always fills the row's height.
			int width = child.getLayoutParams() != null ? child.getLayoutParams().width : LinearLayout.LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
			// With dividerWidth 8, the first item has no left margin and every other item has 8,
			// so the gaps fall only between items.
			params.leftMargin = i == 0 ? 0 : dividerWidth;
			row.addView(child, params);
		}
		if (emptyView != null) {
			// The empty view is shown exactly when no item was added.
			emptyView.setVisibility(count == 0 ? VISIBLE : GONE);
		}
	}
}
