/*
 * Base for folder list adapters. It inflates a folder row, caches the row's child views in a
 * holder stored as its tag, and keeps a compact flag and the position of the item being loaded.
 * Subclasses supply item data and click handling, and updateLoadingState dims the row and shows
 * its progress bar for the loading position.
 */
package app.adapter;

import com.ralrerix.android.R;
import com.ralrerix.android.MstrApplication;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class FolderListAdapter extends BaseAdapter
{
    static class FolderViewHolder
    {
        RelativeLayout container;
        ImageView thumbnail;
        TextView title;
        TextView subtitle;
        ProgressBar loader;
    }

    protected Activity activity;
    /**
     * Starts from the application's online-access state and can be changed later through
     * setCompactMode.
     */
    protected boolean compactMode;

    // List item position currently loading.
    private int selectedPosition = -1;

    public FolderListAdapter(Activity activity)
    {
        super();
        this.activity = activity;
        this.compactMode = ((MstrApplication) activity.getApplication()).isOnlineAccessible();
    }

    public abstract void onItemClicked(Object object);

    /**
     * Only stores the position. Rows change appearance when updateLoadingState is next called for
     * them.
     */
    public void setSelectedPosition(int position)
    {
        this.selectedPosition = position;
    }

    public void setCompactMode(boolean compact)
    {
        // The list is rebound only on an actual change, so repeated calls with the same value do
        // nothing.
        if (compactMode != compact)
        {
            compactMode = compact;
            notifyDataSetChanged();
        }
    }

    protected void updateLoadingState(FolderViewHolder holder, int position)
    {
        // Items get recycled as the list is scrolled, so need to set both things here...
        if (selectedPosition == position)
        {
            // Half alpha together with the visible spinner marks the row that is loading.
            holder.container.setAlpha(0.5f);
            holder.loader.setVisibility(View.VISIBLE);
            holder.loader.setContentDescription("FolderLoading");
        }
        else
        {
            holder.container.setAlpha(1.0f);
            holder.loader.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FolderViewHolder holder;
        // The holder is created once per inflated row. This method binds no item data or loading
        // state itself.
        if (convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();

            convertView = inflater.inflate(R.layout.folderListItem, parent, false);

            holder = new FolderViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.folderItemContainer);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.folderItemThumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.folderItemTitle);
            holder.subtitle = (TextView) convertView.findViewById(R.id.folderItemSubtitle);
            holder.loader = (ProgressBar) convertView.findViewById(R.id.folderItemProgress);

            convertView.setTag(holder);
        }

        return convertView;
    }
}
