/*
 * Pins an ExpandableSelectionAdapter to one model unit given at construction. Every group-indexed
 * call is redirected to that stored index, and the group count is always 1. Its header uses a
 * separate layout with only a title and a value, so none of the base class's arrow, divider or
 * background handling applies.
 */
package app.adapter;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.controller.GroupbySelectionController;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

public class SingleGroupAdapter extends ExpandableSelectionAdapter
{
	/**
	 * Model unit index used for every call, whatever position the list passes.
	 */
	int groupPosition;

	public SingleGroupAdapter(Activity activity, GroupbySelectionController model, int groupPosition)
	{
		super(activity, model);
		this.groupPosition = groupPosition;
	}

	@Override
	public void onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// The stored index still passes through the base class's resolveGroup, which leaves it
		// unchanged while no fixed group is set.
		super.onChildClick(parent, v, this.groupPosition, childPosition, id);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return super.getChild(this.groupPosition, childPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
	        ViewGroup parent)
	{
		return super.getChildView(this.groupPosition, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return super.getChildrenCount(this.groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return super.getGroup(this.groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return 1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Recycled headers are reused as they are, since this adapter only ever inflates the
		// single-header layout.
		if (convertView == null)
		{
			LayoutInflater ownerInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int resource = R.layout.groupbySingleHeader;
			convertView = ownerInflater.inflate(resource, parent, false);
		}

		GroupbySelectionController attributes = getModel();

		TextView labelView = (TextView) convertView.findViewById(R.id.groupbySingleTitle);
		labelView.setText(attributes.getUnitKey(this.groupPosition));

		labelView = (TextView) convertView.findViewById(R.id.groupbySingleValue);
		labelView.setText(attributes.getItemName(this.groupPosition));

		return convertView;
	}

}
