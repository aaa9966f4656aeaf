/*
 * Builds a vertical list once from a controller, inserting a text header before any item whose
 * section type is 1 or 2. Header positions are tracked so that clicks can be mapped between child
 * positions and data indices. A click on an item updates the controller's selection and then tells
 * the registered child click listener.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.routing.DeviceUtils;

import com.ralrerix.android.R;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.DynamicListController;

public class SectionedListLayout extends LinearLayout implements View.OnClickListener {

	/**
	 * Child positions of the headers, or -1 when absent. leadingIndex is the header before item 0,
	 * and trailingIndex is the most recent header added before a later item.
	 */
	private int leadingIndex = -1, trailingIndex = -1;
	DynamicListController controller;
	private boolean largeScreen = false;
	OnChildClickListener childClickListener;
	public SectionedListLayout(Context context, DynamicListController controller) {
		super(context);
		this.controller = controller;
		this.largeScreen = MstrApplication.getInstance().isLargeScreen();
		buildChildren();
	}
	
	/**
	 * Creates the header view for the item at pos,
	 * returns null if there is no header
	 */
	private View createHeaderView(int pos){
		View headerView = null;
		// Type 2 yields the title text, type 1 the subtitle, and any other type no header.
		int headerType = controller.getSectionType(pos);
		if(headerType == 2 || headerType == 1){
			TextView headerTextView = new TextView(getContext());
			headerTextView.setText((headerType==2?
					getContext().getString(R.string.headerTitle):getContext().getString(R.string.headerSubtitle)));
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.textSize));
			headerTextView.setTextColor(getResources().getColor(R.color.secondaryText));
	        final int hPadding = getContext().getResources().getDimensionPixelSize(R.dimen.horizontalPadding);
	        final int verticalPadding = getContext().getResources().getDimensionPixelSize(R.dimen.verticalPadding);
			
			// No bottom padding is set, so the header sits close to the item below it.
			headerTextView.setPadding(hPadding, verticalPadding, hPadding, 0);
			headerTextView.setIncludeFontPadding(false);
			headerTextView.setClickable(false);
			headerView = headerTextView;
		}
		return headerView;
	}
	
	private int toChildIndex(int dataSetIndex){
		int childIndex = -1;
		// Input out of range gives -1, which performClickAt ignores.
		if(!(dataSetIndex>=0 && dataSetIndex < getChildCount())){
			return childIndex;
		}
		// Example: with headers at child 0 and child 4 before data item 3, data 3 first becomes 4,
		// then 5, since 4 is at or past trailingIndex.
		childIndex = dataSetIndex ;
		if(leadingIndex != -1) childIndex ++;
		if(trailingIndex != -1 && childIndex>= trailingIndex) childIndex++;
		
		return childIndex;
	}
	
	private int toAdapterPosition(int childIndex){
		int dataSetIndex = childIndex;

		// Reverses toChildIndex: with those headers, child 5 drops to 4 and then to 3.
		if(trailingIndex != -1 && dataSetIndex > trailingIndex) dataSetIndex --;
		if(leadingIndex != -1 && dataSetIndex > leadingIndex) dataSetIndex --;
				
		return dataSetIndex;
	}
	
	private void buildChildren() {
		this.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < controller.getItemCount(); i++) {
			View headerView = createHeaderView(i);
			if (headerView != null) {
				addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				if (i == 0) {
					leadingIndex = 0;
				} else {
					// getChildCount() - 1 is the position of the header just added.
					trailingIndex  = getChildCount() - 1;
				}
			}

            final View view = controller.getItemView(i);
            // Views with a ripple background get a touch listener that drives the ripple
            final Drawable backgroundDrawable = view.getBackground();
            if (DeviceUtils.isRippleSupported() && backgroundDrawable != null &&
                    backgroundDrawable instanceof RippleDrawable) {
                view.setOnTouchListener(new TouchFeedbackListener((RippleDrawable)
                        view.getBackground()));
            }
			addView(view);
			// Each item reports its clicks here, where they are mapped back to data indices.
			view.setOnClickListener(this);
		}
	}
	
	public void performClickAt(int dataSetIndex){
		int childIndex = toChildIndex(dataSetIndex);

		if(childIndex>=0 && childIndex < getChildCount()){
			View child = getChildAt(childIndex);
			// Goes through the normal click path, so onClick updates the controller and the
			// listener as a real tap would.
			child.performClick();
		}
	}
	@Override
	public void onClick(View v) {		
		int childIndex = indexOfChild(v);
		// Header children are skipped so that they never change the selection.
		if(childIndex>=0 && childIndex<getChildCount() && childIndex != trailingIndex && childIndex != leadingIndex){
			int dataSetIndex = toAdapterPosition(childIndex);
			controller.setSelectedIndex(dataSetIndex);
			if(childClickListener!=null){
				childClickListener.onChildClick(v, dataSetIndex);
			}
		}
	}
	
	public void setOnChildClickListener(OnChildClickListener listener){
		childClickListener = listener;
	}
	
	public static interface OnChildClickListener {
		void onChildClick(View v, int pos);
	}
}
