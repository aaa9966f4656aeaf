/*
 * Presents a selection controller's units as expandable groups whose children are that unit's
 * items. Every group index from the list passes through resolveGroup, so setting fixedGroup turns
 * the adapter into a single-group view of one model unit. Children for which isBoundaryItem is
 * true use a separate, non-clickable layout with a null tag. Other children carry their
 * GroupbyItem as tag, which onChildClick reads to update the model and notify the listener. Group
 * headers show the unit key, the current item's name and an arrow, and the arrow animates once for
 * the positions given to setExpandingGroup or setCollapsingGroup before the header is rebound.
 */
package app.adapter;

import com.ralrerix.android.R;
import app.routing.DeviceUtils;
import com.ralrerix.android.ui.controller.GroupbySelectionController;
import com.ralrerix.android.ui.controller.GroupbySelectionController.GroupbyItem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

public class ExpandableSelectionAdapter extends BaseExpandableListAdapter
{
	/**
	 * The groupPosition passed here has already been resolved to the model's unit index, not the
	 * list's position.
	 */
	public interface OnChildSelectedListener
	{
		public void onChildSelected(int groupPosition, int childPosition);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class HotspotTouchListener implements View.OnTouchListener
    {
	    @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	    public boolean onTouch(View view, MotionEvent event)
	    {
	        if (view.getBackground() != null)
                view.getBackground().setHotspot(event.getX(), event.getY());

	        return false;
	    }

    } // end HotspotTouchListener

	/**
	 * Length of the arrow rotation in milliseconds.
	 */
	final int animationDuration = 200;

	Activity activity;
	GroupbySelectionController model;

	OnChildSelectedListener listener;

	// group index that should display expanding arrow rotation
	int expandingGroup = -1;

    // group index that should display collapsing arrow rotation
    int collapsingGroup = -1;

    // when set, the adapter will present a single group for the specified index
    int fixedGroup = -1;

	public ExpandableSelectionAdapter(Activity activity, GroupbySelectionController model)
	{
		super();
		this.activity = activity;
		this.model = model;
	}

	/**
	 * A value of -1 turns the mapping off. With fixedGroup set to 3, list group 0 reads model unit
	 * 3.
	 */
	private int resolveGroup(int groupPosition)
	{
		return (fixedGroup == -1) ? groupPosition : fixedGroup;
	}

	public GroupbySelectionController getModel()
	{
		return model;
	}

	public boolean isChildChecked(int groupPosition, int childPosition)
	{
		return getModel().isBoundaryItem(resolveGroup(groupPosition), childPosition);
	}

	public boolean isGroupEnabled(int groupPosition)
	{
		// group is disabled if boundaryItem is at startBoundary
		return !getModel().isStartBoundary(resolveGroup(groupPosition));
	}

	protected void notifyChildSelected(int groupPosition, int childPosition)
	{
		if (listener != null)
			listener.onChildSelected(groupPosition, childPosition);
	}

	/**
	 * Checked rows have a null tag, so clicks on them do nothing. A click also does nothing when
	 * the tagged item already equals the group's current item. Otherwise the model is updated
	 * first, and the listener then receives the resolved group index.
	 */
	public void onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		if (v.getTag() != null && !getModel().getItem(resolveGroup(groupPosition)).equals(v.getTag()))
		{
			getModel().setItemAt(resolveGroup(groupPosition), (GroupbyItem) v.getTag());
			notifyChildSelected(resolveGroup(groupPosition), childPosition);
		}
	}

    public void setCollapsingGroup(int g)
    {
        this.collapsingGroup = g;
    }

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return getModel().getAttributeName(resolveGroup(groupPosition), childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
	        ViewGroup parent)
	{
		LayoutInflater inflater = activity.getLayoutInflater();

		boolean isChecked = isChildChecked(groupPosition, childPosition);

		// The two child layouts are told apart by which view id they contain, so a recycled row of
		// the wrong kind is replaced by a fresh inflation.
		boolean isCheckedView = convertView != null && (convertView.findViewById(R.id.groupbyCheckedItem) != null);
		boolean isNormalView = convertView != null && (convertView.findViewById(R.id.groupbyItemText) != null);

		if (isChecked)
		{
			if (!isCheckedView)
			{
				int resourceId = R.layout.groupbyCheckedChild;

				convertView = inflater.inflate(resourceId, parent, false);
			}

			convertView.setClickable(false);
			// The null tag marks this row as one onChildClick must ignore.
			convertView.setTag(null);
		}
		else
		{
			if (!isNormalView)
			{
				int resourceId = R.layout.groupbyChild;

				convertView = inflater.inflate(resourceId, parent, false);
			}

			GroupbyItem attribute = getModel().getItemAt(resolveGroup(groupPosition), childPosition);
			// onChildClick reads this tag to learn which item the row stands for.
			convertView.setTag(attribute);

			CheckedTextView checkView = (CheckedTextView) convertView.findViewById(R.id.groupbyItemText);
			// Keeping the check view unfocusable lets the list row, rather than the child widget,
			// receive the click.
			checkView.setFocusable(false);
			GroupbyItem boundary = getModel().getItem(resolveGroup(groupPosition));
			// Both check states are set explicitly because rows are recycled.
			if (boundary != null && boundary.equals(attribute))
				checkView.setChecked(true);
			else
				checkView.setChecked(false);

			checkView.setText(attribute != null ? attribute.name : null);
		}

		if (DeviceUtils.isLollipopOrLater())
        {
            // A new listener is attached on every bind and replaces the previous one.
            convertView.setOnTouchListener(new HotspotTouchListener());
        }

        return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return getModel().getItemCountOfUnit(resolveGroup(groupPosition));
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return getModel().getUnitKey(resolveGroup(groupPosition));
	}

	@Override
	public int getGroupCount()
	{
		// if adapter is configured with a fixed group, return only that group.
		if (fixedGroup != -1)
			return 1;

		return getModel().getUnitKeys().size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	@SuppressWarnings("deprecation")
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater adapter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = adapter.inflate(R.layout.groupbyGroupHeader, parent, false);

		}

		GroupbySelectionController attributes = getModel();

		TextView labelView = (TextView) convertView.findViewById(R.id.groupbyHeaderTitle);
		labelView.setText(attributes.getUnitKey(resolveGroup(groupPosition)));

		labelView = (TextView) convertView.findViewById(R.id.groupbyHeaderValue);
		labelView.setText(attributes.getItemName(resolveGroup(groupPosition)));

		ImageView expandIndicator = (ImageView) convertView.findViewById(R.id.groupbyExpandIndicator);

        // reset rotation
        expandIndicator.setRotation(0);

        // Stays null unless an animation starts. In that case setAnimation(null) below clears any
        // animation left on a recycled indicator.
        Animation rotateAnimation = null;

		// only proceed if multiple groups are being shown
		if (getGroupCount() > 1)
		{
            if (isExpanded)
            {
                // animate rotation only for the group marked as expanding
                if (groupPosition == expandingGroup)
                {
                    // expandingGroup and collapsingGroup hold list positions, not resolved
                    // indices. Each is cleared after one use so that a later rebind of the same
                    // header does not replay the animation.
                    rotateAnimation = new RotateAnimation(0, 180,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);

                    // reset for next time
                    expandingGroup = -1;
                }
                else // otherwise just rotate image without animation
                {
                    // set rotation for non-animated case
                    expandIndicator.setRotation(180);
                }
            }
            else
            {
                // animate rotation only for the group marked as collapsing
                if (groupPosition == collapsingGroup)
                {
                    // A collapsed header outside this case keeps the rotation of 0 set above.
                    rotateAnimation = new RotateAnimation(180, 0,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);

                    // reset for next time
                    collapsingGroup = -1;
                }
            }

            if (rotateAnimation !=null) {
                rotateAnimation.setDuration(animationDuration); // 200 ms
                rotateAnimation.setRepeatCount(0);
                rotateAnimation.setRepeatMode(Animation.REVERSE);
                // Fill-after holds the arrow at the animation's end angle once it finishes, since
                // a view animation does not change the view's rotation property.
                rotateAnimation.setFillAfter(true);
            }

            expandIndicator.setAnimation(rotateAnimation);
		}
		else
		{
			// With only one group, as when fixedGroup is set, the arrow is hidden.
			expandIndicator.setVisibility(View.GONE);
		}

		View divider = convertView.findViewById(R.id.groupbyHeaderDivider);
		// The first header gets no divider above it and other headers show one. Both cases are set
		// because headers are recycled.
		if (groupPosition == 0)
		{
			divider.setVisibility(View.GONE);
		}
		else
		{
			divider.setVisibility(View.VISIBLE);
		}

		// The header background drawable is applied only when more than one group is shown.
		if (getGroupCount() > 1)
		{
			Drawable d = activity.getResources().getDrawable(R.drawable.groupbyHeaderBackground);
			convertView.setBackgroundDrawable(d);
		}

		return convertView;
	}

	public void setOnChildSelectedListener(OnChildSelectedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean hasStableIds()
	{
		// The ids are the positions themselves, as getGroupId and getChildId return them.
		return true;
	}

	// group index that should display expanding arrow rotation
    public void setExpandingGroup(int groupPosition)
    {
        expandingGroup = groupPosition;
    }

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Notifying makes the list re-query getGroupCount, which returns 1 while a fixed group is set.
	 * Pass -1 to show all units again.
	 */
	public void setFixedGroup(int groupIndex)
	{
		fixedGroup = groupIndex;
		notifyDataSetChanged();
	}

}
