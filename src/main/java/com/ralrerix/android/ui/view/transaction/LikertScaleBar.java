/*
 * A horizontal bar of equally wide, radio-like rows, each inflated with a label and an image.
 * populate builds one row per key/label pair and marks the row whose key matches the initial
 * value. A tap on a row goes through updateSelection, which swaps the checked and unchecked images
 * and reports the row's key to the SelectionListener. applyScale later resizes labels and icons
 * and keeps the icon size so that rows not yet laid out can still be scaled.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.ralrerix.android.R;

public class LikertScaleBar extends LinearLayout {

	public SelectionListener listener;
	private int initialIndex;
	private int radioCount;
	public float textSize;
	private ArrayList<Pair<String, String>> entries;
	/**
	 * Stays false after populate until the user picks a row other than the initial one; from then
	 * on every change is reported.
	 */
	private boolean notified;
	/**
	 * Intrinsic size of the first row's drawable, used as the base size when an icon has no
	 * laid-out size yet.
	 */
	private int iconWidth;
	private int iconHeight;
	/**
	 * -1 means no row is checked.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Ignores the row that is already selected. Before the first report, choosing the initial row
	 * stays silent, so the listener hears only real changes from the starting value.
	 */
	private void updateSelection(int index) {
		if (index != selectedIndex) {
			if (selectedIndex != -1) {
				View lastframe = getChildAt(selectedIndex);
				ImageView imageview = (ImageView)lastframe.findViewById(R.id.likertRadioImage);
				imageview.setImageResource(R.drawable.likertRadioUnchecked);
			}
			View frame = getChildAt(index);
			ImageView imageview = (ImageView)frame.findViewById(R.id.likertRadioImage);
			imageview.setImageResource(R.drawable.likertRadioChecked);
			
			String key = entries.get(index).first;
			
			if (notified) {
				listener.onSelected	(key);
			} else {
				if (!notified && index != initialIndex) {
					notified = true;
					listener.onSelected	(key);		
				}
			}
			selectedIndex = index;
		}
		invalidate();
	}
	
	/**
	 * The inflated layout's root must be a LikertScaleBar, or the cast fails.
	 */
	public static LikertScaleBar createBar(Context context) {
		LayoutInflater lui = LayoutInflater.from(context);
		return (LikertScaleBar) lui.inflate(R.layout.likertScaleBar, null);
	}
	
	public LinearLayout createRow() {
		LayoutInflater lui = LayoutInflater.from(getContext());
		return (LinearLayout) lui.inflate(R.layout.likertScaleRow, null);
	}
	
	public LikertScaleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * A multiplier of 1 or below zero leaves everything unchanged. For a laid-out 40x40 icon and
	 * multiplier 1.5, the icon becomes 60x60 and the stored base width becomes (int)(40*1.5+1) =
	 * 61.
	 */
	public void applyScale(float multiplier, float newTextSize)
	{
		if (multiplier == 1 || multiplier < 0)
		{
			return;
		}
		TextView radioLabel;
		// Only the first radioCount children are scaled, and only those that are LinearLayouts.
		for (int i=0; i<radioCount; i++)
		{
			View view = getChildAt(i);
			if (view instanceof LinearLayout)
			{
				LinearLayout parent = (LinearLayout) view;
				radioLabel = (TextView)parent.findViewById(R.id.likertRadioLabel);
				if (radioLabel != null)
				{
					radioLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
				}
				
				ImageView imageView = (ImageView) parent.findViewById(R.id.likertRadioImage);
				if (imageView != null)
				{
					LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
					if (null == params)
					{
						params = new LayoutParams(1,1);
					}
					int width = imageView.getWidth();
					int height = imageView.getHeight();
					if (width > 0 && height > 0 ) {
						params.width = Math.round(width * multiplier);
						params.height = Math.round(height * multiplier);
					}
					else
					{
						params.width = Math.round(iconWidth * multiplier);
						params.height = Math.round(iconHeight * multiplier);
					}
					parent.updateViewLayout(imageView, params);
				}
			}
		}

		iconWidth = (int)(iconWidth * multiplier + 1);
		iconHeight = (int)(iconHeight * multiplier + 1);
		textSize = newTextSize;
	}
	/**
	 * Replaces all rows and resets the notify state. Each label shows the pair's first element,
	 * which is also the key reported on selection.
	 */
	public void populate(ArrayList<Pair<String,String>> entries, String initialValue, float textSize) {
		
		removeAllViews();
		this.radioCount = entries.size();
		notified = false;
		initialIndex = -1;
		this.entries = entries;
		this.textSize = textSize;
	
		for (int i = 0; i < radioCount; i++) {
			String qualifier = entries.get(i).first;
			View outFrame = createRow();

			TextView ttv = (TextView)outFrame.findViewById(R.id.likertRadioLabel);
			ImageView imageview = (ImageView)outFrame.findViewById(R.id.likertRadioImage);
			ttv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
			ttv.setText(qualifier);
			// The click listener reads this index back to find which entry was tapped.
			outFrame.setTag(new Integer(i));
			
			// Width 0 with weight 1 gives every row an equal share of the bar's width.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
			layoutParams.weight = 1;
			addView(outFrame,layoutParams);
			
			// Non-numeric characters are stripped from initialValue before it is compared. For
			// example "4 stars" matches the qualifier "4". If no entry matches, the initial index
			// stays -1 and the selected index keeps its value from the previous populate.
			if (qualifier.equals(initialValue.replaceAll("[^0-9.,-]+", ""))) {
				initialIndex = i;
				selectedIndex = i;
				imageview.setImageResource(R.drawable.likertRadioChecked);
			}
			
			outFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer value =  (Integer)v.getTag();
					updateSelection(value);
				}			});
			
			// The row layout must supply a drawable for its image, because its intrinsic size is
			// read here.
			if (i == 0) {
				// assume this is not changed
				Drawable d = imageview.getDrawable();
				iconWidth = d.getIntrinsicWidth();
				iconHeight = d.getIntrinsicHeight();
				
			}
		}
	}

	public static interface SelectionListener {
	    void onSelected(String key);
	}
	
	public int getRadioCnt() {
		return this.radioCount;
	}

	/**
	 * The listener must be set before the user taps, because updateSelection calls it without a
	 * null check.
	 */
	public void setOnCheckChangedListener(SelectionListener listener) {
		this.listener = listener;
	}
}
