/*
 * Shows a list of Project objects in the folder-row layout with project name and server name.
 * onItemClicked replaces the contents with the given list, or empties them when the result is not
 * a List.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.config2.Project;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends FolderListAdapter {
	private List<Project> items;

	public ItemListAdapter(Activity activity) {
		super(activity);
	}

	@Override
	public void onItemClicked(Object result) {
		// The list is created on first use and cleared every time, so each result replaces the
		// previous contents rather than adding to them.
		if (items == null) {
			items = new ArrayList<Project>();
		}
		
		items.clear();

		if (result != null && (result instanceof List)) {
			// Elements are assumed to be Project. Another element type fails only later, at the
			// cast in getView.
			items.addAll((List<Project>) result);
		}
	}

	@Override
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return (getCount() == 0) ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		Project item = (Project) getItem(position);
		FolderViewHolder holder = (FolderViewHolder) v.getTag();
		holder.title.setText(item.getProjectName());
		holder.subtitle.setText(item.getServerName());

		updateLoadingState(holder, position);

		return v;
	}
}
