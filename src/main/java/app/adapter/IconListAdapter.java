/*
 * Lists background tasks newest first, each with a status icon, its title and its creation time.
 * The three status icons are decoded once in the constructor. getItem reverses the index so
 * position 0 is the last task in the list. Rows reuse their child views through a tagged
 * ViewHolder, and only failed tasks are enabled for selection.
 */
package app.adapter;

import com.ralrerix.android.R;
import app.task.BackgroundTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class IconListAdapter extends ArrayAdapter<BackgroundTask> {
	private Bitmap[] icons;

	public IconListAdapter(Context context, List<BackgroundTask> items) {
		super(context, 0, items);

		// Index 0 is in progress, 1 is failed and 2 is completed, chosen from the task status in
		// getView.
		icons = new Bitmap[3];

		icons[0] = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.taskInProgressIcon);

		icons[1] = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.taskFailedIcon);

		icons[2] = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.taskCompletedIcon);
	}

	@Override
	public BackgroundTask getItem(int position) {
		// Items are shown in reverse order, newest first
		return getCount() == 0 ? null : super.getItem(getCount() - 1 - position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated and its holder attached once. Recycled rows fetch that holder
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.taskListItem, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BackgroundTask task = getItem(position);
		int status = task.getStatus();

		holder.titleView.setText(task.getTitle());
		// Status 1 shows the in-progress icon, 2 the failed icon, and any other value the
		// completed icon.
		holder.icon.setImageBitmap(status == 1
				? icons[0] : status == 2
						? icons[1] : icons[2]);

		holder.subtitleView.setText(task.getFormattedCreatedTime());

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		BackgroundTask task = getItem(position);
		// Only failed tasks are enabled.
		return task.isFailed();
	}

	static class ViewHolder {
		ImageView icon;
		TextView titleView;
		TextView subtitleView;
	}
}
