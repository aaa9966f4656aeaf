/*
 * Shows a JSON array of objects, titling each row with "n" and its subtitle from getDescription.
 * The numeric "t" field chooses the icon. onItemClicked replaces the array with the result. A row
 * is enabled in compact mode, or when a project is selected and SubscriptionUtils reports the item
 * subscribed under that project's filter. The title is black when enabled and gray otherwise.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config2.Project;
import app.data.SubscriptionUtils;
import com.ralrerix.android.R;

import com.ralrerix.android.MstrApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonItemAdapter extends FolderListAdapter {
	protected JSONArray items;
	private JSONObject filter;

	public JsonItemAdapter(Activity activity) {
		super(activity);
	}

	@Override
	public void onItemClicked(Object result) {
		// A non-array result throws ClassCastException. Null leaves the adapter empty.
		items = (JSONArray) result;
	}

	public JSONArray getItems() {
		return items;
	}

	protected String getDescription(JSONObject item) {
		// optString yields an empty string for a missing key, which getView treats as having no
		// description.
		return item.optString("desc");
	}

	/*
	 * Returns the id of the selected project, or null if there is none
	 */
	protected String getSelectedLabel(JSONObject item) {
		String pid = null;
		// The item argument is not consulted; the result depends only on the application's server
		// state.
		Project project = MstrApplication.getInstance().getServerState();

		if (project != null) {
			pid = project.getProjectId();
		}

		return pid;
	}

	@Override
	public int getCount() {
		return (items == null) ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		// optJSONObject returns null rather than throwing for an out-of-range index or a
		// non-object entry.
		return (getCount() == 0) ? null : items.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		FolderViewHolder holder = (FolderViewHolder) v.getTag();
		JSONObject item = (JSONObject) getItem(position);

		String name = item.optString("n");
		String desc = getDescription(item);

		holder.title.setText(name);

		// Visibility is set in both branches because recycled rows may carry the previous row's
		// state.
		if (desc.equals("")) {
			holder.subtitle.setVisibility(View.GONE);
		} else {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(desc);
		}

		int type = item.optInt("t");

		// Type 3 shows the report icon, 8 the folder icon and 55 a document icon. Any other value
		// leaves the thumbnail as it was.
		switch (type) {
		case 3:
			holder.thumbnail.setImageResource(R.drawable.reportIcon);
			holder.thumbnail.setContentDescription("ReportIcon");
			break;
		case 8:
			holder.thumbnail.setImageResource(R.drawable.folderIcon);
			holder.thumbnail.setContentDescription("FolderIcon");
			break;
		case 55:
			// A missing "dvm" counts as 0. Only 8192 selects the view-mode icon.
			int subtype = item.optInt("dvm", 0);
			if (subtype == 8192) {
				holder.thumbnail.setImageResource(R.drawable.documentViewModeIcon);
			} else {
				holder.thumbnail.setImageResource(R.drawable.documentIcon);
			}

			holder.thumbnail.setContentDescription("DocIcon");
			break;
		}

		updateLoadingState(holder, position);

		updateTextColor(holder.title, position);

		return v;
	}

	protected void setTextEnabled(TextView title, boolean enabled) {
		title.setTextColor(enabled ? Color.BLACK : Color.GRAY);
	}

	public void setFilter(JSONObject filter) {
		this.filter = filter;
	}

	@Override
	public boolean isEnabled(int position) {
		// compactMode comes from FolderListAdapter and enables every row.
		if (compactMode) {
			return true;
		}

		JSONObject item = (JSONObject) getItem(position);
		String pid = getSelectedLabel(item);

		if (pid != null) {
			return SubscriptionUtils.isSubscribed(item, pid, SubscriptionUtils.getProjectFilter(filter, pid));
		}

		return false;
	}

	protected void updateTextColor(TextView textView, int position) {
		// The color follows isEnabled, so gray rows are exactly the disabled ones.
		setTextEnabled(textView, isEnabled(position));
	}
}
